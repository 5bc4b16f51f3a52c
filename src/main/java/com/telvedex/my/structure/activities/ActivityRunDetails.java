/*
 * Shows one planned day, the shared worker's selectDayForRun, as either a rest day or a run day.
 * It fills the title, the description and the target pace and time rows from the day's paces and
 * the plan's menus, then shows or hides the log and run buttons by comparing the day's date with
 * today. The log actions copy the selected day into currentDayForRun and open ActivityLogARun or
 * ActivityLogARest. Run now only returns RESULT_OK to the caller and finishes.
 */
package com.telvedex.my.structure.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

public class ActivityRunDetails extends FragmentActivity
{
    private SharedWorker sharedWorker;
    private MAPlan plan;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getActionBar().hide();

        setContentView(R.layout.activity_run_details);

        if (null == this.sharedWorker)
        {
            // The SharedWorker comes from the application object, so this screen reads the same
            // selected day and plan that the caller set.
            sharedWorker = ((MAApplication) this.getApplicationContext()).sharedWorker;
        }

        this.initializeValues();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Actions
    public void onNavLeft(View view)
    {
        this.onBackPressed();
    }

    private void closePage()
    {
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the page straight away, with no confirmation.
        this.closePage();
    }

    public void onLogManually(View view)
    {
        // The day shown (selectDayForRun), as configureGUIValues displays it.
        MADay day = this.sharedWorker.selectDayForRun;

        // On a rest day, ask users whether to log a run or log a rest
        boolean showActionsheetToLogARunOrARest = false;
        // Same rest test as configureGUIValues: phaseCode "none", no menuCode, or menuCode "R"
        // makes it a rest day, so the user is offered both Log a Run and Log a Rest.
        if (day.phaseCode.equals("none") || (day.menuCode == null) || day.menuCode.equals("R"))
            showActionsheetToLogARunOrARest = true;

        if (showActionsheetToLogARunOrARest)
        {
            // Let them choose, and configure log a run data based on current
            // day run date and its info
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRunDetails.this).setItems(new String[] { this.getString(R.string.Log_a_Run), this.getString(R.string.Log_a_Rest) }, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the index into the two-item array: 0 is Log a Run, and any other
                    // index is Log a Rest.
                    if (which == 0) // Log a run
                    {
                        ActivityRunDetails.this.openLogRun();
                    }
                    else
                    // Log a Rest
                    {
                        ActivityRunDetails.this.openLogRest();
                    }
                }
            });
            builder.show();
        }
        else
        {
            // On a run day the chooser is skipped and the run log opens directly.
            this.openLogRun();
        }
    }

    private void initializeValues()
    {
        this.configureGUIValues();
    }

    private void openLogRun()
    {
        // The log screens read the planned day from currentDayForRun.
        this.sharedWorker.currentDayForRun = this.sharedWorker.selectDayForRun;
        // Setup default values for run
        MARun run = new MARun();
        // The run is prefilled with the planned date and distance, while time and pace start at
        // zero for the user to enter.
        run.date = this.sharedWorker.currentDayForRun.date;
        run.distanceInMeters = this.sharedWorker.currentDayForRun.distanceInMeters;
        run.timeInSeconds = 0.0f;
        run.paceInSecondsPerKm = 0.0f;

        Intent intent = new Intent(this, ActivityLogARun.class);
        intent.putExtra("run", run);
        // The trigger extra tells the log screen it was opened from run details.
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromRun);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); // Push
                                                                                     // effect
    }

    private void openLogRest()
    {
        // Same handoff as openLogRun: the rest log reads its day from currentDayForRun.
        this.sharedWorker.currentDayForRun = this.sharedWorker.selectDayForRun;
        Intent intent = new Intent(this, ActivityLogARest.class);
        intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromRun);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); // Push
                                                                                     // effect
    }

    private void configureGUIValues()
    {
        MADay day = this.sharedWorker.selectDayForRun;

        // Show values
        // First - decide to hide one container type.
        // If it is rest, then no paces, just hide run container.
        // If it is a run, then hide rest container
        boolean isRest = false;
        // For example, menuCode "R" gives a rest day, while menuCode "F/C" with a phaseCode other
        // than "none" gives a run day that uses the two-line layout.
        if (day.phaseCode.equals("none") || (day.menuCode == null) || day.menuCode.equals("R"))
            isRest = true;
        else
            isRest = false;

        if (isRest)
        {
            ((LinearLayout) this.findViewById(R.id.linearlayout_for_rest)).setVisibility(View.VISIBLE);
            ((LinearLayout) this.findViewById(R.id.linearlayout_for_run)).setVisibility(View.GONE);

            // Rest day, no run now
            ((Button) this.findViewById(R.id.button_run_now)).setVisibility(View.GONE);

            // Show title
            ((TextView) this.findViewById(R.id.textview_run_title)).setText(R.string.Rest);

            // Show description if have
            MAMenu menu = (day.menuCode == null) ? null : (((this.sharedWorker.plan != null) && (this.sharedWorker.plan.menus != null)) ? this.sharedWorker.plan.menus.get(day.menuCode) : null);
            // A menu is only found when the day has a menuCode and the plan and its menus exist;
            // if any of these is missing, the rest description is hidden.
            if (menu != null)
            {
                ((TextView) this.findViewById(R.id.textview_description_for_rest)).setText(menu.description);
                ((TextView) this.findViewById(R.id.textview_description_for_rest)).setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide description
                ((TextView) this.findViewById(R.id.textview_description_for_rest)).setVisibility(View.GONE);
            }
        }
        else
        {
            ((LinearLayout) this.findViewById(R.id.linearlayout_for_rest)).setVisibility(View.GONE);
            ((LinearLayout) this.findViewById(R.id.linearlayout_for_run)).setVisibility(View.VISIBLE);

            // See if we want to show 1 line or two lines
            boolean isCombineLine = false;
            // Only the "F/C" menu uses the split fast/conf rows; it hides the one-line rows, and
            // every other run hides the two-line rows.
            if ("F/C".equals(day.menuCode))
                isCombineLine = true;
            else
                isCombineLine = false;

            if (isCombineLine)
            {
                ((LinearLayout) this.findViewById(R.id.linearlayout_target_pace_oneline)).setVisibility(View.GONE);
                ((LinearLayout) this.findViewById(R.id.linearlayout_target_time_oneline)).setVisibility(View.GONE);
            }
            else
            {
                ((LinearLayout) this.findViewById(R.id.linearlayout_target_pace_twoline)).setVisibility(View.GONE);
                ((LinearLayout) this.findViewById(R.id.linearlayout_target_time_twoline)).setVisibility(View.GONE);
            }

            // A run day, showing target time and pace for run

            String title = "";
            String description = "";
            String pace1 = "";
            String pace2 = "";
            String pace3 = "";
            String time1 = "";
            String time2 = "";
            String time3 = "";

            boolean distanceIncludedInDescription = false;

            // Generate title
            String distanceString = this.sharedWorker.getDistanceString(day.distanceInMeters, isCombineLine, false);

            // An unknown menuCode, or no plan or menus, leaves menu null, and the title falls back
            // to the distance alone.
            MAMenu menu = ((this.sharedWorker.plan != null) && (this.sharedWorker.plan.menus != null)) ? this.sharedWorker.plan.menus.get(day.menuCode) : null;
            if (menu != null)
            {
                title = distanceString + " " + menu.shortName;
            }
            else
            {
                title = distanceString;
            }

            // Generate description
            ArrayList<Integer> paces = day.paces;
            double paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, paceInSecondPerKm4;

            // The number of paces picks the format: 1 gives one pace and its time over the full
            // distance, 2 gives a pace range, and 4 gives a full list plus fast and conf pairs;
            // any other count, or null paces, leaves all pace and time strings empty.
            if (paces != null)
            {
                if (paces.size() == 1)
                {
                    paceInSecondPerKm1 = paces.get(0);

                    pace1 = this.sharedWorker.getPaceString(paceInSecondPerKm1, true);
                    time1 = this.sharedWorker.getTargetTimeString(paceInSecondPerKm1, day.distanceInMeters);
                }
                else if (paces.size() == 2)
                {
                    paceInSecondPerKm1 = paces.get(0);
                    paceInSecondPerKm2 = paces.get(1);

                    pace1 = this.sharedWorker.getPaceStringFrom(paceInSecondPerKm1, paceInSecondPerKm2, true);
                    time1 = this.sharedWorker.getTargetTimeString(paceInSecondPerKm1, paceInSecondPerKm2, day.distanceInMeters);
                }
                else if (paces.size() == 4)
                {
                    // The full pace list (pace1) is shown in the description
                    distanceIncludedInDescription = true;

                    // Extensive mixed pace
                    paceInSecondPerKm1 = paces.get(0);
                    paceInSecondPerKm2 = paces.get(1);
                    paceInSecondPerKm3 = paces.get(2);
                    paceInSecondPerKm4 = paces.get(3);

                    // Set list of pace to include Rest Pace
                    pace1 = this.sharedWorker.getPaceStringFrom(paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, paceInSecondPerKm4, true);

                    // Pace 1: FastPace
                    pace2 = this.sharedWorker.getPaceStringFrom(paceInSecondPerKm1, paceInSecondPerKm2, true);

                    // The fast pair's time uses the plan's fastDistance, not the day's distance.
                    time2 = this.sharedWorker.getTargetTimeString(paceInSecondPerKm1, paceInSecondPerKm2, this.sharedWorker.plan.fastDistance);

                    // Pace 2: ConfPace
                    pace3 = this.sharedWorker.getPaceStringFrom(paceInSecondPerKm3, paceInSecondPerKm4, true);

                    // The conf pair covers whatever is left of the day; for example, a day of
                    // 10000 with a fastDistance of 3000 gives a conf time over 7000.
                    time3 = this.sharedWorker.getTargetTimeString(paceInSecondPerKm3, paceInSecondPerKm4, day.distanceInMeters - this.sharedWorker.plan.fastDistance);

                }
            }

            // Only four-pace days put the pace list into the description, above the menu text if a
            // menu exists.
            if (distanceIncludedInDescription)
            {
                // Append to paces description
                if (menu != null)
                {
                    description = pace1 + "\n" + menu.description;
                }
                else
                {
                    description = pace1;
                }
            }
            else
            {
                description = (menu != null) ? menu.description : "";
            }

            // Show description
            ((TextView) this.findViewById(R.id.textview_description_for_run)).setVisibility(View.VISIBLE);
            // An empty description hides the view, even though it was just made visible above.
            if (!"".equals(description))
            {
                ((TextView) this.findViewById(R.id.textview_description_for_run)).setText(description);
                ((TextView) this.findViewById(R.id.textview_description_for_run)).setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide description
                ((TextView) this.findViewById(R.id.textview_description_for_run)).setVisibility(View.GONE);
            }

            // Show title
            ((TextView) this.findViewById(R.id.textview_run_title)).setText(title);

            // Show target time and target pace
            if (!isCombineLine)
            {
                ((TextView) this.findViewById(R.id.textview_target_pace_1)).setText(pace1);
                ((TextView) this.findViewById(R.id.textview_target_time_1)).setText(time1);
            }
            else
            {
                // Show fast pace
                ((TextView) this.findViewById(R.id.textview_target_pace_fast)).setText(pace2);
                // Show conf pace
                ((TextView) this.findViewById(R.id.textview_target_pace_conf)).setText(pace3);

                ((TextView) this.findViewById(R.id.textview_target_time_fast)).setText(time2);
                ((TextView) this.findViewById(R.id.textview_target_time_conf)).setText(time3);

            }
        }

        // Compare date
        Date today = new Date();
        // Both dates are cut to yyyy-MM-dd and set to 08:00, so only the calendar day counts; for
        // example, today at 23:50 and a day dated today at 06:00 both become today 08:00 and
        // compare as equal.
        Date todayComparing = DateUtility.dateFromString(DateUtility.stringFromDate(today, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");
        Date dateComparing = DateUtility.dateFromString(DateUtility.stringFromDate(day.date, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");

        // Three cases: a past day can be logged but not run, today can be logged and (on a run
        // day) run, and a future day allows neither.
        if (todayComparing.getTime() > dateComparing.getTime())
        {
            // User can Log manually
            ((FrameLayout) this.findViewById(R.id.log_manually)).setVisibility(View.VISIBLE);
            ((Button) this.findViewById(R.id.button_run_now)).setVisibility(View.GONE); // Cannot
                                                                                       // run
                                                                                       // now

            // Just show date as usual
            ((TextView) this.findViewById(R.id.textview_date)).setText(DateUtility.localizedStringFromDate(day.date));
            ((TextView) this.findViewById(R.id.textview_date)).setTextColor(Color.BLACK);

        }
        else if (todayComparing.getTime() == dateComparing.getTime())
        {
            // Current date is today
            // User can Log manually

            ((FrameLayout) this.findViewById(R.id.log_manually)).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.textview_date)).setText(R.string.Today);
            ((TextView) this.findViewById(R.id.textview_date)).setTextColor(Color.parseColor("#0DABF3"));

            // Depend on day for Run is rest or not we show, or hide run - log
            // rest
            if (isRest)
            {
                // Hide button run now
                ((Button) this.findViewById(R.id.button_run_now)).setVisibility(View.GONE);
                ((Button) this.findViewById(R.id.button_log_as_a_rest)).setVisibility(View.GONE);
            }
            else
            {
                ((Button) this.findViewById(R.id.button_run_now)).setVisibility(View.VISIBLE);
                ((Button) this.findViewById(R.id.button_log_as_a_rest)).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Current date is in the future
            // User cannot Log manually

            ((FrameLayout) this.findViewById(R.id.log_manually)).setVisibility(View.GONE);
            ((TextView) this.findViewById(R.id.textview_date)).setText(DateUtility.localizedStringFromDate(day.date));
            ((TextView) this.findViewById(R.id.textview_date)).setTextColor(Color.BLACK);

            ((Button) this.findViewById(R.id.button_run_now)).setVisibility(View.GONE);
            ((Button) this.findViewById(R.id.button_log_as_a_rest)).setVisibility(View.GONE);
        }
    }

    public void onRunNow(View view)
    {
        // Run now only finishes with RESULT_OK; starting the run is left to the screen that opened
        // this one for a result.
        this.setResult(RESULT_OK);
        this.finish();
    }

    public void onLogAsRest(View view)
    {
        // Log as rest goes straight to the rest log, with no run-or-rest chooser.
        this.openLogRest();
    }
}
