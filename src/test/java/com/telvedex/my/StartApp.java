/*
 * Drives the app from its launcher entry to the first real screen under Robolectric and reports
 * each screen on the way. AppEntry is built with a launcher intent, and TestHost.advance then runs
 * the main looper for 1600 ms, just past the 1.5 s splash. After that, whichever activity AppEntry
 * started is built from its intent. Each screen goes through show, which gathers its visible text
 * with collect and has TestHost.screenshot draw it.
 */
package com.telvedex.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches AppEntry as the launcher icon would, runs past the 1.5 s splash,
 * prints the screen that shows and writes a PNG of each screen to target/screens/.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), AppEntry.class.getName());
        ActivityController<AppEntry> entry = Robolectric.buildActivity(AppEntry.class, launch).setup();
        // setup() does not give the window focus, so this call delivers onWindowFocusChanged as a
        // real launch would.
        entry.windowFocusChanged(true);
        show(entry.get(), "1-AppEntry");
        TestHost.advance(1600);

        // Robolectric records started activities instead of launching them, so the screen AppEntry
        // opened is built here by hand from its intent.
        Intent next = shadowOf(entry.get()).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, next).setup().get();
        TestHost.idle();
        show(shown, "2-" + screen.getSimpleName());
    }

    private static void show(Activity activity, String name) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
        System.out.println("  picture: " + TestHost.screenshot(activity, name).getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so only text a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
