/*
 * Runs the app's main screen: a sliding side menu whose drawer picks the run, plan, activity or
 * settings fragment to fill the content container, each shown through a set...ActionBar method
 * that adjusts the header buttons and reuses a tagged fragment where possible. Plan creation goes
 * through checkCourses, which either proceeds at once or asks SharedWorker for courses and waits
 * for a local broadcast, guarded by coursesRequested, before opening plan creation. When tracking
 * is already logging at creation, a timer polls until the run fragment's start button exists, then
 * posts to the main-thread handler. Other screens open as separate activities with a slide
 * transition, reading run data from intent extras and SharedWorker fields.
 */
package com.telvedex.my.structure.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.structure.fragment.FragmentMyAsicsActivity;
import com.telvedex.my.structure.fragment.FragmentNavigationDrawer;
import com.telvedex.my.structure.fragment.FragmentPlan;
import com.telvedex.my.structure.fragment.FragmentRun;
import com.telvedex.my.structure.fragment.FragmentSettings;
import com.telvedex.my.structure.model.MACourse;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.baidu.mapapi.map.MapView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.umeng.analytics.MobclickAgent;
import com.dalrolio.android.webimageview.ImageLoader;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

// MAIN VIEW IS FRAGMENT_RUN (default start screen)
public class ActivityMain extends FragmentActivity implements FragmentRun.RunFragmentRenderFinishListener, FragmentRun.RunFragmentInteractionListener, FragmentNavigationDrawer.NavigationDrawerCallbacks {

    /**
     * Direction codes for setPlanActionBar: NONE sets no custom animation, TO_LEFT slides the new
     * fragment in from the right and the old one out to the left, and TO_RIGHT does the reverse.
     */
    public static final int ANIM_DIRECTION_NONE     = 0;
    public static final int ANIM_DIRECTION_TO_LEFT  = 1;
    public static final int ANIM_DIRECTION_TO_RIGHT = 2;

    private static final int MY_DATA_CHECK_CODE = 1234;

    private MAApplication app;
    /**
     * Taken from the application object in onCreate; it holds the login, plan, course and tracking
     * state that this activity reads throughout.
     */
    private SharedWorker sharedWorker;

    /**
     * Built in addSlideMenu during onCreate; toggle, enableSliding and disableSliding assume it
     * already exists.
     */
    private SlidingMenu slideMenu;
    /**
     * The fragment most recently put into content_container by a set...ActionBar method;
     * BackForegroundTask and mainHandler cast it to FragmentRun.
     */
    private Fragment visibleFragment;

    /**
     * Set to true by createPlanSucceedReceiver when a plan-created broadcast arrives.
     */
    private boolean shouldShowPlanActionBar = false;
    /**
     * True once setPlanActionBar has run; reset to false when the plan entry has no auth token and
     * creation starts instead.
     */
    private boolean planViewShown = false;
    // Set while courses asked for by checkCourses are loading; ActivityCreatePlan handles its own.
    private boolean coursesRequested = false;

    /**
     * Message code that BackForegroundTask posts, so the fragment call runs on the handler's
     * thread and not on the Timer's background thread.
     */
    public static final int MSG_RUN_LOGGING = 0;

    //SINA
    private IWeiboShareAPI  mShareWeiboAPI = null;
    private BaseRequest mBaseRequest = null;


    /**
     * Null until attachSideMenuStartPage runs, and that never happens on the logging path of
     * onCreate, so both menu listeners check it before refreshing the account name.
     */
    private FragmentNavigationDrawer navigationDrawerFragment;
    private TextToSpeech mTts;
    // Polls for the run fragment when tracking was already logging; cancelled in onDestroy.
    private Timer backForegroundTimer;

    GpsStatus.Listener listener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {

        }


    };

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper and handleMessage runs there.
     */
    private Handler mainHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Relies on visibleFragment being the run fragment, which setRunActionBar in
                // onCreate sets before the timer starts.
                case MSG_RUN_LOGGING:
                    ((FragmentRun)visibleFragment).backToPreviousPage(0);

                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the Timer's own thread every 100 ms until it sees the run fragment ready.
     */
    private class BackForegroundTask extends TimerTask {
        private Timer timer;

        public BackForegroundTask(Timer timer) {
            this.timer = timer;
        }

        public void run() {

            FragmentRun fragment = (FragmentRun) visibleFragment;

            // startButton stays null until the fragment has built its views, so the handler is
            // only asked to touch the fragment after that.
            if (fragment.startButton != null) {
                mainHandler.sendEmptyMessage(MSG_RUN_LOGGING);

                // Cancelling stops all further runs of this timer, so MSG_RUN_LOGGING is posted at
                // most once per timer.
                timer.cancel();
                if (timer != null) {
                    timer = null;
                }

            }

        }
    };

    /**
     * Handles the courses-loaded broadcast only if checkCourses in this activity started the
     * request, then takes the same steps as createPlan's direct path: clear saved plan request
     * values and open plan creation.
     */
    private BroadcastReceiver getCoursesDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!coursesRequested) return;
            coursesRequested = false;
            LoadingSpinnerManager.sharedInstance().closeSpinner();

            SharedWorker.planRequestModel().clearSavedValues();

            openCreatePlanActivity();

        }
    };

    /**
     * Same guard as the success receiver; closes the spinner and shows a toast, leaving the
     * current screen in place.
     */
    private BroadcastReceiver getCoursesDidFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!coursesRequested) return;
            coursesRequested = false;
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            Toast.makeText(ActivityMain.this, R.string.Failed_to_get_courses__Please_try_again, Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldShowPlanActionBar = true;
        }
    };

    private BroadcastReceiver createPlanFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs matching onResume and onPause calls, made here and in
        // onPause.
        MobclickAgent.onResume(this); //Umeng

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); //Umeng
    }


    /**
     * Order matters here: the window feature is requested before setContentView, and
     * setRunActionBar looks up header views, so it runs after the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        if (sharedWorker == null) {
            sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
        }

        // Android requires requestFeature before setContentView, or it throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        setContentView(R.layout.activity_main);

        addSlideMenu();

        registerReceivers();

        setRunActionBar();

        ImageLoader.initialize(this, null);

        //Start from background run monitoring
        SharedWorker.TrackState runningState = sharedWorker.locationService.trackState;
        // Logging path: the drawer fragment is not attached, and a timer starts at once with no
        // delay, checking every 100 ms for the run fragment's views.
        if (runningState == SharedWorker.TrackState.kTrackState_Logging) {

            Timer timer = new Timer();
            backForegroundTimer = timer;

            BackForegroundTask task = new BackForegroundTask(timer);
            timer.schedule(task, 0, 100);
        }
        else {
            attachSideMenuStartPage();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the polling timer so no task posts to the handler after the activity is gone.
        if (backForegroundTimer != null) {
            backForegroundTimer.cancel();
        }

        // Each receiver registered in registerReceivers is unregistered here, so broadcasts no
        // longer reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getCoursesDidFinishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getCoursesDidFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(createPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(createPlanFailedReceiver);

        // Universal cleanup
        sharedWorker.onDestroy();

        ImageLoader.unregisterReceivers(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Upon returning from run details (request code 16)
        if (resultCode == RESULT_OK) {
            // Request code 16 matches startActivityForResult in openRunDetails; on RESULT_OK the
            // run screen is shown again, and any other result is ignored.
            if (requestCode == 16) {
                setRunActionBar();
                return;
            }
        }

    } // END onActivityResult

    /* Side Menu */
    private void addSlideMenu() {
        // configure the SlidingMenu
        this.slideMenu = new SlidingMenu(this);
        // Full-screen touch mode lets a swipe anywhere on the content open the menu; the menu
        // layout supplies the sliding_menu_frame container that attachSideMenuStartPage fills.
        this.slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        this.slideMenu.setSlidingEnabled(true);
        this.slideMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        this.slideMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        this.slideMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        this.slideMenu.setFadeDegree(0.35f);
        this.slideMenu.attachToActivity(ActivityMain.this, SlidingMenu.SLIDING_CONTENT);
        this.slideMenu.setMenu(R.layout.sliding_menu_frame);
        // Refreshes the drawer's account name on every open, since login can change after the
        // drawer was built.
        this.slideMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.refreshAccountName();
                }

            }
        });

        // Returns false, so the listener never claims the drag event.
        this.slideMenu.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.refreshAccountName();
                }
                return false;
            }
        });

    }

    /**
     * Puts a new drawer fragment into the menu frame; onCreate calls this only when tracking is
     * not logging.
     */
    private void attachSideMenuStartPage() {

        navigationDrawerFragment = new FragmentNavigationDrawer();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sliding_menu_frame, navigationDrawerFragment);
        fragmentTransaction.commit();
    }

    /**
     * Public so that other code can lock or unlock swiping of the side menu; toggle from the nav
     * button still works either way.
     */
    public void enableSliding() {
        this.slideMenu.setSlidingEnabled(true);
    }

    public void disableSliding() {
        this.slideMenu.setSlidingEnabled(false);
    }


    /**
     * A null view comes from onBackPressed and falls through to the default back behaviour; a real
     * view toggles the menu with animation.
     */
    public void onNavLeft(View view) {

        if (view == null) {
            super.onBackPressed();
        }

        // reveal menu
        else {
            this.slideMenu.toggle(true);
        }
    }

    /**
     * Reachable only on the plan screen, the only one where setPlanActionBar makes nav_right
     * visible.
     */
    public void onNavRight(View view) {
        showPlanMenu();
    }

    /**
     * Back press behaves like the left navigation button without a view.
     */
    public void onBackPressed() {
        onNavLeft(null);
    }


    /* ====== ====== ====== Side Menu ====== ====== ====== */
	/* ====== ====== ====== Menu View ====== ====== ====== */

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Positions 1 and 6 show the run screen, 2 the plan, 3 the activity list, 4 settings, 7
        // logs a run and 8 logs a rest; any other position only toggles the menu.
        switch (position) {

            case 1: //Run: Main Screen

                setRunActionBar();

                break;

            case 2: // Plan

                // Use cached plan
                if (sharedWorker.planLoaded) {
                    // A plan already loaded into SharedWorker is shown without further checks.
                    setPlanActionBar(ANIM_DIRECTION_NONE);
                }
                // Otherwise, decide by login and network state
                else {

                    // No auth token: start creating a plan
                    if (sharedWorker.account.authToken == null || sharedWorker.account.authToken.length() == 0) {

                        // A null or empty token means no logged-in account, so plan creation
                        // starts; that may first wait for courses.
                        planViewShown = false;
                        createPlan();

                        break;
                    }

                    // Single-pass block: each check below breaks out to the shared exit, so only
                    // the first matching case runs.
                    do {
                        // Login still in progress
                        if (sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Trying
                                || sharedWorker.loginState == SharedWorker.LoginState.kLoginState_TryingFirst) {

                            // During login the plan screen is shown anyway, while loading
                            // continues.
                            setPlanActionBar(ANIM_DIRECTION_NONE);
                            break;
                        }

                        //Previous error messages
                        if ((sharedWorker.netWorkErrorFlag.containsKey("getMyRoot"))
                                || (sharedWorker.netWorkErrorFlag.containsKey("getMy"))
                                || (sharedWorker.netWorkErrorFlag.containsKey("getPlan"))) {

                            // If any of the three initial requests left an error flag, only a
                            // toast is shown and the screen stays as it was.
                            Toast.makeText(this, R.string.Error_occured_in_initial_content_loading, Toast.LENGTH_LONG).show();
                            break;
                        }


                        //No plan.
                        if ((sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
                                && sharedWorker.account.currentPlanLink == null) {
                            // Login finished with no current plan link: the plan screen is shown
                            // with no plan in it.
                            setPlanActionBar(ANIM_DIRECTION_NONE);
                            break;
                        }

                        // Plan still loading
                        else {
                            // Any other state counts as the plan still loading: a toast, then the
                            // plan screen.
                            Toast.makeText(this, R.string.Still_loading_plan__Please_wait_a_moment, Toast.LENGTH_LONG).show();
                            setPlanActionBar(ANIM_DIRECTION_NONE);

                        }
                    } while (false);
                    break;

                }
                break;

            case 3: //Activity

                setActivityActionBar();
                break;

            case 6:
                setRunActionBar();

                break;

            case 7: // Log a Run
                setActivityActionBar();
                openLogRunPageFromActivity();
                break;

            case 8: // Log a Rest
                setActivityActionBar();
                openLogRest();
                break;

            case 4: // Settings
                setSettingsActionBar();
                break;

            default:
                break;
        }

        // Runs after every position, mapped or not, toggling the menu once the choice is made.
        if (this.slideMenu != null) {
            this.slideMenu.toggle(true);
        }
    }


    /**
     * Reuses the fragment already tagged RUN_FRAGMENT_TAG if the manager still holds it, so
     * repeated calls do not create a new run fragment each time and leave a shown one in place.
     */
    public void setRunActionBar() {

        setNavigationTitle(getString(R.string.Run));

        ImageView navLeftButton = (ImageView) findViewById(R.id.nav_left_button);
        FrameLayout navRight = (FrameLayout) findViewById(R.id.nav_right);
        FrameLayout logARunButton = (FrameLayout) findViewById(R.id.log_a_run_button);

        // Run screen header: menu icon on the left, with the plan menu button and the log-a-run
        // button hidden.
        navLeftButton.setBackgroundResource(R.drawable.main_nav_left_button);
        navRight.setVisibility(View.GONE);
        logARunButton.setVisibility(View.GONE);

        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String strFragmentTag = "RUN_FRAGMENT_TAG";


        fragment = (FragmentRun) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null) {
            fragment = FragmentRun.newInstance("foo");
        }
        visibleFragment = fragment;
        // replace removes whatever fragment is in content_container. Only one main screen is shown
        // at a time, and visibleFragment tracks it. The screen already shown stays in place.
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().replace(R.id.content_container, fragment,strFragmentTag).commit();
        }
    }

    /**
     * Callback from the run fragment once its map view has rendered.
     */
    public void onRenderFinish(MapView mMapView) {
        mMapView.getMap();
    }


    private void setActivityActionBar() {


        setNavigationTitle(getString(R.string.Activity));

        ImageView navLeftButton = (ImageView) findViewById(R.id.nav_left_button);
        FrameLayout navRight = (FrameLayout) findViewById(R.id.nav_right);
        FrameLayout logARunButton = (FrameLayout) findViewById(R.id.log_a_run_button);

        // Unlike the other screens, each header view is null-checked here; this is the only screen
        // that shows the log-a-run button.
        if (navLeftButton != null) {
            navLeftButton.setBackgroundResource(R.drawable.main_nav_left_button);
        }
        if (navRight != null) {
            navRight.setVisibility(View.GONE);
        }
        if (logARunButton != null) {
            logARunButton.setVisibility(View.VISIBLE);
        }

        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String strFragmentTag = "ACTIVITY_FRAGMENT_TAG";

        fragment = (FragmentMyAsicsActivity) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null) {
            fragment = FragmentMyAsicsActivity.newInstance("foo");
        }
        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().replace(R.id.content_container, fragment,strFragmentTag).commit();
        }
        // Setting visibleFragment after commit is fine because commit is asynchronous and only
        // schedules the replace.
        visibleFragment = fragment;
    }


    private void setSettingsActionBar(){

        setNavigationTitle(getString(R.string.Settings));

        ImageView navLeftButton = (ImageView) findViewById(R.id.nav_left_button);
        FrameLayout navRight = (FrameLayout) findViewById(R.id.nav_right);
        FrameLayout logARunButton = (FrameLayout) findViewById(R.id.log_a_run_button);

        // Settings header hides both the plan menu button and the log-a-run button.
        navLeftButton.setBackgroundResource(R.drawable.main_nav_left_button);
        navRight.setVisibility(View.GONE);
        logARunButton.setVisibility(View.GONE);

        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String strFragmentTag = "SETTINGS_FRAGMENT_TAG";

        fragment = (FragmentSettings) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null) {
            fragment = FragmentSettings.newInstance("foo");
        }
        visibleFragment = fragment;

        if (!fragment.isAdded()) {
            fragmentManager.beginTransaction().replace(R.id.content_container, fragment,strFragmentTag).commit();
        }
    }


    private void setPlanActionBar(int direction) {

        planViewShown = true;

        setNavigationTitle(getString(R.string.Plan));

        ImageView navLeftButton = (ImageView) findViewById(R.id.nav_left_button);
        FrameLayout navRight 	= (FrameLayout) findViewById(R.id.nav_right);
        FrameLayout logARunButton = (FrameLayout) findViewById(R.id.log_a_run_button);

        navLeftButton.setBackgroundResource(R.drawable.main_nav_left_button);
        // Only the plan screen shows the right button, which opens showPlanMenu.
        navRight.setVisibility(View.VISIBLE);
        logARunButton.setVisibility(View.GONE);

        Fragment fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        final String strFragmentTag = "PLAN_FRAGMENT_TAG";

        fragment = (FragmentPlan) fragmentManager.findFragmentByTag(strFragmentTag);
        if (fragment == null) {
            fragment = FragmentPlan.newInstance("foo");
        }
        visibleFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Example: TO_LEFT uses slide_in_right for the entering fragment and slide_out_left for
        // the leaving one; NONE keeps the default transition.
        if (direction == ANIM_DIRECTION_TO_LEFT) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (direction == ANIM_DIRECTION_TO_RIGHT) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        if (!fragment.isAdded()) {
            transaction.replace(R.id.content_container, fragment, strFragmentTag);
        }
        // Committed even when the fragment is already added, in which case the transaction holds
        // no replace.
        transaction.commit();

    }

    /****PLAN FLOW -- from Menu (Create: either from scratch, or End your previous plan and make a new one) ****/

    /**
     * Starts plan creation once up-to-date courses are available.
     */
    public void createPlan() {

        //check first!
        if (checkCourses()) {
            //If has this info, proceed into creating a plan
            SharedWorker.planRequestModel().clearSavedValues();

            // checkCourses returned true, so every cached course is stamped today; on false,
            // either a fetch is pending and its receiver opens this screen, or a toast has already
            // been shown.
            openCreatePlanActivity();
        }

    }

    /**
     *  Opens the plan creation screen.
     */
    private void openCreatePlanActivity() {
        Intent intent = new Intent(this, ActivityCreatePlan.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**** COMMON ****/
    public void hideNavigationBar() {

        ((FrameLayout)findViewById(R.id.navigation_bar)).setAnimation(AnimationUtils.loadAnimation(ActivityMain.this, R.anim.abc_slide_out_top));
        ((FrameLayout)findViewById(R.id.navigation_bar)).setVisibility(View.GONE);
    }

    /**
     * Counterpart of hideNavigationBar: attaches a slide-in-from-top animation to the bar, then
     * makes it visible so the animation plays on the next draw.
     */
    public void showNavigationBar() {

        ((FrameLayout)findViewById(R.id.navigation_bar)).setAnimation(AnimationUtils.loadAnimation(ActivityMain.this, R.anim.abc_slide_in_top));
        ((FrameLayout)findViewById(R.id.navigation_bar)).setVisibility(View.VISIBLE);
    }

    /**
     * A missing title view or a null title leaves the header unchanged.
     */
    public void setNavigationTitle(String title) {

        if (findViewById(R.id.navigation_header_title)!=null) {
            if (title!=null) {
                ((TextView)findViewById(R.id.navigation_header_title)).setText(title);
            }

        }
    }

    /* ====== ====== ====== LOG_A_RUN menu route ====== ====== ====== */
    public void onLogRun(View view) {
        // Choices are matched by index: 0 shows the run screen, 1 opens manual run logging, and
        // any other index opens the rest log.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final String[] options = new String[] {getString(R.string.Run_now), getString(R.string.Log_a_run_manually), getString(R.string.Log_a_rest_instead)};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    setRunActionBar();

                } else if (which == 1) {
                    openLogRunPageFromActivity();
                }
                else {
                    openLogRest();
                }
            }
        });

        builder.show();
    }

    private void openLogRest() {

        // SharedWorker's current day is refreshed for the present date before the rest screen
        // opens, just as openLogRunPageFromActivity does.
        sharedWorker.refreshCurrentDayForRun(new Date());

        Intent intent = new Intent(ActivityMain.this, ActivityLogARest.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void openLogRunPageFromActivity() {

        sharedWorker.refreshCurrentDayForRun(new Date());

        // Builds a draft run: with a current day it takes that day's date and distance, otherwise
        // the current time and no distance; time and pace always start at 0.
        MARun run = new MARun();
        if (sharedWorker.currentDayForRun != null) {
            run.date = sharedWorker.currentDayForRun.date;
            run.distanceInMeters = sharedWorker.currentDayForRun.distanceInMeters;
        } else {
            run.date = new Date();
        }
        run.timeInSeconds = 0;
        run.paceInSecondsPerKm = 0;

        Intent intent = new Intent(ActivityMain.this, ActivityLogARun.class);
        intent.putExtra("run", run);
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivity);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // If the day has no logged run data, show Run Details.
    //    If it is a rest day, show LogARest.
    //    Else, show LogARun
    public void openRunDetails(MADay day, MAPlan plan) {

        // Set even when day is null; a null day then opens nothing.
        sharedWorker.selectDayForRun = day;

        if (day != null) {
            if (day.run == null) {
                //Show Details for Run
                Intent intent = new Intent(ActivityMain.this, ActivityRunDetails.class);
                // Request code 16 is matched in onActivityResult, which re-shows the run screen on
                // success.
                startActivityForResult(intent, 16);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return;
            }
            // The log screens read the tapped day, and its logged run, from currentDayForRun.
            sharedWorker.currentDayForRun = day;
            // A logged rest opens the rest screen with the plan trigger; any other logged run
            // opens the run log with that run as the "run" extra.
            if (day.run.isRest) {
                Intent intent = new Intent(ActivityMain.this, ActivityLogARest.class);
                intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromPlan);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return;
            }
            Intent intent = new Intent(ActivityMain.this, ActivityLogARun.class);
            intent.putExtra("run", day.run);
            intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromPlan);
            startActivity(intent);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        }

    }

    public void openLogRunPageFromRun(MARun run) {


        Intent intent = new Intent(ActivityMain.this, ActivityLogARun.class);
        intent.putExtra("run", run);
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromRun);
        boolean shouldShowBadGPSReceptionAlert = false;
        // A noise-to-signal ratio strictly above 0.3 flags bad reception: 0.35 sets the alert,
        // while exactly 0.3 does not.
        if (sharedWorker.noiseToSignalRatio > 0.3) {
            shouldShowBadGPSReceptionAlert = true;
        }
        intent.putExtra("shouldShowBadGPSReceptionAlert", shouldShowBadGPSReceptionAlert);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /* ==== ==== COURSES ==== ==== */
    private boolean checkCourses() {
        // If no courses or courses not from today, get courses.
        boolean shouldUpdateCourses = false;

        // No cached courses
        if (sharedWorker.coursesDictionary == null || sharedWorker.coursesDictionary.size() == 0) {
            // An empty or missing course cache always triggers a fetch.
            shouldUpdateCourses = true;
        }
        else {
            // The first course whose todayString differs from today's "yyyy-MM-dd" string marks
            // the whole cache stale; the loop stops there.
            String today = DateUtility.stringFromDate(new Date(), "yyyy-MM-dd");

            Iterator<String> iterator = sharedWorker.coursesDictionary.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                MACourse course  = sharedWorker.coursesDictionary.get(key);
                if (course.todayString.equals(today) == false) {
                    shouldUpdateCourses = true;
                    break;
                }
            }
        }

        // Returns true only when the cache is non-empty and every course is stamped today. On a
        // fetch, coursesRequested is set before getCourses so the receivers accept the reply, and
        // false tells createPlan to wait; with no courses link, only a toast is shown and nothing
        // is pending.
        if (shouldUpdateCourses) {
            //Check if we have courseslink for this specific user
            if (sharedWorker.coursesLink != null) {
                coursesRequested = true;
                sharedWorker.getCourses();
                LoadingSpinnerManager.sharedInstance().showSpinner(this);

            } else {
                Toast.makeText(this, R.string.Server_connection_error, Toast.LENGTH_LONG).show();
            }
            return false;
        } else {
            return true;
        }
    }

    private void registerReceivers() {
        // Four local broadcast actions are registered once in onCreate and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFinishReceiver, new IntentFilter("kNotification_getCoursesDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFailedReceiver, new IntentFilter("kErrorNotification_getCourses"));

        LocalBroadcastManager.getInstance(this).registerReceiver(createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(createPlanFailedReceiver, new IntentFilter("kErrorNotification_createPlan"));
    }

    /* ====== ====== ====== PLAN MENU ====== ====== ======== ====== */
    public void showPlanMenu() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final String[] options = new String[] {getString(R.string.Start_New_Plan), getString(R.string.Terminate_Plan), getString(R.string.Cancel)};

        // Index 0 starts a new plan and 1 opens plan termination; Cancel at 2 has no branch and
        // only dismisses the dialog.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    createPlan();
                } else if (which == 1) {
                    terminatePlan();
                }
            }
        });

        builder.show();

    }

    private void terminatePlan() {
        Intent intent = new Intent(this, ActivityTerminatePlanOptions.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onRunFragmentInteraction(String id) {

    }

} // END ActivityMain
