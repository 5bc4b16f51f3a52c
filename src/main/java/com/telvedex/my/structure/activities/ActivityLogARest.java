/*
 * Shows the screen for logging a rest day, or for editing or deleting a logged rest, with the
 * layout chosen by the "trigger" intent extra. onCreate copies rest reasons from the application's
 * SharedWorker into two index-paired lists. When there are none yet, it waits behind a cancelable
 * progress dialog for the "kNotification_RestReasonFinished" broadcast, and then activityCreated
 * picks the reason and date and sets the labels. Each resume redraws the planned-day title and
 * content from sharedWorker.currentDayForRun, and picking a date refreshes that day, its plan text
 * and its pace. The action button runs postRest, which edits the stored run or appends a new rest
 * to the local run list; deleting an online run waits for a "kNotification_RestDeleted" broadcast
 * before closing.
 */
package com.telvedex.my.structure.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

public class ActivityLogARest extends FragmentActivity {
	
	/**
	 * Server keys of the rest reasons, index-paired with restReasons; a key is added only together
	 * with its text.
	 */
	private ArrayList<String> restReasonKeys = new ArrayList<String>();
	
	/**
	 * Display texts of the rest reasons, each at the same index as its key in restReasonKeys;
	 * onSelectOptions lists these and maps the picked index back to a key.
	 */
	private ArrayList<String> restReasons = new ArrayList<String>();

	/**
	 * Key, not display text, of the chosen reason; postRest stores it as the run's restReason. It
	 * stays null only when no reason is known.
	 */
	private String selectedReason;
	
	/**
	 * Date for the rest; it seeds the date picker and, in edit mode, the plan title in
	 * activityResumed.
	 */
	private Date selectedDate;
	
	/**
	 * In edit mode, the run passed in the intent; otherwise the run of
	 * sharedWorker.currentDayForRun, or null when there is no current day. postRest edits it and
	 * onActivityDelete removes it.
	 */
	private MARun run;
	
	/**
	 * Read from the "trigger" extra; it is null when the intent has no extras, which gives the
	 * layout of the last branch in activityCreated.
	 */
	private Constants.LogARestTrigger trigger;
	
    /**
     * Shared by the reason load and the online delete; each receiver dismisses it only if it is
     * still showing.
     */
    ProgressDialog progressDialog;
    
    private SharedWorker sharedWorker;
    
    /**
     * Registered only by onActivityDelete, and only for an online run.
     */
    public BroadcastReceiver deleteRestDidFinishReceiver;
    
    /**
     * Registered in onCreate only when no reasons were available.
     */
    public BroadcastReceiver getRestReasonsDidFinishReceiver;
    
	@Override
	protected void onResume() {
		super.onResume();
        // activityResumed runs after onCreate and on every return to the screen, so the plan title
        // and content come from the latest resume, unless the reason load finishes later and
        // activityCreated sets them again.
        activityResumed();
        // The analytics session opened here is closed by MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws;
		// the bar is requested here so it can then be hidden.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		this.setContentView(R.layout.activity_log_a_rest);
		if(sharedWorker == null)
		{
	        // The worker is held by the application object, so this screen reads the same reasons,
	        // runs and plan as the rest of the app.
	        sharedWorker = ((MAApplication)this.getApplicationContext()).sharedWorker;
		}
		
    	Bundle extras = getIntent().getExtras();
    	// Without extras, trigger stays null and none of the trigger branches below match.
    	if(extras != null)
        {
            trigger = (Constants.LogARestTrigger)extras.getSerializable("trigger");        	
        }
    	
    	//get rest reason key/info
    	ArrayList<String> restReasonsKeyArray = sharedWorker.restReasonKeyArray;
    	// Reasons already in the worker are copied now; when there are none, the lists stay empty
    	// and the receiver below fills them.
    	for(int idx=0; idx<restReasonsKeyArray.size(); idx++)
    	{
    		String restReasonKey = restReasonsKeyArray.get(idx);
    		String restReason = sharedWorker.restReasonDictionary.get(restReasonKey);
    		if(restReason != null)
    		{
        		restReasonKeys.add(restReasonKey);
        		restReasons.add(restReason);
    		}
    	}
    	
		if(trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit)
		{
			// Edit mode needs a run in the extras; extras is not null here because the trigger was
			// read from them.
			run = (MARun) extras.getParcelable("run");
			// onResume reads the date even while the reasons are still loading
			selectedDate = run.date;
		}
		else
		{
			// Outside edit mode, the run, if any, belongs to the current planned day, so
			// activityCreated can show its saved reason and date.
			if(sharedWorker.currentDayForRun != null)
			{
				run = sharedWorker.currentDayForRun.run;
			}
		}

		// From the plan, the action button stays hidden until onSelectOptions sets a reason; this
		// trigger later falls into the last branch of activityCreated, which sets the button label
		// again.
		if(trigger == Constants.LogARestTrigger.kLogARest_FromPlan)
		{
			((Button) findViewById(R.id.button_action)).setText(R.string.Save_Rest);
			((Button) findViewById(R.id.button_action)).setVisibility(View.GONE);
		}
		
        deleteRestDidFinishReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The receiver unregisters itself first, so only the first delete answer is
                // handled.
                LocalBroadcastManager.getInstance(ActivityLogARest.this).unregisterReceiver(deleteRestDidFinishReceiver);
                //should reload data
                Intent intentActivityShouldReload = new Intent("kNotification_ActivityShouldReload");
                // Broadcasts a reload request so listeners can refresh their run lists; the screen
                // then closes.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentActivityShouldReload);

                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                
                discardAndClose();
            }
        };
        
    	// Runs once the worker has loaded the reasons; it appends to the lists, which are empty
    	// because it is registered only when none were found.
    	getRestReasonsDidFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				//get rest reason key/info
		    	ArrayList<String> restReasonsKeyArray = sharedWorker.restReasonKeyArray;
		    	for(int idx=0; idx<restReasonsKeyArray.size(); idx++)
		    	{
		    		String restReasonKey = restReasonsKeyArray.get(idx);
		    		String restReason = sharedWorker.restReasonDictionary.get(restReasonKey);
		    		// A key with no text in restReasonDictionary is left out of both lists, so
		    		// the indexes used in onSelectOptions and activityCreated pair a key with its
		    		// text.
		    		if(restReason != null)
		    		{
		    			restReasonKeys.add(restReasonKey);
		        		restReasons.add(restReason);
		    		}
		    	}
				// activityCreated needs the filled lists to choose the default reason and its
				// text.
				activityCreated();
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Unregisters itself so that a later load does not append the reasons a second
                // time.
                LocalBroadcastManager.getInstance(ActivityLogARest.this).unregisterReceiver(getRestReasonsDidFinishReceiver);
			}
		};
		// restReasons is created with the object, so this test comes down to an empty list.
		if(restReasons == null || restReasons.size() == 0)
		{
			LocalBroadcastManager.getInstance(this).registerReceiver(getRestReasonsDidFinishReceiver, new IntentFilter("kNotification_RestReasonFinished"));
			String progMsg = getResources().getString(R.string.Loading___);
	        // The last argument makes the dialog cancelable, so the user can dismiss it and reach
	        // the screen with no reasons to pick.
	        progressDialog = ProgressDialog.show(this, null, progMsg, false, true);
		}
		else
		{
			activityCreated();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loading dialog is cancelable, so the screen may go before an answer comes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteRestDidFinishReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getRestReasonsDidFinishReceiver);
	}
	
	public void onNavLeft(View view)
	{
		// Public with a View parameter so the layout can bind it as a click handler; the slide
		// animation is set right after finish so that it applies to this close.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
    
	@Override
	public void onBackPressed() {
		// Back uses the same exit path, so it slides out like the navigation button.
		onNavLeft(null);
	}
	
	public void onSelectOptions(View view)
	{
		// The dialog needs an array, so the display texts are copied in list order; the index
		// which in the click handler then points at the same entry in both lists.
		String[] reasons = new String[restReasons.size()];
		for(int idx=0; idx<restReasons.size(); idx++)
		{
			reasons[idx] = restReasons.get(idx);
		}
		
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setItems(reasons, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((TextView) findViewById(R.id.rest_reason_textview)).setText(restReasons.get(which));
				// The key, not the text, is kept; showing the button lets a plan-triggered screen
				// save once a reason is chosen.
				selectedReason = restReasonKeys.get(which);
				((Button) findViewById(R.id.button_action)).setVisibility(View.VISIBLE);
			}
		});
		builder.show();
	}
	
    /**
     * Chooses the reason and date, then sets the labels and the trigger layout; it runs only once
     * the reason lists are filled. The run's restReason key is looked up in restReasonKeys: for
     * keys a, b, c and a saved b, selectedReason becomes b and the label shows restReasons at
     * index 1. A saved key that is not in the list, or no run at all, leaves selectedReason null,
     * so the first reason is preselected.
     */
    private void activityCreated()
    {
    	String selectedReasonInfo = "";
    	if(run != null)
		{
    		if(run.restReason != null)
    		{
    			for(int idx=0; idx<restReasonKeys.size(); idx++)
    			{
    				String reason = restReasonKeys.get(idx);
    				if(reason.equals(run.restReason))
    				{
    					selectedReason = reason;
    					
    					if(restReasons != null)
    					{
    						selectedReasonInfo = restReasons.get(idx);
    					}
    					
    					break;
    				}
    			}
    		}
    		// Any run sets the date, even outside edit mode; a null run date is replaced by the
    		// fallbacks below.
    		selectedDate = run.date;
		}
    	if(selectedReason == null && restReasonKeys != null && restReasonKeys.size()>0)
    	{
    		selectedReason = restReasonKeys.get(0);
    		selectedReasonInfo = restReasons.get(0);
    	}
    	// The fallbacks apply in order: the current planned day's date, then the present moment.
    	if(selectedDate == null)
    	{
    		if(sharedWorker.currentDayForRun != null)
    		{
    			selectedDate = sharedWorker.currentDayForRun.date;
    		}
    		else
    		{
    			selectedDate = new Date();
    		}
    	}

		((TextView) findViewById(R.id.textview_plan_title)).setText(R.string.Planned);
		((TextView) findViewById(R.id.textview_plan_content)).setText(R.string.Rest);
		((TextView) findViewById(R.id.textview_plan_pace)).setText(" ");
		((TextView) findViewById(R.id.rest_reason_textview)).setText(selectedReasonInfo);
        
		// The generic labels just set replace any that activityResumed set before the reasons
		// finished loading. Edit mode hides the date change and shows delete; only the FromRun
		// trigger lets the user change the date; any other trigger, null included, shows neither.
		if(trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit)
		{
			((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Edit_your_activity);

	        ((Button) findViewById(R.id.button_action)).setText(R.string.UPDATE_REST);
	        ((TextView) findViewById(R.id.button_change_date)).setVisibility(View.GONE);
	        ((FrameLayout) findViewById(R.id.framelayout_delete_activity)).setVisibility(View.VISIBLE);
		}
		else if(trigger == Constants.LogARestTrigger.kLogARest_FromRun)
		{
			((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Log_a_Rest);

	        ((TextView) findViewById(R.id.button_change_date)).setVisibility(View.VISIBLE);
	        ((Button) findViewById(R.id.button_action)).setText(R.string.Log_a_Rest);
	        ((FrameLayout) findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
		}
		else
		{
            ((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Run_Details);
			
	        ((TextView) findViewById(R.id.button_change_date)).setVisibility(View.GONE);
	        ((Button) findViewById(R.id.button_action)).setText(R.string.Log_a_Rest);
	        ((FrameLayout) findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
		}
    }
    
    /**
     * Sets the plan title and content for the current planned day. Outside edit mode, the title
     * carries the current day's date, or just "Planned" when there is none. In edit mode, the
     * title uses selectedDate and the worker's current day is moved to that date, so the content
     * describes the edited run's day.
     */
    private void activityResumed()
    {
    	Bundle extras = getIntent().getExtras();
		if(extras != null)
        {
            trigger = (Constants.LogARestTrigger)extras.getSerializable("trigger");        	
        }
		
        String planTitle;
    	MADay dayForRun = sharedWorker.currentDayForRun;
        if(dayForRun == null)
        {
            planTitle = getString(R.string.Planned);
        }else{
            Date dateForRun = dayForRun.date;
            planTitle = getString(R.string.Planned_at) + DateUtility.stringFromDate(dateForRun, getString(R.string.date_mmmmdd_yyyy));
        }
		if(trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit)
		{
            // selectedDate is set from the run in onCreate, before the reasons have loaded.
            Date dateForRun = selectedDate;
            planTitle = getString(R.string.Planned_at) + DateUtility.stringFromDate(dateForRun, getString(R.string.date_mmmmdd_yyyy));
            sharedWorker.refreshCurrentDayForRun(selectedDate);
            // dayForRun is read again after the refresh, so the content matches selectedDate
            // rather than the day held before.
            dayForRun = sharedWorker.currentDayForRun;
		}
        
        ((TextView) findViewById(R.id.textview_plan_title)).setText(planTitle);
        
        String planContent;
        if(sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
        {
            if(sharedWorker.plan.plannedRuns == null)
            {
                planContent = getString(R.string.You_dont_have_a_training_plan);
            }else{
                planContent = getString(R.string.Outside_your_training_plan);
            }
        }else{
            planContent = getString(R.string.You_dont_have_a_training_plan);
        }
        // With a day, the text combines its distance and menu short name; with no day, it reads as
        // outside the training plan.
        if(dayForRun != null)
        {
            boolean needsFixedDistance = false;
            if("F/C".equals(dayForRun.menuCode))
            {
                needsFixedDistance = true;
            }
            
            String distanceString = sharedWorker.getDistanceString(dayForRun.distanceInMeters, needsFixedDistance, false);

            MAMenu menuDetail = null;
            if(sharedWorker.plan != null)
            {
                if(sharedWorker.plan.menus != null)
                {
                    menuDetail = sharedWorker.plan.menus.get(dayForRun.menuCode);
                }
            }

            if(menuDetail != null)
            {
                // The "R" menu shows its short name alone, without a distance; a menu code missing
                // from plan.menus shows the distance alone.
                if(dayForRun.menuCode.equals("R"))
                {
                    planContent = menuDetail.shortName;
                }
                else
                {
                    planContent = distanceString + " " + menuDetail.shortName;
                }
            }
            else
            {
                planContent = distanceString;
            }
        }
        else
        {
            planContent = getString(R.string.Outside_your_training_plan);
        }

        ((TextView) findViewById(R.id.textview_plan_content)).setText(planContent);
    }

    /**
     * Formats the day's distance in the worker's unit, truncating rather than rounding. In
     * kilometres, 8128 m gives 8 whole km and 128 m, which becomes one tenth, so "8.1km"; 999 m
     * gives "0.9km".
     */
    private String composePlanDistanceString(MADay day)
    {
        String distanceString;
        if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
        {
            // Mile output is whole miles and hundredths, the fraction zero-padded. For example,
            // 8128 m / 1609.344 = 5.0505, which becomes 505, which becomes "5.05mi".
            double distMile = day.distanceInMeters/1609.344f;
            // Casting to int drops anything below a hundredth of a mile.
            int distMileNormInt = (int)(100.0f*distMile);
            distanceString = String.format("%d.%02dmi", distMileNormInt/100, distMileNormInt%100);
        }
        else
        {
            int distInMInt = (int)day.distanceInMeters;
            int distanceInKm = distInMInt/1000;
            int distanceIn100M = distInMInt%1000;
            distanceIn100M /= 100;
            distanceString = String.format("%d.%dkm", distanceInKm, distanceIn100M);
        }
        return distanceString;
    }


	public void onDateChange(View view)
	{
		showDateInputPicker();
	}
	
    /**
     * Opens a date picker seeded from selectedDate. The date is split through formatted strings,
     * and the month is lowered by one because DatePickerDialog counts months from 0.
     */
    private void showDateInputPicker()
    {
    	Date date = selectedDate;
	    int year = Integer.parseInt(DateUtility.stringFromDate(date, "yyyy"));
	    int month = Integer.parseInt(DateUtility.stringFromDate(date, "MM"))-1;
	    int day = Integer.parseInt(DateUtility.stringFromDate(date, "dd"));
	
	    DatePickerDialog dlg = new DatePickerDialog(this,
	                                                new DatePickerDialog.OnDateSetListener() {
	                                                	
	                                                	@Override
	                                                	public void onDateSet(DatePicker view, int year,
	                                                	                      int monthOfYear, int dayOfMonth) {
	    													// The picker month is raised by one back to calendar
	    													// numbering, so monthOfYear 0 becomes "01" in the
	    													// yyyy-MM-dd text parsed here.
	    													Date date = DateUtility.dateFromString(String.format("%04d-%02d-%02d", year, monthOfYear+1, dayOfMonth), "yyyy-MM-dd");
	    													((TextView) findViewById(R.id.textview_plan_title)).setText(getString(R.string.Planned_at) + " " + DateUtility.stringFromDate(date, getString(R.string.date_mmmmdd_yyyy)));
	    	        									    selectedDate = date;
	    													// updateDayForRun moves the worker's current day to
	    													// the new date and redraws the plan content and pace
	    													// for it.
	    													updateDayForRun(date);
	                                                	}
	                                                },
	                                                year, month, day);
	    dlg.setTitle(getResources().getString(R.string.Set_date));
	    dlg.show();
    }
 
    /**
     * Moves sharedWorker.currentDayForRun to date and shows that day's plan and pace. The content
     * uses the menu's full name plus the distance from composePlanDistanceString; a name equal to
     * the localized Rest text shows Rest alone. When there is no day, plan or menu name, the text
     * falls back on the login state and on whether the plan has planned runs.
     */
    private void updateDayForRun(Date date)
    {
        String planContent = null;
        sharedWorker.refreshCurrentDayForRun(date);
        MADay dayForRun = sharedWorker.currentDayForRun;
        if(dayForRun != null && sharedWorker.plan != null && sharedWorker.plan.menus != null)
        {
            // As in activityResumed, a menuCode that plan.menus does not hold gives no menu.
            MAMenu menuDetail = sharedWorker.plan.menus.get(dayForRun.menuCode);
            String menuName = menuDetail != null ? menuDetail.name : null;
            if(menuName != null)
            {
                if(menuName.equals(getString(R.string.Rest)))
                {
                    planContent = getString(R.string.Rest);
                }
                else
                {
                    planContent = menuName + " " + composePlanDistanceString(dayForRun);
                }
            }
        }
        if(planContent == null)
        {
            if(sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
            {
                if(sharedWorker.plan.plannedRuns == null)
                {
                    planContent = getString(R.string.You_dont_have_a_training_plan);
                }else{
                    planContent = getString(R.string.Outside_your_training_plan);
                }
            }else{
                planContent = getString(R.string.You_dont_have_a_training_plan);
            }
        }
        ((TextView) findViewById(R.id.textview_plan_content)).setText(planContent);
        
        // The pace row is cleared to a single space when the date has no planned day.
        String paceString = " ";
        if(dayForRun != null)
        {
            paceString = composePaceString(dayForRun);
        }
        ((TextView) findViewById(R.id.textview_plan_pace)).setText(paceString);
    }

    /**
     * Builds the pace text from the day's paces, which are seconds per kilometre, rounded to the
     * nearest second. A list of one gives a single pace; two or four entries give a range; other
     * sizes, or no list, give a single space. In kilometres, 300 s becomes 300.5, cast to 300, so
     * the text is "5:00/km".
     */
    private String composePaceString(MADay day)
    {
        String paceString = " ";
        ArrayList<Integer> paces = day.paces;
        if(paces != null)
        {
            if(paces.size() == 1)
            {
                //single pace
                double paceInSecondsPerKm = paces.get(0);
                if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
                {
                    // Seconds per km times 1.609344 gives seconds per mile, rounded by adding 0.5
                    // before the cast: 300 gives 482.8, then 483, so the text is "8:03/mi".
                    int paceInSecondsPerMile = (int)(paceInSecondsPerKm*1.609344+0.5f);
                    int paceInMin = paceInSecondsPerMile/60;
                    int paceInSec = paceInSecondsPerMile%60;
                    paceString = String.format("%d:%02d/" + getString(R.string.mi), paceInMin, paceInSec);
                }
                else
                {
                    int paceInSecondsPerKmInt = (int)(paceInSecondsPerKm+0.5f);
                    int paceInMin = paceInSecondsPerKmInt/60;
                    int paceInSec = paceInSecondsPerKmInt%60;
                    paceString = String.format("%d:%02d/" + getString(R.string.km), paceInMin, paceInSec);
                }
            }
            else if(paces.size() == 2 || paces.size() == 4)
            {
                //pace range
                double paceInSecondsPerKm0 = paces.get(0);
                // Only the first two entries are used, and the second is printed first, so 300 and
                // 330 show as "5:30-5:00/km" or "8:51-8:03/mi".
                double paceInSecondsPerKm1 = paces.get(1);
                
                int paceInMinute0;
                int paceInSecond0;
                
                int paceInMinute1;
                int paceInSecond1;
                
                if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
                {
                    //convert to mile
                    int paceInSecondsPerMile0 = (int)(paceInSecondsPerKm0*1.609344 + 0.5f);
                    int paceInSecondsPerMile1 = (int)(paceInSecondsPerKm1*1.609344 + 0.5f);
                    
                    paceInMinute0 = paceInSecondsPerMile0/60;
                    paceInSecond0 = paceInSecondsPerMile0%60;
                    paceInMinute1 = paceInSecondsPerMile1/60;
                    paceInSecond1 = paceInSecondsPerMile1%60;
                    paceString = String.format("%d:%02d-%d:%02d/" + getString(R.string.mi), paceInMinute1, paceInSecond1, paceInMinute0, paceInSecond0);
                }
                else
                {
                    int paceInSecondsPerKmInt0 = (int)(paceInSecondsPerKm0 + 0.5f);
                    int paceInSecondsPerKmInt1 = (int)(paceInSecondsPerKm1 + 0.5f);
                    
                    paceInMinute0 = paceInSecondsPerKmInt0/60;
                    paceInSecond0 = paceInSecondsPerKmInt0%60;
                    paceInMinute1 = paceInSecondsPerKmInt1/60;
                    paceInSecond1 = paceInSecondsPerKmInt1%60;
                    paceString = String.format("%d:%02d-%d:%02d/" + getString(R.string.km), paceInMinute1, paceInSecond1, paceInMinute0, paceInSecond0);
                }
            }
        }
        
        return paceString;
    }
    
    /**
     * Saves the rest to the worker. In edit mode, the run gets the chosen reason key and replaces
     * its match in the online or local list; otherwise a new rest is built and added to the local
     * list.
     */
    private void postRest()
    {
    	if(trigger == Constants.LogARestTrigger.kLogARest_FromActivityEdit)
    	{
			boolean didSendEditRestRequest = false;
        	run.restReason = selectedReason;
        	
        	if(run.syncState == MARun.SyncState.kSyncState_Online)
        	{
	        	if(sharedWorker.runArrayOnline != null)
	        	{
	            	int idx = sharedWorker.runArrayOnline.indexOf(run);
	            	if(idx >= 0)
	            	{
	            		sharedWorker.runArrayOnline.set(idx, run);
	            		sharedWorker.editRest(run);
	            		didSendEditRestRequest = true;
	            	}
	        	}
	        	// An online run missing from runArrayOnline is looked for in runArrayLocal and, if
	        	// found there, sent with postRest rather than editRest.
	        	if(!didSendEditRestRequest)
	        	{
	        		if(sharedWorker.runArrayLocal != null)
	        		{
		            	int idx = sharedWorker.runArrayLocal.indexOf(run);
		            	if(idx >= 0)
		            	{
		            		sharedWorker.runArrayLocal.set(idx, run);
		            		sharedWorker.postRest(run);
		            	}
	        		}
	        	}
        	}
        	else
        	{
        		// the edited copy replaces the stored local rest before it is posted
        		int idx = sharedWorker.runArrayLocal.indexOf(run);
        		if(idx >= 0)
        		{
        			sharedWorker.runArrayLocal.set(idx, run);
        			sharedWorker.writeRunLogCache();
        		}
        		// postRest runs whether or not the run was found in the local list.
        		sharedWorker.postRest(run);
        	}
    	}
    	else
    	{
        	// This local run shadows the field, so the run of the current day is left as it was.
        	MARun run = new MARun();
        	run.date = selectedDate;
            run.isRest = true;
            run.restReason = selectedReason;
            // The creation time in milliseconds, as text, identifies the rest in runArrayLocal;
            // onActivityDelete matches local runs on it.
            run.localIndexing = ""+new Date().getTime();
            MADay currentDay = sharedWorker.currentDayForRun;
            if(currentDay != null)
            {
                // Copies the planned day's link, menu code and distance onto the rest.
                run.plannedRunLink = currentDay.link;
                run.plannedRunMenuCode = currentDay.menuCode;
                run.plannedRunDistanceInMetres = currentDay.distanceInMeters;
            }
            
        	// The rest is kept and cached locally first, so it stays on the device when no upload
        	// happens.
        	sharedWorker.runArrayLocal.add(run);
            sharedWorker.writeRunLogCache();
            sharedWorker.writeGearCache();
            
            //send to server
            if(sharedWorker.account.authToken != null)
            {
            	// It is sent only with an auth token and a finished login; otherwise it stays only
            	// in the local list and cache.
            	if(sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
                {
                    sharedWorker.postRest(run);
                }
            }
    	}
    }
    
	/**
	 * Closes right after postRest without waiting for a server answer; postRest has already
	 * updated the local lists.
	 */
	public void onLogRest(View view)
	{
		postRest();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
    /**
     * Closes with the same slide as back navigation; both delete paths end here.
     */
    private void discardAndClose()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    /**
     * Asks for confirmation, then deletes the edited run. An online run is deleted through the
     * worker, and the screen waits behind a progress dialog for deleteRestDidFinishReceiver to
     * close it. Any other run is removed from runArrayLocal by its localIndexing, the cache is
     * written, a reload is broadcast, and the screen closes at once.
     */
    public void onActivityDelete(View view)
    {
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ActivityLogARest.this);
    	alertBuilder.setMessage(R.string.Are_you_sure_to_delete_this_activity);
    	alertBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            { 
            	if(run.syncState == MARun.SyncState.kSyncState_Online)
            	{
	            	// The receiver is registered before the request is sent, so the answer cannot
	            	// arrive before anything is listening.
	            	LocalBroadcastManager.getInstance(ActivityLogARest.this).registerReceiver(deleteRestDidFinishReceiver, new IntentFilter("kNotification_RestDeleted"));
	            	sharedWorker.deleteRest(run);
	            	
	        		String progMsg = getResources().getString(R.string.Loading___);
	                progressDialog = ProgressDialog.show(ActivityLogARest.this, null, progMsg, false, true);
            	}
            	else
            	{
                    // -1 means not found. The loop keeps the index of the last match; with none,
                    // the list and cache are left as they were, though the reload broadcast and
                    // close still happen.
                    int index = -1;
                    for(MARun r : sharedWorker.runArrayLocal)
                    {
                        if(r.localIndexing.equals(run.localIndexing))
                        {
                            index = sharedWorker.runArrayLocal.indexOf(r);
                        }
                    }
                    if(index >= 0)
                    {
                        sharedWorker.runArrayLocal.remove(index);
                        
                        //save run log
                        sharedWorker.writeRunLogCache();
                    }
                    
                    Intent intent = new Intent("kNotification_ActivityShouldReload");
                    LocalBroadcastManager.getInstance(ActivityLogARest.this.getApplicationContext()).sendBroadcast(intent);

            		discardAndClose();
            	}
            }
        });
    	// Cancel only closes the dialog.
    	alertBuilder.setNegativeButton(R.string.CANCEL, null);
    	alertBuilder.create().show();
    }
}
