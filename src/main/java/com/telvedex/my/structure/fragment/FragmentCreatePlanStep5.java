/*
 * Collects a race target time as hour, minute and second text fields on one step of the
 * create-plan flow, and keeps it in the plan request model that SharedWorker shares between the
 * steps. onAttach or onCreateView fetches that model, then onCreateView inflates the layout and
 * calls initializeGUIElements. That method fills the fields from the model and attaches watchers
 * that move focus as digits are typed and recompute whether the continue button is enabled after
 * each edit. Pressing continue runs checkValidation, and only when it passes does saveValues copy
 * the parsed time into the model before next asks ActivityCreatePlan to open the following page.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentCreatePlanStep5#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCreatePlanStep5 extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";

	// internal variables
	private static final String TAG = "FragmentCreatePlanStep1";

	private String mParam1;
	private Context context;
	private SharedWorker sharedWorker;
	/**
	 * Plan request shared by the plan steps; this fragment reads its race target time fields to
	 * fill the inputs and writes them back in saveValues, using -1 for a component that is not
	 * set.
	 */
	private PlanRequestModel planRequestModel;
	/**
	 * Root of the inflated layout, kept so the listeners and helper methods can look up the time
	 * fields and continue button after onCreateView returns; it stays null until onCreateView
	 * runs.
	 */
	private View fragmentView;

	public FragmentCreatePlanStep5() {
		// Required empty public constructor
	}


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FragmentCreatePlanStep5.
	 */
	public static FragmentCreatePlanStep5 newInstance(String param1) {


		// The argument goes into a Bundle rather than a constructor so that it is still available
		// when the framework recreates the fragment through the empty constructor.
		FragmentCreatePlanStep5 fragment = new FragmentCreatePlanStep5();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// Inflate the fragment layout we defined for this fragment
		View view = inflater.inflate(R.layout.fragment_create_plan_step_5, container, false);
		fragmentView = view;

		context = getActivity();

		// The null check skips the lookup when onAttach has already filled these references; the
		// model itself comes from the static SharedWorker accessor, not from the sharedWorker
		// instance.
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
			planRequestModel = SharedWorker.planRequestModel();
		}

		// Must run after fragmentView and planRequestModel are set, because it reads both.
		this.initializeGUIElements();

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
	 * Fills the target time fields from the plan request and wires up their listeners.
	 */
	private void initializeGUIElements() {

		// -1 marks an unset component, so it is shown as an empty field rather than the text -1;
		// for example an hour of 3 is shown as 3.
		if (planRequestModel.raceTargetTimeHour != -1) {
			((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText(planRequestModel.raceTargetTimeHour + "");
		} else {
			((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText("");
		}

		if (planRequestModel.raceTargetTimeMinute != -1) {
			((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText(planRequestModel.raceTargetTimeMinute+"");
		} else {
			((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("");
		}

		if (planRequestModel.raceTargetTimeSecond != -1) {
			((TextView) fragmentView.findViewById(R.id.target_time_second)).setText(planRequestModel.raceTargetTimeSecond+"");
		} else {
			((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("");
		}

		((TextView)fragmentView.findViewById(R.id.target_time_hour)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {

				// Focus moves to minutes as soon as the hour field holds one character, so typing
				// 1 jumps straight to the minute field.
				if (((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString().length() == 1) {
					((TextView)fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
				}

				// check whether continue button is available or not
				checkContinueAvailable();
			}
		});

		((TextView)fragmentView.findViewById(R.id.target_time_minute)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {

				// Only a full two-digit minute is checked: 7 does nothing, 45 moves focus to
				// seconds, and 75 shows an error alert whose OK button clears the field and
				// focuses it again.
				if (((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString().length() == 2) {
					if (Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString()) > 59) {

						UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_minutes_under_60), getString(R.string.Error), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((TextView)fragmentView.findViewById(R.id.target_time_minute)).setText("");
								((TextView)fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
							}
						});

						// check whether continue button is available or not
						checkContinueAvailable();

						// Returning here skips moving focus to seconds, so the user stays on the
						// minute field to correct it; the button state has already been refreshed
						// just above.
						return;
					} else {
						((TextView) fragmentView.findViewById(R.id.target_time_second)).requestFocus();
					}
				}

				// check whether continue button is available or not
				checkContinueAvailable();
			}
		});

		((TextView)fragmentView.findViewById(R.id.target_time_second)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {

				// Same two-digit check as for minutes, but seconds is the last field, so a valid
				// value moves focus nowhere; every branch ends by refreshing the continue button.
				if (((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString().length() == 2) {
					if (Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString()) > 59) {
						UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_seconds_under_60), getString(R.string.Error), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("");
								((TextView) fragmentView.findViewById(R.id.target_time_second)).requestFocus();
							}
						});

						// check whether continue button is available or not
						checkContinueAvailable();
					} else {
						// check whether continue button is available or not
						checkContinueAvailable();
					}
				} else {
					// check whether continue button is available or not
					checkContinueAvailable();
				}
			}
		});

		// Sets the button's first state from the filled-in values, because the watchers were added
		// after setText and only react to later edits.
		checkContinueAvailable();

		((Button)fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkValidation shows its own alert when it fails, so the click does nothing
				// further when it returns false.
				if (checkValidation()) {
					saveValues();
					next();
				}
			}
		});
	}

	/**
	 * Enables continue only when hour and minute parse to non-negative numbers, minute is below 60
	 * and seconds are below 60. An empty or unparsable hour or minute stays -1 and disables the
	 * button, while an empty or unparsable seconds value stays 0. For example 1, 30 and an empty
	 * seconds field give 1, 30, 0 and enable it; 1 and 75 disable it.
	 */
	private void checkContinueAvailable() {
		int hour = -1;

		try {
			hour = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
		} catch (NumberFormatException exc) {
		}

		int minute = -1;

		try {
			minute = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
		} catch (NumberFormatException exc) {

		}

		// an empty seconds field counts as zero
		int second = 0;
		try {
			second = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
		} catch (NumberFormatException exc) {
		}

		if (hour > -1 && minute > -1 && minute < 60 && second < 60) {
			((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(true);
		} else {
			((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(false);
		}
	}

	/**
	 * Stores the entered target time in the plan request; resets it to -1 on unparsable input.
	 */
	public void saveValues() {
		// All three parses share one try block, so a failure in any field sets all three
		// components to -1 rather than leaving a partial time. An empty seconds field is stored as
		// 0, so 2, 05 and an empty seconds field store 2, 5, 0.
		try {
			planRequestModel.raceTargetTimeHour = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
			planRequestModel.raceTargetTimeMinute = Integer.parseInt(((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString());

			if (((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString().equals("")) {
				planRequestModel.raceTargetTimeSecond = 0;
			} else {
				planRequestModel.raceTargetTimeSecond = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
			}
		} catch (NumberFormatException exc) {
			planRequestModel.raceTargetTimeHour = -1;
			planRequestModel.raceTargetTimeMinute = -1;
			planRequestModel.raceTargetTimeSecond = -1;
		}
	}

	/**
	 * Casts the host activity to ActivityCreatePlan, so this fragment must be hosted by that
	 * activity; any other host throws ClassCastException.
	 */
	private void next() {
		((ActivityCreatePlan)getActivity()).openNextPage();
	}


	/**
	 * Validates the entered target time and shows an alert for the first problem found.
	 * @return true if the target time is valid
	 */
	private boolean checkValidation() {

		// The checks run in order (hour empty, minute empty, minute range, then seconds), and only
		// the first failing check shows an alert. The hour is tested only for being non-empty.
		boolean ret = true;

		String hour = ((TextView)fragmentView.findViewById(R.id.target_time_hour)).getText().toString();
		String minute = ((TextView)fragmentView.findViewById(R.id.target_time_minute)).getText().toString();
		String second = ((TextView)fragmentView.findViewById(R.id.target_time_second)).getText().toString();

		if (hour.equals("")) {
			ret = false;
			UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_enter_hour_value), null, null);
		} else if (minute.equals("")) {
			ret = false;
			UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_enter_minute_value), null, null);
		} else {

			try {

				// Minute must be between 0 and 59: 60 fails with the combined minutes-and-seconds
				// message, and a value that does not parse fails in the catch with its own
				// message.
				int minuteInt = Integer.parseInt(minute);

				if (minuteInt >= 0 && minuteInt < 60) {
					ret = true;
				} else {
					UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
					return false;
				}

			} catch (Throwable exc) {
				UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_the_validate_minute_value), null, null);
				return false;
			}

			try {
				// An empty seconds field counts as 0 here, matching checkContinueAvailable and
				// saveValues.
				if (second.equals("")) {
					second = "0";
				}

				int secondInt = Integer.parseInt(second);

				if (secondInt >= 0 && secondInt < 60) {
					ret = true;
				} else {
					ret = false;
					UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_seconds_under_60), null, null);
				}

			} catch (Throwable exc) {
				UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.Please_keep_the_validate_second_value), null, null);
				ret = false;
			}
		}

		return ret;
	}
}
