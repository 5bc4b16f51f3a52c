// Stand-in for the appcompat v7 library (what FragmentNavigationDrawer calls): ties the action bar's home button to a DrawerLayout's start drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawer;
    private final int openDescRes;
    private final int closeDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, int openDescRes, int closeDescRes) {
        this.activity = activity;
        this.drawer = drawer;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    // The home button's description says what a tap on it does now.
    public void syncState() {
        describe(drawer.isDrawerOpen(GravityCompat.START));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    // The home button opens or closes the drawer.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawer.isDrawerVisible(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Does nothing here. Appcompat's toggle animates its drawer icon as the drawer slides.
     */
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    public void onDrawerOpened(View drawerView) {
        describe(true);
    }

    public void onDrawerClosed(View drawerView) {
        describe(false);
    }

    public void onDrawerStateChanged(int newState) {
    }

    private void describe(boolean open) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeActionContentDescription(open ? closeDescRes : openDescRes);
        }
    }
}
