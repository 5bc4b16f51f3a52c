// Stand-in for the appcompat v7 library (what FragmentNavigationDrawer calls): a FragmentActivity whose support action bar wraps the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /**
     * Never null here, unlike appcompat, which gives null without an action bar.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(getActionBar());
        }
        return supportActionBar;
    }
}
