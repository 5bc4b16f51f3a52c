/*
 * Runs the app's run-tracking screens under Robolectric from end to end. Each test signs up, opens
 * the main screen, and sends GPS fixes through the shadow LocationManager. It then taps buttons
 * and answers dialogs, and checks the result in the notification, the Timer threads, the on-screen
 * figures, the uploaded run and the pixels of drawn routes. The helpers share one mutable
 * latitude: run() and the weak-fix step move it north, and fix() reports it. TestHost.idle and
 * TestHost.advance drive the looper between steps, so handlers posted by the app run before each
 * assertion.
 */
package com.telvedex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.fragment.FragmentRun;
import com.telvedex.my.structure.model.MALocation;
import com.telvedex.my.structure.model.MARun;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Record a GPS run, see its route, share it to Weibo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunJobsTest {

    private static final int TRACK = 0xff12295c;   // the colour FragmentRun draws its track in
    /**
     * Current position for fix(). JUnit makes a fresh instance per test, so each test starts from
     * the same point.
     */
    private double lat = 31.2304;
    private final double lng = 121.4737;

    @Test
    public void recordAGpsRun() throws Exception {
        SharedWorker sw = Session.signUp("record@example.com");
        ActivityMain main = openMain();
        calibrate(main, 9);   // a weak start: 9 of the first 10 fixes are poor
        // With nine fixes at accuracy 50 and one at 5, the fourth GPS indicator is still expected
        // to be enabled.
        assertTrue(main.findViewById(R.id.run_gps_indicator_4).isEnabled());

        // Snapshot taken before Start, so the difference after the click isolates the thread the
        // run creates.
        List<Thread> timers = timerThreads();
        main.findViewById(R.id.start_button).performClick();
        TestHost.idle();
        assertEquals("Running", notificationText());
        List<Thread> runTimer = timerThreads();
        runTimer.removeAll(timers);
        assertEquals(1, runTimer.size());   // LocationService's run clock
        // Eight fixes 7 m apart; the expected totals below count seven steps (49 m) from this
        // part.
        run(56);
        main.findViewById(R.id.pause_button).performClick();
        TestHost.idle();
        assertEquals("Paused", notificationText());
        // Distance at the moment of pausing, the baseline for the next two checks.
        double paused = sw.currentRun.distanceInMeters;
        run(7);   // a fix while paused counts nothing
        assertEquals(paused, sw.currentRun.distanceInMeters, 0.001);
        main.findViewById(R.id.resume_button).performClick();
        run(49);
        // Seven fixes after resuming give six 7 m steps, 42 m. So neither the 7 m moved while
        // paused nor the jump to the first fix after resuming is expected in the total.
        assertEquals(paused + 42, sw.currentRun.distanceInMeters, 1);   // nor does the way covered while paused
        // 50 / 111320 degrees of latitude is about 50 m north, and accuracy 50 is the same weak
        // value calibrate() uses.
        lat += 50 / 111320.0;   // one weak fix on the way: a warning, not a point
        TestHost.advance(1000);
        fix(50);
        assertEquals(main.getString(R.string.WEAK_GPS), ShadowToast.getTextOfLatestToast());
        // Moving back means the next good fix lies 7 m from the last good one, as if the weak fix
        // never happened.
        lat -= 50 / 111320.0;
        run(21);
        // 49 + 42 + 21 = 112 m, shown as kilometres to two places.
        assertEquals("0.11", ((TextView) main.findViewById(R.id.run_distance_value)).getText().toString());   // 112 m
        // Only checks that the clock has moved, since its exact value depends on real elapsed
        // time.
        assertFalse("00:00".equals(((TextView) main.findViewById(R.id.run_time_value)).getText().toString()));

        main.findViewById(R.id.stop_button).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);   // Finish
        TestHost.idle();
        assertNull(notificationText());
        // Waits up to two seconds, giving a clock that stops asynchronously time to end before
        // isAlive is checked.
        runTimer.get(0).join(2000);
        assertFalse(runTimer.get(0).isAlive());   // the finished run's clock is stopped
        // FragmentRun.RunBitmap must hold more than 100 pixels near the track colour, so the route
        // was drawn.
        assertTrue(trackPixels(FragmentRun.RunBitmap) > 100);
        // Finishing starts ActivityLogARun with the run as a parcelable under "run".
        Intent logARun = shadowOf(main).getNextStartedActivity();
        MARun run = logARun.getParcelableExtra("run");
        assertTrue(run.distanceInMeters >= 100 && run.locationList.size() >= 15);

        // setup() drives the screen through create, start and resume.
        ActivityLogARun log = Robolectric.buildActivity(ActivityLogARun.class, logARun).setup().get();
        TestHost.idle();
        // The low-GPS alert is expected because calibration began with nine weak fixes.
        assertEquals(log.getString(R.string.During_your_runx_weve_detected_moments_of_low_quality_GPS_signal_xoften_duex_but_not_limited_tox_clo),
                message());   // the weak start
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.11", ((TextView) log.findViewById(R.id.distance_value)).getText().toString());
        log.findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        // Saving uploads the run, and it becomes the first entry of the online list.
        MARun uploaded = sw.runArrayOnline.get(0);
        assertNotNull(uploaded.routeMapLink);
        assertEquals(run.distanceInMeters, uploaded.distanceInMeters, 1);
    }

    @Test
    public void shareARecordedRunToWeibo() throws Exception {
        SharedWorker sw = Session.signUp("share@example.com");
        ActivityMain main = openMain();
        // All ten calibration fixes are good, so no bad-GPS alert should follow.
        calibrate(main, 0);
        main.findViewById(R.id.start_button).performClick();
        // Sixteen fixes 7 m apart, enough to pass the 100 m minimum.
        run(112);
        main.findViewById(R.id.stop_button).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ActivityController<ActivityLogARun> log = Robolectric.buildActivity(ActivityLogARun.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TestHost.idle();
        // The latest alert is still the end-run confirmation, so ActivityLogARun opened no dialog
        // of its own.
        assertEquals(main.getString(R.string.Please_confirm_that_youd_like_to_end_your_run_), message());   // no bad-GPS alert
        // What the screen hands to the Weibo share service (which has no client here) is kept.
        Field api = ActivityLogARun.class.getDeclaredField("mShareWeiboAPI");
        // The field is private, so access has to be opened before reading or replacing it.
        api.setAccessible(true);
        final IWeiboShareAPI weibo = (IWeiboShareAPI) api.get(log.get());
        // A one-element array lets the anonymous class below hand the request back to the test.
        final SendMultiMessageToWeiboRequest[] sent = new SendMultiMessageToWeiboRequest[1];
        // The replacement passes every call to the screen's own API, so behaviour is unchanged
        // apart from capturing the request.
        api.set(log.get(), new IWeiboShareAPI() {
            public boolean registerApp() {
                return weibo.registerApp();
            }

            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                return weibo.handleWeiboResponse(intent, handler);
            }

            public boolean sendRequest(Activity activity, BaseRequest request) {
                // The cast expects a multi-message request; any other type fails the test here.
                sent[0] = (SendMultiMessageToWeiboRequest) request;
                return weibo.sendRequest(activity, request);
            }
        });

        log.get().findViewById(R.id.button_save_run).performClick();
        TestHost.idle();
        assertNotNull(sw.runArrayOnline.get(0).link);
        String text = sent[0].multiMessage.textObject.text;
        // The text is matched loosely because the time and pace come from real elapsed seconds.
        assertTrue(text, text.startsWith("I just ran 0.1") && text.contains(" km in 0:0:") && text.endsWith(" min/km."));
        byte[] jpeg = sent[0].multiMessage.imageObject.imageData;
        // The shared JPEG is decoded back to a bitmap and must still show the track colour.
        assertTrue(trackPixels(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)) > 100);
        assertTrue(log.get().isFinishing());   // no Weibo client: its failure answer closes the screen
        assertEquals(1, sw.runArrayOnline.size());
        // getRun reloads from the server, so a count of 1 shows that saving and sharing uploaded
        // the run only once.
        sw.getRun();
        TestHost.idle();
        assertEquals(1, (int) sw.totalRunNumber);   // on the server once
    }

    @Test
    public void aRunUnder100mIsDiscarded() {
        SharedWorker sw = Session.signUp("short@example.com");
        ActivityMain main = openMain();
        calibrate(main, 0);
        // No fixes follow Start, so the run stays at 0 m and Stop raises the short-run warning.
        main.findViewById(R.id.start_button).performClick();
        TestHost.idle();
        main.findViewById(R.id.stop_button).performClick();
        assertEquals(main.getString(R.string.Short_runs_under_100m_will_not_be_saved_), message());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);   // Cancel: the run goes on
        assertEquals(SharedWorker.TrackState.kTrackState_Logging, sw.getTrackState());
        main.findViewById(R.id.stop_button).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);   // Finish Anyway
        TestHost.idle();
        // Finishing a short run returns the tracker to calibration instead of logging.
        assertEquals(SharedWorker.TrackState.kTrackState_Calibrating, sw.getTrackState());
        assertNull(notificationText());
        // No ActivityLogARun is started and nothing is stored locally or online.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(sw.runArrayLocal.isEmpty() && sw.runArrayOnline.isEmpty());
    }

    @Test
    public void aPausedRunEndsFromTheResumePanelAndTheScreenIsLeft() throws Exception {
        Session.signUp("pause@example.com");
        ActivityMain main = openMain();
        calibrate(main, 0);
        // Three FragmentRun receivers are registered once the run screen is up.
        assertEquals(3, runScreenReceivers());
        main.findViewById(R.id.start_button).performClick();
        main.findViewById(R.id.pause_button).performClick();
        // A second of looper time lets the slide animation finish; translation 0 means the resume
        // panel is fully in view.
        TestHost.advance(1000);
        View resumePanel = main.findViewById(R.id.resume_stop_panel);
        assertEquals(0f, resumePanel.getTranslationY(), 0);
        // The stop button on the resume panel, which shows only while paused.
        main.findViewById(R.id.another_stop_button).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);   // Finish Anyway
        TestHost.advance(1000);
        assertTrue(resumePanel.getTranslationY() > 0);   // slid away: the start button shows
        assertEquals(0f, main.findViewById(R.id.start_button).getTranslationY(), 0);

        MenuJobsTest.slidingMenu(main).showMenu();
        MenuJobsTest.choose(main, 3);   // Activity
        MenuJobsTest.slidingMenu(main).showMenu();
        MenuJobsTest.choose(main, 1);   // Run again
        assertEquals(3, runScreenReceivers());   // the new screen's, none left from the one before
    }

    @Test
    public void seeARunsRoute() throws Exception {
        SharedWorker sw = Session.signUp("route@example.com");
        // A prepared run is uploaded directly, and idle lets the post complete.
        sw.postRun(runWithRoute());
        TestHost.idle();
        ActivityLogARun log = openFromHistory(openMain());
        assertEquals(View.VISIBLE, log.findViewById(R.id.linearlayout_tab_route).getVisibility());
        log.findViewById(R.id.tab_route).performClick();
        TestHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // "Loading..." closed
        View map = log.findViewById(R.id.route_map);
        // The map is drawn into an offscreen bitmap of its laid-out size; createBitmap needs both
        // sizes above zero.
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(b));
        assertTrue(trackPixels(b) > 100);
    }

    @Test
    public void theRouteTabWaitsForTheRoute() {
        SharedWorker sw = Session.signUp("late@example.com");
        sw.postRun(runWithRoute());
        TestHost.idle();
        ActivityMain main = openMain();
        MARun online = sw.runArrayOnline.get(0);
        online.locationList.clear();   // as getRun leaves a run until its route arrives
        ActivityLogARun log = openFromHistory(main);
        log.findViewById(R.id.tab_route).performClick();
        TestHost.idle();
        View map = log.findViewById(R.id.route_map);
        Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(b));
        // With an empty route the loading dialog stays up and nothing in the track colour is
        // drawn.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, trackPixels(b));
        // Fetching the route fills the run's location list, after which a redraw shows the track.
        sw.getRunRoute(online);
        TestHost.idle();
        map.draw(new Canvas(b));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(trackPixels(b) > 100);
    }

    /** A 200 m run north with a point every 10 m, as LocationService logs it. */
    private MARun runWithRoute() {
        // The numbers agree: 21 points 10 m apart make 200 m, the last point is at 20 * 3 = 60 s,
        // and 60 s over 0.2 km is 300 s/km.
        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = 200;
        run.timeInSeconds = 60;
        run.paceInSecondsPerKm = 300;
        for (int i = 0; i <= 20; i++) {
            BDLocation l = new BDLocation();
            l.setLatitude(lat + i * 10 / 111320.0);
            l.setLongitude(lng);
            MALocation m = new MALocation();
            m.location = l;
            m.timeInSeconds = i * 3;
            run.locationList.add(m);
        }
        return run;
    }

    /** The Activity menu, then the run's row: the run opens in ActivityLogARun. */
    private static ActivityLogARun openFromHistory(ActivityMain main) {
        // Index 3 is the Activity menu entry, as in the tests above.
        MenuJobsTest.choose(main, 3);
        ListView history = (ListView) main.findViewById(R.id.activity_listview);
        View row = null;
        // Takes the first laid-out row that has a container view; at least one row must exist, or
        // the click below has nothing to act on.
        for (int i = 0; i < history.getChildCount() && row == null; i++) {
            row = history.getChildAt(i).findViewById(R.id.container);
        }
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityLogARun log = Robolectric.buildActivity(ActivityLogARun.class, intent).setup().get();
        TestHost.idle();
        return log;
    }

    private static ActivityMain openMain() {
        // AccountJobsTest.start returns the activity it ends on, which is expected to be the main
        // screen.
        return (ActivityMain) AccountJobsTest.start();
    }

    /** Calibration: 10 fixes a second apart on the looper's clock, the first `poor` of them weak. */
    private void calibrate(ActivityMain main, int poor) {
        // For poor = 9, fixes 0 to 8 have accuracy 50 and fix 9 has accuracy 5; each follows one
        // second of looper time.
        for (int i = 0; i < 10; i++) {
            TestHost.advance(1000);
            fix(i < poor ? 50 : 5);
        }
    }

    /**
     * Running north in 7 m steps. LocationService times the run and checks its speed by the wall
     * clock, so a real second passes (the looper running meanwhile) before each fix.
     */
    private void run(int metres) {
        // For metres = 56 the loop sends fixes at m = 0, 7, … 49: eight fixes, 56 m. For 21 it
        // sends three.
        for (int m = 0; m < metres; m += 7) {
            // A little over one real second, since the service measures time by the wall clock.
            long due = System.currentTimeMillis() + 1050;
            while (System.currentTimeMillis() < due) {
                // Advancing the looper in 50 ms steps keeps posted work running while the real
                // second passes.
                TestHost.advance(50);
            }
            lat += 7 / 111320.0;
            fix(5);
        }
    }

    private void fix(float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Both timestamps are set to now, so the fix counts as current by either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        // The shadow delivers the location to the listeners registered with the system
        // LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        TestHost.idle();
    }

    /** The live java.util.Timer threads. */
    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number by default.
            if (t.getName().startsWith("Timer-") && t.isAlive()) {
                timers.add(t);
            }
        }
        return timers;
    }

    /** How many of FragmentRun's receivers the app's LocalBroadcastManager holds. */
    private static int runScreenReceivers() throws Exception {
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int n = 0;
        // The map is keyed by the registered receivers themselves.
        for (Object r : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).keySet()) {
            // Anonymous and inner receiver classes declared in FragmentRun report it as their
            // enclosing class.
            if (r.getClass().getEnclosingClass() == FragmentRun.class) {
                n++;
            }
        }
        return n;
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by an id equal to the ic_stat_run drawable's resource id;
        // there is no notification while no run is in progress.
        Notification n = shadowOf(nm).getNotification(R.drawable.ic_stat_run);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String message() {
        // Reads whichever alert dialog opened most recently.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void clickLatestDialog(int which) {
        // Idle afterwards so the click's handler and anything it posts have run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestHost.idle();
    }

    static int trackPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // 0xff12295c splits into red 0x12, green 0x29 and blue 0x5c. Each channel may
                // differ by less than 12, allowing for edge blending and JPEG loss, and alpha is
                // ignored.
                if (Math.abs(((p >> 16) & 0xff) - 0x12) < 12 && Math.abs(((p >> 8) & 0xff) - 0x29) < 12 && Math.abs((p & 0xff) - 0x5c) < 12) {
                    n++;
                }
            }
        }
        return n;
    }
}
