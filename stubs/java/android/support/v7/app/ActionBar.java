// Stand-in for the appcompat v7 library (what FragmentNavigationDrawer calls): passes each call to the platform action bar; does nothing when the window has none.
package android.support.v7.app;

public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar != null) {
            bar.setHomeButtonEnabled(enabled);
        }
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(enabled);
        }
    }

    public void setNavigationMode(int mode) {
        if (bar != null) {
            bar.setNavigationMode(mode);
        }
    }

    public void setTitle(int resId) {
        if (bar != null) {
            bar.setTitle(resId);
        }
    }
}
