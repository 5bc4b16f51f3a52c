/*
 * Lets the user end the current plan and waits for the outcome. Submitting reads the checked radio
 * button's tag as the reason code and takes the trimmed description. It then disables the button,
 * shows the shared spinner and hands both values to SharedWorker.terminatePlan. The answer comes
 * back as a local broadcast. The success receiver closes the spinner and leaves the screen; the
 * error receiver closes it, enables submit again and shows an alert. Both receivers are registered
 * in onCreate and removed in onDestroy, so an answer is only handled while this activity exists.
 */
package com.telvedex.my.structure.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.model.SharedWorker;
import com.umeng.analytics.MobclickAgent;

/**
 * Ends the current plan: the user picks a reason (the radio button's tag is the reason code) and
 * may describe it; closes when the plan is terminated.
 */
public class ActivityTerminatePlanOptions extends FragmentActivity {

    /**
     * Application-wide state taken from MAApplication; its account decides whether a request is
     * sent, and it carries the request out.
     */
    private SharedWorker sharedWorker;
    private RadioGroup reasonGroup;
    private EditText descriptionEditText;
    private Button submitButton;

    /**
     * On success the spinner is closed first, then the screen leaves by the same path as Back.
     */
    private BroadcastReceiver planTerminatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            onNavLeft(null);
        }
    };

    /**
     * On failure the screen stays open and submit is enabled again, so the user can retry.
     */
    private BroadcastReceiver terminatePlanErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            submitButton.setEnabled(true);
            UIUtils.showAlertWithOkButton(ActivityTerminatePlanOptions.this, getString(R.string.terminate_failed), getString(R.string.Error), null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or Android throws; the action
        // bar is requested only to be hidden at once.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_terminate_plan_options);
        sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;

        reasonGroup = (RadioGroup) findViewById(R.id.terminate_reason_group);
        descriptionEditText = (EditText) findViewById(R.id.terminate_description);
        submitButton = (Button) findViewById(R.id.terminate_submit_button);

        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when the selection is cleared, which disables submit.
                submitButton.setEnabled(checkedId != -1);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminatePlan();
            }
        });

        // Registered here rather than in onResume, so an answer that arrives while the screen is
        // paused still closes the spinner.
        LocalBroadcastManager.getInstance(this).registerReceiver(planTerminatedReceiver, new IntentFilter("kNotification_PlanTerminated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(terminatePlanErrorReceiver, new IntentFilter("kErrorNotification_terminatePlan"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(planTerminatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(terminatePlanErrorReceiver);
        super.onDestroy();
    }

    public void onNavLeft(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        onNavLeft(null);
    }

    private void terminatePlan() {
        // getCheckedRadioButtonId gives -1 when nothing is checked, and findViewById returns null
        // for that id, so the click does nothing.
        View reason = findViewById(reasonGroup.getCheckedRadioButtonId());
        if (reason == null) {
            return;
        }
        // Without a token or a current plan there is nothing on the server to end.
        if (sharedWorker.account.authToken == null || sharedWorker.account.authToken.length() == 0
                || sharedWorker.account.currentPlanLink == null) {
            UIUtils.showAlertWithOkButton(this, getString(R.string.terminate_no_plan), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNavLeft(null);
                }
            });
            return;
        }
        UIUtils.hideKeyboardInActivity(this, descriptionEditText);

        // Disabled before the request so a second tap cannot send it twice; only the error
        // receiver enables it again.
        submitButton.setEnabled(false);
        LoadingSpinnerManager.sharedInstance().showSpinner(this);
        // The tag must be a String or the cast throws; a description of only spaces is sent as an
        // empty string.
        sharedWorker.terminatePlan((String) reason.getTag(), descriptionEditText.getText().toString().trim());
    }
}
