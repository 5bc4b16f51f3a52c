/*
 * Shows a preview of a training plan as a scrolling calendar of week rows grouped by month, and
 * lets the user change runs per week, intensity, start shift and goal date. Each change is written
 * into the shared PlanRequestModel, a spinner is shown and SharedWorker is asked for a new
 * preview. Local broadcasts report the result, and on success processPreviewPlan rebuilds dayArray
 * (days grouped by phase) and then monthsArray (months of weeks), which PlanCalendarComposer reads
 * to draw the rows. The create-plan receivers tell the user when the first run falls and finish
 * with RESULT_OK. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.telvedex.my.structure.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.AmazingAdapter;
import com.telvedex.my.library.AmazingListView;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.LoadingSpinnerManager;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.PlanRequestModel.TrainingIntensity;
import com.telvedex.my.structure.model.SharedWorker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("UseSparseArrays")
public class ActivityEditPlan extends FragmentActivity {
	/**
	 * Taken from the application in onCreate; supplies previewPlan, plan, runArrayOnline and
	 * runArrayLocal to every method below.
	 */
	private SharedWorker sharedWorker = null;
	/**
	 * One phase code per group in dayArray, in the same order: a code is appended on each phase
	 * change and the last one after the day loop.
	 */
	private ArrayList<String> phaseCodeArray;
	/**
	 * Consecutive calendar days split into one inner list per plan phase, rebuilt by
	 * initDayModels.
	 */
	private ArrayList<ArrayList<MADay>> dayArray;
	/**
	 * Months, then weeks, then days, built from dayArray by separateDaysByWeek; adapter positions
	 * count the weeks of all months in order.
	 */
	private ArrayList<ArrayList<ArrayList<MADay>>> monthsArray;
	private boolean isPlanExpired;
	/**
	 * Reset and recomputed on every initDayModels run, like the two totals below.
	 */
	private boolean todayFound;
	/**
	 * Count and metres of recorded runs matched to days that are not after now.
	 */
	private int totalRunsAlready;
	private double totalDistancesAlready;
	private AmazingListView lsComposer;
	private PlanCalendarComposer adapter;
	private PlanRequestModel planRequestModel;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private Handler handler = new Handler();
	
	// BroadcastReceiver
	private BroadcastReceiver previewPlanSucceedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the spinner that refreshPreviewPlan opened before rebuilding the calendar.
			LoadingSpinnerManager.sharedInstance().closeSpinner();

			processPreviewPlan();
		}
	};
	private BroadcastReceiver previewPlanFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On failure the calendar keeps showing the previous preview.
			Toast.makeText(ActivityEditPlan.this, R.string.Failed_preview_planning, Toast.LENGTH_LONG).show();
			LoadingSpinnerManager.sharedInstance().closeSpinner();
		}
	};
	
	private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty message means no alert is shown and the page closes at once.
			String message = "";
			LoadingSpinnerManager.sharedInstance().closeSpinner();
			SharedWorker.planRequestModel().clearSavedValues();

	    	// The first entry of plannedRuns is treated as the first run.
	    	if (sharedWorker != null && sharedWorker.plan != null && sharedWorker.plan.plannedRuns.size()>0) {
				MADay day = sharedWorker.plan.plannedRuns.get(0);
				Date firstDate = day.date;
				if (DateUtility.isSameDate(firstDate, new Date())) {
					// if the first run is today
					message = getString(R.string.Your_MY_ASICS_plan_has_been_saved__Your_first_run_is_today__Happy_runningx);
				} else if (DateUtility.isSameDate(firstDate, DateUtility.dayAfterNDays(1, new Date()))) {
					// if the first run is tomorrow
					message = getString(R.string.Your_MY_ASICS_plan_has_been_saved__Your_first_run_is_tomorrow__Happy_runningx);
				} else {
					// write message
					long days = DateUtility.daysBetween(new Date(), firstDate);
					// A first run dated in the past gives no positive count, so the message stays
					// empty and the alert is skipped.
					if (days > 0) {
						String temp = getString(R.string.Your_MY_ASICS_plan_has_been_saved__Your_first_run_is_in_xd_days__Happy_runningx);
						// The placeholder is replaced as text, so a 5-day gap gives "...in 5
						// days..." without String.format.
						message = temp.replace("%d", String.valueOf(days));
					}
				}
			}
			
			if (!message.equals("")) {
				UIUtils.showAlertWithOkButton(ActivityEditPlan.this, message, getString(R.string.Happy_Runningx), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The plan-updated broadcast goes out before finish so other listeners can
						// refresh.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kNotification_PlanUpdated"));
						Intent data = new Intent();
				        ActivityEditPlan.this.setResult(RESULT_OK, data);
				        finish();
				        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				});
			} else {
				// Same close path as the alert's OK button, taken when there is no message to
				// show.
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kNotification_PlanUpdated"));
				Intent data = new Intent();
		        ActivityEditPlan.this.setResult(RESULT_OK, data);
		        finish();
		        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}
	};
	private BroadcastReceiver createPlanFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoadingSpinnerManager.sharedInstance().closeSpinner();
			Toast.makeText(ActivityEditPlan.this, R.string.Failed_to_create_plan__Please_try_again, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_edit_plan);

		// The field starts null on every new instance, so this always runs on creation.
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
			planRequestModel = SharedWorker.planRequestModel();
		}

		// Receivers are registered before any preview request can be sent.
		registerReceivers();
		configureValues();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super so no broadcast reaches a destroyed activity.
		unregisterReceivers();
		super.onDestroy();
	}
	
	public void onNavLeft(View view) {
		this.onBackPressed();
	}
	
	/**
	 * Shared close path for back, cancel and update, using the slide-out animation.
	 */
	private void closePage() {
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		closePage();
	}

	/**
	 * Fills the controls and list from sharedWorker.previewPlan; when it is null the layout is
	 * left as inflated and the list gets no adapter.
	 */
	private void configureValues() {
		MAPlan previewPlan = sharedWorker.previewPlan;

		if(previewPlan != null) {
			// Seconds are split into h:mm:ss, for example 12345 gives 3:25:45 (12345/3600 = 3,
			// 1545/60 = 25, remainder 45).
			int predictedTimeInSeconds = previewPlan.predictedTimeInSeconds;
			((TextView) findViewById(R.id.prediction)).setText(String.format("%d:%02d:%02d", predictedTimeInSeconds/3600, predictedTimeInSeconds%3600/60, predictedTimeInSeconds % 60));
			
			// These setters select the matching button and also write the value back into
			// planRequestModel.
			setRunsPerWeek(planRequestModel.numOfRuns);
			setPace(planRequestModel.intensity);
			if (planRequestModel.raceDate == null) {
				// set goal date
				((TextView)findViewById(R.id.goal_date)).setText("N/A");
			} else {
				// set goal date
				((TextView) findViewById(R.id.goal_date)).setText(DateUtility.stringFromDate(planRequestModel.raceDate, getString(R.string.date_mmmmdd_yyyy)));
			}
			
    		// The pinned header is inflated against the list for layout params but not attached to
    		// it.
    		lsComposer = (AmazingListView) findViewById(R.id.lsComposer);
    		lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(
	    				R.layout.edit_plan_calendar_composer_header, lsComposer, false));

    		lsComposer.setAdapter(adapter = new PlanCalendarComposer());
    		// hide records content
    		lsComposer.setListener(new AmazingListView.OnAmazingListViewListner() {
				@Override
				public void onHeaderViewVisible(boolean visible, int position, View header) {
					try {
						((LinearLayout) findViewById(R.id.plan_header)).setVisibility(View.GONE);
					} catch (Throwable ex){
						ex.printStackTrace();
					}
				}
    		});
    		
    		// Builds the first calendar from the preview already held, without a new request.
    		processPreviewPlan();
		}
	}
	
	/**
	 * Clears all three buttons, then selects the one for 2, 3 or 4; any other value leaves none
	 * selected but is still stored.
	 */
	private void setRunsPerWeek(int runsPerWeek) {
		((Button)findViewById(R.id.runs_2)).setSelected(false);
		((Button)findViewById(R.id.runs_3)).setSelected(false);
		((Button)findViewById(R.id.runs_4)).setSelected(false);
    	
    	switch (runsPerWeek) {
		case 2:
			((Button)findViewById(R.id.runs_2)).setSelected(true);
			break;
			
		case 3:
			((Button)findViewById(R.id.runs_3)).setSelected(true);
			break;
			
		case 4:
			((Button)findViewById(R.id.runs_4)).setSelected(true);
			break;
		}
    	
    	planRequestModel.numOfRuns = runsPerWeek;
	}

	/**
	 * Same pattern as setRunsPerWeek; a null intensity makes the enum switch throw
	 * NullPointerException.
	 */
	private void setPace(TrainingIntensity intensity) {
		((Button)findViewById(R.id.pace_mil)).setSelected(false);
		((Button)findViewById(R.id.pace_hard)).setSelected(false);
		((Button)findViewById(R.id.pace_average)).setSelected(false);
		
		switch (intensity) {
		case kTrainingIntensity_Mild:
			((Button)findViewById(R.id.pace_mil)).setSelected(true);
			break;
			
		case kTrainingIntensity_Difficult:
			((Button)findViewById(R.id.pace_hard)).setSelected(true);
			break;
			
		case kTrainingIntensity_Promising:
			((Button)findViewById(R.id.pace_average)).setSelected(true);
			break;
		}
		
		planRequestModel.intensity = intensity;
	}

	/**
	 * Four local broadcasts: preview success and failure, and plan creation success and failure.
	 */
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(previewPlanSucceedReceiver, new IntentFilter("kNotification_getPlanPreviewDidFinish"));
		LocalBroadcastManager.getInstance(this).registerReceiver(previewPlanFailedReceiver, new IntentFilter("kErrorNotification_getPlanPreview"));
		LocalBroadcastManager.getInstance(this).registerReceiver(createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
		LocalBroadcastManager.getInstance(this).registerReceiver(createPlanFailedReceiver, new IntentFilter("kErrorNotification_createPlan"));
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(previewPlanSucceedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(previewPlanFailedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(createPlanSucceedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(createPlanFailedReceiver);
	}

	// event handlers
	public void onShiftLeft(View view) {
		// The shift cycles through -3..3; moving left from -3 gives -4, which wraps to 3.
		int shift = planRequestModel.shift;
		if (--shift < -3) shift = 3;
		planRequestModel.shift = shift;

		refreshPreviewPlan();
	}
	
	public void onShiftRight(View view) {
		int shift = planRequestModel.shift;
		// Moving right from 3 wraps to -3.
		if (++shift > 3) shift = -3;
		planRequestModel.shift = shift;

		refreshPreviewPlan();
	}
	
	public void onRun2(View view) {
		// Only a real change triggers a new preview request, so tapping the selected button does
		// nothing.
		if (2 != planRequestModel.numOfRuns) {
			setRunsPerWeek(2);
			planRequestModel.numOfRuns = 2;

			refreshPreviewPlan();
		}
	}
	
	public void onRun3(View view) {
		if (3 != planRequestModel.numOfRuns) {
			setRunsPerWeek(3);
			planRequestModel.numOfRuns = 3;

			refreshPreviewPlan();
		}
	}
	
	public void onRun4(View view) {
		if (4 != planRequestModel.numOfRuns) {
			setRunsPerWeek(4);
			planRequestModel.numOfRuns = 4;

			refreshPreviewPlan();
		}
	}
	
	public void onPaceMil(View view) {
		if (planRequestModel.intensity != TrainingIntensity.kTrainingIntensity_Mild) {
			setPace(TrainingIntensity.kTrainingIntensity_Mild);
			planRequestModel.intensity = TrainingIntensity.kTrainingIntensity_Mild;

			refreshPreviewPlan();
		}
	}
	
	public void onPaceAverage(View view) {
		if (planRequestModel.intensity != TrainingIntensity.kTrainingIntensity_Promising) {
			setPace(TrainingIntensity.kTrainingIntensity_Promising);
			planRequestModel.intensity = TrainingIntensity.kTrainingIntensity_Promising;

			refreshPreviewPlan();
		}
	}
	
	public void onPaceHar(View view) {
		if (planRequestModel.intensity != TrainingIntensity.kTrainingIntensity_Difficult) {
			setPace(TrainingIntensity.kTrainingIntensity_Difficult);
			planRequestModel.intensity = TrainingIntensity.kTrainingIntensity_Difficult;

			refreshPreviewPlan();
		}
	}
	
	public void onChangeGoalDate(View view) {
		// The request model computes the earliest allowed goal date; it is the default date and
		// the picker's lower bound.
		Date minimumDate = planRequestModel.minimumDateCalculation(sharedWorker);
		
		// The shown text is parsed back; empty, "N/A" or unparseable text falls back to
		// minimumDate.
		String orgDateString = ((TextView)findViewById(R.id.goal_date)).getText().toString();
		Date date;
		if("".equals(orgDateString) || "N/A".equals(orgDateString)) {
			date = minimumDate;
		} else {
			date = DateUtility.dateFromString(orgDateString, getString(R.string.date_mmmmdd_yyyy));
			if(date == null)
				date = minimumDate;
		}
		
		// Fields come from formatted strings; "MM" for March gives 3, and subtracting one gives
		// the zero-based 2 that DatePickerDialog expects.
		int year = Integer.parseInt(DateUtility.stringFromDate(date, "yyyy"));
		int month = Integer.parseInt(DateUtility.stringFromDate(date, "MM"));
		month -=1;
		int day = Integer.parseInt(DateUtility.stringFromDate(date, "dd"));

		DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based, the "M" pattern is one-based
					Date newSetDate = DateUtility.dateFromString(year+"-"+(monthOfYear+1)+"-"+dayOfMonth, "y-M-d");
					((TextView) ActivityEditPlan.this.findViewById(R.id.goal_date)).setText(DateUtility.stringFromDate(newSetDate, getString(R.string.date_mmmmdd_yyyy)));
					// The picked date is stored before the refresh so the new request uses it.
					planRequestModel.raceDate = newSetDate;

					refreshPreviewPlan();
				}
			}, year, month, day);
	  
		dlg.setTitle(getResources().getString(R.string.Set_date));

		// Dates before minimumDate cannot be picked.
		dlg.getDatePicker().setMinDate(minimumDate.getTime());
		dlg.show();
	}
	
	/**
	 * Sets RESULT_OK with an empty intent, then closes; onUpdate below closes without setting a
	 * result.
	 */
	public void onCancel(View view) {
		Intent data = new Intent();
        setResult(RESULT_OK, data);
		closePage();
	}

	public void onUpdate(View view) {
		closePage();
	}

	/**
	 * The spinner shown here is closed by either preview receiver.
	 */
	private void refreshPreviewPlan() {
		LoadingSpinnerManager.sharedInstance().showSpinner(this);
		sharedWorker.getPlanPreview();
	}

	/**
	 * The background thread only posts to the main handler, so all work runs on the main thread;
	 * initDayModels must run first because separateDaysByWeek reads the dayArray it builds.
	 */
	private void processPreviewPlan() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The days are rebuilt on the main thread, where the list reads monthsArray.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The boolean result is ignored; with no usable plan dayArray keeps its
						// previous contents.
						initDayModels();
						separateDaysByWeek();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
				
			}
		}).start();
	}
	
	@SuppressLint("UseSparseArrays")
	private void separateDaysByWeek() {
		ArrayList<ArrayList<MADay>> weeksArrayTotal = new ArrayList<ArrayList<MADay>>();
		if (dayArray != null && dayArray.size() > 0) {
			// Expects the first phase list to hold at least one day.
			MADay firstDay = dayArray.get(0).get(0);
			Date firstDate = firstDay.date;

			ArrayList<MADay> week = new ArrayList<MADay>();
			week.add(firstDay);
			
			for (int idx=0; idx<dayArray.size(); idx++) {
				ArrayList<MADay> daysInPhase = dayArray.get(idx);
				for (int jdx=0; jdx<daysInPhase.size(); jdx++) {
					// The very first day was already added to the opening week.
					if (idx == 0 && jdx == 0) continue;
	
					MADay day = daysInPhase.get(jdx);
					Date date = day.date;

					if (DateUtility.isInSameWeek(firstDate, date) &&
						DateUtility.isInSameMonth(firstDate, date)) {
						week.add(day);
					} else {
						firstDate = date;
						weeksArrayTotal.add(week);
						week = new ArrayList<MADay>();
						week.add(day);
					}
				}
			}
			
			// The last open week is always appended, since it holds at least one day.
			if (week != null && week.size() > 0) weeksArrayTotal.add(week);
			
			monthsArray = new ArrayList<ArrayList<ArrayList<MADay>>>();
			ArrayList<ArrayList<MADay>> month = new ArrayList<ArrayList<MADay>>();
			// At least one week exists here, the one holding the first day.
			month.add(weeksArrayTotal.get(0));
			Date firstDayForMonth = weeksArrayTotal.get(0).get(0).date;
			
			for (int idx=1; idx<weeksArrayTotal.size(); idx++) {
				MADay firstDayOfWeek = weeksArrayTotal.get(idx).get(0);
				// Weeks never cross a month, so comparing each week's first day with the month's
				// first day is enough.
				if (DateUtility.isInSameMonth(firstDayOfWeek.date, firstDayForMonth)) {
					month.add(weeksArrayTotal.get(idx));
				} else {
					monthsArray.add(month);
					firstDayForMonth = firstDayOfWeek.date;
					month = new ArrayList<ArrayList<MADay>>();
					month.add(weeksArrayTotal.get(idx));
				}
			}
			
			// The month still being built after the loop is appended last.
			monthsArray.add(month);
		}
	}
	
	/**
	 * Builds one MADay per calendar day from the first to the last planned run, merges planned
	 * runs and recorded runs into it, marks today, tomorrow and future days, and splits the days
	 * into phase groups in dayArray; returns false when there is no plan or event date.
	 */
	private boolean initDayModels() {
		MAPlan plan = sharedWorker.previewPlan;
		
		boolean planAvailable = false;
		if(plan != null && plan.eventDate != null) {
			// The 10 is an initial capacity only; the list grows as phases are added.
			phaseCodeArray = new ArrayList<String>(10);
			
			// The first and last entries of plannedRuns are taken as the range ends, so the list
			// must be non-empty.
			Date startDay = plan.plannedRuns.get(0).date;
			Date endDay = plan.plannedRuns.get(plan.plannedRuns.size()-1).date;
			// The loop covers startDay through startDay + (totalDays - 1). For example, runs dated
			// the 1st and the 10th give totalDays 10, so the days built are the 1st to the 10th.
			int totalDays = (int)DateUtility.daysBetween(startDay, endDay) + 1;
			
			dayArray = new ArrayList<ArrayList<MADay>>(totalDays);
			
			// The sentinel "none" lets the first planned day set the phase without counting as a
			// phase change.
			String currentPhaseCode = "none";
			int currentPhaseIndex = 0;
			
			Date today = new Date();
			Date tomorrow = DateUtility.tomorrow();
			String todayString = DateUtility.stringFromDate(today, "yyyy-MM-dd");
			String tomorrowString = DateUtility.stringFromDate(tomorrow, "yyyy-MM-dd");
			todayFound = false;
			boolean tomorrowFound = false;
			boolean needRegisterTodayIndex = false;
			totalRunsAlready = 0;
			totalDistancesAlready = 0;

			for (int i=0; i <totalDays; i++) {
				boolean phaseChanged = false;
					
				// getting Date type current day
				Date thisDay;
				// Day 0 reuses startDay; later days are offset from it.
				if (0 == i) thisDay = startDay;
				else 		thisDay = DateUtility.dayAfterNDays(i, startDay);
				
				// getting string type current day
				String thisDayString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");
				
				// getting day data for this day
				ArrayList<MADay> rowsMatchingPredicate = new ArrayList<MADay>();
				// Planned runs are matched by their yyyy-MM-dd string, and only the first match is
				// used.
				for (int idx=0; idx<plan.plannedRuns.size(); idx++) {
					MADay plannedRunDay = plan.plannedRuns.get(idx);
					if (thisDayString.equals(plannedRunDay.dateString))
						rowsMatchingPredicate.add(plannedRunDay);
				}
				
				MADay day;
				// Days without a planned run become rest days ("R") in the current phase.
				if (rowsMatchingPredicate.size() == 0) {
					day = new MADay();
					day.date = thisDay;
					day.dateString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");
					day.phaseIndex = currentPhaseIndex;
					day.phaseCode = currentPhaseCode;
					day.menuCode = "R";
				} else {
					day = rowsMatchingPredicate.get(0);
					// For codes A, A, B the first A only replaces "none"; B appends A, raises the
					// index to 1 and opens a new group.
					if (!currentPhaseCode.equals(day.phaseCode)) {
						if (!currentPhaseCode.equals("none")) {
							phaseCodeArray.add(currentPhaseCode);
							++currentPhaseIndex;
							phaseChanged = true;
						}
						currentPhaseCode = day.phaseCode;
					}
					day.phaseIndex = currentPhaseIndex;
				}
				day.index = i;
				
				// getting run data for this day and filling in run field
				ArrayList<MARun> rowsMatchingRunsPredicate = new ArrayList<MARun>();
				// The first online run with the same date string is attached first; the merge
				// below may replace it.
				for (int idx=0; idx<sharedWorker.runArrayOnline.size(); idx++) {
					MARun run = sharedWorker.runArrayOnline.get(idx);
					if (thisDayString.equals(run.dateString))
						rowsMatchingRunsPredicate.add(run);
				}
				if (rowsMatchingRunsPredicate.size() > 0) {
					MARun run = rowsMatchingRunsPredicate.get(0);
					day.run = run;
				}
				
				// checking today
				if (!todayFound) {
					if (thisDayString.equals(todayString)) {
						day.isToday = true;
						todayFound = true;
						needRegisterTodayIndex = true;
					}
				}
				
				// tomorrow
				if (!tomorrowFound) {
					if (tomorrowString.equals(thisDayString)) {
						day.isTomorrow = true;
						tomorrowFound = true;
					}
				}
				
				// Checked on the last day only: if today was not in the range and that day is
				// before now, the plan is marked expired.
				if ((i == (totalDays-1)) && !todayFound) {
					if (thisDay.getTime() < today.getTime())
						isPlanExpired = true;
				}
				
				// For days not after now, every online run on the same date is counted and the
				// last one stays on the day; local runs are used only when no online run matched.
				if (!(thisDay.getTime() > today.getTime())) {
					// find merged run if exists
					boolean runMerged = false;
					for (MARun run : sharedWorker.runArrayOnline) {
						if (DateUtility.isSameDate(day.date, run.date)) {
							day.run = run;
							runMerged = true;
							totalRunsAlready++;
							totalDistancesAlready += day.run.distanceInMeters;
						}
					}

					if (!runMerged) {
						// find local run
						for (MARun run : sharedWorker.runArrayLocal) {
							if (DateUtility.isSameDate(day.date, run.date)) {
								day.run = run;
								totalRunsAlready++;
								totalDistancesAlready += day.run.distanceInMeters;
							}
						}
					}
				} else {
					// Days after now are flagged as future and get no run totals.
					day.isFuture = true;
				}
				
				// A phase change opens a new group that starts with this day.
				if(phaseChanged) {
					dayArray.add(new ArrayList<MADay>(60));
					dayArray.get(dayArray.size()-1).add(day);
					
					if (needRegisterTodayIndex) {
						needRegisterTodayIndex = false;
					}
				} else {
					// The first day of the loop creates the first group.
					if(dayArray.size()==0) {
						dayArray.add(new ArrayList<MADay>(60));
					}
					
					dayArray.get(dayArray.size()-1).add(day);
					
					if (needRegisterTodayIndex) {
						needRegisterTodayIndex = false;
					}
				}
			}
			
			// Appends the final phase, so phaseCodeArray ends with one code per dayArray group.
			phaseCodeArray.add(currentPhaseCode);
			planAvailable = true;
		}
		
		return planAvailable;
	}
	
	/**
	 * Adapter where each list position is one week row; positions count weeks across all months,
	 * and each month is one section with a pinned header.
	 */
	private class PlanCalendarComposer extends AmazingAdapter {
		
		/**
		 * Seven cells per row, one per day-of-week column.
		 */
		private final int date_ids[] = { R.id.date_1, R.id.date_2, R.id.date_3, R.id.date_4, R.id.date_5, R.id.date_6, R.id.date_7 };
		private final int content_ids[] = { R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4, R.id.indicator_5, R.id.indicator_6, R.id.indicator_7 };
		
		@Override
		public int getCount() {
			// The row count is the total number of weeks over all months, or 0 before the first
			// build.
			int res = 0;
	
			if(ActivityEditPlan.this.monthsArray==null) return 0;
			
    		for (int i=0; i < ActivityEditPlan.this.monthsArray.size(); i++) {
    			int weeks = ActivityEditPlan.this.monthsArray.get(i).size();
    			res += weeks;
    		}
			
			return res;
		}

		@Override
		public PlanCalendarRowData getItem(int position) {
			if(ActivityEditPlan.this.monthsArray == null) return null;
			
			// c is the position of the current month's first week; with months of 5 and 4 weeks,
			// position 6 is month 1, week 1.
			int c = 0;
			
    		for (int i=0; i < ActivityEditPlan.this.monthsArray.size(); i++) {
    			if (position >= c && position < c + ActivityEditPlan.this.monthsArray.get(i).size()) {
    				ArrayList<MADay> weeks = ActivityEditPlan.this.monthsArray.get(i).get(position-c);
    		    	PlanCalendarRowData data = new PlanCalendarRowData();
    		    	data.rows = new ArrayList<PlanCalendarCellData>();
    		    	for (int idx=0; idx<weeks.size(); idx++) {
    		    		MADay day = weeks.get(idx);
    		    		MAPlan plan = ActivityEditPlan.this.sharedWorker.previewPlan;
    		    		PlanCalendarCellData cellData = new PlanCalendarCellData();
    		    		cellData.day = day;
    		    		cellData.plan = plan;
    		    		// The month header flag is set on the first row and on the 1st of each
    		    		// month.
    		    		if (position == 0) {
    		    			cellData.showMonthHeader = true;
    		    		} else if ("1".equals(DateUtility.stringFromDate(day.date, "d"))) {
    		    			cellData.showMonthHeader = true;
    		    		} else {
    		    			cellData.showMonthHeader = false;
    		    		}
    		    		data.rows.add(cellData);
    		    	}
    		    	return data;
    			} else {
    				c = c + ActivityEditPlan.this.monthsArray.get(i).size();
    			}
    		}
    		
    		return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override  
	    protected void onNextPageRequested(int page) {
	    }

		@Override  
	    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
				// The header shows the month of the section holding this position.
				Date headerData = this.getSections()[this.getSectionForPosition(position)];
				((LinearLayout) view.findViewById(R.id.header_container)).setBackgroundColor(Color.TRANSPARENT);
				((TextView) view.findViewById(R.id.header_line)).setText(DateUtility.stringFromDate(headerData, "MMMM yyyy"));
			} else {
				view.findViewById(R.id.header_container).setVisibility(View.GONE);
			}
	    }
		
		@SuppressLint({ "ShowToast", "InflateParams" })
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null)
				res = getLayoutInflater().inflate(R.layout.edit_plan_calendar_composer, null);
			
			PlanCalendarRowData cellData = this.getItem(position);
			this.configureItemView(res, cellData);
			
			return res;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			Date headerData = this.getSections()[this.getSectionForPosition(position)];
			((LinearLayout) header.findViewById(R.id.header_container)).setBackgroundColor(Color.TRANSPARENT);
			((TextView) header.findViewById(R.id.header_line)).setText(DateUtility.stringFromDate(headerData, "MMMM yyyy"));
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Out-of-range sections are clamped to the first or last month.
			if (section < 0) section = 0;
			if (section >= ActivityEditPlan.this.monthsArray.size()) {
				section = ActivityEditPlan.this.monthsArray.size() - 1;
			}
			
			int c = 0;
        	for (int i=0; i < ActivityEditPlan.this.monthsArray.size(); i++) {
        		if (section == i) {
					return c;
        		}
        		else
        			c = c + ActivityEditPlan.this.monthsArray.get(i).size();
        	}
        	
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Same running offset as getItem; -1 means the position is past all months.
			int c = 0;
        	for (int i=0; i < ActivityEditPlan.this.monthsArray.size(); i++) {
        		if (position >= c && position < c + ActivityEditPlan.this.monthsArray.get(i).size()) {
					return i;
        		}

        		c = c + ActivityEditPlan.this.monthsArray.get(i).size();
        	}
        	
			return -1;
		}

		@Override
		public Date[] getSections() {
        	// Each section is dated by the first day of its first week.
        	Date[] res = new Date[ActivityEditPlan.this.monthsArray.size()];
        	
        	for (int idx=0; idx<ActivityEditPlan.this.monthsArray.size(); idx++) {
        		Date firstDayOfMonth =  ActivityEditPlan.this.monthsArray.get(idx).get(0).get(0).date;
        		res[idx] = firstDayOfMonth;
        	}
        	
        	return res;
		}

		@SuppressLint("InflateParams")
		private void configureItemView(View res, PlanCalendarRowData rowData) {
			// The weekday of the first day sets the starting column; a week starting on Wednesday
			// (4) gives offset 3, so columns 0-2 stay blank.
			MADay firstDay = rowData.rows.get(0).day;
			int dayOfWeekOfFirstDay = DateUtility.dayOfWeek(firstDay.date); 		// sunday(1) : saturday(7)
			int offsetValue = dayOfWeekOfFirstDay - 1;								// Index base(0)
			
			for (int idx=0; idx<offsetValue; idx++) {
				//idx shouldn't overflow from start of array.
				((TextView)res.findViewById(date_ids[idx])).setText("");
				((FrameLayout)res.findViewById(content_ids[idx])).setVisibility(View.INVISIBLE);
			}
			
			// Days fill columns from the offset on; rows.size() plus the offset must not exceed 7,
			// or the id arrays are indexed past their end.
			for (int idx=0; idx<rowData.rows.size(); idx++) {
				((TextView)res.findViewById(date_ids[idx + offsetValue])).setVisibility(View.VISIBLE);
				((FrameLayout)res.findViewById(content_ids[idx + offsetValue])).setVisibility(View.VISIBLE);
				
				MADay day = rowData.rows.get(idx).day;
				Date date = day.date;
				
				if (date != null) {
					if (Integer.parseInt(DateUtility.stringFromDate(date, "d")) == 1 || idx == 0) {
						((TextView)res.findViewById(date_ids[idx + offsetValue])).setText(
								DateUtility.stringFromDate(date, "d"));
					} else {
						((TextView)res.findViewById(date_ids[idx + offsetValue])).setText(DateUtility.stringFromDate(date, "d"));
					}
				}
				
				configureContentValue(rowData.rows.get(idx), (FrameLayout) res.findViewById(content_ids[idx + offsetValue]));
			}
			
			// Columns after the last day are blanked up to column 6.
			for (int idx=rowData.rows.size(); idx < 7 - offsetValue; idx++) {
				((TextView)res.findViewById(date_ids[idx + offsetValue])).setText("");
				((FrameLayout)res.findViewById(content_ids[idx + offsetValue])).setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * A day is treated as rest when its phase is "none" or its menu code is null or "R"; only
		 * the indicator's visibility is changed here.
		 */
		private void configureContentValue(PlanCalendarCellData cellData, FrameLayout indicator) {
			boolean isRest = false;
			MAMenu menu;
			if (cellData.day.phaseCode.equals("none") || cellData.day.menuCode == null ||
				cellData.day.menuCode.equals("R")) {
				// rest day
				isRest = true;
				
				if (cellData.day.menuCode == null) menu = null;
				else if (cellData.plan != null && cellData.plan.menus != null) {
					menu = cellData.plan.menus.get(cellData.day.menuCode);
				} else menu = null;
				
				String workoutString;
				if (menu != null) workoutString = menu.name;
			} else {
				boolean isCombined = false;
				// "F/C" marks a combined workout when the distance string is built.
				if ("F/C".equals(cellData.day.menuCode)) isCombined = true;
				ActivityEditPlan.this.sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, true);

				if (cellData.plan != null && cellData.plan.menus != null) {
					menu = cellData.plan.menus.get(cellData.day.menuCode);
				} else menu = null;
			}
			
			if(isRest) {
				indicator.setVisibility(View.INVISIBLE);
			} else {
				indicator.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class PlanCalendarHeaderData {
		public int phaseNumber;
		public int phaseColor;
		public String phaseDescription;
		public String termString;
		public String numOfRunString;
		public String distanceString;
		public String titleString;
	}
	
	/**
	 * The cells of one week row, one per day, in date order.
	 */
	private class PlanCalendarRowData {
		public ArrayList<PlanCalendarCellData> rows;
	}
	
	/**
	 * One day of a row, with the preview plan used to look up its menu.
	 */
	private class PlanCalendarCellData {
		public MADay day;
		public MAPlan plan;
		public boolean showMonthHeader;
	}
}
