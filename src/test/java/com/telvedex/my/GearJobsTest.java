/*
 * Robolectric tests that drive the run-logging screen's Gear tab and the two gear screens it
 * opens, one for adding gear and one for editing owned gear, against the test backend in
 * TestHost.server. Each test signs up through Session and may post owned gear with ownGear. It
 * then opens the log-a-run screen through the main menu and clicks views, building each started
 * gear screen from its intent and handing the screen's result back with returnResult. The gear
 * screens fill their lists on their own threads, so waitFor alternates between waiting for those
 * threads and advancing the main looper 20 ms at a time. Some tests hold TestHost.server's
 * monitor, or block a log line through ShadowLog.stream, to delay an answer so that a layout pass
 * falls between a list change and its notice.
 */
package com.telvedex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvedex.my.structure.activities.ActivityAddGear;
import com.telvedex.my.structure.activities.ActivityEditMyGear;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Choose gear for a run, add gear, remove gear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GearJobsTest {

    @Test
    public void chooseGearForARun() throws Exception {
        // The returned SharedWorker is kept so the saved run can be read from its runArrayOnline
        // at the end.
        SharedWorker sw = Session.signUp("choose@example.com");
        // ownGear returns the new gear's Location header; the assertion below compares the run's
        // first gear link with it.
        String shoe = ownGear(sw, "Road Runner 3 shoe", "/products/1");
        ownGear(sw, "Old cap", null);
        ActivityLogARun log = openLogARun();
        // Both distance and time must be set, or saving is refused with an alert, as LogJobsTest
        // checks.
        setDistanceAndTime(log, 5, 30);
        // A count of 2 makes gearTab wait for three children: the two owned items plus the "SELECT
        // GEAR" row.
        ListView list = gearTab(log, 2);
        View row = row(list, "Road Runner 3 shoe");
        ImageView photo = (ImageView) row.findViewById(R.id.imageview_gear_photo);
        // Only the item posted with a product link is expected to show a bitmap picture, loaded
        // after the row appears.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);   // the product picture from the stand-in
        // Only the shoe is checked, so the saved run must carry exactly one gear link.
        row.findViewById(R.id.checkbox).performClick();
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        assertEquals(shoe, sw.runArrayOnline.get(0).gearLinkList.get(0).link);
        // gear_cache.json is read straight from the app's files directory; the cache text doubles
        // as the failure message of the assertion below.
        String cache = new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("gear_cache.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(cache, cache.contains("Road Runner 3 shoe") && !cache.contains("Old cap"));
    }

    @Test
    public void addGear() throws Exception {
        Session.signUp("add@example.com");
        ActivityLogARun log = openLogARun();
        // A count of 0 only waits for the list to have its single child row.
        gearTab(log, 0);
        log.findViewById(R.id.add_gear_button).performClick();
        // The started intent is kept because it serves twice: as the add screen's launch intent
        // and as the request passed to receiveResult.
        Intent intent = shadowOf(log).getNextStartedActivity();
        // TestHost.handedOver builds the screen from a parcel copy of the intent, so its extras
        // must survive parceling.
        ActivityController<ActivityAddGear> add = Robolectric.buildActivity(ActivityAddGear.class, TestHost.handedOver(intent)).setup();
        ListView list = (ListView) add.get().findViewById(R.id.listview);
        // The header row shows once the promoted and new product lists have arrived, so the
        // product rows below can be looked up.
        waitFor(() -> row(list, add.get().getString(R.string.New_from_ASICS)) != null);   // promoted and new products
        assertNotNull(row(list, "Cushioned distance shoe"));
        plus(row(list, "Road Runner 3 shoe"));
        search(add.get(), "tights");
        waitFor(() -> row(list, "Running tights") != null);
        plus(row(list, "Running tights"));
        search(add.get(), "Lucky cap");   // nothing found: an item of one's own
        waitFor(() -> row(list, "Lucky cap") != null);
        plus(row(list, "Lucky cap"));
        // The back press is what finishes the add screen with its result; waitFor lets its threads
        // and the looper run until it is finishing.
        add.get().onBackPressed();
        waitFor(() -> add.get().isFinishing());
        returnResult(log, intent, add.get());
        // Comparing against a freshly opened screen shows that the three added items were posted
        // to the backend and are not only held by this screen.
        assertEquals(names(gearTab(log, 3)), names(gearTab(openLogARun(), 3)));   // posted: a new screen loads the same list
    }

    @Test
    public void removeGear() throws Exception {
        SharedWorker sw = Session.signUp("remove@example.com");
        ownGear(sw, "Road Runner 3 shoe", "/products/1");
        ownGear(sw, "Old cap", null);
        ActivityLogARun log = openLogARun();
        ListView list = gearTab(log, 2);
        // The settings button sits in the "SELECT GEAR" header row and starts the edit screen.
        row(list, "SELECT GEAR").findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        ActivityController<ActivityEditMyGear> edit = Robolectric.buildActivity(ActivityEditMyGear.class, TestHost.handedOver(intent)).setup();
        ListView mine = (ListView) edit.get().findViewById(R.id.listview);
        // Waiting for the last owned item means both rows are there before the shoe's delete
        // button is clicked.
        waitFor(() -> row(mine, "Old cap") != null);
        row(mine, "Road Runner 3 shoe").findViewById(R.id.button_delete).performClick();
        edit.get().onBackPressed();
        waitFor(() -> edit.get().isFinishing());
        returnResult(log, intent, edit.get());
        assertEquals("[Old cap]", names(gearTab(log, 1)).toString());
        assertEquals("[Old cap]", names(gearTab(openLogARun(), 1)).toString());   // deleted on the stand-in
    }

    @Test
    public void theCrossOnOwnedGearInAddGearTakesItOff() throws Exception {
        SharedWorker sw = Session.signUp("cross@example.com");
        ownGear(sw, "Cushioned distance shoe", "/products/5");
        ActivityLogARun log = openLogARun();
        gearTab(log, 1);
        log.findViewById(R.id.add_gear_button).performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        ActivityController<ActivityAddGear> add = Robolectric.buildActivity(ActivityAddGear.class, TestHost.handedOver(intent)).setup();
        ListView list = (ListView) add.get().findViewById(R.id.listview);
        search(add.get(), "Cushioned");
        // The shoe row must also be gone, so the list shows the search result and not the
        // unfiltered product lists.
        waitFor(() -> row(list, "Cushioned distance shoe") != null && row(list, "Road Runner 3 shoe") == null);
        // The cross on an owned product takes it off the account; the row must then show its plus
        // button again.
        row(list, "Cushioned distance shoe").findViewById(R.id.gear_select_delete_button).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, row(list, "Cushioned distance shoe").findViewById(R.id.gear_select_add_button).getVisibility());
        add.get().onBackPressed();
        waitFor(() -> add.get().isFinishing());
        returnResult(log, intent, add.get());
        // With the item removed, gearTab waits for the list to drop to one child and fails through
        // waitFor if it does not.
        gearTab(log, 0);
        gearTab(openLogARun(), 0);   // deleted on the stand-in
    }

    @Test
    public void addGearWaitsForTheGearList() {
        Session.signUp("offline@example.com");
        ActivityMain main = openMain();
        // The server stops after the main screen has loaded, so only the gear list's request
        // fails.
        TestHost.server.stop();   // offline: the gear list cannot load
        ActivityLogARun log = openLogARun(main);
        log.findViewById(R.id.tab_gear).performClick();
        // 25 steps of 20 ms give the gear tab 500 ms of looper time without its list arriving.
        for (int i = 0; i < 25; i++) {
            TestHost.advance(20);
        }
        log.findViewById(R.id.add_gear_button).performClick();
        // No screen may start while the gear list is missing; an alert is shown instead.
        assertNull(shadowOf(log).getNextStartedActivity());
        assertEquals(log.getString(R.string.Still_loading_gear_information__Please_try_again_a_few_seconds_later),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static ActivityMain openMain() {
        return (ActivityMain) AccountJobsTest.start();
    }

    /** AppEntry, then the menu's "Log a run manually". */
    private static ActivityLogARun openLogARun() {
        return openLogARun(openMain());
    }

    private static ActivityLogARun openLogARun(ActivityMain main) {
        MenuJobsTest.choose(main, 7);
        // The log-a-run screen is built from the started intent as it is, while the gear screens
        // go through TestHost.handedOver.
        ActivityLogARun log = Robolectric.buildActivity(ActivityLogARun.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.idle();
        return log;
    }

    /** The Gear tab, once the account's gear (count rows) has come from the stand-in. */
    private static ListView gearTab(ActivityLogARun log, int count) {
        log.findViewById(R.id.tab_gear).performClick();
        TestHost.idle();
        ListView list = (ListView) log.findViewById(R.id.listview_main);
        // The expected child count is 1 when no gear is owned, or count + 1 otherwise; e.g. count
        // 2 needs three children, one of them the "SELECT GEAR" row.
        waitFor(() -> list.getChildCount() == (count == 0 ? 1 : count + 1) && (count == 0 || row(list, "SELECT GEAR") != null));
        return list;
    }

    private static void setDistanceAndTime(ActivityLogARun log, int km, int minutes) {
        log.findViewById(R.id.distance_container).performClick();
        // The latest alert dialog is the distance picker just opened; d is fetched again after the
        // time container is clicked.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) d.findViewById(R.id.picker_integer)).setValue(km);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        log.findViewById(R.id.time_container).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) d.findViewById(R.id.picker_minute)).setValue(minutes);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private static void search(ActivityAddGear add, String text) {
        TextView box = (TextView) add.findViewById(R.id.searchbox);
        box.setText(text);
        // The search starts through the editor's search action, as the keyboard's search key sends
        // it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void plus(View row) {
        row.findViewById(R.id.gear_select_add_button).performClick();
        // Idling runs the work the plus click posted before the next lookup.
        TestHost.idle();
    }

    /** Hands the gear screen's result back to ActivityLogARun, as Android does when it closes. */
    private static void returnResult(ActivityLogARun log, Intent request, Activity done) {
        // The gear screen must have set RESULT_OK before finishing, or the test fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // The result intent is parcel-copied as well, so what ActivityLogARun reads is what would
        // cross between processes.
        shadowOf(log).receiveResult(request, Activity.RESULT_OK, TestHost.handedOver(shadowOf(done).getResultIntent()));
        TestHost.idle();
    }

    /** The row showing this text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // text() wraps each TextView's text in pipes, so this is an exact match on one view's
            // whole text: "Old cap" does not match a view reading "Old cap 2", whose text gives
            // "|Old cap 2|".
            if (text(list.getChildAt(i)).contains("|" + text + "|")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a gear-name view, such as the header row, are skipped, so the result
            // holds only gear names in list order.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_gear_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static String text(View v) {
        // Hidden or gone views add nothing, so row() cannot match text the user cannot see.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return "|" + ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // A group's text is its visible children's texts joined in child order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /**
     * The gear screens fill their lists on their own threads, then post to the main thread: the
     * looper runs in small steps, each once no screen thread is mid-way, until done.
     */
    private static void waitFor(BooleanSupplier done) {
        // At most 250 rounds; each waits up to 500 × 10 ms for screen threads and then advances
        // the looper 20 ms, and the final assertTrue fails if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Waiting first means a thread that is still filling a list has posted its work before
            // the looper step runs.
            for (int wait = 0; wait < 500 && screenThreadRunning(); wait++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            TestHost.advance(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean screenThreadRunning() {
        // Every live thread's stack is scanned; a thread other than the caller counts if any frame
        // belongs to the package of ActivityAddGear, which also holds ActivityLogARun and
        // ActivityEditMyGear.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (t.getKey() != Thread.currentThread() && frame.getClassName().startsWith(ActivityAddGear.class.getPackage().getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Set-up: gear the account already has, posted to the stand-in as the gear screens post it. */
    private static String ownGear(SharedWorker sw, String name, String productLink) throws Exception {
        // product_link is added only when one is given; e.g. ("Old cap", null) posts
        // {"gear":{"name":"Old cap"}}.
        HttpURLConnection c = Session.post(sw, sw.account.gearLink,
                "{\"gear\":{\"name\":\"" + name + "\"" + (productLink == null ? "" : ",\"product_link\":\"" + productLink + "\"") + "}}");
        // The backend answers 201 for a created item, and its Location header is the gear's link.
        assertEquals(201, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void productListsReachTheListWithTheirNotice() throws Exception {
        Session.signUp("lists@example.com");
        ActivityLogARun log = openLogARun();
        gearTab(log, 0);
        log.findViewById(R.id.add_gear_button).performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        CountDownLatch promotedAnswer = new CountDownLatch(1);
        // Every log line passes through this println; the line naming getPromotedProductList
        // blocks its thread on the latch, and nothing is printed.
        ShadowLog.stream = new PrintStream(System.out) {   // the promoted products answer last: held as they log it
            @Override
            public void println(String line) {
                try {
                    if (line.contains("getPromotedProductList")) {
                        promotedAnswer.await();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        try {
            ActivityAddGear add = Robolectric.buildActivity(ActivityAddGear.class, TestHost.handedOver(intent)).setup().get();
            ListView list = (ListView) add.findViewById(R.id.listview);
            String newHeader = add.getString(R.string.New_from_ASICS);
            // Up to 250 rounds of a 10 ms sleep and a 20 ms looper step, until the new-products
            // header row shows.
            for (int i = 0; i < 250 && row(list, newHeader) == null; i++) {
                Thread.sleep(10);
                TestHost.advance(20);
            }
            assertNotNull(row(list, newHeader));
            // The list is measured with the old rows, then the promoted answer is released and its
            // thread finishes before layout; the header checks below must pass after a layout that
            // sees the rows before their change notice runs.
            measure(list);   // a layout pass begins
            promotedAnswer.countDown();
            settle();
            list.layout(0, 0, 480, 800);   // and lays out the rows after the promoted answer, before its notice
            waitFor(() -> row(list, add.getString(R.string.POPULAR_GEAR)) != null && row(list, newHeader) != null);
        } finally {
            // The latch is released again here so that a failure cannot leave the logging thread
            // blocked; the stream is reset for later tests.
            promotedAnswer.countDown();
            ShadowLog.stream = null;
        }
    }

    @Test
    public void searchResultsReachTheListWithTheirNoticeAndAFailedSearchEnds() throws Exception {
        Session.signUp("search@example.com");
        ActivityLogARun log = openLogARun();
        gearTab(log, 0);
        log.findViewById(R.id.add_gear_button).performClick();
        ActivityAddGear add = Robolectric.buildActivity(ActivityAddGear.class,
                TestHost.handedOver(shadowOf(log).getNextStartedActivity())).setup().get();
        ListView list = (ListView) add.findViewById(R.id.listview);
        waitFor(() -> row(list, "Cushioned distance shoe") != null);
        // While this thread holds the server's monitor, the search answer stays pending, so the
        // search and the measure run before it.
        synchronized (TestHost.server) {   // the answer is still to come
            search(add, "tights");   // two rows (nothing found) until the answer comes
            measure(list);   // a layout pass begins
        }
        settle();
        list.layout(0, 0, 480, 800);   // and lays out the rows after the answer, before its notice
        waitFor(() -> row(list, "Running tights") != null);
        // With the server stopped, the next search fails; the test then checks that the progress
        // dialog closes.
        TestHost.server.stop();
        search(add, "shorts");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the spinner closes
    }

    @Test
    public void aGearListThatComesLateReachesTheGearTab() throws Exception {
        SharedWorker sw = Session.signUp("late@example.com");
        ownGear(sw, "Old cap", null);
        ActivityMain main = openMain();
        MenuJobsTest.choose(main, 7);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityLogARun log;
        // The gear tab is opened and left for the Info tab while the gear list is still pending;
        // only the main looper is idled inside the lock.
        synchronized (TestHost.server) {   // the backend answers late: the gear list is still loading
            log = Robolectric.buildActivity(ActivityLogARun.class, intent).setup().get();
            log.findViewById(R.id.tab_gear).performClick();
            log.findViewById(R.id.tab_info).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // settle lets the released answer's thread finish without running the looper, and
        // TestHost.idle then delivers the list while the Info tab is shown.
        settle();
        TestHost.idle();   // the list comes while the Info tab shows
        assertEquals("[Old cap]", names(gearTab(log, 1)).toString());
    }

    @Test
    public void gearChosenBeforeAddingGearCanBeUnchecked() throws Exception {
        SharedWorker sw = Session.signUp("uncheck@example.com");
        ownGear(sw, "Old cap", null);
        ActivityLogARun log = openLogARun();
        setDistanceAndTime(log, 5, 30);
        // The cap is checked before going to the add screen, so its check has to survive the
        // reload that follows.
        row(gearTab(log, 1), "Old cap").findViewById(R.id.checkbox).performClick();
        log.findViewById(R.id.add_gear_button).performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        ActivityController<ActivityAddGear> add = Robolectric.buildActivity(ActivityAddGear.class, TestHost.handedOver(intent)).setup();
        ListView list = (ListView) add.get().findViewById(R.id.listview);
        waitFor(() -> row(list, "Road Runner 3 shoe") != null);
        plus(row(list, "Road Runner 3 shoe"));
        add.get().onBackPressed();
        waitFor(() -> add.get().isFinishing());
        returnResult(log, intent, add.get());
        // One click on the cap's checkbox unchecks it after the reload, so the saved run must
        // carry neither gear links nor gear attributes.
        row(gearTab(log, 2), "Old cap").findViewById(R.id.checkbox).performClick();   // the list came back: unchecked
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        assertEquals(0, sw.runArrayOnline.get(0).gearLinkList.size() + sw.runArrayOnline.get(0).gearAttributeList.size());
    }

    /** Waits until no screen thread is mid-way, without running the main looper. */
    private static void settle() throws InterruptedException {
        // A fixed 200 ms first, then at most 500 × 10 ms = 5 s more while a screen thread is
        // mid-way.
        Thread.sleep(200);
        for (int wait = 0; wait < 500 && screenThreadRunning(); wait++) {
            Thread.sleep(10);
        }
    }

    /** The first half of a layout pass of the list, as the main thread makes one at any time. */
    private static void measure(ListView list) {
        // requestLayout marks the list for layout, and the exact 480 × 800 specs start the pass
        // that the later layout(0, 0, 480, 800) completes.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    }

    // ----- the run cache -----

    @Test
    public void aRunWithGearNamedInQuotesStaysInTheRunCache() throws Exception {
        Session.signUp("quotes@example.com");
        ActivityLogARun log = openLogARun();
        setDistanceAndTime(log, 5, 30);
        gearTab(log, 0);
        log.findViewById(R.id.add_gear_button).performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        ActivityController<ActivityAddGear> add = Robolectric.buildActivity(ActivityAddGear.class, TestHost.handedOver(intent)).setup();
        ListView list = (ListView) add.get().findViewById(R.id.listview);
        // The double quotes in the name must survive the JSON of run_log_cache.json.
        search(add.get(), "My \"lucky\" cap");   // nothing found: an item of one's own
        waitFor(() -> row(list, "My \"lucky\" cap") != null);
        plus(row(list, "My \"lucky\" cap"));
        // From here the added gear and the saved run can only be kept on the device.
        TestHost.server.stop();   // offline from here: the gear and the run stay on the device
        add.get().onBackPressed();
        waitFor(() -> add.get().isFinishing());
        returnResult(log, intent, add.get());
        row(gearTab(log, 1), "My \"lucky\" cap").findViewById(R.id.checkbox).performClick();
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();

        SharedWorker sw = AccountJobsTest.restart();   // the next start reads run_log_cache.json
        // After the restart, the one local run must still name its gear with the quotes intact.
        assertEquals(1, sw.runArrayLocal.size());
        assertEquals("My \"lucky\" cap", sw.runArrayLocal.get(0).gearAttributeList.get(0).name);
    }
}
