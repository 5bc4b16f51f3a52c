/*
 * Robolectric tests of logging runs and rests by hand, editing and deleting them from the Activity
 * history, paging the history and uploading runs kept on the device, and showing distances in
 * miles. Each test calls start, which signs up through Session and launches AppEntry on to
 * ActivityMain, kept in mainScreen and main. Screens are then reached through the sliding menu or
 * history rows, and next builds each started screen from a parcel copy of its intent. Results are
 * checked against the backend's stored runs read over HTTP by serverRuns, against SharedWorker's
 * runArrayLocal, and against the texts the history and plan show. offline swaps the connectivity
 * manager's active network so that saves stay on the device.
 */
package com.telvedex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityLogARest;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.activities.ActivityRunDetails;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Log a run by hand, log a rest, edit or delete them, the activity history. */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    /**
     * The signed-up session; unsyncedRunsKeepTheirIdentityOverARestart replaces it with the one
     * AccountJobsTest.restart returns.
     */
    private SharedWorker sw;
    /**
     * The controller is kept so that back() can pause and resume the main screen.
     */
    private ActivityController<ActivityMain> mainScreen;
    private ActivityMain main;
    /**
     * The active network seen on the first offline call, restored by offline(false).
     */
    private NetworkInfo network;

    @Test
    public void logARunByHandShowsInHistoryAndOnThePlan() {
        start();
        planFromToday();

        // 5 km in 30 minutes is stored as 5000 m and 1800 s; the row's pace 6:00 is 1800 s / 5 km
        // = 360 s per km.
        ActivityLogARun log = logRun(5, 0, 0, 30);
        assertTrue(log.isFinishing());
        // serverRuns reads the backend's first page, so the run's stored values are checked there
        // and not only on the device.
        JsonObject stored = serverRuns().getAsJsonArray("runs").get(0).getAsJsonObject();
        assertEquals(5000, stored.get("distance_in_metres").getAsInt());
        assertEquals(1800, stored.get("time_in_seconds").getAsInt());
        assertEquals(0, sw.runArrayLocal.size());
        // The first history row holds the run's distance, time and pace as text.
        assertEquals(List.of("5.00", "30:00", "6:00"), rows().get(0));

        menu("Plan"); // today's row: the logged run beside the planned one
        // texts collects every shown TextView under the decor view, in tree order.
        assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("TODAY"));
        assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<>()).stream().anyMatch(t -> t.startsWith("5km 30:00")));
    }

    @Test
    public void logARestWithAReason() {
        start();
        logRest(1);
        JsonObject stored = serverRuns().getAsJsonArray("runs").get(0).getAsJsonObject();
        assertTrue(stored.get("rest").getAsBoolean());
        assertEquals("injured", stored.get("rest_reason").getAsString());
        assertEquals("Rest", rows().get(0).get(0));
    }

    @Test
    public void editARunAndARestFromTheHistory() {
        start();
        offline(true);
        logRun(3, 0, 0, 20); // stays local: its null link must not break the online edit below
        offline(false);
        logRun(5, 0, 0, 30);
        // Reason 0 is picked here; the edit below changes it.
        logRest(0);
        menu("Activity");

        // The online 5 km run becomes 8 km.
        editRun("5.00", 8); // online: sent as an edit
        ActivityLogARest rest = openRow(rowOf("Rest"), ActivityLogARest.class);
        click(rest, "Reason");
        // The fourth reason is picked; the stored rest_reason must then read "weather".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        rest.findViewById(R.id.button_action).performClick();
        TestHost.idle();
        back();
        // The run kept on the device becomes 6 km and is posted with that distance.
        editRun("3.00", 6); // local: posted with its new values

        List<String> stored = new ArrayList<>();
        for (JsonElement r : serverRuns().getAsJsonArray("runs")) {
            JsonObject o = r.getAsJsonObject();
            stored.add(o.get("rest").getAsBoolean() ? o.get("rest_reason").getAsString() : o.get("distance_in_metres").getAsString());
        }
        // Natural string order makes the check independent of the backend's order: "6000" < "8000"
        // < "weather".
        stored.sort(null);
        assertEquals(List.of("6000", "8000", "weather"), stored);
        assertNotNull(rowOf("8.00"));
        assertNotNull(rowOf("6.00"));
        assertNull(rowOf("5.00"));
        assertNull(rowOf("3.00"));
    }

    @Test
    public void deleteARunAndARestFromTheHistory() {
        start();
        logRun(5, 0, 0, 30);
        logRest(0);
        menu("Activity");

        ActivityLogARun run = openRow(rowOf("5.00"), ActivityLogARun.class);
        click(run, "Delete");
        // The negative button cancels, so the backend still holds both entries.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, total()); // CANCEL keeps it
        click(run, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(run.isFinishing());

        ActivityLogARest rest = openRow(rowOf("Rest"), ActivityLogARest.class);
        click(rest, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(rest.isFinishing());

        // Both deletes reach the backend, leaving its total at 0.
        assertEquals(0, total());
        back();
        assertEquals(0, rows().size());
    }

    @Test
    public void historyPagesOlderRunsAndUploadsUnsyncedOnes() {
        start();
        // 25 runs dated 1 to 25 days back, with distances from 1010 m to 1250 m, all posted to the
        // backend.
        for (int k = 1; k <= 25; k++) {
            MARun run = new MARun();
            run.date = new Date(System.currentTimeMillis() - k * 86400000L);
            run.distanceInMeters = 1000 + k * 10;
            run.timeInSeconds = 400;
            run.paceInSecondsPerKm = 400;
            sw.postRun(run);
        }
        TestHost.idle();
        // getMy reloads the session from the backend, which brings only the first page of runs.
        sw.getMy(sw.account.authToken); // a later start: the first page of runs
        TestHost.idle();
        offline(true);
        logRun(4, 0, 0, 25);
        offline(false);
        menu("Activity");
        // 21 rows: the backend's first page of 20 runs plus the one run kept on the device.
        assertEquals(21, rows().size());

        ListView list = (ListView) main.findViewById(R.id.activity_listview);
        // Selecting the last row makes the history load the next page; 100 ms of looper time later
        // all 26 rows show.
        list.setSelection(list.getCount() - 1);
        TestHost.advance(100);
        assertEquals(26, rows().size());

        // The cloud button shows only on the run kept on the device; tapping it uploads the run,
        // after which the button is gone and runArrayLocal is empty.
        View cloud = rowOf("4.00").findViewById(R.id.cloud_button);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        cloud.performClick();
        TestHost.idle();
        assertEquals(26, total());
        assertEquals(0, sw.runArrayLocal.size());
        assertEquals(View.GONE, rowOf("4.00").findViewById(R.id.cloud_button).getVisibility());
    }

    @Test
    public void unsyncedRunsKeepTheirIdentityOverARestart() {
        start();
        offline(true);
        // Two runs dated through the picker share the same midnight date, so they cannot be told
        // apart by date.
        logRun(true, 1, 1, 0, 7);
        logRun(true, 1, 5, 0, 9);   // the same midnight date as the one before
        logRun(1, 2, 0, 8);
        // restart reloads the session from the device, and launch builds a new main screen on it.
        sw = AccountJobsTest.restart();
        launch();
        offline(false);
        menu("Activity");

        // The 1.20 km run kept on the device is edited to 1.80 km and posted with that distance.
        editRun("1.20", 1, 8);
        rowOf("1.10").findViewById(R.id.cloud_button).performClick();
        TestHost.idle();
        rowOf("1.50").findViewById(R.id.cloud_button).performClick();
        TestHost.idle();
        List<String> stored = new ArrayList<>();
        for (JsonElement r : serverRuns().getAsJsonArray("runs")) {
            stored.add(r.getAsJsonObject().get("distance_in_metres").getAsString());
        }
        stored.sort(null);
        // Each of the three runs must reach the backend once, with its own distance.
        assertEquals(List.of("1100", "1500", "1800"), stored);
        List<String> shown = new ArrayList<>();
        for (List<String> row : rows()) {
            shown.add(row.get(0));
        }
        shown.sort(null);
        assertEquals(List.of("1.10", "1.50", "1.80"), shown);
        assertEquals(0, sw.runArrayLocal.size());
    }

    @Test
    public void logARunChecksDistanceAndTime() {
        start();
        menu("Log a run manually");
        ActivityLogARun log = next(ActivityLogARun.class);
        // Distance without a time is refused with an alert.
        pickDistance(log, 5, 0, 0);
        log.findViewById(R.id.button_save_run).performClick();
        assertAlert("Please fill in both Distance and Time in order to save a run.");

        // 0 km, 0 tenths and 5 hundredths is 0.05 km, i.e. 50 m, which the save refuses even with
        // a time set.
        pickDistance(log, 0, 0, 5);
        pickMinutes(log, 1);
        log.findViewById(R.id.button_save_run).performClick();
        assertAlert("Sorry, this app cannot log laps under 100m.");
        TestHost.idle();
        // The refused saves leave the screen open and store nothing on the device or the backend.
        assertFalse(log.isFinishing());
        assertEquals(0, sw.runArrayLocal.size());
        assertEquals(0, total());
    }

    @Test
    public void aFailedUploadFromTheHistoryStaysLocalWithAnAlert() {
        start();
        offline(true);
        logRun(4, 0, 0, 25);
        offline(false);
        menu("Activity");
        // The server stops after the history has loaded, so only the upload fails.
        TestHost.server.stop();
        rowOf("4.00").findViewById(R.id.cloud_button).performClick();
        TestHost.idle();
        assertAlert("Could not upload your run data. Please try again later.");
        // The run stays kSyncState_Local and keeps its cloud button for a later try.
        assertEquals(MARun.SyncState.kSyncState_Local, sw.runArrayLocal.get(0).syncState);
        assertEquals(View.VISIBLE, rowOf("4.00").findViewById(R.id.cloud_button).getVisibility());
    }

    // ----- helpers -----

    private void start() {
        sw = Session.signUp("runner@example.org");
        launch();
    }

    /** A half-marathon plan made on the server, shifted so that its first run is today. */
    private void planFromToday() {
        PlanRequestModel plan = SharedWorker.planRequestModel();
        plan.raceType = PlanRequestModel.RaceType.kRaceType_Half;
        plan.trainingReason = PlanRequestModel.TrainingReason.kTrainingReason_ForRace;
        plan.raceDate = new Date(System.currentTimeMillis() + 60L * 86400000L);
        // shift goes from -3 to 2; each plan preview is fetched, and the loop stops at the first
        // whose first planned run falls on today's date.
        for (plan.shift = -3; plan.shift < 3; plan.shift++) { // a plan whose first run is today
            sw.getPlanPreview();
            TestHost.idle();
            if (DateUtility.isSameDate(sw.previewPlan.plannedRuns.get(0).date, new Date())) {
                break;
            }
        }
        sw.createPlan();
        TestHost.idle();
    }

    /** AppEntry as the launcher icon starts it, on to the main screen. */
    private void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), AppEntry.class.getName());
        ActivityController<AppEntry> entry = Robolectric.buildActivity(AppEntry.class, launch).setup();
        // The main screen's intent is read only after window focus and 1600 ms of looper time.
        entry.windowFocusChanged(true);
        TestHost.advance(1600);
        mainScreen = Robolectric.buildActivity(ActivityMain.class, shadowOf(entry.get()).getNextStartedActivity()).setup();
        main = mainScreen.get();
        TestHost.idle();
    }

    /** The main screen shows again, as when the screen over it closes. */
    private void back() {
        // Pausing and resuming runs the main screen's onResume, as when the screen over it closes.
        mainScreen.pause().resume();
        TestHost.idle();
    }

    /** The next screen the app starts, built from a parcel copy of its intent as Android hands it over. */
    private <T extends Activity> T next(Class<T> type) {
        // Reading from the application's shadow catches a start made by any activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, TestHost.handedOver(intent)).setup().get();
        TestHost.idle();
        return activity;
    }

    /** Opens the sliding menu with the navigation button unless it shows, then taps the item. */
    private void menu(String item) {
        // The navigation button is clicked only while the menu is hidden, so a menu that already
        // shows stays open.
        if (!main.findViewById(R.id.sliding_menu_frame).isShown()) {
            main.findViewById(R.id.nav_left_button).performClick();
            TestHost.idle();
        }
        View list = main.findViewById(R.id.sliding_menu_frame);
        // The first child is followed down until the menu's ListView is reached.
        while (!(list instanceof ListView)) {
            list = ((ViewGroup) list).getChildAt(0);
        }
        ListView menu = (ListView) list;
        for (int k = 0; k < menu.getCount(); k++) {
            // Each row is built fresh through the adapter and clicked if any visible view in it
            // reads exactly the item text; the loop does not stop at a match.
            View row = menu.getAdapter().getView(k, null, menu);
            if (find(row, item) != null) {
                menu.performItemClick(row, k, k);
            }
        }
        TestHost.idle();
    }

    private ActivityLogARun logRun(int km, int tenths, int hundredths, int minutes) {
        return logRun(false, km, tenths, hundredths, minutes);
    }

    /** With pickDate, the date picker's OK first: the run is dated midnight of the day it shows. */
    private ActivityLogARun logRun(boolean pickDate, int km, int tenths, int hundredths, int minutes) {
        TestHost.advance(1000); // a user's seconds between two logs
        menu("Log a run manually");
        ActivityLogARun log = next(ActivityLogARun.class);
        if (pickDate) {
            log.findViewById(R.id.date_container).performClick();
            // OK with the picker unchanged dates the run to the day the picker shows.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        pickDistance(log, km, tenths, hundredths);
        pickMinutes(log, minutes);
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        back();
        return log;
    }

    private void logRest(int reason) {
        TestHost.advance(1000);
        menu("Log a rest now");
        ActivityLogARest rest = next(ActivityLogARest.class);
        click(rest, "Reason");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason);
        rest.findViewById(R.id.button_action).performClick();
        TestHost.idle();
        back();
    }

    private static void pickDistance(Activity log, int km, int tenths, int hundredths) {
        log.findViewById(R.id.distance_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_integer)).setValue(km);
        ((NumberPicker) dialog.findViewById(R.id.picker_fraction_1)).setValue(tenths);
        ((NumberPicker) dialog.findViewById(R.id.picker_fraction_2)).setValue(hundredths);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private static void pickMinutes(Activity log, int minutes) {
        log.findViewById(R.id.time_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_minute)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private void editRun(String row, int km) {
        editRun(row, km, 0);
    }

    private void editRun(String row, int km, int tenths) {
        ActivityLogARun edit = openRow(rowOf(row), ActivityLogARun.class);
        pickDistance(edit, km, tenths, 0);
        edit.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        assertTrue(edit.isFinishing());
        back();
    }

    private <T extends Activity> T openRow(View row, Class<T> type) {
        row.performClick();
        return next(type);
    }

    /** The history's rows as shown: date left out, distance (or "Rest"), time, pace. */
    private List<List<String>> rows() {
        // Pending fragment transactions run first, so the history fragment's list view exists.
        main.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) main.findViewById(R.id.activity_listview);
        List<List<String>> rows = new ArrayList<>();
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            // Each row is built through the adapter with no view to reuse, so rows off screen are
            // counted too, unlike rowOf.
            View row = list.getAdapter().getView(k, null, list);
            rows.add(List.of(text(row, R.id.distance_label), text(row, R.id.time_label), text(row, R.id.pace_label)));
        }
        return rows;
    }

    private View rowOf(String distance) {
        ListView list = (ListView) main.findViewById(R.id.activity_listview);
        // A 4000 px tall layout makes the list create children for many rows; rowOf finds only
        // rows that become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (distance.equals(text(list.getChildAt(k), R.id.distance_label))) {
                return list.getChildAt(k);
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> texts) {
        // isShown requires the view and all its ancestors to be visible.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int k = 0; view instanceof ViewGroup && k < ((ViewGroup) view).getChildCount(); k++) {
            texts(((ViewGroup) view).getChildAt(k), texts);
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View find(View view, String text) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                View found = find(((ViewGroup) view).getChildAt(k), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Walks up from the matched text view to the nearest ancestor that has a click listener,
        // and clicks that.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void assertAlert(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // The alert is dismissed so it no longer shows over the screen.
        alert.dismiss();
    }

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            // The network is captured only once, on the first call, which runs while online.
            network = cm.getActiveNetworkInfo();
        }
        // A null active network is what makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    private int total() {
        return serverRuns().get("total").getAsInt();
    }

    /** The runner's runs as the stand-in backend holds them (first page). */
    private JsonObject serverRuns() {
        try {
            // offset=0 asks for the first page; the session's token is sent as a Bearer
            // authorization.
            HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server.rootUrl() + "/my/runs?offset=0").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + sw.account.authToken);
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aDistanceConfirmedAgainInThePickerStaysTheSame() {
        start();
        menu("Log a run manually");
        ActivityLogARun log = next(ActivityLogARun.class);
        pickDistance(log, 1, 1, 5);
        log.findViewById(R.id.distance_container).performClick();   // opened again and confirmed as it shows
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickMinutes(log, 7);
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        // 1 km, 1 tenth and 5 hundredths is 1.15 km; confirming the picker again unchanged must
        // still store 1150 m.
        assertEquals(1150, serverRuns().getAsJsonArray("runs").get(0).getAsJsonObject().get("distance_in_metres").getAsInt());
    }

    @Test
    public void aRunSavedWhileItsGearListLoadsKeepsItsGear() throws Exception {
        start();
        // The gear is created straight on the backend, and its Location header becomes cap.link.
        HttpURLConnection c = Session.post(sw, sw.account.gearLink, "{\"gear\":{\"name\":\"Old cap\"}}");
        assertEquals(201, c.getResponseCode());
        MAGear cap = new MAGear();
        cap.link = c.getHeaderField("Location");
        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = 5000;
        run.timeInSeconds = 1800;
        run.paceInSecondsPerKm = 360;
        // The run carries the cap's link, so the edit screen opens a run that already has gear.
        run.gearLinkList.add(cap);
        sw.postRun(run);
        TestHost.idle();
        sw.getMy(sw.account.authToken);
        TestHost.idle();
        menu("Activity");
        rowOf("5.00").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The edit is saved while the screen's gear list has not arrived; the stored run must
        // still list only the cap's link.
        synchronized (TestHost.server) {   // the backend answers late: the screen's gear list is still loading
            ActivityLogARun edit = Robolectric.buildActivity(ActivityLogARun.class, TestHost.handedOver(intent)).setup().get();
            pickDistance(edit, 8, 0, 0);
            edit.findViewById(R.id.button_save_run).performClick();
        }
        TestHost.idle();
        JsonObject stored = serverRuns().getAsJsonArray("runs").get(0).getAsJsonObject();
        assertEquals(8000, stored.get("distance_in_metres").getAsInt());
        assertEquals("[\"" + cap.link + "\"]", String.valueOf(stored.get("gear_links")));
    }

    @Test
    public void aRestDatePickedInMilesShowsThePlannedDistanceWithItsZero() {
        start();
        PlanRequestModel plan = SharedWorker.planRequestModel();
        plan.raceType = PlanRequestModel.RaceType.kRaceType_Half;
        plan.trainingReason = PlanRequestModel.TrainingReason.kTrainingReason_ForRace;
        plan.raceDate = new Date(System.currentTimeMillis() + 60L * 86400000L);
        sw.getPlanPreview();
        TestHost.idle();
        sw.createPlan();
        TestHost.idle();
        sw.distanceUnit = SharedWorker.DistanceUnit.kDistanceUnit_Mile;
        MADay day = null;   // a planned run of n.0x miles
        // Picks the first non-race planned day whose mile distance has hundredths 1 to 9; e.g.
        // 12955 m gives 100 × 12955 / 1609.344 = 804.99, cut to 804, hundredths 4.
        for (MADay d : sw.plan.plannedRuns) {
            int hundredths = (int) (100 * d.distanceInMeters / 1609.344) % 100;
            if (day == null && hundredths > 0 && hundredths < 10 && !"RACE".equals(d.menuCode)) {
                day = d;
            }
        }
        assertNotNull(day);
        menu("Plan");
        ListView calendar = (ListView) main.findViewById(R.id.amazinglistview_main);
        // The cover of the calendar's first row opens the run details screen.
        calendar.getAdapter().getView(0, null, calendar).findViewById(R.id.item_cover).performClick();
        next(ActivityRunDetails.class).findViewById(R.id.button_log_as_a_rest).performClick();
        ActivityLogARest rest = next(ActivityLogARest.class);
        rest.findViewById(R.id.button_change_date).performClick();
        Calendar c = Calendar.getInstance();
        c.setTime(day.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // miles holds hundredths of a mile, cut toward zero; e.g. 804 is shown as "8.04mi", and
        // the ".0" is right only because the chosen day's hundredths are below 10.
        int miles = (int) (100 * day.distanceInMeters / 1609.344);
        assertEquals(sw.plan.menus.get(day.menuCode).name + " " + miles / 100 + ".0" + miles % 100 + "mi",
                text(rest.findViewById(android.R.id.content), R.id.textview_plan_content));
    }

    // ----- distances in miles -----

    @Test
    public void aRunLoggedOnThePlanShowsItsMileHundredths() {
        start();
        planFromToday();
        logRun(1, 7, 0, 10); // 1700 m: 1.056 mi
        menu("Settings");
        // The mile unit is switched on from the settings screen before the plan is shown again.
        main.findViewById(R.id.settings_unit_mile).performClick();
        TestHost.idle();

        menu("Plan");
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        // 1.056 mi must show as 1.05, so hundredths are cut rather than rounded to 1.06.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("1.05" + main.getString(R.string.mi) + " 10:00")));
    }
}
