/*
 * Collects the runner's first name, last name, birthday and gender as the first step of plan
 * creation and writes them into the shared PlanRequestModel. initializeGUIElements fills empty
 * request fields from sharedWorker.account and wires up the inputs. Every input change runs
 * enableOrDisableContinueButton, so Continue is enabled only when all four values are set.
 * Continue calls next, which checks the fields again, computes the age and stores the names. next
 * then records in the account's temp fields each value that differs from the account, sends them
 * with updateMy and asks ActivityCreatePlan to open the next page.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import java.text.ParseException;
import java.util.Date;

public class FragmentCreatePlanStep1 extends Fragment {
    private static final String TAG = "FragmentCreatePlanStep1";

    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    private View fragmentView;

    private Context context;

    /**
     * planRequestModel comes from SharedWorker.planRequestModel(), which
     * FragmentCreatePlanFinalProcess also reads for its summary.
     */
    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;

    public FragmentCreatePlanStep1() {
    }

    public static FragmentCreatePlanStep1 newInstance(String param1) {
        FragmentCreatePlanStep1 fragment = new FragmentCreatePlanStep1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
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
        View rootView = inflater.inflate(R.layout.fragment_create_plan_step_1, container, false);
        fragmentView = rootView;

        context = getActivity();

        // This is a fallback for the lookup done in onAttach; the null check keeps objects that
        // were already set.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
            planRequestModel = SharedWorker.planRequestModel();
        }

        initializeGUIElements();

        return rootView;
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
        // Only the cast to MAApplication can throw here, and the exception is thrown again with
        // the activity's description added.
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
     * The text watchers are attached before the names are filled in, so each prefill setText
     * already reruns the Continue check. The call at the end covers the case where no text
     * changed.
     */
    private void initializeGUIElements() {
        ((TextView) fragmentView.findViewById(R.id.first_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableOrDisableContinueButton();
            }
        });

        ((TextView) fragmentView.findViewById(R.id.last_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableOrDisableContinueButton();
            }
        });

        // The birthday field takes the background of a hidden view so that it matches the typed
        // input fields. In this code its text is set only here and by the date picker.
        Drawable edittextDrawable = ((TextView) fragmentView.findViewById(R.id.hidden_for_birthday_background_copy)).getBackground();
        ((TextView) fragmentView.findViewById(R.id.birthday)).setBackground(edittextDrawable);

        // fill in the values based on account info
        if ((planRequestModel.firstName == null || planRequestModel.firstName.isEmpty()) && sharedWorker.account != null) {
            // Account values fill only a null or empty request field. A name the request already
            // holds is kept when the view is created again.
            planRequestModel.firstName = sharedWorker.account.firstName;
        }
        ((TextView) fragmentView.findViewById(R.id.first_name)).setText(planRequestModel.firstName);
        if ((planRequestModel.lastName == null || planRequestModel.lastName.isEmpty()) && sharedWorker.account != null) {
            planRequestModel.lastName = sharedWorker.account.lastName;
        }
        ((TextView) fragmentView.findViewById(R.id.last_name)).setText(planRequestModel.lastName);

        // The birthday is parsed with the shared date formatter, the same one next() uses to
        // format it back for comparison with the account. On a ParseException the stack trace is
        // printed and birthDay stays null, so the field shows empty and Continue stays disabled.
        if (planRequestModel.birthDay == null && sharedWorker.account != null && sharedWorker.account.birthDate != null) {
            try {
                planRequestModel.birthDay = SharedWorker.sharedDateFormatter().parse(sharedWorker.account.birthDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (planRequestModel.birthDay == null) {
            ((TextView) fragmentView.findViewById(R.id.birthday)).setText("");
        } else {
            ((TextView) fragmentView.findViewById(R.id.birthday)).setText(DateUtility.localizedStringFromDate(planRequestModel.birthDay));
        }

        // The account gender fills the request gender only while it is unset, as with the fields
        // above; a gender the user picked before is shown again. Only "M" and "W" are recognised;
        // any other value leaves the gender unchanged.
        if (planRequestModel.gender == PlanRequestModel.Gender.kGender_Nil && sharedWorker.account != null && sharedWorker.account.gender != null) {
            if (sharedWorker.account.gender.equals("M")) {
                planRequestModel.gender = PlanRequestModel.Gender.kGender_Guy;
                selectGender(planRequestModel.gender);
            } else if (sharedWorker.account.gender.equals("W")) {
                planRequestModel.gender = PlanRequestModel.Gender.kGender_Girl;
                selectGender(planRequestModel.gender);
            }
        } else {
            // With kGender_Nil this highlights neither button and keeps Nil, which leaves Continue
            // disabled.
            selectGender(planRequestModel.gender);
        }

        ((Button) fragmentView.findViewById(R.id.guy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGender(PlanRequestModel.Gender.kGender_Guy);
            }
        });

        ((Button) fragmentView.findViewById(R.id.girl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGender(PlanRequestModel.Gender.kGender_Girl);
            }
        });

        ((Button) fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        ((TextView) fragmentView.findViewById(R.id.birthday)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field opens the picker on today's date. Otherwise it opens on the
                // stored birthDay, which is the date the field shows.
                Date dateForDatePicker;

                if ("".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())) {
                    dateForDatePicker = new Date();
                } else {
                    dateForDatePicker = planRequestModel.birthDay;
                }

                // Year, month and day are taken by formatting the date to strings and parsing them
                // back. The month is reduced by one below because DatePickerDialog counts months
                // from 0. For 15 March 1990, "1990", "03" and "15" give 1990, 2 and 15.
                String year = DateUtility.stringFromDate(dateForDatePicker, "yyyy");
                String month = DateUtility.stringFromDate(dateForDatePicker, "MM");
                String date = DateUtility.stringFromDate(dateForDatePicker, "dd");

                DatePickerDialog dlg = new DatePickerDialog(getActivity() , new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // This reverses the shift: monthOfYear 2 builds "1990-3-15", which the
                        // y-M-d pattern reads without zero padding.
                        Date dateFromDialog = DateUtility.dateFromString(year + "-" + (monthOfYear + 1) + "-" +  dayOfMonth, "y-M-d");
                        planRequestModel.birthDay = dateFromDialog;
                        ((TextView) fragmentView.findViewById(R.id.birthday)).setText(DateUtility.localizedStringFromDate(dateFromDialog));

                        enableOrDisableContinueButton();
                    }
                },Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date));

                dlg.setTitle(getActivity().getResources().getString(R.string.Set_date_of_birth));

                dlg.show();
            }
        });

        enableOrDisableContinueButton();
    }

    /**
     * Resets both buttons to their unselected backgrounds, then highlights the chosen one;
     * kGender_Nil highlights none. The value goes into the model at once, so a tap takes effect
     * without pressing Continue.
     */
    private void selectGender(PlanRequestModel.Gender gender) {
        ((Button) fragmentView.findViewById(R.id.guy)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_right);
        ((Button) fragmentView.findViewById(R.id.girl)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_left);

        if (gender == PlanRequestModel.Gender.kGender_Guy) {
            ((Button) fragmentView.findViewById(R.id.guy)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray);
        } else if (gender == PlanRequestModel.Gender.kGender_Girl) {
            ((Button) fragmentView.findViewById(R.id.girl)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray);
        }
        planRequestModel.gender = gender;
        enableOrDisableContinueButton();
    }

    /**
     * Reads the names and the birthday from the views but the gender from the model, because
     * gender has no text field. Any empty text or kGender_Nil disables Continue.
     */
    private void enableOrDisableContinueButton() {
        boolean enableButton = true;

        if ("".equals(((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString()) || "".equals(((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString())) {
            enableButton = false;
        }

        if ("".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())) {
            enableButton = false;
        }

        if (planRequestModel.gender == PlanRequestModel.Gender.kGender_Nil) {
            enableButton = false;
        }

        if (enableButton) {
            ((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(true);
        } else {
            ((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(false);
        }
    }

    /**
     * Repeats the checks with one alert per missing value, in the order name, birthday, gender.
     * Only the first missing value is reported.
     */
    private void next() {
        if ("".equals(((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString()) || "".equals(((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString())) {
            UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_enter_your_name), null, null);
        } else if ("".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())) {
            UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_enter_your_date_of_birth), null, null);
        } else if (planRequestModel.gender == null) {
            UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_select_your_gender), null, null);
        } else {
            // The age is computed from birthDay given as seconds since the epoch in a string:
            // 637000000000 ms becomes "637000000".
            planRequestModel.age = DateUtility.ageForTimeStampString("" + (planRequestModel.birthDay.getTime() / 1000));
            planRequestModel.firstName = ((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString();
            planRequestModel.lastName = ((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString();

            // With no account, the values stay only in the request model and no update is sent.
            if (sharedWorker.account != null) {
                // Each temp field is written only when the new value differs from the account's
                // value or the account's value is null. An unchanged field keeps whatever temp
                // value it already held, and all four temp values are then passed to updateMy.
                if (sharedWorker.account.firstName == null || !planRequestModel.firstName.equals(sharedWorker.account.firstName)) {
                    sharedWorker.account.tempFirstName = planRequestModel.firstName;
                }

                if (sharedWorker.account.lastName == null || !planRequestModel.lastName.equals(sharedWorker.account.lastName)) {
                    sharedWorker.account.tempLastName = planRequestModel.lastName;
                }

                String birthdayNewString = SharedWorker.sharedDateFormatter().format(planRequestModel.birthDay);
                if (sharedWorker.account.birthDate == null || !sharedWorker.account.birthDate.equals(birthdayNewString)) {
                    sharedWorker.account.tempBirthDate = birthdayNewString;
                }

                // compare gender and update account
                String genderNewString;
                // Any gender other than kGender_Guy maps to "W". Continue is enabled only when the
                // gender is not kGender_Nil.
                if (planRequestModel.gender == PlanRequestModel.Gender.kGender_Guy) {
                    genderNewString = "M";
                } else {
                    genderNewString = "W";
                }
                if (sharedWorker.account.gender == null || !genderNewString.equals(sharedWorker.account.gender)) {
                    sharedWorker.account.tempGender = genderNewString;
                }

                // The next page is opened right after this call returns.
                sharedWorker.updateMy(sharedWorker.account.tempFirstName, sharedWorker.account.tempLastName, sharedWorker.account.tempBirthDate, sharedWorker.account.tempGender);
            }

            ((ActivityCreatePlan)getActivity()).openNextPage();
        }
    }
}
