/*
 * Runs the plan-creation wizard as one activity that swaps step fragments into a single content
 * container. On start it checks that the shared course list is present and dated today. If it is
 * not, it fetches the list and waits for a local broadcast before it clears the shared plan
 * request and shows step 1. openNextPage and openBackPage choose the next fragment from the one
 * now visible and the answers held in the shared plan request model, so a route can skip steps 4,
 * 7 and 8. Each attach method records the fragment it shows in visibleFragment, and navigation
 * reads that field together with the shared model and the step remembered before the final
 * process.
 */
package com.telvedex.my.structure.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.fragment.FragmentCreatePlanFinalProcess;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep1;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep2;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep3;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep4;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep5;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep6;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep7;
import com.telvedex.my.structure.fragment.FragmentCreatePlanStep8;
import com.telvedex.my.structure.model.MACourse;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.PlanRequestModel.AbilityType;
import com.telvedex.my.structure.model.PlanRequestModel.TrainingReason;
import com.telvedex.my.structure.model.SharedWorker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Iterator;

/**
 * Extends the support FragmentActivity so every step can be swapped through the support fragment
 * manager into R.id.content_container.
 */
public class ActivityCreatePlan extends FragmentActivity {
    //Animation
    public static final int ANIM_DIRECTION_NONE = 0;
    /**
     * Direction codes for the attach methods. TO_LEFT is used for forward moves and slides the new
     * page in from the right. TO_RIGHT is used for backward moves and slides it in from the left.
     * NONE leaves the transaction without custom animations.
     */
    public static final int ANIM_DIRECTION_TO_LEFT = 1;
    public static final int ANIM_DIRECTION_TO_RIGHT = 2;

    //Managers
    private SharedWorker sharedWorker;

    /**
     * The step fragment most recently handed to an attach method. It stays null until step 1 is
     * first attached, for example while courses are still being fetched. Both openNextPage and
     * openBackPage decide where to go from its runtime type alone.
     */
    private Fragment visibleFragment;
    // The step that led to the final process (6, 7 or 8), where back from it returns.
    private Fragment stepBeforeFinalProcess;

    /**
     * Umeng analytics session tracking, paired with the call in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        // The action bar is then hidden so that only the layout's own navigation header shows.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        setContentView(R.layout.activity_create_plan);

        // The worker comes from the application object, so the course cache and the plan answers
        // read here are the same objects the rest of the app uses.
        if (sharedWorker == null) {
            MAApplication app = (MAApplication) this.getApplicationContext();
            sharedWorker = app.sharedWorker;
        }

        // Receivers are registered before startCreatePlan because checkCourses may start the
        // course fetch, and its outcome arrives only as one of these broadcasts.
        registerReceivers();

        // The first page appears without a slide animation.
        startCreatePlan(ANIM_DIRECTION_NONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both local receivers are removed here, matching the two registrations made in
        // registerReceivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getCoursesDidFinishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getCoursesDidFailedReceiver);
    }

    public void onNavLeft(View ignored) {
        // While any of steps 1 to 8 is visible, the press goes through openBackPage, which closes
        // the activity only from step 1. In any other state, including no fragment yet while
        // courses load, the activity closes at once with a backward slide.
        if (visibleFragment instanceof FragmentCreatePlanStep2 ||
                visibleFragment instanceof FragmentCreatePlanStep3 ||
                visibleFragment instanceof FragmentCreatePlanStep4 ||
                visibleFragment instanceof FragmentCreatePlanStep5 ||
                visibleFragment instanceof FragmentCreatePlanStep6 ||
                visibleFragment instanceof FragmentCreatePlanStep1 ||
                visibleFragment instanceof FragmentCreatePlanStep7 ||
                visibleFragment instanceof FragmentCreatePlanStep8) {
            openBackPage();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves exactly like the navigation bar's left button.
        onNavLeft(null);
    }

    //Start create plan process
    public void startCreatePlan(final int direction) {
        setNavigationTitle(getString(R.string.New_Plan));
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        // When checkCourses returns false, no step is attached here. Either a fetch was started
        // and the finish receiver calls this method again, or a connection error toast was shown.
        if (checkCourses()) {
            // Earlier answers are wiped each time the wizard starts from here. Going back to step
            // 1 through openBackPage keeps them.
            sharedWorker.planRequestModel().clearSavedValues();
            attachCreatePlanStep1(direction);
        }
    }

    //Open next page of create plan process
    public void openNextPage() {
        // The keyboard is hidden before every forward move so it does not stay over the next page.
        UIUtils.hideKeyboardInActivity(this, (FrameLayout) findViewById(R.id.content_container));

        // The branch is chosen from visibleFragment. The attach methods update it before their
        // transaction is committed, so the next call already sees the new step.
        if (visibleFragment instanceof FragmentCreatePlanStep1) {
            attachCreatePlanStep2(ANIM_DIRECTION_TO_LEFT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep2) {
            attachCreatePlanStep3(ANIM_DIRECTION_TO_LEFT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep3) {
            // Race plans go to step 4. Skill-improvement plans skip straight to step 5. No page
            // opens for any other training reason.
            if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ForRace) {
                attachCreatePlanStep4(ANIM_DIRECTION_TO_LEFT);
            } else if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ImproveMySkills) {
                attachCreatePlanStep5(ANIM_DIRECTION_TO_LEFT);//Step 5
            }
        } else if (visibleFragment instanceof FragmentCreatePlanStep4) {
            attachCreatePlanStep5(ANIM_DIRECTION_TO_LEFT);//Step 5
        } else if (visibleFragment instanceof FragmentCreatePlanStep5) {
            attachCreatePlanStep6(ANIM_DIRECTION_TO_LEFT);//Step 6
        } else if (visibleFragment instanceof FragmentCreatePlanStep6) {

            FragmentCreatePlanStep6 fragment = (FragmentCreatePlanStep6) visibleFragment;

            if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ForRace) {
                PlanRequestModel selected = sharedWorker.planRequestModel();

                // The 20, 30 and 60 minute ability types skip step 7. For race plans they go to
                // the date check between step 8 and the final process.
                if (selected != null && (selected.abilityType == AbilityType.kAbilityType_20minutes || selected.abilityType == AbilityType.kAbilityType_30minutes || selected.abilityType == AbilityType.kAbilityType_60minutes)) {

                    Date min = sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker);

                    // compareDateInDays returns 1 when the race date lies before the minimum date
                    // (too soon for this level), and only then is step 8 shown. Any other result,
                    // including equal days, goes straight to the final process.
                    if (DateUtility.compareDateInDays(sharedWorker.planRequestModel().raceDate, min) == 1)
                        attachCreatePlanStep8(ANIM_DIRECTION_TO_LEFT);//Step 8
                    else
                        attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);//Step 9
                }
                else {
                    // Race plans with any other ability type pass through step 7 first.
                    attachCreatePlanStep7(ANIM_DIRECTION_TO_LEFT);//Step 7
                }
            }
            else if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ImproveMySkills) {

                PlanRequestModel selected = sharedWorker.planRequestModel();

                // Skill-improvement plans with a timed ability type finish without steps 7 and 8.
                // Other ability types still see step 7.
                if (selected != null && ( selected.abilityType == AbilityType.kAbilityType_20minutes ||  selected.abilityType == AbilityType.kAbilityType_30minutes ||  selected.abilityType == AbilityType.kAbilityType_60minutes)) {
                    attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);//Step 9
                } else {
                    attachCreatePlanStep7(ANIM_DIRECTION_TO_LEFT);//Step 7
                }
            }
        } else if (visibleFragment instanceof FragmentCreatePlanStep7) {
            // The minimum date is computed before the training reason is checked, but only the
            // race branch uses it.
            Date min = sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker);

            // Step 8 is reached from step 7 only for race plans whose race date is before the
            // minimum date. Every other case ends at the final process.
            if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ForRace) {
                if (DateUtility.compareDateInDays(sharedWorker.planRequestModel().raceDate, min) == 1) {
                    attachCreatePlanStep8(ANIM_DIRECTION_TO_LEFT);//Step 8
                } else {
                    attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);//Step 9
                }
            } else {
                attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);//Step 9
            }
        } else if (visibleFragment instanceof FragmentCreatePlanStep8) {
            // Step 8 leads only to the final process.
            attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);//Step 9
        }
    }

    //Open back fragment
    public void openBackPage() {
        // Each branch mirrors a forward rule in openNextPage, so going back retraces the route the
        // user took.
        UIUtils.hideKeyboardInActivity(this, (FrameLayout) findViewById(R.id.content_container));

        if (visibleFragment instanceof FragmentCreatePlanStep2) {
            attachCreatePlanStep1(ANIM_DIRECTION_TO_RIGHT);//Step 1
        } else if (visibleFragment instanceof FragmentCreatePlanStep3) {
            attachCreatePlanStep2(ANIM_DIRECTION_TO_RIGHT);//Step 2
        } else if (visibleFragment instanceof FragmentCreatePlanStep4) {
            attachCreatePlanStep3(ANIM_DIRECTION_TO_RIGHT);//Step 3
        } else if (visibleFragment instanceof FragmentCreatePlanStep5) {
            // This mirrors step 3's forward rule: race plans came through step 4, and
            // skill-improvement plans skipped it.
            if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ForRace) {
                attachCreatePlanStep4(ANIM_DIRECTION_TO_RIGHT);//Step 4
            } else if (sharedWorker.planRequestModel().trainingReason == TrainingReason.kTrainingReason_ImproveMySkills) {
                attachCreatePlanStep3(ANIM_DIRECTION_TO_RIGHT);//Step 3
            }
        } else if (visibleFragment instanceof FragmentCreatePlanStep6) {
            attachCreatePlanStep5(ANIM_DIRECTION_TO_RIGHT);//Step 5
        } else if (visibleFragment instanceof FragmentCreatePlanStep1) {
            // Going back from step 1 leaves the wizard with the same slide used by onNavLeft.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (visibleFragment instanceof FragmentCreatePlanStep7) {
            attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);//Step 6
        } else if (visibleFragment instanceof FragmentCreatePlanStep8) {

            // Step 8 is reached from step 6 only for timed ability types, so those return to 6.
            // All others came through step 7.
            PlanRequestModel selected = sharedWorker.planRequestModel();
            if (selected != null && ( selected.abilityType == AbilityType.kAbilityType_20minutes ||  selected.abilityType == AbilityType.kAbilityType_30minutes ||  selected.abilityType == AbilityType.kAbilityType_60minutes)) {
                attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);//Step 6
            } else {
                attachCreatePlanStep7(ANIM_DIRECTION_TO_RIGHT);//Step 7
            }
        } else if (visibleFragment instanceof FragmentCreatePlanFinalProcess) {
            // Back from the final process returns to the step it came from: 8, 7, or 6 when both
            // were skipped.
            if (stepBeforeFinalProcess instanceof FragmentCreatePlanStep8) {
                attachCreatePlanStep8(ANIM_DIRECTION_TO_RIGHT);//Step 8
            } else if (stepBeforeFinalProcess instanceof FragmentCreatePlanStep7) {
                attachCreatePlanStep7(ANIM_DIRECTION_TO_RIGHT);//Step 7
            } else {
                attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);//Step 6
            }
        }
    }

    /**
     * Every attach method follows this pattern. It reuses a fragment the manager still holds under
     * the tag or creates a new one, records it as visible, and replaces the container's content
     * without a back stack entry, so only this class's own navigation moves between steps.
     */
    private void attachCreatePlanStep1(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_01";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep1 fragment = (FragmentCreatePlanStep1) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep1.newInstance("foo");
        }
        // The field is set before the transaction is committed, so navigation decisions do not
        // wait for the fragment to appear.
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Going back enters from the left and leaves to the right, going forward does the
        // opposite, and ANIM_DIRECTION_NONE adds no animation.
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        // commit schedules the replacement on the main thread rather than running it at once.
        transaction.commit();
    }

    /**
     * Step 2 has the same pattern as step 1, with its own tag.
     */
    private void attachCreatePlanStep2(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_02";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep2 fragment = (FragmentCreatePlanStep2) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep2.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Step 3 is where the training reason is chosen that later decides whether step 4 appears.
     */
    private void attachCreatePlanStep3(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_03";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep3 fragment = (FragmentCreatePlanStep3) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep3.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Step 4 is shown only on race routes, reached forward from step 3 and backward from step 5.
     */
    private void attachCreatePlanStep4(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_04";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep4 fragment = (FragmentCreatePlanStep4) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep4.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    private void attachCreatePlanStep5(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_05";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep5 fragment = (FragmentCreatePlanStep5) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep5.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Same pattern as the other steps, but public, so code outside this class can also jump to
     * step 6.
     */
    public void attachCreatePlanStep6(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_06";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep6 fragment = (FragmentCreatePlanStep6) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep6.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Step 7 is shown only for ability types other than the 20, 30 and 60 minute ones.
     */
    private void attachCreatePlanStep7(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_07";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep7 fragment = (FragmentCreatePlanStep7) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep7.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Step 8 is shown only for race plans whose race date fails the minimum-date check.
     */
    private void attachCreatePlanStep8(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_08";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep8 fragment = (FragmentCreatePlanStep8) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanStep8.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Attaching the final process also remembers which step led to it.
     */
    private void attachCreatePlanFinalProcess(int direction) {
        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);

        String strFragmentTag = "CREATE_PLAN_FRAGMENT_FINAL";
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanFinalProcess fragment = (FragmentCreatePlanFinalProcess) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null){
            fragment = FragmentCreatePlanFinalProcess.newInstance("foo");
        }
        // This must run before visibleFragment is overwritten, because it captures the step being
        // left. openBackPage later reads it to return to step 8, 7 or 6.
        stepBeforeFinalProcess = visibleFragment;
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == ANIM_DIRECTION_TO_RIGHT)
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        else if (direction == ANIM_DIRECTION_TO_LEFT)
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_container, fragment, strFragmentTag);
        transaction.commit();
    }

    /**
     * Writes the given text into the layout's own header title view, not the hidden action bar.
     */
    public void setNavigationTitle(String title) {
        TextView titleTextView = (TextView) findViewById(R.id.navigation_header_title);
        titleTextView.setText(title);
    }

    //Disable navigation left button
    public void disableNavigationLeftButton() {
        // GONE takes the button out of the header layout entirely rather than just hiding it.
        ImageView imageView = (ImageView) findViewById(R.id.nav_left_button);
        imageView.setVisibility(View.GONE);
    }

    //Enable navigation left button
    public void enableNavigationLeftButton() {
        // This restores the left button that disableNavigationLeftButton removed.
        ImageView imageView = (ImageView) findViewById(R.id.nav_left_button);
        imageView.setVisibility(View.VISIBLE);
    }

    //Check whether the course time is today.
    private boolean checkCourses() {
        // The method returns true only when the cache is non-empty and every course carries
        // today's date. Otherwise it starts a fetch or reports an error and returns false.
        boolean isSatisfied = false;
        boolean needToGetCourse = false;

        // A null or empty dictionary counts as stale and forces a fetch.
        if(sharedWorker.coursesDictionary == null || sharedWorker.coursesDictionary.size() == 0) {
            needToGetCourse = true;
        } else {
            // Today's date is formatted as yyyy-MM-dd so it can be compared as text with each
            // course's todayString.
            String todayString = DateUtility.stringFromDate(new Date(), "yyyy-MM-dd");

            Iterator<String> iterator = sharedWorker.coursesDictionary.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                MACourse course = sharedWorker.coursesDictionary.get(key);

                // The first course whose todayString differs from today's string marks the whole
                // cache stale. For example, one course stored on an earlier day forces a refetch
                // even if all the others match.
                if (!course.todayString.equals(todayString)) {
                    needToGetCourse = true;
                    break;
                }
            }
        }

        if (needToGetCourse) {
            // The fetch starts only when the worker has a courses link. The spinner stays up until
            // one of the two receivers closes it.
            if (sharedWorker.coursesLink != null) {
                sharedWorker.getCourses();
                LoadingSpinnerManager.sharedInstance().showSpinner(this);
            } else {
                // With no link, only a toast appears and no step is attached, so visibleFragment
                // stays null and back closes the activity.
                Toast.makeText(this, R.string.Server_connection_error, Toast.LENGTH_LONG).show();
            }
        } else {
            // Courses are current, so startCreatePlan can continue straight to step 1.
            isSatisfied = true;
        }

        return isSatisfied;
    }

    // Courses requested by checkCourses: the wizard starts once they arrive, or closes.
    private BroadcastReceiver getCoursesDidFinishReceiver = new BroadcastReceiver() {
        // This receiver runs on the kNotification_getCoursesDidFinish broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            // The wizard restarts through startCreatePlan, which runs checkCourses again. If the
            // fetched courses still do not match today, another fetch begins.
            startCreatePlan(ANIM_DIRECTION_NONE);
        }
    };

    /**
     * This receiver runs on the kErrorNotification_getCourses broadcast.
     */
    private BroadcastReceiver getCoursesDidFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            Toast.makeText(ActivityCreatePlan.this, R.string.Failed_to_get_courses__Please_try_again, Toast.LENGTH_LONG).show();
            // A failed course fetch closes the wizard, because no step can be shown without
            // courses.
            finish();
        }
    };

    private void registerReceivers() {
        // The action strings must match the names used by whatever broadcasts the course results
        // through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFinishReceiver, new IntentFilter("kNotification_getCoursesDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFailedReceiver, new IntentFilter("kErrorNotification_getCourses"));
    }

    public void openPreviewPlanPage() {
        // The wizard is finished as the preview starts, so backing out of the preview does not
        // return to the wizard.
        finish();
        Intent i = new Intent(this, ActivityPreviewPlan.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
