package com.telvedex.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telvedex.my.server.StandInServer;
import com.telvedex.my.structure.network.ServerAPIIntentService;
import com.telvedex.my.structure.utility.LocationService;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The host's part that Android would do and Robolectric doesn't: starts the stand-in backend, writes
 * the app's backend setting before MAApplication.onCreate, hands LocationService's binder to
 * bindService, runs each ServerAPIIntentService intent the app starts, and idles the main looper.
 */
public final class TestHost {

    public static StandInServer server;

    /** The application the tests and the start run (robolectric.properties). */
    public static class App extends MAApplication {
        @Override
        public void onCreate() {
            try {
                // The server field outlives each test's App, so the last server is stopped before
                // a new one starts.
                if (server != null) {
                    server.stop();
                }
                server = StandInServer.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            pointAtServer(this);
            freshBroadcasts();
            LocationService service = Robolectric.buildService(LocationService.class).create().get();
            // bindService for LocationService then connects to this service's binder.
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, LocationService.class), service.onBind(null));
            super.onCreate();
        }
    }

    /** support-v4 keeps its LocalBroadcastManager in a static: each test's app starts with none, as a new process. */
    private static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes the app's own setting (private prefs myRootUrl and versionCode), as a later start does. */
    public static void pointAtServer(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // commit writes at once, so the values are stored before super.onCreate runs.
            context.getSharedPreferences(MAApplication.PRIVATE_PREF, Context.MODE_PRIVATE).edit()
                    .putString("myRootUrl", server.rootUrl())
                    .putInt("versionCode", versionCode)
                    .commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper and every service request the app starts, until nothing is left. */
    public static void idle() {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        boolean busy = true;
        // A handled request can post to the looper, and the looper can start more services. So
        // passes repeat until one handles none. Intents for other services are taken off the queue
        // and dropped.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && ServerAPIIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                    handle(intent);
                    busy = true;
                }
            }
        }
    }

    /** Lets time pass on the main looper, then idles. */
    public static void advance(long millis) {
        // idleFor runs the tasks due within millis. idle then finishes what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static void handle(Intent intent) {
        try {
            ServerAPIIntentService service = Robolectric.buildIntentService(ServerAPIIntentService.class, intent)
                    .create().get();
            // onHandleIntent is protected and would run on the IntentService's worker thread. It
            // is called here directly, so the request finishes on this thread. A failure in it
            // fails the test.
            Method onHandleIntent = ServerAPIIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The intent as another screen gets it: Android parcels every intent it hands over. */
    public static Intent handedOver(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewind so reading starts at the first byte written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Draws the activity's window into target/screens/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, which createBitmap refuses. Such a picture is
        // 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
