/*
 * Fragment on the log-a-run screen that compares a logged run's date, time, distance and pace with
 * the planned day from the shared training plan, and lets the user edit those values. onCreateView
 * resolves the shared worker and the diff labels, then calls initializeGUIElements. That method
 * turns the current plan day's menu and paces into planned ranges and fills the labels from the
 * LogRunTempModel singleton. The picker dialogs write each edit back into that singleton, refresh
 * the matching value and diff labels, and end with refreshPaceChange. refreshPaceChange recomputes
 * the pace and, through checkShouldShowSaveRun, sets the host ActivityLogARun's runChanged flag
 * and the save button's visibility.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.model.LogRunTempModel;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment showing the planned and the logged values of a run.
 *
 * Use the {@link FragmentLogRunInfo#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentLogRunInfo extends Fragment {

    private static final String  TAG                = "FragmentCreatePlanStep1";

    /**
     * Bundle key under which newInstance stores its argument; onCreate reads this same key back
     * both as a string and as a boolean.
     */
    private static final String ARG_PARAM1 = "param1";

    private String mParam1;
    private boolean mShouldClearValues = false;

    /**
     * Application-wide state (plan, current plan day, login state, distance unit and formatting
     * helpers), taken from the MAApplication instance in onAttach or onCreateView before any view
     * setup uses it.
     */
    private SharedWorker sharedWorker;

    /**
     * Root of the inflated layout; every later view lookup, including those in dialog callbacks,
     * goes through it, so no helper here may run before onCreateView.
     */
    private View fragmentView;
    private Context context;

    /**
     * Display strings for the planned values, filled in initializeGUIElements only when the plan
     * day has one, two or four paces; otherwise they keep their earlier value, null on first use.
     */
    private String plannedTimeString;
    private String plannedDistanceString;
    private String plannedPaceString;

    // planned paces
    private int plannedTimeInSecondFrom;
    /**
     * Planned finish-time range in seconds: From is the smaller bound and To the larger, and both
     * are equal for a single pace. A logged time inside [From, To] shows no signed difference.
     */
    private int plannedTimeInSecondTo;
    /**
     * Planned pace range in seconds per kilometre, ordered like the time range; refreshPaceChange
     * compares the computed pace against these bounds.
     */
    private double plannedPaceInSecondPerKmFrom;
    private double plannedPaceInSecondPerKmTo;
    /**
     * Planned distance of the current plan day; the sign of (selected distance minus this) gives
     * the + or - in the distance diff.
     */
    private double plannedDistanceInMeters;

    /**
     * Set to true only when the current plan day has a menu that is not the rest menu; gates the
     * diff labels here and the diff updates in the picker dialogs.
     */
    private boolean planAvailable = false;

    /**
     * Diff labels for the three values; looked up in onCreateView before initializeGUIElements,
     * because initializeDiffPanel and the dialog callbacks write to them directly.
     */
    private TextView timeDiffTextView;
    private TextView distanceDiffTextView;
    private TextView paceDiffTextView;

    public FragmentLogRunInfo() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentLogRunInfo.
     */
    public static FragmentLogRunInfo newInstance(String param1) {
        FragmentLogRunInfo fragment = new FragmentLogRunInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        // Arguments set here are handed back by getArguments in onCreate, including after the
        // framework recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor instead of
        // newInstance, so both fields keep their defaults.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mShouldClearValues = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log_run_info, container, false);
        // Kept in a field so helper methods and dialog listeners can find views after this method
        // returns.
        this.fragmentView = view;

        // Host activity used as context; later code casts getActivity to ActivityLogARun, so the
        // fragment works only inside that activity.
        this.context = this.getActivity();

        // onAttach normally sets this already; repeating it here keeps view setup working if it
        // did not. The cast requires the application object to be MAApplication.
        if (sharedWorker==null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        distanceDiffTextView = (TextView) fragmentView.findViewById(R.id.distance_changed_value);
        timeDiffTextView = (TextView) fragmentView.findViewById(R.id.time_changed_value);
        paceDiffTextView = (TextView) fragmentView.findViewById(R.id.pace_changed_value);

        // Must run after the three diff labels are found, since it ends in initializeDiffPanel,
        // which writes to them.
        initializeGUIElements();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the application-context cast can throw inside this block; its ClassCastException is
        // rethrown as a new one whose message names the activity.
        try {
            this.context = activity;
            if (sharedWorker==null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds all labels from the plan and from LogRunTempModel, then wires the click listeners.
     * The planned note is chosen in this order: menu-based text for a plan day, the rest-day text
     * for a date inside the plan window, and otherwise a fallback based on login state. The
     * planned ranges must be set before initializeDiffPanel runs near the end.
     */
    private void initializeGUIElements() {
        // prepare the load plan
        // Get the load plan
        MADay planRun = null;
        String plannedNoteString = null;
        String descriptionString = "";

        // Reset first so a repeated call does not keep a stale plan flag from an earlier day.
        planAvailable = false;

        // The plan day chosen for this run, possibly null; when null the code takes the
        // date-window branch below.
        planRun = sharedWorker.currentDayForRun;

        if (planRun != null) {
            if (sharedWorker.plan != null) {
                // load plan!
                // get the plan max and min time
                MAMenu menu = sharedWorker.plan.menus.get(planRun.menuCode); // get the menu
                // A missing menu code or a menu without a name leaves plannedNoteString null, so
                // one of the fallback notes further down is shown.
                if (menu != null && menu.name != null) {
                    // A rest day is detected by comparing the menu name with the localized Rest
                    // string, so it matches only when the plan's menu names use that same text.
                    if (menu.name.equals(getString(R.string.Rest))) {
                        // rest day
                        plannedNoteString = getString(R.string.Planned_rest_day);
                        planAvailable = false;

                        ((TextView)fragmentView.findViewById(R.id.original_time_value)).setVisibility(View.INVISIBLE);
                        ((TextView)fragmentView.findViewById(R.id.original_distance)).setVisibility(View.INVISIBLE);
                        ((TextView)fragmentView.findViewById(R.id.original_pace)).setVisibility(View.INVISIBLE);
                    } else {
                        // Note text is the menu name followed by the distance from
                        // composePlanDistanceString, in the user's distance unit.
                        plannedNoteString = menu.name + composePlanDistanceString(planRun.distanceInMeters);
                        plannedDistanceInMeters = planRun.distanceInMeters;
                        planAvailable = true;

                        ArrayList<Integer> paces = planRun.paces;
                        if (paces!=null) {
                            // Paces are treated as seconds per kilometre. Only lists of size one,
                            // two or four set the planned ranges; any other size leaves them as
                            // they were.
                            if (paces.size()==1) {
                                double pace = paces.get(0);
                                // 1 pace
                                plannedPaceString = sharedWorker.getPaceString(pace, true);
                                plannedTimeString = sharedWorker.getTargetTimeString(pace, planRun.distanceInMeters);
                                plannedDistanceString = sharedWorker.getDistanceString(planRun.distanceInMeters, false, false);
                                // Adding 0.5 before the int cast rounds to the nearest second:
                                // pace 300 over 5000 m gives 300*5000/1000 + 0.5 = 1500.5, which
                                // becomes 1500 s.
                                plannedTimeInSecondFrom = (int) (pace * planRun.distanceInMeters / 1000 + 0.5);
                                plannedTimeInSecondTo = plannedTimeInSecondFrom;

                                plannedPaceInSecondPerKmFrom = pace;
                                plannedPaceInSecondPerKmTo = pace;
                            } else if (paces.size()==2) {
                                double pace1 = paces.get(0);
                                double pace2 = paces.get(1);
                                // 2 paces
                                plannedPaceString = sharedWorker.getPaceStringFrom(pace1, pace2, true);
                                plannedTimeString = sharedWorker.getTargetTimeString(pace1, pace2, planRun.distanceInMeters);
                                plannedDistanceString = sharedWorker.getDistanceString(planRun.distanceInMeters, false, false);
                                // Example: paces 290 and 310 over 10000 m give times 2900 and
                                // 3100, so From is 2900 and To is 3100.
                                plannedTimeInSecondFrom = Math.min((int) (planRun.distanceInMeters * pace1 / 1000 + 0.5), (int) (planRun.distanceInMeters * pace2 / 1000 + 0.5));
                                plannedPaceInSecondPerKmFrom = Math.min(pace1, pace2);
                                plannedTimeInSecondTo = Math.max((int) (planRun.distanceInMeters * pace1 / 1000 + 0.5), (int) (planRun.distanceInMeters * pace2 / 1000 + 0.5));
                                plannedPaceInSecondPerKmTo = Math.max(pace1, pace2);
                            } else if (paces.size()==4) {
                                double pace1 = paces.get(0);
                                double pace2 = paces.get(1);
                                double pace3 = paces.get(2);
                                double pace4 = paces.get(3);

                                // 4 paces
                                plannedPaceString = sharedWorker.getPaceStringFrom(pace1, pace2, pace3, pace4, false);
                                String fastPart = sharedWorker.getTargetTimeString(pace1, pace2, sharedWorker.plan.fastDistance);
                                String restPart = sharedWorker.getTargetTimeString(pace3, pace4, planRun.distanceInMeters-sharedWorker.plan.fastDistance);
                                plannedTimeString = fastPart + " " + restPart;
                                plannedDistanceString = sharedWorker.getDistanceString(planRun.distanceInMeters, true, false);
                                plannedPaceInSecondPerKmFrom = Math.min(Math.min(Math.min(pace1, pace2), pace3), pace4);
                                // Example: paces 240, 250, 300, 320 over 8000 m give From = 240*8
                                // + 0.5 → 1920 s and To = 320*8 + 0.5 → 2560 s.
                                plannedTimeInSecondFrom = (int) (plannedPaceInSecondPerKmFrom * planRun.distanceInMeters / 1000 + 0.5);
                                plannedPaceInSecondPerKmTo = Math.max(Math.max(Math.max(pace1, pace2), pace3), pace4);
                                plannedTimeInSecondTo = (int) (plannedPaceInSecondPerKmTo * planRun.distanceInMeters / 1000 + 0.5);
                            }
                        }

                        ((TextView)fragmentView.findViewById(R.id.original_time_value)).setVisibility(View.VISIBLE);
                        ((TextView)fragmentView.findViewById(R.id.original_distance)).setVisibility(View.VISIBLE);
                        ((TextView)fragmentView.findViewById(R.id.original_pace)).setVisibility(View.VISIBLE);

                        ((TextView)fragmentView.findViewById(R.id.original_time_value)).setText(plannedTimeString);
                        ((TextView)fragmentView.findViewById(R.id.original_distance)).setText(plannedDistanceString);
                        ((TextView)fragmentView.findViewById(R.id.original_pace)).setText(plannedPaceString);
                    }
                }

                // The description comes from any non-null menu, rest menus included, so a rest day
                // can still show its explanation.
                if (menu != null) {
                    descriptionString = menu.description;
                }
            }
        } else if (sharedWorker.plan.plannedRuns != null && sharedWorker.plan.plannedRuns.size() > 1) {
            // we have plan, but no daynum set
            MADay firstPlanRun = sharedWorker.plan.plannedRuns.get(0);
            // With no current plan day but at least two planned runs, the first and last entries
            // bound the plan window. A run dated strictly between them is labelled as a planned
            // rest day.
            MADay lastPlanRun = sharedWorker.plan.plannedRuns.get(
                    sharedWorker.plan.plannedRuns.size() - 1);
            // Any exception here, from the activity cast or from a missing date, is swallowed and
            // leaves the note null, so the fallback text below is used.
            try {
                if (((ActivityLogARun)this.getActivity()).getRun().date.getTime() > firstPlanRun.date.getTime() &&
                        ((ActivityLogARun)this.getActivity()).getRun().date.getTime() < lastPlanRun.date.getTime()) {
                    plannedNoteString = getString(R.string.Planned_rest_day);
                }
            } catch (Exception e) {
                // exception case
            }
        }

        // Fallback notes: a logged-in user whose plan has no planned runs, or a user who is not
        // logged in, sees the no-plan text; a logged-in user with planned runs sees the
        // outside-plan text.
        if (plannedNoteString == null) {
            if (sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                if (sharedWorker.plan.plannedRuns==null) {
                    plannedNoteString = getString(R.string.You_dont_have_a_training_plan);
                } else {
                    plannedNoteString = getString(R.string.Outside_your_training_plan);
                }
            } else {
                plannedNoteString = getString(R.string.You_dont_have_a_training_plan);
            }
        }

        // set up the labels
        ((TextView)fragmentView.findViewById(R.id.textview_description)).setText(descriptionString);
        // Only an exactly empty description hides the help button; any other value, null included,
        // keeps it visible.
        if ("".equals(descriptionString)) {
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setVisibility(View.GONE);
        } else {
            ((ImageView)fragmentView.findViewById(R.id.description_button)).setVisibility(View.VISIBLE);
        }
        ((TextView)fragmentView.findViewById(R.id.textview_planned_note)).setText(plannedNoteString);
        ((TextView) fragmentView.findViewById(R.id.time_value)).setText(getTimeString(LogRunTempModel.sharedInstance().getSelectedTimeInSecond(), true));
        ((TextView)fragmentView.findViewById(R.id.date_textview)).setText(DateUtility.localizedStringFromDate(LogRunTempModel.sharedInstance().getSelectedDate()));

        // set the distance notes and pace notes
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            ((TextView)fragmentView.findViewById(R.id.distance_note)).setText(R.string.DISTANCE_MILE);
            ((TextView)fragmentView.findViewById(R.id.pace_note)).setText(R.string.PACE__MIN_MILE);
        } else {
            ((TextView)fragmentView.findViewById(R.id.distance_note)).setText(R.string.DISTANCE_KM);
            ((TextView)fragmentView.findViewById(R.id.pace_note)).setText(R.string.PACE__MIN_KM);
        }

        ((TextView)fragmentView.findViewById(R.id.distance_value)).setText(getDistanceString(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters()));

        ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int) LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));

        // Opened from a run, the run counts as changed from the start so the save button shows.
        // From other triggers it starts unchanged, and the button shows only if gears were
        // changed. checkShouldShowSaveRun later recomputes this flag after each edit.
        if (((ActivityLogARun)this.getActivity()).trigger == Constants.LogARunTrigger.kLogARun_FromRun)
        {
            ((ActivityLogARun)this.getActivity()).runChanged = true;
            this.showSaveButton(((ActivityLogARun)this.getActivity()).runChanged || ((ActivityLogARun)this.getActivity()).gearsSelectionChanged);
        } else {
            ((ActivityLogARun)this.getActivity()).runChanged = false;
            this.showSaveButton(((ActivityLogARun)this.getActivity()).runChanged || ((ActivityLogARun)this.getActivity()).gearsSelectionChanged);
        }

        // set up the diff panel
        initializeDiffPanel();

        // listener
        fragmentView.findViewById(R.id.distance_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistanceInputPicker();
            }
        });

        // listener
        fragmentView.findViewById(R.id.time_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeInputPicker();
            }
        });

        // listener
        fragmentView.findViewById(R.id.date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date can be edited only when the screen was opened from an activity; in
                // other cases the tap does nothing, which matches the change-date label hidden at
                // the end of this method.
                if (((ActivityLogARun) getActivity()).getTrigger() == Constants.LogARunTrigger.kLogARun_FromActivity)
                    showDateInputPicker();
            }
        });

        // listener
        ((ImageView)fragmentView.findViewById(R.id.description_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDescriptionDialog();
            }
        });

        // listener
        ((Button)fragmentView.findViewById(R.id.button_save_run)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRunProcess();
            }
        });

        ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.GONE);

        // decide if we could change the date
        if (((ActivityLogARun)getActivity()).getTrigger() == Constants.LogARunTrigger.kLogARun_FromActivity) {
            ((TextView)fragmentView.findViewById(R.id.button_change_date)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)fragmentView.findViewById(R.id.button_change_date)).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the time, distance and pace diff labels from the planned ranges when a plan is
     * available, and hides them when not. It always ends with refreshPaceChange, so the pace value
     * and the save button update even without a plan.
     */
    private void initializeDiffPanel() {
        if (planAvailable) {
            distanceDiffTextView.setVisibility(View.VISIBLE);
            timeDiffTextView.setVisibility(View.VISIBLE);
            paceDiffTextView.setVisibility(View.VISIBLE);

            // time
            {
                int timeInSecond = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
                String sign = "";
                int absDiff = 0;
                // Example: planned range 1500–1560 s and a logged 1620 s give "+" and 60, shown as
                // "+1:00". A time inside the range keeps absDiff at 0, which getTimeString turns
                // into "0:00:00".
                if (timeInSecond < plannedTimeInSecondFrom) {
                    sign = "-";
                    absDiff = Math.abs(timeInSecond - plannedTimeInSecondFrom);
                } else if (timeInSecond > plannedTimeInSecondTo) {
                    sign = "+";
                    absDiff = Math.abs(plannedTimeInSecondTo - timeInSecond);
                }

                timeDiffTextView.setText(sign + getTimeString(Math.abs(absDiff), false));
            }

            // distance
            {
                String sign = "";
                String unitString = getString(R.string.Km);
                if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
                    unitString = getString(R.string.Km);
                } else {
                    unitString = getString(R.string.Mile);
                }

                // The sign comes from the raw difference and the magnitude from its absolute
                // value, so 4800 m against a planned 5000 m shows "-0.20" in km mode.
                if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters > 0) {
                    sign = "+";
                } else if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters < 0) {
                    sign = "-";
                }
                distanceDiffTextView.setText(sign + getDistanceString(Math.abs(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters)));
            }

            // pace change
            {
                // formula: time in seconds * 1000 / distance in meter
                String sign = "";
                double absDiff = 0;

                int timeInSecond = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();

                double currentPace = 0;
                // A zero distance is guarded so the pace computation never divides by zero; the
                // pace is then shown as "00:00".
                if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() == 0) {
                    currentPace = 0;
                } else {
                    // Pace in seconds per km is time times 1000 over metres, for example 1800 s
                    // over 6000 m gives 300.
                    currentPace = LogRunTempModel.sharedInstance().getSelectedTimeInSecond()
                            * 1000 / LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
                }

                // The computed pace is written back into the shared model, so the model's pace
                // always follows the latest time and distance.
                LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(currentPace);
                ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int) LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));

                // The pace diff set in this block is replaced by refreshPaceChange at the end of
                // this method, which repeats the comparison using currentPace.
                if (currentPace < plannedPaceInSecondPerKmFrom) {
                    sign = "-";
                    absDiff = Math.abs(timeInSecond - plannedPaceInSecondPerKmFrom);
                } else if (currentPace > plannedPaceInSecondPerKmTo) {
                    sign = "+";
                    absDiff = Math.abs(plannedPaceInSecondPerKmTo - timeInSecond);
                }

                paceDiffTextView.setText(sign + getPaceStringInSecond((int) Math.abs(absDiff)));
            }
        } else {
            distanceDiffTextView.setVisibility(View.INVISIBLE);
            timeDiffTextView.setVisibility(View.INVISIBLE);
            paceDiffTextView.setVisibility(View.INVISIBLE);
        }

        refreshPaceChange();
    }

    /**
     * Planned distance text for the note, with one decimal in miles or km depending on the user's
     * unit setting.
     */
    private String composePlanDistanceString(double distanceInMeters)
    {
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            // use mile format
            return sharedWorker.getMileOneDigit(distanceInMeters);
        } else {
            // use km format
            return sharedWorker.getKmOneDigit(distanceInMeters);
        }
    }

    /**
     * Toggles the description text open and closed and swaps the help icon between its selected
     * and normal images to match; the text starts hidden in initializeGUIElements.
     */
    private void showDescriptionDialog() {
        if (((TextView)fragmentView.findViewById(R.id.textview_description)).getVisibility() == View.GONE) {
            ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.VISIBLE);
            ((ImageView)fragmentView.findViewById(R.id.description_button)).
                    setBackgroundResource(R.drawable.icon_logrun_question_mark_selected);
        } else {
            ((TextView)fragmentView.findViewById(R.id.textview_description)).setVisibility(View.GONE);
            ((ImageView)fragmentView.findViewById(R.id.description_button)).
                    setBackgroundResource(R.drawable.icon_logrun_question_mark_normal);
        }
    }

    /**
     * Opens a date picker seeded from the date label, writes the chosen date into LogRunTempModel,
     * and shows it localized. Dates after now cannot be chosen.
     */
    private void showDateInputPicker() {
        Date date = null;
        // An empty label, or text that does not parse with the date_mmmmdd_yyyy pattern, makes the
        // picker start at today instead.
        if ("".equals(((TextView) fragmentView.findViewById(R.id.date_textview)).getText().toString())) {
            date = new Date();
        } else {
            date = DateUtility.dateFromString(((TextView) fragmentView.findViewById(R.id.date_textview)).getText().toString(),
                    getString(R.string.date_mmmmdd_yyyy));
        }

        if (date == null) {
            date = new Date();
        }

        // The year, month and day are pulled out by formatting the date with single-field
        // patterns. The month is lowered by one because DatePickerDialog counts months from zero.
        int year = Integer.parseInt(DateUtility.stringFromDate(date, "yyyy"));
        int month = Integer.parseInt(DateUtility.stringFromDate(date, "MM")) - 1;
        int day = Integer.parseInt(DateUtility.stringFromDate(date,"dd"));

        DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's zero-based month is raised by one before the date is rebuilt from a
                // "y-M-d" string, for example 2, 0, 5 becomes "2-1-5" for the fifth of January.
                LogRunTempModel.sharedInstance().setSelectedDate(
                        DateUtility.dateFromString(year + "-" + (month + 1) + "-" + day, "y-M-d"));
                ((TextView) fragmentView.findViewById(R.id.date_textview)).setText(
                        DateUtility.localizedStringFromDate(LogRunTempModel.sharedInstance().getSelectedDate()));
            }
        }, year, month, day);

        dlg.setTitle(getActivity().getResources().getString(R.string.Set_date));
        DatePicker datePicker = dlg.getDatePicker();
        // Capping at the current time keeps a logged run from being dated in the future.
        datePicker.setMaxDate(new Date().getTime());

        dlg.show();
    }

    /**
     * Opens an hour, minute and second picker seeded from the selected time. Confirming stores the
     * new total in LogRunTempModel, updates the time and time-diff labels, and refreshes the pace.
     * Hours are limited to 0–20, and a stored time of 21 hours or more opens at hour 20.
     */
    private void showTimeInputPicker() {
        // get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final FrameLayout frameView = (FrameLayout) inflater.inflate(R.layout.dialog_view_time_input, null);
        ((NumberPicker) frameView.findViewById(R.id.picker_hour)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_hour)).setMaxValue(20);
        ((NumberPicker) frameView.findViewById(R.id.picker_hour)).setValue(
                                Math.min(20, LogRunTempModel.sharedInstance().getSelectedTimeInSecond() / 3600));

        ((NumberPicker) frameView.findViewById(R.id.picker_minute)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_minute)).setMaxValue(59);
        ((NumberPicker) frameView.findViewById(R.id.picker_minute)).setValue(
                LogRunTempModel.sharedInstance().getSelectedTimeInSecond() % 3600 / 60);

        ((NumberPicker) frameView.findViewById(R.id.picker_second)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_second)).setMaxValue(59);
        ((NumberPicker) frameView.findViewById(R.id.picker_second)).setValue(
                LogRunTempModel.sharedInstance().getSelectedTimeInSecond() % 60);

        // Seed example: 3725 s opens as hour 3725/3600 = 1, minute 3725%3600/60 = 2 and second
        // 3725%60 = 5.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder.setTitle(R.string.Set_time);
        alertDialogBuilder.setView(frameView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog cannot be cancelled by tapping outside, so the model changes
                        // only here or not at all via Cancel.
                        int hours = ((NumberPicker) frameView.findViewById(R.id.picker_hour)).getValue();
                        int minutes = ((NumberPicker) frameView.findViewById(R.id.picker_minute)).getValue();
                        int seconds = ((NumberPicker) frameView.findViewById(R.id.picker_second)).getValue();

                        // Example: hour 1, minute 2, second 5 store 3600 + 120 + 5 = 3725 s.
                        LogRunTempModel.sharedInstance().setSelectedTimeInSecond(hours * 3600
                                + minutes * 60 + seconds);

                        // update the counter text
                        ((TextView)fragmentView.findViewById(R.id.time_value)).
                                setText(getTimeString(LogRunTempModel.sharedInstance().getSelectedTimeInSecond(), true));

                        // Recomputes only the time diff; the distance diff does not depend on
                        // time, and the pace diff is handled by refreshPaceChange below.
                        if (planAvailable) {
                            // time
                            {
                                int timeInSecond = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
                                String sign = "";
                                int absDiff = 0;
                                if (timeInSecond < plannedTimeInSecondFrom) {
                                    sign = "-";
                                    absDiff = Math.abs(timeInSecond - plannedTimeInSecondFrom);
                                } else if (timeInSecond > plannedTimeInSecondTo) {
                                    sign = "+";
                                    absDiff = Math.abs(timeInSecond - plannedTimeInSecondTo);
                                }

                                timeDiffTextView.setText(sign + getTimeString(Math.abs(absDiff), false));
                            }
                        }

                        // Needed because the pace, and so its diff and the save-button state,
                        // depends on the new time.
                        refreshPaceChange();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Opens a distance picker with a whole-unit wheel (0–100) and two single-digit decimal wheels,
     * in km or miles. Confirming converts the value back to metres, stores it in LogRunTempModel,
     * and refreshes the distance diff and the pace.
     */
    private void showDistanceInputPicker() {
        // get distance presentation cut
        int wholeDistance = (int) formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters());

        // get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());

        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final FrameLayout frameView = (FrameLayout) inflater.inflate(R.layout.dialog_view_distance_input, null);
        ((NumberPicker) frameView.findViewById(R.id.picker_integer)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_integer)).setMaxValue(100);
        ((NumberPicker) frameView.findViewById(R.id.picker_integer)).setValue(wholeDistance);

        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_1)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_1)).setMaxValue(9);
        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_1)).setValue(
                (int) ((formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters())*10 - wholeDistance * 10)/10.0*10)
        );

        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_2)).setMinValue(0);
        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_2)).setMaxValue(9);
        ((NumberPicker) frameView.findViewById(R.id.picker_fraction_2)).setValue(
                (int) Math.round((formatedDistanceValue(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters())*100 - wholeDistance * 100)/100.0*100) % 10
        );

        // Seed example in km: 5234.6 m formats as 5.23, so the wheels start at 5, (52.3 -
        // 50)/10*10 → 2, and round(523 - 500) % 10 = 3.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder.setTitle(R.string.Set_distance);
        alertDialogBuilder.setView(frameView);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the three wheels; the two decimal digits form hundredths of the
                        // chosen unit.
                        int intPart = ((NumberPicker) frameView.findViewById(R.id.picker_integer)).getValue();
                        int fracPart1 = ((NumberPicker) frameView.findViewById(R.id.picker_fraction_1)).getValue();
                        int fracPart2 = ((NumberPicker) frameView.findViewById(R.id.picker_fraction_2)).getValue();

                        // Example in km: 5, 2 and 3 give 5 + 23/100.0 = 5.23, stored as 5230 m; in
                        // miles the same wheels give 5.23 * 1609.344 m.
                        LogRunTempModel.sharedInstance().setSelectedDistanceInMeters(
                                reverseFormatedDistanceValue(intPart + (fracPart1*10+fracPart2)/100.0));

                        // update the counter text
                        ((TextView) fragmentView.findViewById(R.id.distance_value)).
                                setText(getDistanceString(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters()));

                        // set distance change
                        if (planAvailable) {
                            String sign = "";
                            String unitString = getString(R.string.Km);
                            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
                                unitString = getString(R.string.Km);
                            } else {
                                unitString = getString(R.string.Mile);
                            }

                            // Same sign-and-magnitude logic as initializeDiffPanel, repeated so
                            // the distance diff follows the edit at once.
                            if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters > 0) {
                                sign = "+";
                            } else if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() - plannedDistanceInMeters < 0) {
                                sign = "-";
                            }
                            distanceDiffTextView.setText(sign + getDistanceString(Math.abs(LogRunTempModel.sharedInstance().getSelectedDistanceInMeters()
                                            - plannedDistanceInMeters)));
                        }

                        // Needed because the pace, and so its diff and the save-button state,
                        // depends on the new distance.
                        refreshPaceChange();
                    }
                })
                .setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Converts metres into the user's unit as a number with two decimals, matching what
     * getDistanceString prints. The distance picker uses it to seed its wheels.
     */
    private double formatedDistanceValue(double distanceInMeters) {
        double result = 0.0;
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            // Miles are rounded to the nearest hundredth: 8046.72 m is 5.0 mi, which gives 500
            // hundredths, split into 5 and 0.
            double distMile = distanceInMeters / 1609.344f;

            int distMileNormInt = (int) (distMile * 100 + 0.5);
            int intPart = distMileNormInt / 100;
            int decimalPart = distMileNormInt % 100;

            result = intPart * 1.0 + decimalPart / 100.0;
        } else {
            // meter to KM
            int distInMInt = (int) (0.5+distanceInMeters);
            // Km are rounded to the nearest metre and then cut, not rounded, to hundredths: 5239 m
            // gives 5 and 239/10 = 23, so 5.23.
            int intPart = distInMInt / 1000;
            int decimalPart = (distInMInt % 1000) / 10;

            result = intPart * 1.0 + decimalPart / 100.0;
        }

        return result;
    }

    /**
     * Inverse of formatedDistanceValue: multiplies by the metres in one mile or one km. Because
     * the forward step cuts to hundredths, a round trip can lose up to about 10 m.
     */
    private double reverseFormatedDistanceValue(double formatedDistanceValue) {
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            return 1609.344f * formatedDistanceValue;
        } else {
            return 1000 * formatedDistanceValue;
        }
    }

    /**
     * Recomputes the pace from the model's time and distance, stores it back in the model, and
     * updates the pace label. When a plan is available it also sets the pace diff, then
     * re-evaluates the save button. Every edit path ends here.
     */
    private void refreshPaceChange() {
        // update pace change
        // formula: time in seconds * 1000 / distance in meter
        String sign = "";
        double absDiff = 0;

        // update the pace value
        double currentPace = 0;
        // A zero distance is guarded so the pace computation never divides by zero; the pace is
        // then 0 and shown as "00:00".
        if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() == 0) {
            currentPace = 0;
        } else {
            currentPace = LogRunTempModel.sharedInstance().getSelectedTimeInSecond()
                    * 1000 / LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
        }

        LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(currentPace);
        ((TextView)fragmentView.findViewById(R.id.pace_value)).setText(getPaceString((int) LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm()));

        // Inside [From, To] the diff stays 0, so the label shows an empty sign followed by
        // getPaceStringInSecond(0), which is "00:00".
        if (planAvailable) {
            if (currentPace < plannedPaceInSecondPerKmFrom) {
                sign = "-";
                absDiff = Math.abs(currentPace - plannedPaceInSecondPerKmFrom);
            } else if (currentPace > plannedPaceInSecondPerKmTo) {
                sign = "+";
                absDiff = Math.abs(currentPace - plannedPaceInSecondPerKmTo);
            }

            // Example: current pace 330 against a range of 290–310 gives "+" and 20, and in km
            // mode the label reads "+20s".
            paceDiffTextView.setText(sign+getPaceStringInSecond((int) absDiff));
        }

        // Runs last so the save-button decision sees the model values just stored.
        checkShouldShowSaveRun();
    }

    /**
     * Only toggles visibility; callers decide the flag, usually runChanged or
     * gearsSelectionChanged of the host activity.
     */
    public void showSaveButton(boolean value) {
        if (!value) {
            ((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.GONE);
        } else {
            ((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With withHour it formats h:mm:ss; without it, total minutes and seconds, for example 3725 s
     * gives "1:02:05" or "62:05".
     */
    private String getTimeString(int timeInSecond, boolean withHour) {
        // Zero returns the hour form even when withHour is false, so a zero diff reads "0:00:00".
        if (timeInSecond == 0) {
            return "0:00:00";
        }

        int hour = timeInSecond / 3600;
        int minute = (timeInSecond % 3600)/60;
        int second = (timeInSecond % 60);

        if (withHour) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            // total minutes without an hour part
            return String.format("%d:%02d", timeInSecond / 60, second);
        }
    }

    /**
     * Formats a pace difference as whole seconds per the user's unit, for example 20 s/km gives
     * "20s" in km mode. The minute and second split is recombined, so km output equals the input.
     */
    private String getPaceStringInSecond(int timeInSeconds) {
        int paceMin = 0;
        int paceSec = 0;

        int paceInSecondsPerMile = 0;
        if (timeInSeconds == 0) {
            return "00:00";
        } else {
            // In miles the seconds per km are scaled by 1.609344 and rounded: 20 gives 32.7, which
            // becomes "32s". The %3600 step drops whole hours of the scaled value.
            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                // 1 mile = 1.609344 km
                paceInSecondsPerMile = (int) (timeInSeconds * 1.609344 + 0.5);
                paceMin = paceInSecondsPerMile % 3600 / 60;
                paceSec = paceInSecondsPerMile % 60;

                return String.format("%ds", paceMin*60 + paceSec);
            } else {
                paceMin = timeInSeconds / 60;
                paceSec = timeInSeconds % 60;

                return String.format("%ds", paceMin*60 + paceSec);
            }
        }
    }

    /**
     * Formats a pace given in seconds per km as mm:ss in the user's unit. Zero returns "00:00",
     * the value used when no distance is logged.
     */
    private String getPaceString(int timeInSeconds) {
        int paceMin = 0;
        int paceSec = 0;

        int paceInSecondsPerMile = 0;
        if (timeInSeconds == 0) {
            return "00:00";
        } else {
            // Miles example: 300 s/km * 1.609344 + 0.5 → 483 s per mile, shown as "08:03"; in km
            // mode 300 gives "05:00".
            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                // 1 mile = 1.609344 km
                paceInSecondsPerMile = (int) (timeInSeconds * 1.609344 + 0.5);
                paceMin = paceInSecondsPerMile % 3600 / 60;
                paceSec = paceInSecondsPerMile % 60;

                return String.format("%02d:%02d", paceMin, paceSec);
            } else {
                paceMin = timeInSeconds / 60;
                paceSec = timeInSeconds % 60;

                return String.format("%02d:%02d", paceMin, paceSec);
            }
        }
    }

    /**
     * Formats metres as the user's unit with two decimals, using the same rounding as
     * formatedDistanceValue. Exactly zero returns "0.0" with a single decimal.
     */
    private String getDistanceString(double distanceInMeters) {
        if (distanceInMeters == 0) {
            return "0.0";
        } else {
            if (sharedWorker.distanceUnit== SharedWorker.DistanceUnit.kDistanceUnit_Mile)
            {
                // 1609.344 is a float literal, so the divisor is the float nearest to that value
                // rather than the exact double.
                double distMile = distanceInMeters / 1609.344f;

                int distMileNormInt = (int) (distMile * 100 + 0.5);
                int intPart = distMileNormInt / 100;
                int decimalPart = distMileNormInt % 100;

                return String.format("%d.%02d", intPart, decimalPart);
            }
            else
            {
                // meter to KM
                int distInMInt = (int) (0.5+distanceInMeters);
                // Example: 5234.6 m rounds to 5235 m and prints as "5.23".
                int intPart = distInMInt / 1000;
                int decimalPart = (distInMInt % 1000) / 10;

                return String.format("%d.%02d", intPart, decimalPart);
            }
        }
    }

    /**
     * Saving is handled entirely by the host activity's postRunProcess.
     */
    private void saveRunProcess() {
        ((ActivityLogARun) this.getActivity()).postRunProcess();
    }

    /**
     * The run counts as changed when the selected distance or time differs from the original
     * values, or whenever the screen was opened from a run. The save button shows if the run
     * changed or the gear selection changed.
     */
    private void checkShouldShowSaveRun() {
        if (LogRunTempModel.sharedInstance().getSelectedDistanceInMeters() != LogRunTempModel.sharedInstance().getOriginalDistanceInMeters() ||
                LogRunTempModel.sharedInstance().getSelectedTimeInSecond() != LogRunTempModel.sharedInstance().getOriginalTimeInSecond() ||
                ((ActivityLogARun)this.getActivity()).trigger == Constants.LogARunTrigger.kLogARun_FromRun) {
            ((ActivityLogARun)this.getActivity()).runChanged = true;
        } else {
            ((ActivityLogARun)this.getActivity()).runChanged = false;
        }

        // Uses the flag just written together with the activity's gear flag, so either kind of
        // change alone keeps the save button visible.
        this.showSaveButton(((ActivityLogARun)this.getActivity()).runChanged || ((ActivityLogARun)this.getActivity()).gearsSelectionChanged);
    }
}
