/*
 * Collects the runner's current race time as hour, minute and second fields and stores it in the
 * PlanRequestModel returned by SharedWorker.planRequestModel(). The fields are prefilled from that
 * model, and each edit re-checks whether the Continue button can be enabled. Tapping Continue runs
 * checkValidation, then saveValues writes the three numbers back into the model, and then the host
 * ActivityCreatePlan is asked to open the next page. The model and SharedWorker are looked up from
 * the MAApplication context in onAttach, or in onCreateView if still unset, so the host activity
 * must be an ActivityCreatePlan whose application is an MAApplication.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentCreatePlanStep7#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCreatePlanStep7 extends Fragment {
    private static final String TAG = "FragmentCreatePlanStep1";
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    /**
     * Read from the arguments in onCreate but not used anywhere else in this class.
     */
    private String mParam1;

    /**
     * Root view inflated in onCreateView, and every field lookup in this class goes through it, so
     * no method below may run before onCreateView has set it.
     */
    private View fragmentView;

    private Context context;
    private SharedWorker sharedWorker;
    /**
     * Shared plan draft: fields are read from it when the view is built and written back to it
     * only in saveValues.
     */
    private PlanRequestModel planRequestModel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCreatePlanStep7.
     */
    public static FragmentCreatePlanStep7 newInstance(String param1) {
        FragmentCreatePlanStep7 fragment = new FragmentCreatePlanStep7();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCreatePlanStep7() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_create_plan_step_7, container, false);
        // The null check below means the application lookup happens once per fragment instance,
        // whichever of onAttach or onCreateView reaches it first; onAttach normally runs earlier
        // in the fragment lifecycle.
        context = getActivity();
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
            planRequestModel = SharedWorker.planRequestModel();
        }

        // Must come after the model lookup, because initializeGUIElements reads planRequestModel
        // right away.
        initializeGUIElements();

        return fragmentView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the MAApplication cast here can throw ClassCastException, and it is rethrown with a
        // new message.
        try {
            context = activity;
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
                planRequestModel = SharedWorker.planRequestModel();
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
     * Builds the question text, prefills the three fields, attaches one watcher per field and
     * wires the Continue button. The prefill happens before the watchers are added, so setting
     * those initial values does not move focus or show alerts.
     */
    private void initializeGUIElements(){
        String note;
        // In Chinese locales the trailing race word is left out. For example, with language "zh"
        // the note is the question, a space, the ability text and "?", while other languages get
        // the race string inserted before the "?".
        if (Locale.getDefault().getLanguage().contains("zh")) {
            note = getString(R.string.How_fast_can_you_run_a)
                    + " " + planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType) + "?";
        } else {
            note = getString(R.string.How_fast_can_you_run_a)
                    + " " + planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType)
                    + getString(R.string.race) + "?";
        }
        TextView note_textView = (TextView)fragmentView.findViewById(R.id.note);
        note_textView.setText(note);

        //initialize fields
        if (planRequestModel.raceAbilityTimeHour != -1) {
            ((TextView)fragmentView.findViewById(R.id.target_time_hour)).setText(planRequestModel.raceAbilityTimeHour + "");
        } else {
            ((TextView)fragmentView.findViewById(R.id.target_time_hour)).setText("");
        }

        // As with the hour field above, -1 in the model means no value has been entered yet, so
        // the field is shown empty instead of showing "-1".
        if (planRequestModel.raceAbilityTimeMinute != -1) {
            ((TextView)fragmentView.findViewById(R.id.target_time_minute)).setText(planRequestModel.raceAbilityTimeMinute + "");
        } else {
            ((TextView)fragmentView.findViewById(R.id.target_time_minute)).setText("");
        }

        if (planRequestModel.raceAbilityTimeSecond != -1) {
            ((TextView)fragmentView.findViewById(R.id.target_time_second)).setText(planRequestModel.raceAbilityTimeSecond + "");
        } else {
            ((TextView)fragmentView.findViewById(R.id.target_time_second)).setText("");
        }

        //add textChange listener to fields
        ((TextView)fragmentView.findViewById(R.id.target_time_hour)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Focus jumps to the minute field as soon as the hour text is exactly one character
            // long, so typing one digit and carrying on fills the minute field next.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //check is length = 1, then move focus to next field
                if (((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString().length() == 1) {
                    ((TextView)fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                }

                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView)fragmentView.findViewById(R.id.target_time_minute)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // When the minute text reaches two characters it is range-checked. For example, "75"
            // shows the minutes alert and "45" moves focus to the seconds field.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //check length = 2, then move focus to next field
                if (((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString().length() == 2) {
                    //check value is 60 or more
                    if (Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString()) > 59) {
                        // The field is only cleared when OK is tapped. The setText("") in that
                        // handler fires this watcher again, and that call re-evaluates the button.
                        UIUtils.showAlertWithOkButton(getActivity(),
                                getString(R.string.Please_keep_minutes_under_60), getString(R.string.Error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //reset the text field
                                        ((TextView)fragmentView.findViewById(R.id.target_time_minute)).setText("");
                                        ((TextView)fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                                    }
                                });
                        // Runs now, while "75" is still in the field, so the button is disabled
                        // for as long as the alert is open.
                        checkContinueAvailable();
                        return;
                    } else {
                        ((TextView)fragmentView.findViewById(R.id.target_time_second)).requestFocus();
                    }
                }

                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((TextView)fragmentView.findViewById(R.id.target_time_second)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Seconds is the last field, so unlike the other watchers this one never moves focus.
            // It only rejects two-digit values above 59, such as "61".
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //check value
                if (((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString().length() == 2) {
                    if (Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString()) > 59) {
                        UIUtils.showAlertWithOkButton(getActivity(),
                                getString(R.string.Please_keep_seconds_under_60), getString(R.string.Error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //reset the text field
                                        ((TextView)fragmentView.findViewById(R.id.target_time_second)).setText("");
                                        ((TextView)fragmentView.findViewById(R.id.target_time_second)).requestFocus();
                                    }
                                });

                        checkContinueAvailable();
                        return;
                    }
                }

                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Sets the initial button state from the prefilled values before the user types anything.
        checkContinueAvailable();

        ((Button)fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkValidation explains each problem with an alert, while
                // checkContinueAvailable only toggles the button. The model is changed only when
                // validation passes, and it already holds the new time when openNextPage is
                // called.
                if (checkValidation()) {
                    saveValues();
                    next();
                }
            }
        });
    }

    /**
     * Enables Continue only when the hour is a number of at least 0, the minute is from 0 to 59,
     * and the seconds value is under 60. For example, "2", "05" and "" gives 2, 5 and 0, so the
     * button is enabled, while "", "30" and "10" leaves hour at -1, so it is disabled.
     */
    private void checkContinueAvailable(){
        // -1 is kept when parsing fails, including on empty text, and that value fails the hour >
        // -1 test.
        int targetTimeHour = -1;
        try {
            targetTimeHour = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
        } catch (NumberFormatException e) {
            //Do nothing
        }

        int targetTimeMinute = -1;
        try {
            targetTimeMinute = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
        } catch (NumberFormatException e) {
            //Do nothing
        }

        // Defaults to 0 rather than -1, so an empty seconds field does not block Continue.
        int targetTimeSecond = 0;
        try {
            targetTimeSecond = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString());
        } catch (NumberFormatException e) {
            //Do nothing
        }

        if (targetTimeHour > -1 && targetTimeMinute > -1 && targetTimeMinute < 60 && targetTimeSecond < 60) {
            ((Button)fragmentView.findViewById(R.id.continue_button)).setEnabled(true);
        } else {
            ((Button)fragmentView.findViewById(R.id.continue_button)).setEnabled(false);
        }
    }

    /**
     * Parses hour and minute directly, so it relies on being called only after checkValidation has
     * passed. An empty seconds field is stored as 0, which matches how checkContinueAvailable and
     * checkValidation treat it.
     */
    public void saveValues(){
        planRequestModel.raceAbilityTimeHour = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
        planRequestModel.raceAbilityTimeMinute = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
        if (((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString().equals("")) {
            planRequestModel.raceAbilityTimeSecond = 0;
        } else {
            planRequestModel.raceAbilityTimeSecond = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString());
        }
    }

    private void next(){
        ((ActivityCreatePlan)getActivity()).openNextPage();
    }

    /**
     * Checks the fields in order (hour present, minute present, minute numeric and 0 to 59,
     * seconds numeric and 0 to 59) and stops at the first failure after showing its alert. For
     * example, "1", "" and "" fails on the minute, and "1", "30" and "" passes because the empty
     * seconds are read as "0".
     */
    private boolean checkValidation(){
        boolean result;
        String hourValue = ((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString();
        String minuteValue = ((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString();
        String secondValue = ((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString();

        if (hourValue.equals("")) {
            UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_enter_hour_value), null, null);
            result = false;
        } else if (minuteValue.equals("")) {
            UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_enter_minute_value), null, null);
            result = false;
        } else {
            // Any parse failure, such as a value too large for an int, is caught here and reported
            // as an invalid minute value rather than an out-of-range one.
            try {
                int minutes = Integer.parseInt(minuteValue);
                if (minutes < 0 || minutes >= 60) {
                    UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                    return false;
                }
            } catch (Throwable e) {
                UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_the_validate_minute_value), null, null);
                return false;
            }

            try {
                if (secondValue.equals("")) {
                    // Empty seconds count as zero, so only hour and minute are required.
                    secondValue = "0";
                }
                int seconds = Integer.parseInt(secondValue);
                if (seconds >= 0 && seconds < 60) {
                    result = true;
                } else {
                    UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_seconds_under_60), null, null);
                    return false;
                }
            } catch (Throwable e) {
                UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_the_validate_second_value), null, null);
                return false;
            }
        }
        // Reached only from the two "please enter" branches (false) or from the seconds check
        // passing (true); every other failure has already returned.
        return result;
    }
}
