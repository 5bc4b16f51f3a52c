/*
 * Walks the plan flows end to end under Robolectric against the test server. Each test signs up
 * through Session and builds activities with Robolectric.buildActivity, passing the Intent each
 * screen starts on to build the next. The fields sw, main and wizardController carry the worker,
 * the main activity and the wizard controller between helpers, so openWizard or
 * signInWithPlanStarted must run before any helper that reads them. TestHost.idle follows each
 * user action, and TestHost.advance moves the clock for the wizard's delayed page turn. Some tests
 * seed plans or logs by posting JSON to the server, then log in again so the app loads them.
 */
package com.telvedex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.activities.ActivityEditPlan;
import com.telvedex.my.structure.activities.ActivityLogARest;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.activities.ActivityPreviewPlan;
import com.telvedex.my.structure.activities.ActivityRunDetails;
import com.telvedex.my.structure.activities.ActivityTerminatePlanOptions;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The plan jobs, from the plan screen through the wizard, preview, edit, calendar, day and terminate. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    /**
     * Worker for the signed-up account; its previewPlan, plan and account are read after each
     * step, and it is reassigned after a restart.
     */
    private SharedWorker sw;
    /**
     * Main activity read by row, openDay and openPlanScreen; it is rebuilt after a restart.
     */
    private ActivityMain main;
    /**
     * Kept so a test can drive the wizard through pause, stop and destroy after it finishes.
     */
    private ActivityController<ActivityCreatePlan> wizardController;

    // ---- jobs ----

    @Test
    public void createPlan_wizardWithTooSoonGoalDate_warnsAtStep8_thenPreview() {
        ActivityCreatePlan wizard = openWizard();
        // 9 weeks is below the level's 12-week minimum. Accepting step 8's date moves the goal to
        // that minimum, and the check below compares the two dates as yyyy-MM-dd strings.
        ActivityPreviewPlan preview = walkWizard(wizard, 9);
        assertEquals("YOUR HALF MARATHON PLAN", text(preview, R.id.plan_title));
        assertEquals("4", text(preview, R.id.runs_per_week));
        // the set goal date is the 60-minute level's minimum, 12 weeks from today on the stand-in
        assertEquals(DateUtility.stringFromDate(weeksFromToday(12), "yyyy-MM-dd"),
                DateUtility.stringFromDate(sw.previewPlan.eventDate, "yyyy-MM-dd"));
        // step 1 sent the profile through updateMy: the menu header shows the name
        assertEquals("Ann Lee", text(main, R.id.username_textview));
    }

    @Test
    public void previewAndSave_showsSavedMessage_andCalendarShowsPlan() {
        ActivityPreviewPlan preview = walkWizard(openWizard(), 9);
        // The race is the last planned entry. The preview has one row per calendar day from the
        // first run to the race, so its count is daysBetween + 1; for example, a first run 60 days
        // before the race gives 61 rows.
        MADay race = sw.previewPlan.plannedRuns.get(sw.previewPlan.plannedRuns.size() - 1);
        assertEquals(DateUtility.daysBetween(sw.previewPlan.plannedRuns.get(0).date, race.date) + 1,
                ((ListView) preview.findViewById(R.id.amazinglistview_main)).getAdapter().getCount());   // race day included
        // After the saved dialog is confirmed, the preview finishes and the account links to the
        // new current plan.
        String message = savePlan(preview);
        assertTrue(message, message.startsWith("Your plan has been saved. Your first run is "));
        assertTrue(preview.isFinishing());
        assertEquals("/my/plan", sw.account.currentPlanLink);

        ListView list = (ListView) main.findViewById(R.id.amazinglistview_main);
        assertEquals(View.VISIBLE, list.getVisibility());
        MADay first = sw.plan.plannedRuns.get(0);
        // row maps a date to its adapter position by its day offset from the first planned run, so
        // the first run is row 0.
        View row = row(first.date);
        assertEquals(DateUtility.stringFromDate(first.date, "dd"), text(row, R.id.plan_date_day));
        assertTrue(text(row, R.id.plan_content_line_1).endsWith(first.menuCode));
        assertEquals(DateUtility.daysBetween(first.date, race.date) + 1, list.getAdapter().getCount());
        assertEquals(DateUtility.stringFromDate(race.date, "dd"), text(row(race.date), R.id.plan_date_day));
    }

    @Test
    public void editPlan_runsPerWeekAndShift_giveNewPreview() {
        ActivityPreviewPlan preview = walkWizard(openWizard(), 9);
        ActivityEditPlan edit = openEdit(preview);
        // Choosing 3 runs a week rebuilds the preview; weekdays then has to hold exactly three
        // training weekdays.
        edit.findViewById(R.id.runs_3).performClick();
        TestHost.idle();
        Set<Integer> runDays = weekdays();
        assertEquals(3, runDays.size());
        edit.onShiftRight(null);
        TestHost.idle();
        edit.onUpdate(null);
        assertTrue(edit.isFinishing());
        // the preview now has three runs a week, each on the weekday after the one before the shift
        assertEquals("3", text(preview, R.id.runs_per_week));
        Set<Integer> shifted = new HashSet<Integer>();
        // For weekday numbers 1 to 7, d % 7 + 1 gives the next day and wraps 7 to 1; for example,
        // 3 becomes 4 and 7 becomes 1.
        for (int d : runDays) shifted.add(d % 7 + 1);
        assertEquals(shifted, weekdays());
    }

    @Test
    public void calendar_showsPlannedDaysWithLoggedRunAndRest() throws Exception {
        // A plan begun 10 days ago leaves both planned and unplanned past days to log against.
        signInWithPlanStarted(10);
        MADay planned = lastPlannedBeforeToday();
        Date restDay = restDayBeforeToday();
        // Logs are posted straight to the server, dated 09:00 UTC; the second has rest set and
        // rest_reason "busy".
        post("/my/runs", "{\"date\":\"" + utc(planned.date) + "\",\"distance_in_metres\":5000,\"time_in_seconds\":1800,"
                + "\"pace_in_seconds_per_km\":360}");
        post("/my/runs", "{\"date\":\"" + utc(restDay) + "\",\"distance_in_metres\":0,\"time_in_seconds\":0,"
                + "\"pace_in_seconds_per_km\":0,\"rest\":\"true\",\"rest_reason\":\"busy\"}");
        // Logging in again reloads the account, so the calendar sees the two new logs.
        sw.login("plan@example.com", Session.PASSWORD);
        TestHost.idle();
        openPlanScreen();

        View runRow = row(planned.date);
        // 5000 m in 1800 s is shown as "5km 30:00" at the start of the second line.
        assertTrue(text(runRow, R.id.plan_content_line_2).startsWith("5km 30:00 "));
        View restRow = row(restDay);
        assertEquals(View.VISIBLE, restRow.findViewById(R.id.plan_content_line_3).getVisibility());
        // The rest code "busy" is shown through restReasonDictionary rather than as the raw code.
        assertEquals(sw.restReasonDictionary.get("busy"), text(restRow, R.id.plan_content_line_3));

        // tapping the logged rest opens it, for that day
        restRow.findViewById(R.id.item_cover).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityLogARest rest = Robolectric.buildActivity(ActivityLogARest.class, next).setup().get();
        TestHost.idle();
        assertEquals(sw.restReasonDictionary.get("busy"), text(rest, R.id.rest_reason_textview));
        assertTrue(text(rest, R.id.textview_plan_title).endsWith(DateUtility.stringFromDate(restDay,
                rest.getString(R.string.date_mmmmdd_yyyy))));
    }

    @Test
    public void plannedDay_today_runNowLogManuallyAndLogAsRest() {
        ActivityPreviewPlan preview = walkWizard(openWizard(), 9);
        ActivityEditPlan edit = openEdit(preview);
        // the runner moves the run days until the first run is today
        for (int i = 0; i < 7 && !DateUtility.isSameDate(sw.previewPlan.plannedRuns.get(0).date, new Date()); i++) {
            edit.onShiftRight(null);
            TestHost.idle();
        }
        edit.onUpdate(null);
        savePlan(preview);
        MADay today = sw.plan.plannedRuns.get(0);
        assertTrue(DateUtility.isSameDate(today.date, new Date()));

        ActivityRunDetails details = openDay(today.date);
        assertEquals(details.getString(R.string.Today), text(details, R.id.textview_date));
        assertTrue(text(details, R.id.textview_run_title).length() > 0);
        // Each helper reads the next started intent, so each one is called right after the button
        // it checks.
        details.onLogManually(null);
        assertLogRunFor(details, today);
        details.onLogAsRest(null);
        assertLogRestFor(details, today.date);

        assertEquals(View.VISIBLE, details.findViewById(R.id.button_run_now).getVisibility());
        details.findViewById(R.id.button_run_now).performClick();
        assertTrue(details.isFinishing());
        // Robolectric does not deliver activity results on its own, so the result of the details
        // screen is fed to main by hand; main then shows the Run screen.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        TestHost.idle();
        assertEquals(main.getString(R.string.Run), text(main, R.id.navigation_header_title));
    }

    @Test
    public void terminatePlan_fromPlanMenu_thenCalendarOffersNewPlan() throws Exception {
        signInWithPlanStarted(3);
        openPlanScreen();
        // The right nav button opens a list dialog whose item at index 1 is Terminate Plan.
        main.onNavRight(main.findViewById(R.id.nav_right));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.Terminate_Plan), menu.getListView().getAdapter().getItem(1));
        shadowOf(menu.getListView()).performItemClick(1);
        TestHost.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityTerminatePlanOptions terminate = Robolectric.buildActivity(ActivityTerminatePlanOptions.class, next).setup().get();
        // Once a reason is picked and the form submitted, the account has no current plan and the
        // calendar gives way to the note offering a new plan.
        terminate.findViewById(R.id.terminate_reason_too_hard).performClick();
        terminate.findViewById(R.id.terminate_submit_button).performClick();
        TestHost.idle();
        assertTrue(terminate.isFinishing());
        assertNull(sw.account.currentPlanLink);
        assertEquals(View.GONE, main.findViewById(R.id.amazinglistview_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_note).getVisibility());

        main.findViewById(R.id.framelayout_note).findViewById(R.id.button_start_new_plan).performClick();
        TestHost.idle();
        assertEquals(ActivityCreatePlan.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // restart returns a new worker, so sw is reassigned and main is rebuilt before the header
        // and plan screen are checked again.
        sw = AccountJobsTest.restart();   // the next start reads plan_cache.json, then finds no current plan
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestHost.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_start_new_plan).getVisibility());
        openPlanScreen();
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_note).getVisibility());
    }

    // ---- rules ----

    @Test
    public void step8_onlyForGoalDateBeforeTheLevelsMinimum() {
        // at the 60-minute level's minimum (12 weeks): no warning, straight to the final step
        ActivityCreatePlan wizard = openWizard();
        // At exactly 12 weeks there is no step-8 warning: the set-date button is absent and the
        // final step's progress bar is present.
        walkToStep6(wizard, 12);
        wizard.findViewById(R.id.over_thirty_minutes).performClick();
        TestHost.idle();
        assertNull(wizard.findViewById(R.id.course_date_set_button));
        assertNotNull(wizard.findViewById(R.id.progressBar));
    }

    @Test
    public void dayButtons_pastAndFutureDays_andLogsForTheTappedPastDay() throws Exception {
        signInWithPlanStarted(10);
        openPlanScreen();
        MADay past = lastPlannedBeforeToday();
        ActivityRunDetails details = openDay(past.date);
        assertEquals(View.GONE, details.findViewById(R.id.button_run_now).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.log_manually).getVisibility());
        details.onLogManually(null);
        assertLogRunFor(details, past);
        details.onLogAsRest(null);
        assertLogRestFor(details, past.date);

        MADay future = sw.plan.plannedRuns.get(sw.plan.plannedRuns.size() - 2);
        details = openDay(future.date);
        assertEquals(View.GONE, details.findViewById(R.id.log_manually).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.button_run_now).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.button_log_as_a_rest).getVisibility());
    }

    @Test
    public void wizardOpenedWithoutCourses_loadsThem_thenShowsStep1Once() {
        // Signs up without loading courses and then opens the wizard directly; the wizard loads
        // them, shows step 1, and main starts nothing.
        sw = Session.signUp("plan@example.com");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestHost.idle();
        assertTrue(sw.coursesDictionary == null || sw.coursesDictionary.isEmpty());
        ActivityCreatePlan wizard = Robolectric.buildActivity(ActivityCreatePlan.class).setup().get();
        TestHost.idle();
        assertNotNull(wizard.findViewById(R.id.first_name));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void editCancel_restoresThePreviewBeforeTheEdit() {
        ActivityPreviewPlan preview = walkWizard(openWizard(), 9);
        int runs = sw.previewPlan.plannedRuns.size();
        ActivityEditPlan edit = openEdit(preview);
        edit.findViewById(R.id.runs_2).performClick();
        TestHost.idle();
        assertTrue(sw.previewPlan.plannedRuns.size() < runs);
        edit.onCancel(null);
        // The edit's result goes back to the preview by hand, with the intent the preview started
        // for result. The preview then restores its plan from before the edit, at 4 runs a week.
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestHost.idle();
        assertEquals(runs, sw.previewPlan.plannedRuns.size());
        assertEquals("4", text(preview, R.id.runs_per_week));
    }

    @Test
    public void finalStep_backBeforeThePreviewOpens_closesTheWizardOnly() {
        ActivityCreatePlan wizard = openWizard();
        walkToStep6(wizard, 9);
        wizard.findViewById(R.id.over_thirty_minutes).performClick();
        TestHost.idle();
        wizard.findViewById(R.id.course_date_set_button).performClick();
        TestHost.idle();
        // Back is pressed after the preview answers but before the page turns. The wizard is
        // destroyed, and the 600 ms advance passes the turn time to check that no preview is
        // started.
        TestHost.advance(1000);   // the preview has answered; the page would turn 500 ms later
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        wizardController.pause().stop().destroy();
        TestHost.advance(600);
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    // ---- helpers ----

    private ActivityCreatePlan openWizard() {
        // Signs up a fresh account, opens the plan screen with no plan and taps start-a-new-plan
        // in the note; the started intent builds the wizard, whose controller is kept.
        sw = Session.signUp("plan@example.com");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestHost.idle();
        openPlanScreen();
        main.findViewById(R.id.framelayout_note).findViewById(R.id.button_start_new_plan).performClick();
        TestHost.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        wizardController = Robolectric.buildActivity(ActivityCreatePlan.class, next).setup();
        TestHost.idle();
        return wizardController.get();
    }

    /** Steps 1-5 for a half marathon goal weeks from today with a 2:10:00 target; ends on step 6. */
    private void walkToStep6(ActivityCreatePlan wizard, int weeks) {
        ((TextView) wizard.findViewById(R.id.first_name)).setText("Ann");
        ((TextView) wizard.findViewById(R.id.last_name)).setText("Lee");
        wizard.findViewById(R.id.birthday).performClick();
        // DatePickerDialog.updateDate takes a zero-based month, so 3 here is April.
        pickDate(1985, 3, 1);
        wizard.findViewById(R.id.girl).performClick();
        wizard.findViewById(R.id.continue_button).performClick();
        TestHost.idle();
        wizard.findViewById(R.id.for_race).performClick();
        TestHost.idle();
        wizard.findViewById(R.id.half_marathon).performClick();
        TestHost.idle();
        wizard.findViewById(R.id.marathon_date).performClick();
        Calendar c = Calendar.getInstance();
        // The goal date is today plus 7 × weeks days; Calendar.MONTH is already zero-based, so it
        // goes straight to the picker.
        c.setTime(weeksFromToday(weeks));
        pickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        wizard.findViewById(R.id.continue_button).performClick();
        TestHost.idle();
        ((TextView) wizard.findViewById(R.id.target_time_hour)).setText("2");
        ((TextView) wizard.findViewById(R.id.target_time_minute)).setText("10");
        ((TextView) wizard.findViewById(R.id.target_time_second)).setText("00");
        TestHost.idle();
        wizard.findViewById(R.id.continue_button).performClick();
        TestHost.idle();
    }

    /** The whole wizard with the 30-60 minute level; a goal before its 12-week minimum meets step 8. */
    private ActivityPreviewPlan walkWizard(ActivityCreatePlan wizard, int weeks) {
        walkToStep6(wizard, weeks);
        wizard.findViewById(R.id.over_thirty_minutes).performClick();
        TestHost.idle();
        // Step 8's note has to appear, so callers must pass fewer than 12 weeks. The two advances
        // cover the preview response and the delayed page turn before the preview intent is read.
        assertTrue(text(wizard, R.id.note).startsWith("Please select another goal date."));
        wizard.findViewById(R.id.course_date_set_button).performClick();
        TestHost.idle();
        TestHost.advance(1000);
        TestHost.advance(600);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        // If no preview was started, the failure message carries the latest toast.
        assertNotNull("no preview; toast " + ShadowToast.getTextOfLatestToast(), next);
        ActivityPreviewPlan preview = Robolectric.buildActivity(ActivityPreviewPlan.class, next).setup().get();
        TestHost.idle();
        return preview;
    }

    private String savePlan(ActivityPreviewPlan preview) {
        // onSavePlan raises an alert; its message is returned, and its positive button confirms,
        // after which the preview finishes.
        preview.onSavePlan(null);
        TestHost.idle();
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(saved).getMessage().toString();
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        return message;
    }

    private void assertLogRunFor(ActivityRunDetails details, MADay day) {
        // Reads the next started intent, so it must follow onLogManually directly; the run's
        // distance may differ from the planned one by up to 0.5 m.
        Intent log = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityLogARun.class.getName(), log.getComponent().getClassName());
        MARun run = log.getParcelableExtra("run");
        assertTrue(DateUtility.isSameDate(day.date, run.date));
        assertEquals(day.distanceInMeters, run.distanceInMeters, 0.5);
    }

    private void assertLogRestFor(ActivityRunDetails details, Date date) {
        // Builds the log-rest screen from the next started intent and checks that its title ends
        // with the date in the app's long date format.
        Intent next = shadowOf(details).getNextStartedActivity();
        ActivityLogARest rest = Robolectric.buildActivity(ActivityLogARest.class, next).setup().get();
        TestHost.idle();
        assertTrue(text(rest, R.id.textview_plan_title).endsWith(DateUtility.stringFromDate(date,
                rest.getString(R.string.date_mmmmdd_yyyy))));
    }

    private Set<Integer> weekdays() {
        Set<Integer> days = new HashSet<Integer>();
        for (MADay day : sw.previewPlan.plannedRuns) {
            // The RACE day is skipped, so only training weekdays count.
            if (!"RACE".equals(day.menuCode)) days.add(DateUtility.dayOfWeek(day.date));
        }
        return days;
    }

    private ActivityEditPlan openEdit(ActivityPreviewPlan preview) {
        preview.onEditPlan(null);
        // peek rather than get leaves the for-result entry in place, so editCancel can read it
        // again when delivering the result.
        Intent next = shadowOf(preview).peekNextStartedActivityForResult().intent;
        ActivityEditPlan edit = Robolectric.buildActivity(ActivityEditPlan.class, next).setup().get();
        TestHost.idle();
        return edit;
    }

    private void pickDate(int year, int month, int day) {
        // Expects the date picker to be the latest dialog, so the field tap that opens it must
        // come just before.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private void openPlanScreen() {
        // Index 2 is the Plan row, the same one MenuJobsTest taps; here it is called directly
        // rather than through the list.
        main.onNavigationDrawerItemSelected(2);
        TestHost.idle();
    }

    private View row(Date date) {
        ListView list = (ListView) main.findViewById(R.id.amazinglistview_main);
        // Positions are day offsets from the first planned run, so the date must not be earlier
        // than that run. getView builds the row from the adapter whether or not it is on screen.
        int position = (int) DateUtility.daysBetween(sw.plan.plannedRuns.get(0).date, date);
        return list.getAdapter().getView(position, null, list);
    }

    private ActivityRunDetails openDay(Date date) {
        // item_cover is the row's tap target; the intent it starts builds the details screen.
        row(date).findViewById(R.id.item_cover).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityRunDetails details = Robolectric.buildActivity(ActivityRunDetails.class, next).setup().get();
        TestHost.idle();
        return details;
    }

    /** A runner whose half-marathon plan began days ago (made on the stand-in), signed in and loaded. */
    private void signInWithPlanStarted(int daysAgo) throws Exception {
        sw = Session.signUp("plan@example.com");
        // The plan is created on the server with four runs a week, a race 70 days out and a start
        // daysAgo days back, passed as a negative offset to dayAfterNDays. Logging in and building
        // main then loads it.
        post("/my/plans", "{\"course_code\":\"half\",\"training_reason\":\"race\",\"runs_per_week\":4,\"race_date\":\""
                + day(DateUtility.dayAfterNDays(70, new Date())) + "\",\"start_date\":\""
                + day(DateUtility.dayAfterNDays(-daysAgo, new Date())) + "\"}");
        sw.login("plan@example.com", Session.PASSWORD);
        TestHost.idle();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TestHost.idle();
    }

    private MADay lastPlannedBeforeToday() {
        MADay found = null;
        for (MADay d : sw.plan.plannedRuns) {
            // Keeps the last entry in list order that lies strictly before today; returns null if
            // there is none.
            if (DateUtility.daysBetween(d.date, new Date()) > 0) found = d;
        }
        return found;
    }

    private Date restDayBeforeToday() {
        // Walks back from yesterday to the first unplanned date after the plan's first day. The
        // loop has no bound, so the plan must have such a gap before today.
        for (int back = 1; ; back++) {
            Date d = DateUtility.dayAfterNDays(-back, new Date());
            boolean planned = false;
            for (MADay p : sw.plan.plannedRuns) planned |= DateUtility.isSameDate(p.date, d);
            if (!planned && DateUtility.daysBetween(sw.plan.plannedRuns.get(0).date, d) > 0) return d;
        }
    }

    private void post(String path, String json) throws Exception {
        HttpURLConnection c = Session.post(sw, path, json);
        // Fails the test on any status of 300 or above, naming the path and the code.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        c.disconnect();
    }

    private static Date weeksFromToday(int weeks) {
        // For example, weeksFromToday(12) is 84 days ahead.
        return DateUtility.dayAfterNDays(7 * weeks, new Date());
    }

    private static String day(Date d) {
        return DateUtility.stringFromDate(d, "yyyy-MM-dd");
    }

    private static String utc(Date d) {
        // The given date at a fixed 09:00 UTC, in the form the server's run log expects.
        return day(d) + "T09:00:00Z";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
