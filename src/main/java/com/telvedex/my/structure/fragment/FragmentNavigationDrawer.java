/*
 * Builds the side menu for the main screen: a header with the account name and either a summary of
 * the current training plan or a start-new-plan prompt, followed by an eight-row menu. Taps on
 * menu rows go through selectItem to the host activity, which must implement
 * NavigationDrawerCallbacks. The host has to call setUp after creation to bind the DrawerLayout
 * and the action bar toggle. Local broadcasts about login, plans, runs, units and profile updates
 * trigger refreshAccountName and refreshPlanContent, which read the app-wide SharedWorker.
 * Receivers are registered in onCreate and released in onDestroy.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;

import java.util.ArrayList;
import java.util.Date;

public class FragmentNavigationDrawer extends Fragment {
	/**
	 * Bundle key for the last selected list position, written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Default-preferences key that becomes true the first time the user opens the drawer; until
	 * then setUp opens it on its own.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * List position, counted with the header row as position 0, last passed to selectItem.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * True when onCreate restored state; setUp then does not force the drawer open after a
	 * rotation or process restore.
	 */
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	/**
	 * Labels for the eight adapter rows; index 4 is the section row, indexes 0 to 3 have icons and
	 * 5 to 7 do not.
	 */
	private String[] arrayMenuItems;
	/**
	 * Drawable ids matched by index to arrayMenuItems; the zero entries are never loaded because
	 * only icon rows read this array.
	 */
	private int[] arrayMenuIcons;
	private TextView userNameTextView;
	private SharedWorker sharedWorker;
	/**
	 * Header area shown when the user is logged in but has no plan; refreshPlanContent makes it
	 * and planDetailLayout mutually exclusive.
	 */
	private View startNewPlanLayout;
	private View planDetailLayout;
	private TextView planGoalTextView;
	private TextView planRunsTextView;
	private TextView planDistanceTextView;
	private TextView planWeeksTextView;
	
	//////////////////////////////////////////////
	private static int SIDEMENU_ICON_ITEM = 0;
	private static int SIDEMENU_NO_ICON_ITEM = 1;
	private static int SIDEMENU_SECTION_ITEM = 2;
	//////////////////////////////////////////////


	public FragmentNavigationDrawer() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared model holds the account, plan, run lists and unit settings that every refresh
		// in this fragment reads.
		sharedWorker = ((MAApplication) getActivity().getApplicationContext()).sharedWorker;
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // Forwards the restored position, or 0 on a fresh start, with 100 added. The list has no
        // view yet, so only mCallbacks sees this value; the position kept for the next restore
        // stays without the 100.
        selectItem(mCurrentSelectedPosition+100);
        mCurrentSelectedPosition -= 100;
		// The login broadcast is delivered to two receivers, so one login refreshes both the name
		// and the plan summary.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishedReceiver,
				new IntentFilter("kNotification_LoginDidFinish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver,
				new IntentFilter("kNotification_LoginDidFinish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunLoaded"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver,
				new IntentFilter("kNotification_createPlanDidFinish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver,
				new IntentFilter("kNotification_PlanTerminated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planLoadedReceiver,
				new IntentFilter("kNotification_UnitChanged"));
		// Profile updates go to a receiver that first copies the pending temp fields into the
		// account before redrawing the name.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateMyProfileSucceedReceiver,
				new IntentFilter("kNotification_updateProfileDidFinish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunUploaded"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunEdited"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runChangedReceiver, new IntentFilter("kNotification_RunDeleted"));
	} // end onCreate

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
	} // end onActivityCreated

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is the ListView itself and is the view this method returns.
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		//--------------------------
		arrayMenuItems = new String[8];
		// Order matters: the adapter maps indexes to view types, so moving an entry changes
		// whether it shows an icon or acts as a section header.
		arrayMenuItems[0] = getString(R.string.Run);
		arrayMenuItems[1] = getString(R.string.Plan);
		arrayMenuItems[2] = getString(R.string.Activity);
		arrayMenuItems[3] = getString(R.string.Settings);
		arrayMenuItems[4] = getString(R.string.Actions);
		arrayMenuItems[5] = getString(R.string.Run_now);
		arrayMenuItems[6] = getString(R.string.Log_a_run_manually);
		arrayMenuItems[7] = getString(R.string.Log_a_rest_now);
		//--------------------------
		arrayMenuIcons = new int[8];
		arrayMenuIcons[0] = R.drawable.sidemenu_run_icon;
		arrayMenuIcons[1] = R.drawable.sidemenu_plan_icon;
		arrayMenuIcons[2] = R.drawable.sidemenu_activity_icon;
		arrayMenuIcons[3] = R.drawable.sidemenu_setting_icon;
		arrayMenuIcons[4] = 0;
		arrayMenuIcons[5] = 0;
		arrayMenuIcons[6] = 0;
		arrayMenuIcons[7] = 0;
		//--------------------------
		//--------------------------
		View headerView = inflater.inflate(R.layout.view_sidemenu_header, null, false);
		// The header is added before setAdapter, so it occupies list position 0 and every menu
		// row's list position is its array index plus one.
		userNameTextView = (TextView) headerView.findViewById(R.id.username_textview);
		//--------------------------
		mDrawerListView.addHeaderView(headerView);
		//--------------------------
		Button startNewPlanButton = (Button) headerView.findViewById(R.id.button_start_new_plan);
		startNewPlanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNewPlan();
			}
		});
		SideMenuAdapter adapter = new SideMenuAdapter();
		//--------------------------
		mDrawerListView.setAdapter(adapter);
		// Replaces the listener set above. List position 5 is array index 4, the Actions section
		// row, so tapping it neither changes the selection nor reaches the host.
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position != 5)selectItem(position);
			} // end onItemClick
		});
		//
		startNewPlanLayout = mDrawerListView.findViewById(R.id.layout_start_new_plan);
		planDetailLayout = mDrawerListView.findViewById(R.id.layout_plan_detail);
		//
		planGoalTextView = (TextView)mDrawerListView.findViewById(R.id.plan_goal_textview);
		planRunsTextView = (TextView)mDrawerListView.findViewById(R.id.plan_runs_textview);
		planDistanceTextView = (TextView)mDrawerListView.findViewById(R.id.plan_distance_textview);
		planWeeksTextView = (TextView)mDrawerListView.findViewById(R.id.plan_weeks_textview);
		//
		refreshAccountName();
		refreshPlanContent();
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		// False until setUp has bound a DrawerLayout, so menu code can call this before the drawer
		// is wired.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Must be called by the host after the fragment is attached; fragmentId names the container
	 * holding this fragment, which is the view opened and closed in the drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer events can still arrive after the fragment is detached, when getActivity
				// would return null.
				if (!isAdded()) {
					return;
				}
				// Rebuilds the options menu so onCreateOptionsMenu can drop the global items shown
				// while the drawer was open.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// Saved only once; apply writes the preference in the background without blocking
				// the drawer animation.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		// On a first launch with no saved state the drawer starts open to show the menu; once the
		// user has opened it, or after restore, it starts closed.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		// Posted so syncState runs after the DrawerLayout has restored its open or closed state,
		// keeping the toggle icon in step with it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	} // end setUp

	/**
	 * Central path for a selection: records the position, marks the row, closes the drawer and
	 * notifies the host; each step is skipped while its target is not yet set, which is what lets
	 * onCreate call it before any view exists.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {mDrawerListView.setItemChecked(position, true);}
		if (mDrawerLayout != null) {mDrawerLayout.closeDrawer(mFragmentContainerView);}
		if (mCallbacks != null) {mCallbacks.onNavigationDrawerItemSelected(position);}
	} // end selectItem

	@Override
	public void onResume() {
		super.onResume();
	} // end onResume

	@Override
	public void onStart() {
		super.onStart();
	} // end onStart

	private BroadcastReceiver loginDidFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshAccountName();
		} // end onReceive
	}; // end loginDidFinishedReceiver

	/**
	 * Builds the name as first name, a space, then last name; a part that is null or the literal
	 * text "null" is left out, so first "Ann" with last "null" shows "Ann ".
	 */
	public void refreshAccountName() {
		if (sharedWorker.account != null) {
			String userName = "";
			if (sharedWorker.account.firstName != null &&
					!sharedWorker.account.firstName.equals("null")) {userName = sharedWorker.account.firstName + " ";}
			if (sharedWorker.account.lastName != null &&
					!sharedWorker.account.lastName.equals("null")) {userName += sharedWorker.account.lastName;}
			if (userNameTextView != null) {userNameTextView.setText(userName);}
		} else {userNameTextView.setText("");}
	} // end refreshAccountName

	private BroadcastReceiver planLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPlanContent();
		} // end onReceive
	}; // end planLoadedReceiver

	private BroadcastReceiver runChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPlanContent();
		} // end onReceive
	}; // end runChangedReceiver

	/**
	 * Fills the header from the shared plan: a goal line, runs done against runs planned, distance
	 * done against distance planned and weeks left. Without a dated plan it shows the start prompt
	 * when logged in and otherwise hides both areas.
	 */
	public void refreshPlanContent() {
		SharedWorker sharedWorker = ((MAApplication)getActivity().getApplicationContext()).sharedWorker;
		MAPlan plan = sharedWorker.plan;
		if (plan != null && plan.eventDate != null) {
			String raceTypeString = null;
			// Only these six course codes produce a goal line; any other code leaves the goal text
			// blank while the counters below still fill in.
			if (plan.courseCode.equals("full")) {raceTypeString = getActivity().getResources().getString(R.string.Marathon);}
			else if (plan.courseCode.equals("half")) {raceTypeString = getActivity().getResources().getString(R.string.Half_Marathon);}
			else if (plan.courseCode.equals("10km")) {raceTypeString = getActivity().getResources().getString(R.string._10_kilometer);}
			else if (plan.courseCode.equals("5km")) {raceTypeString = getActivity().getResources().getString(R.string._5_kilometer);}
			else if (plan.courseCode.equals("10mi")) {raceTypeString = getActivity().getResources().getString(R.string._10_mile);}
			else if (plan.courseCode.equals("5mi")) {raceTypeString = getActivity().getResources().getString(R.string._5_mile);}
			//
			if (raceTypeString != null) {
				// Splits seconds into h:mm:ss, for example 12345 gives 3 h, 25 min, 45 s as
				// "3:25:45", while 1500 has zero hours and shows as "25:00".
				int totalSec = plan.predictedTimeInSeconds;
				int hour = totalSec / 3600;
				totalSec = totalSec % 3600;
				int minute = totalSec / 60;
				int second = totalSec % 60;
				String raceTimeString;
				if (hour == 0) {raceTimeString = String.format("%d:%02d", minute, second);}
				else {raceTimeString = String.format("%d:%02d:%02d", hour, minute, second);}
				String raceDateString = SharedWorker.sharedMediumDateOnlyFormatter().format(plan.eventDate);
				String html;
				// For the two Chinese locales the goal parts are joined with slashes instead of
				// the localized words for "in" and "on".
				if (sharedWorker.acceptLanguage().equals("zh-CN") || sharedWorker.acceptLanguage().equals("zh-TW")) {
					html = String.format("<b>%s</b> %s <b>%s</b> %s <b>%s</b>",
							raceTypeString, "/", raceTimeString, "/", raceDateString);
				}
				else {
					html = String.format("<b>%s</b> %s <b>%s</b> %s <b>%s</b>",
							raceTypeString, getActivity().getResources().getString(R.string.in), raceTimeString,
							getActivity().getResources().getString(R.string.on), raceDateString);
				}
				planGoalTextView.setText(Html.fromHtml(html));
			} // end if
			else {planGoalTextView.setText("");}

			//
			Date startDay = plan.plannedRuns.get(0).date;																				// start day
			Date eventDay = plan.eventDate;																								// event day
			Date today = new Date();																									// today
			//
			int totalDays = (int)DateUtility.daysBetween(startDay, eventDay);
			ArrayList<Date> paceDateArray = new ArrayList<Date>(totalDays);

			int totalRunsInPlan = 0;
			int totalRunsAlready = 0;
			double totalDistancesInPlan = 0.0;
			double totalDistancesAlready = 0.0;
			//
			ArrayList<MADay> comingPlansTillEvent = new ArrayList<MADay>();
			// Keeps planned days that fall on today's date or after the current instant and
			// strictly before the event time, so past days and the event day are not counted.
			for (int k = 0; k < plan.plannedRuns.size(); k++) {
				MADay plannedRunDay = plan.plannedRuns.get(k);
				if (DateUtility.isSameDate(plannedRunDay.date, today) ||
						(plannedRunDay.date.after(today) &&  plannedRunDay.date.before(eventDay))) {
					comingPlansTillEvent.add(plannedRunDay);
				} // end if
			} // end for k
			for (MADay plannedRunDay : comingPlansTillEvent) {
				totalRunsInPlan++;
				totalDistancesInPlan += plannedRunDay.distanceInMeters;
			} // end for plannedRunDay
			////
			for (MARun aRun : sharedWorker.runArrayOnline) {
				if (DateUtility.isSameDate(aRun.date, startDay) ||
						(aRun.date.after(startDay) && aRun.date.before(today)) ||
						DateUtility.isSameDate(aRun.date, today)) {
					totalRunsAlready++;
					totalDistancesAlready += aRun.distanceInMeters;
				} // end if
			} // end for aRun
			for (MARun aRun : sharedWorker.runArrayLocal) {
				if (DateUtility.isSameDate(aRun.date, startDay) ||
						(aRun.date.after(startDay) && aRun.date.before(today)) ||
						DateUtility.isSameDate(aRun.date, today)) {
					totalRunsAlready++;
					totalDistancesAlready += aRun.distanceInMeters;
				} // end if
			} // end for aRun
			// Whole weeks left, rounded down by integer division: 20 days gives 2, and 6 days
			// gives 0.
			int weeks =(int) (DateUtility.daysBetween(today, eventDay) / 7);
			//
			String weeksString;
			String toGoalString;
			String totalRunsAlreadyString;
			String totalRunsInPlanString;
			String distanceAlreadyString;
			String distanceInPlanString;
			//
			if (totalRunsAlready > 1) {totalRunsAlreadyString = totalRunsAlready + "";}
			else {totalRunsAlreadyString = totalRunsAlready + "";}
			// Singular label for a count of 1 or 0, plural above that, so a plan with 1 run left
			// reads " / 1 run".
			if (totalRunsInPlan > 1) {totalRunsInPlanString = " / " + totalRunsInPlan + " " + getActivity().getResources().getString(R.string.runs);}
			else {totalRunsInPlanString = " / " + totalRunsInPlan + " " + getActivity().getResources().getString(R.string.run);}

			// Each counter is two spans in one TextView: the done value in the first color, then
			// the planned total appended in the second.
			Spannable totalRunsAlreadySpan = new SpannableString(totalRunsAlreadyString);
			totalRunsAlreadySpan.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, totalRunsAlreadyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planRunsTextView.setText(totalRunsAlreadySpan);
			Spannable totalRunsInPlanSpan = new SpannableString(totalRunsInPlanString);
			totalRunsInPlanSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, totalRunsInPlanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planRunsTextView.append(totalRunsInPlanSpan);
			//
			if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km){
				// The formatter's text includes the unit label; cutting at that label leaves only
				// the number for the done part, while the planned part keeps its unit. The label
				// must appear in the text, since a -1 index would make substring throw.
				distanceAlreadyString = sharedWorker.getKmOneDigit(totalDistancesAlready);
				distanceAlreadyString = distanceAlreadyString.substring(0, distanceAlreadyString.
						indexOf(getResources().getString(R.string.km)));
				distanceInPlanString = " / " + sharedWorker.getKmOneDigit(totalDistancesInPlan);
			}
			else {
				distanceAlreadyString = sharedWorker.getMileOneDigit(totalDistancesAlready);
				distanceAlreadyString = distanceAlreadyString.substring(0, distanceAlreadyString.
						indexOf(getResources().getString(R.string.mi)));
				distanceInPlanString = " / " + sharedWorker.getMileOneDigit(totalDistancesInPlan);
			}
			Spannable distanceAlreadySpan = new SpannableString(distanceAlreadyString);
			distanceAlreadySpan.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, distanceAlreadyString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planDistanceTextView.setText(distanceAlreadySpan);
			Spannable distanceInPlanSpan = new SpannableString(distanceInPlanString);
			distanceInPlanSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, distanceInPlanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planDistanceTextView.append(distanceInPlanSpan);
			//
			if(weeks > 1) {weeksString = weeks + " " + getActivity().getResources().getString(R.string.weeks);}
			else {weeksString = weeks + " " + getActivity().getResources().getString(R.string.week);}
			toGoalString = " " + getActivity().getResources().getString(R.string.to_goal);
			Spannable weeksSpan = new SpannableString(weeksString);
			weeksSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#12295C")), 0, weeksString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planWeeksTextView.setText(weeksSpan);
			Spannable toGoalSpan = new SpannableString(toGoalString);
			toGoalSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#B5B5B5")), 0, toGoalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			planWeeksTextView.append(toGoalSpan);
			// Shows the plan summary and hides the start prompt so only one of the two header
			// areas is visible.
			planDetailLayout.setVisibility(View.VISIBLE);
			startNewPlanLayout.setVisibility(View.GONE);
		}
		else if (sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
			planDetailLayout.setVisibility(View.GONE);
			startNewPlanLayout.setVisibility(View.VISIBLE);
		} // end else if
		else {
			planDetailLayout.setVisibility(View.GONE);
			startNewPlanLayout.setVisibility(View.GONE);
		} // end else if
	} // end refreshPlanContent

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// onAttach runs before onCreate, so the host is already set when onCreate calls
			// selectItem; a host without the interface fails here with a clearer message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	} // end onAttach

	@Override
	public void onDestroy() {
		super.onDestroy();
		// One unregister call per receiver removes it from every filter it was registered with in
		// onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planLoadedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runChangedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateMyProfileSucceedReceiver);
	} // end onDestroy

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem stops calling into an activity that is gone.
		mCallbacks = null;
	} // end onDetach

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	} // end onSaveInstanceState

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's icon and state correct after a rotation or other configuration
		// change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	} // end onConfigurationChanged

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Global items and the app title show only while the drawer is open; the host's own menu
		// applies while it is closed.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		} // end if
		//
		super.onCreateOptionsMenu(menu, inflater);
	} // end onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the home button first so the drawer opens or closes instead of the item
		// reaching other handlers.
		if (mDrawerToggle.onOptionsItemSelected(item)) {return true;}
		else {
			if (item.getItemId() == R.id.action_example) {
				Toast.makeText(getActivity(), R.string.Example_action, Toast.LENGTH_SHORT).show();
				return true;
			} // end if
		} // end else
		return super.onOptionsItemSelected(item);
	} // end onOptionsItemSelected

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	} // end showGlobalContextActionBar

	private ActionBar getActionBar() {return ((ActionBarActivity) getActivity()).getSupportActionBar();}

	/**
	 * Implemented by the host activity; the position it receives counts the header as 0, so the
	 * first menu row arrives as 1.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	} // end NavigationDrawerCallbacks

	//////////////////////////////////////////////////////////////////////////////
	////////////////////////// Side menu adapter //////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	public class SideMenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts only the array rows; the ListView adds the header row itself.
			return arrayMenuItems.length;
		} // end getCount
		//
		@Override
		public long getItemId(int position) {
			return position;
		} // end getItemId
		//
		@Override
		public Object getItem(int position) {
			return arrayMenuItems[position];
		} // end getItem
		//
		@Override
		public int getViewTypeCount() {
			// Three layouts are used, so a recycled convertView always comes from a row of the
			// same type and can be reused as is.
			return 3;
		} // end getViewTypeCount
		//
		@Override
		public int getItemViewType(int position) {
			// Index 4 is the section row, indexes below it use the icon layout and those above use
			// the plain layout.
			if (position == 4) return SIDEMENU_SECTION_ITEM;
			else if (position < 4) return SIDEMENU_ICON_ITEM;
			else return SIDEMENU_NO_ICON_ITEM;
		} // end getItemViewType
		//
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			int nViewType = getItemViewType(position);
			//
			ItemHolder holder;
			// A new row gets an ItemHolder stored as its tag; a recycled row reuses the holder
			// already attached to it.
			if (v == null) {
				if (nViewType == SIDEMENU_ICON_ITEM) {
					LayoutInflater vi = LayoutInflater.from(getActivity());
					v = vi.inflate(R.layout.cell_sidemenu_item1, null);
				} // end if
				else if (nViewType == SIDEMENU_NO_ICON_ITEM) {
					LayoutInflater vi = LayoutInflater.from(getActivity());
					v = vi.inflate(R.layout.cell_sidemenu_item2, null);
				} // end else if
				else {
					LayoutInflater vi = LayoutInflater.from(getActivity());
					v = vi.inflate(R.layout.cell_sidemenu_section, null);
				} // end else
				holder = new ItemHolder();
				v.setTag(holder);
			} // end if
			else {holder = (ItemHolder)v.getTag();}
			// Section rows get no text from arrayMenuItems, so they show whatever their layout
			// already holds.
			if (nViewType == SIDEMENU_ICON_ITEM || nViewType == SIDEMENU_NO_ICON_ITEM) {
				holder.configure(v, nViewType, arrayMenuItems[position], arrayMenuIcons[position]);
			} // end if
			//
			return v;
		} // end getView
	} // end SideMenuAdapter

	//////////////////////Item Holders/////////////////////////////
	private class ItemHolder {
		ImageView iconImageView;
		TextView nameTextView;
		//
		void configure(View v, int nViewType, String cellText, int iconResId) {
			// Only icon rows read an icon id, so the zero ids stored for plain rows are never
			// loaded.
			if (nViewType == SIDEMENU_ICON_ITEM) {
				iconImageView = (ImageView)v.findViewById(R.id.icon_imageview);
				iconImageView.setImageDrawable(getResources().getDrawable(iconResId));
			}
			nameTextView = (TextView)v.findViewById(R.id.name_textview);
			nameTextView.setText(cellText);
		} // end configure
	} // end ItemHolder


	/**
	 * Assumes the host is ActivityMain, which runs plan creation; a later plan-created broadcast
	 * then refreshes the header through planLoadedReceiver.
	 */
	private void startNewPlan() {((ActivityMain)getActivity()).createPlan();}

	private BroadcastReceiver updateMyProfileSucceedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Copies each pending profile field that is set, then redraws the name; clearing the
			// temp fields afterwards keeps a later broadcast from reapplying stale values.
			if(sharedWorker.account.tempFirstName != null) {sharedWorker.account.firstName = sharedWorker.account.tempFirstName;}
			if(sharedWorker.account.tempLastName != null) {sharedWorker.account.lastName = sharedWorker.account.tempLastName;}
			if(sharedWorker.account.tempBirthDate != null) {sharedWorker.account.birthDate = sharedWorker.account.tempBirthDate;}
			if(sharedWorker.account.tempGender != null) {sharedWorker.account.gender = sharedWorker.account.tempGender;}
			refreshAccountName();
			sharedWorker.account.tempFirstName = null;
			sharedWorker.account.tempLastName = null;
			sharedWorker.account.tempBirthDate = null;
			sharedWorker.account.tempGender = null;
		}
	};
}
