/*
 * Drives ActivityMain's sliding menu under Robolectric the way a user would. Each test signs up
 * through Session and starts the main activity with AccountJobsTest.start. It then taps rows of
 * the menu's ListView through choose and checks three things: the fragment in
 * R.id.content_container, the header title, and whether the menu still shows. createPlan builds a
 * half-marathon plan through SharedWorker in the wizard's call order (courses, preview, create),
 * and the header tests depend on it. Other tests cover a double tap on start-a-new-plan, the
 * toasts shown while a plan is loading or has failed to load, and the language of the header and
 * of requests.
 */
package com.telvedex.my;

import static com.telvedex.my.AccountJobsTest.restart;
import static com.telvedex.my.AccountJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.activities.ActivityLogARest;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.fragment.FragmentMyAsicsActivity;
import com.telvedex.my.structure.fragment.FragmentPlan;
import com.telvedex.my.structure.fragment.FragmentRun;
import com.telvedex.my.structure.fragment.FragmentSettings;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** ActivityMain's sliding menu, its items and its header. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /** A half-marathon plan 10 weeks out, made as the plan wizard makes it. */
    static void createPlan(SharedWorker sw) {
        // TestHost.idle follows each worker call, so courses are handled before the request model
        // is filled and the preview before createPlan runs.
        sw.getCourses();
        TestHost.idle();
        PlanRequestModel m = SharedWorker.planRequestModel();
        // Drops whatever an earlier wizard run left in the shared request model before the race
        // fields are set.
        m.clearSavedValues();
        m.trainingReason = PlanRequestModel.TrainingReason.kTrainingReason_ForRace;
        m.raceType = PlanRequestModel.RaceType.kRaceType_Half;
        // 70 days is 70 × 24 × 3600 × 1000 = 6,048,000,000 ms, beyond int range, hence the 70L
        // literal; this gives the 10 weeks the header test expects.
        m.raceDate = new Date(System.currentTimeMillis() + 70L * 24 * 3600 * 1000);
        sw.getPlanPreview();
        TestHost.idle();
        sw.createPlan();
        TestHost.idle();
    }

    static SlidingMenu slidingMenu(Activity main) {
        // The cast holds only while the SlidingMenu is the first child of the activity's
        // android.R.id.content view.
        return (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps menu row {@code position} (0 is the header) as a user would. */
    static void choose(Activity main, int position) {
        // The list sits two levels down: the first child of sliding_menu_frame, then that child's
        // first child. performItemClick with a null view and an id equal to position reaches the
        // list's item listener, and the idle lets the resulting switch settle.
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.sliding_menu_frame);
        ListView list = (ListView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        list.performItemClick(null, position, position);
        TestHost.idle();
    }

    private static Object content(Activity main) {
        // Returns the fragment now in the content container, or null before any has been added.
        return ((ActivityMain) main).getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        // Strings are resolved from resources, so the assertions follow the app's locale rather
        // than hard-coded text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void eachItemOpensItsScreenAndClosesTheMenu() {
        Session.signUp("ann@example.com");
        Activity main = start();
        assertTrue(slidingMenu(main).isMenuShowing()); // shown at start (FragmentNavigationDrawer.onCreate)
        // Each entry is {row, expected fragment class, expected header string}. Rows 1 and 6 both
        // lead to FragmentRun, and row 3 comes twice, so the test checks two routes to one screen
        // and a return to a screen.
        Object[][] items = {{2, FragmentPlan.class, R.string.Plan}, {3, FragmentMyAsicsActivity.class, R.string.Activity},
                {4, FragmentSettings.class, R.string.Settings}, {1, FragmentRun.class, R.string.Run},
                {3, FragmentMyAsicsActivity.class, R.string.Activity}, {6, FragmentRun.class, R.string.Run}};
        for (Object[] item : items) {
            // The menu is reopened before each tap because a successful choice closes it, as the
            // last assertion in the loop checks.
            slidingMenu(main).showMenu();
            choose(main, (Integer) item[0]);
            assertTrue(((Class<?>) item[1]).isInstance(content(main)));
            assertEquals(str((Integer) item[2]), text(main, R.id.navigation_header_title));
            assertFalse(slidingMenu(main).isMenuShowing());
        }
        // Rows 7 and 8 start logging activities. The final check shows the content has also moved
        // to FragmentMyAsicsActivity, although the loop ended on FragmentRun.
        choose(main, 7);
        assertEquals(ActivityLogARun.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        choose(main, 8);
        assertEquals(ActivityLogARest.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content(main) instanceof FragmentMyAsicsActivity);
    }

    @Test
    public void choosingTheScreenShownLeavesItAndTheMenuInPlace() {
        Session.signUp("ann@example.com");
        Activity main = start();   // on Run
        // Each pair is {row, fragment expected afterwards}. Rows 7 and 8, tapped while on the
        // activity screen, leave FragmentMyAsicsActivity in place.
        Object[][] taps = {{1, FragmentRun.class}, {6, FragmentRun.class}, {3, FragmentMyAsicsActivity.class},
                {3, FragmentMyAsicsActivity.class}, {7, FragmentMyAsicsActivity.class}, {8, FragmentMyAsicsActivity.class},
                {2, FragmentPlan.class}, {2, FragmentPlan.class}, {4, FragmentSettings.class}, {4, FragmentSettings.class},
                {1, FragmentRun.class}};
        for (Object[] tap : taps) {
            Object shown = content(main);
            slidingMenu(main).showMenu();
            choose(main, (Integer) tap[0]);   // the menu's list is still there to tap
            assertTrue(((Class<?>) tap[1]).isInstance(content(main)));
            // Passes when the class changed, or when the instance is the same object; choosing the
            // screen already shown therefore must not recreate its fragment.
            assertTrue(!tap[1].equals(shown.getClass()) || shown == content(main));
        }
    }

    @Test
    public void headerShowsTheNameAndThePlanOnceMade() {
        SharedWorker sw = Session.signUp("ann@example.com");
        // The name is set before the activity starts, so the header has it when it is first built.
        sw.updateMy("Ann", "Lee", null, null);
        TestHost.idle();
        Activity main = start();
        assertEquals("Ann Lee", text(main, R.id.username_textview));
        // With no plan, the header offers to start one and hides the plan summary.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_start_new_plan).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_plan_detail).getVisibility());

        createPlan(sw); // kNotification_createPlanDidFinish refreshes the header
        assertEquals(View.GONE, main.findViewById(R.id.layout_start_new_plan).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_plan_detail).getVisibility());
        assertTrue(text(main, R.id.plan_goal_textview).startsWith(str(R.string.Half_Marathon) + " "));
        // The regexes accept any positive planned run count and any distance with one decimal
        // place; only the zero done so far is fixed.
        assertTrue(text(main, R.id.plan_runs_textview).matches("0 / [1-9][0-9]* " + str(R.string.runs)));
        assertTrue(text(main, R.id.plan_distance_textview).matches("0\\.0 / [1-9][0-9]*\\.[0-9]" + str(R.string.km)));
        // createPlan set the race 70 days out, which the header shows as 10 weeks.
        assertEquals("10 " + str(R.string.weeks) + " " + str(R.string.to_goal), text(main, R.id.plan_weeks_textview));
    }

    @Test
    public void aDoubleTapOnStartANewPlanOpensThePlanWizardWithNoSpinnerLeft() {
        Session.signUp("ann@example.com");
        Activity main = start();
        View startNewPlan = main.findViewById(R.id.button_start_new_plan);
        // Two synchronous clicks with no idle between them act as a double tap.
        startNewPlan.performClick();
        startNewPlan.performClick();   // the second tap lands before the spinner covers the screen
        TestHost.idle();

        assertEquals(ActivityCreatePlan.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, ShadowDialog.getShownDialogs().size());   // a spinner for each tap
        for (Dialog spinner : ShadowDialog.getShownDialogs()) {
            assertFalse(spinner.isShowing());
        }
    }

    @Test
    public void planWhileLoadingOrAfterALoadErrorTellsSo() {
        SharedWorker sw = Session.signUp("ann@example.com");
        createPlan(sw);
        MAApplication app = (MAApplication) RuntimeEnvironment.getApplication();
        // Only the main looper is idled here, not TestHost.idle, so the new worker's requests stay
        // unanswered and choosing row 2 gives the still-loading toast.
        app.sharedWorker = new SharedWorker(app); // restarted, its requests not yet answered
        shadowOf(Looper.getMainLooper()).idle();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        choose(main, 2);
        assertEquals(str(R.string.Still_loading_plan__Please_wait_a_moment), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the load after restart fails, so row 2 gives the error toast
        // and the content stays on FragmentRun.
        TestHost.server.stop();
        restart();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        choose(main, 2);
        assertEquals(str(R.string.Error_occured_in_initial_content_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(content(main) instanceof FragmentRun);
    }

    // ----- the language the app goes by -----

    @Test
    public void headerGoalReadsInTheDevicesLanguage() {
        SharedWorker sw = Session.signUp("ann@example.com");   // the device: English (United States)
        createPlan(sw);
        Activity main = start();
        // The goal line is matched against localized pieces (race name, "in", a digits-and-colons
        // time, "on", a date), and the failure message shows the actual text.
        assertTrue(text(main, R.id.plan_goal_textview), text(main, R.id.plan_goal_textview).matches(
                str(R.string.Half_Marathon) + " " + str(R.string.in) + " [0-9:]+ " + str(R.string.on) + " .+"));
        assertEquals("en-US", sw.acceptLanguage);   // as the requests' Accept-Language
    }
}
