/*
 * Lets the user pick one of seven ability options on a create-plan step and stores the choice as
 * planRequestModel.abilityType. The three int arrays line up by position: button i uses
 * optionIds[i], normalBackgrounds[i] and selectedBackgrounds[i], and maps to the AbilityType at
 * position i + 1 in the lookup tables, whose position 0 is kAbilityType_Nil. initializeGUIElements
 * highlights any stored choice. After that, each button click highlights itself, saves its type
 * and at once asks ActivityCreatePlan to open the next page.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentCreatePlanStep6#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCreatePlanStep6 extends Fragment {

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";

	// internal variables
	private static final String TAG = "FragmentCreatePlanStep1";

	private String mParam1;
	private Context context;
	private SharedWorker sharedWorker;
	/**
	 * Shared plan request from SharedWorker; its abilityType is read to restore the highlight and
	 * written on every option click.
	 */
	private PlanRequestModel planRequestModel;
	private View fragmentView;

	/**
	 * The order must match the two background arrays and, shifted by one, the AbilityType tables
	 * in abilityTypeFromIndex and indexForAbilityType; all three int arrays have seven entries.
	 */
	private int[] optionIds = {
			R.id.full_marathon,
			R.id.half_marathon,
			R.id.ten_k,
			R.id.five_k,
			R.id.over_thirty_minutes,
			R.id.over_twenty_minutes,
			R.id.less_than_twenty_minutes
	};

	/**
	 * Indexed like optionIds; the first and last entries differ from the five middle ones, giving
	 * each end of the list its own drawable.
	 */
	private int[] normalBackgrounds = {
			R.drawable.bg_rectangle_gray_border_transparent_open_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top
	};

	/**
	 * Highlighted counterparts of normalBackgrounds at the same indexes; selectOption applies one
	 * of them to the chosen button only.
	 */
	private int[] selectedBackgrounds = {
			R.drawable.bg_rectangle_black_border_gray_open_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top
	};

	public FragmentCreatePlanStep6() {
		// Required empty public constructor
	}


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FragmentCreatePlanStep6.
	 */
	public static FragmentCreatePlanStep6 newInstance(String param1) {


		FragmentCreatePlanStep6 fragment = new FragmentCreatePlanStep6();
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
		View view = inflater.inflate(R.layout.fragment_create_plan_step_6, container, false);
		fragmentView = view;

		context = getActivity();

		if (sharedWorker == null) {
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
			planRequestModel = SharedWorker.planRequestModel();
		}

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
	 * Highlights the stored ability and wires up the option buttons.
	 */
	private void initializeGUIElements() {

		// Nil means nothing has been chosen yet and must not reach selectOption, because
		// indexForAbilityType would return 0 and the lookup at index -1 would throw.
		if (planRequestModel.abilityType != PlanRequestModel.AbilityType.kAbilityType_Nil) {
			this.selectOption(planRequestModel.abilityType);
		}

		for (int i = 0;i < optionIds.length;i ++) {

			// Copied into a final local so that each anonymous listener captures its own position
			// rather than the loop variable.
			final int index = i;
			((Button)fragmentView.findViewById(optionIds[i])).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// button indexes start at 0, ability types skip kAbilityType_Nil
					selectOption(abilityTypeFromIndex((index + 1)));
					// For example the third button (index 2) maps to types[3], kAbilityType_10km,
					// which is stored before next() moves on; this step has no separate continue
					// button.
					planRequestModel.abilityType = abilityTypeFromIndex((index + 1));

					next();
				}
			});
		}
	}

	/**
	 * Resets every button to its normal drawable, then gives the selected drawable to the single
	 * button at indexForAbilityType(option) - 1. For example kAbilityType_Half gives 2, so
	 * optionIds[1], the half_marathon button, is highlighted.
	 */
	private void selectOption(PlanRequestModel.AbilityType option) {
		for (int i = 0;i < optionIds.length;i ++) {
			((Button)fragmentView.findViewById(optionIds[i])).setBackgroundResource(normalBackgrounds[i]);
		}

		((Button)fragmentView.findViewById(optionIds[this.indexForAbilityType(option) - 1])).setBackgroundResource(selectedBackgrounds[this.indexForAbilityType(option) - 1]);
	}

	/**
	 * Button clicks pass 1 to 7, and 0 gives Nil; any other index throws
	 * ArrayIndexOutOfBoundsException. The table is rebuilt on every call.
	 */
	private PlanRequestModel.AbilityType abilityTypeFromIndex(int index) {
		PlanRequestModel.AbilityType[] types = {
				PlanRequestModel.AbilityType.kAbilityType_Nil,
				PlanRequestModel.AbilityType.kAbilityType_Marathon,
				PlanRequestModel.AbilityType.kAbilityType_Half,
				PlanRequestModel.AbilityType.kAbilityType_10km,
				PlanRequestModel.AbilityType.kAbilityType_5km,
				PlanRequestModel.AbilityType.kAbilityType_60minutes,
				PlanRequestModel.AbilityType.kAbilityType_30minutes,
				PlanRequestModel.AbilityType.kAbilityType_20minutes
		};

		return types[index];
	}

	/**
	 * Linear search over the same table as abilityTypeFromIndex, so the two reverse each other for
	 * the eight listed values; a type that is not in the table also yields 0, the same as Nil.
	 */
	private int indexForAbilityType(PlanRequestModel.AbilityType abilityType) {
		PlanRequestModel.AbilityType[] types = {
				PlanRequestModel.AbilityType.kAbilityType_Nil,
				PlanRequestModel.AbilityType.kAbilityType_Marathon,
				PlanRequestModel.AbilityType.kAbilityType_Half,
				PlanRequestModel.AbilityType.kAbilityType_10km,
				PlanRequestModel.AbilityType.kAbilityType_5km,
				PlanRequestModel.AbilityType.kAbilityType_60minutes,
				PlanRequestModel.AbilityType.kAbilityType_30minutes,
				PlanRequestModel.AbilityType.kAbilityType_20minutes
		};

		for (int i = 0;i < types.length;i ++) {
			if (abilityType == types[i]) {
				return i;
			}
		}

		return 0;
	}


	/**
	 * Casts the host to ActivityCreatePlan, so this fragment must be hosted by that activity for a
	 * click to advance the flow.
	 */
	private void next() {
		((ActivityCreatePlan)getActivity()).openNextPage();
	}

}
