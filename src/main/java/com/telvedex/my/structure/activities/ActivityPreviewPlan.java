/*
 * Shows a generated plan preview in a fragment and lets the user save, edit or abandon it. Saving
 * shows a spinner and calls the application-wide SharedWorker's createPlan, and the outcome comes
 * back as one of two local broadcasts handled by the receivers below. The success receiver may
 * show an alert, then broadcasts a plan update and closes the page. Editing copies the worker's
 * preview plan and request model before opening ActivityEditPlan, so onActivityResult can put them
 * back. The receivers are registered in onCreate and removed in onDestroy, so they live exactly as
 * long as the activity.
 */
package com.telvedex.my.structure.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.fragment.FragmentPreviewPlan;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class ActivityPreviewPlan extends FragmentActivity
{
    /**
     * Kept so onActivityResult can ask the fragment to redraw after a restore; it is assigned only
     * in attachPreviewPlanFragment.
     */
    private FragmentPreviewPlan fragmentPreviewPlan;
    private SharedWorker sharedWorker;

    /**
     * Both copies are filled by backupCurrentPreviewPlan right before the editor opens, and
     * restorePreviewPlan reads them, so they must be set before a RESULT_OK for
     * EDIT_PLAN_ACTIVITY_CODE arrives.
     */
    private MAPlan backupPreviewPlan;
    private PlanRequestModel backupPlanRequestModel;

    /**
     * Links the startActivityForResult call in onEditPlan to the matching branch in
     * onActivityResult.
     */
    private static final int EDIT_PLAN_ACTIVITY_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView, or Android throws; the bar is then
        // hidden so only the layout's own navigation buttons show.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getActionBar().hide();

        setContentView(R.layout.activity_preview_plan);

        // The worker is taken from the application object so every screen shares one instance.
        if (null == sharedWorker)
        {
            sharedWorker = ((MAApplication) this.getApplicationContext()).sharedWorker;
        }

        // Registered for the whole activity lifetime, so a create-plan result that arrives while
        // the screen is paused still closes the spinner.
        this.registerReceivers();

        this.attachPreviewPlanFragment();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the same receiver objects that registerReceivers added; both calls must stay
        // paired with it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanFailedReceiver);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_PLAN_ACTIVITY_CODE)
        {
            // Only RESULT_OK rolls the shared data back to the backups; any other result keeps
            // whatever the editor left in the shared worker.
            if (resultCode == RESULT_OK)
            {
                // Restore the backed-up preview plan
                this.restorePreviewPlan();

                // And refresh the preview to let it display current shared data
                // in shared worker
                if (fragmentPreviewPlan != null)
                {
                    // The fragment draws from the shared worker, so it has to refresh after
                    // previewPlan has been replaced with a new object.
                    fragmentPreviewPlan.refreshPreviewPlan();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Umeng session tracking needs onResume and onPause to be called in pairs for each
        // activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    // NotificationReceivers
    private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The spinner opened by createPlan is closed first, whichever message follows.
            LoadingSpinnerManager.sharedInstance().closeSpinner();

            // Clear all the data for planRequestModel
            sharedWorker.planRequestModel().clearSavedValues();

            // Let's check if first day of plan is today
            String msg = "";
            // The message is based on the first planned run of the saved plan (plan, not
            // previewPlan); an empty plannedRuns list leaves msg empty, so the page closes with no
            // alert.
            if ((sharedWorker != null) && (sharedWorker.plan != null) && (sharedWorker.plan.plannedRuns.size() > 0))
            {
                // Get first day run
                MADay day = sharedWorker.plan.plannedRuns.get(0);
                Date firstDate = day.date;
                if (DateUtility.isSameDate(firstDate, new Date()))
                {
                    msg = ActivityPreviewPlan.this.getString(R.string.Your_MYASICS_plan_has_been_saved__Your_first_run_is_today__Happy_running);
                }
                else if (DateUtility.isSameDate(firstDate, DateUtility.dayAfterNDays(1, new Date())))
                {
                    msg = ActivityPreviewPlan.this.getString(R.string.Your_MYASICS_plan_has_been_saved__Your_first_run_is_tomorrow__Happy_running);
                }
                else
                {
                    // When the first run is neither today nor tomorrow, a positive count such as 5
                    // fills the message; a count of zero or less leaves msg empty.
                    long daysBetween = DateUtility.daysBetween(new Date(), firstDate);
                    if (daysBetween > 0)
                    {
                        String temp = ActivityPreviewPlan.this.getString(R.string.Your_MYASICS_plan_has_been_saved__Your_first_run_is_in_d_days__Happy_running);
                        // A literal text replace, so "%d" in the resource becomes, for example,
                        // "5" without going through format rules.
                        msg = temp.replace("%d", String.valueOf(daysBetween));
                    }
                }
            }

            // Both branches broadcast "kNotification_PlanUpdated" and then close; with an alert,
            // both steps wait until OK is tapped.
            if (!msg.equals(""))
            {
                // Show alert, and then close the page
                UIUtils.showAlertWithOkButton(ActivityPreviewPlan.this, msg, ActivityPreviewPlan.this.getString(R.string.Happy_Runningx), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LocalBroadcastManager.getInstance(ActivityPreviewPlan.this.getApplicationContext()).sendBroadcast(new Intent("kNotification_PlanUpdated"));
                        // Go back to opening page - after alert closed.
                        ActivityPreviewPlan.this.closePage();
                    }
                });
            }
            else
            {
                LocalBroadcastManager.getInstance(ActivityPreviewPlan.this.getApplicationContext()).sendBroadcast(new Intent("kNotification_PlanUpdated"));
                // Go back to opening page
                ActivityPreviewPlan.this.closePage();
            }
        }
    };

    private BroadcastReceiver createPlanFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            // A failure leaves the preview open, so the user can tap Save again.
            Toast.makeText(ActivityPreviewPlan.this, R.string.Failed_to_create_plan__Please_try_again, Toast.LENGTH_LONG).show();
        }
    };

    // Actions
    public void onNavLeft(View view)
    {
        // The left nav button goes through the same cancel confirmation as the hardware back key.
        this.onBackPressed();
    }

    private void closePage()
    {
        this.finish();
        // The reverse slide matches the push animation used when screens are opened.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed()
    {
        // "Yes" sits on the negative button and closes the page; "No" is the positive button with
        // no listener, so it only dismisses the dialog.
        AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(this);
        dlg.setTitle(R.string.Confirm_Cancel);
        dlg.setMessage(R.string.Do_you_want_to_cancel_your_plan__You_will_lost_your_data_you_set_on_the_Create_Plan);
        dlg.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Yes - cancel
                ActivityPreviewPlan.this.closePage();
            }
        });
        dlg.setPositiveButton(R.string.No, null);
        dlg.show();
    }

    // Fragment management
    private void attachPreviewPlanFragment()
    {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Show the preview plan fragment
        fragmentPreviewPlan = new FragmentPreviewPlan();
        // replace swaps out whatever is in content_container; commit is asynchronous, so the
        // fragment is not attached as soon as this method returns.
        fragmentTransaction.replace(R.id.content_container, fragmentPreviewPlan);
        fragmentTransaction.commit();
    }

    private void registerReceivers()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.createPlanFailedReceiver, new IntentFilter("kErrorNotification_createPlan"));
    }

    public void onSavePlan(View view)
    {
        // A null or empty auth token counts as signed out, and no plan request is sent.
        if ((sharedWorker.account.authToken == null) || (sharedWorker.account.authToken.length() == 0))
        {
            // Todo : when user press back on Landing page, and click "Create
            // Plan" again. We have to check sign-in.
            Toast.makeText(this, "Todo : Show sign in flow here.", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Signed in, goto creating plan
            this.createPlan();
        }
    }

    private void createPlan()
    {
        LoadingSpinnerManager.sharedInstance().showSpinner(this);
        // Returns before the server answers; the result arrives as one of the broadcasts
        // registered in registerReceivers.
        sharedWorker.createPlan();
    }

    public void onEditPlan(View view)
    {
        // The editor changes the shared worker's preview plan and request model in place. Copies
        // are taken first so a cancelled edit (the editor's Cancel answers RESULT_OK, its Update
        // closes without a result) can be undone from them in onActivityResult.
        this.backupCurrentPreviewPlan();

        Intent intent = new Intent(this, ActivityEditPlan.class);
        this.startActivityForResult(intent, EDIT_PLAN_ACTIVITY_CODE);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void backupCurrentPreviewPlan()
    {
        // Backup Preview Plan
        MAPlan currentPreviewPlan = this.sharedWorker.previewPlan;
        // Built from the current preview plan with the MAPlan constructor that takes a plan;
        // restorePreviewPlan builds yet another MAPlan from this backup, so the backup object
        // itself is never handed to the shared worker.
        backupPreviewPlan = new MAPlan(currentPreviewPlan);

        // Backup Plan Request Model
        backupPlanRequestModel = new PlanRequestModel(this.getApplicationContext(), this.sharedWorker.planRequestModel());
    }

    /**
     * The request model is copied back into the worker's existing object, while previewPlan is
     * replaced with a new MAPlan built from the backup.
     */
    private void restorePreviewPlan()
    {
        // Restore Plan Request Model
        this.sharedWorker.planRequestModel().copyFromPlanRequestModel(backupPlanRequestModel);

        // Restore Preview Plan
        this.sharedWorker.previewPlan = new MAPlan(backupPreviewPlan);
    }
}
