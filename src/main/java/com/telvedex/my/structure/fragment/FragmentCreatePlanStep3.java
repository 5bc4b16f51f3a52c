/*
 * Lets the user pick one of six race distances, stores it as raceType on the shared plan request
 * model and asks ActivityCreatePlan to open the next page. Three parallel arrays align each button
 * id with its normal and selected background. A button at position idx maps to the RaceType at idx
 * + 1 in the tables used by raceTypeFromIndex and indexFromRaceType, whose slot 0 is
 * kRaceType_Nil. The title depends on the trainingReason set on the earlier page, and a stored
 * non-Nil raceType is highlighted again whenever the view is rebuilt.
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
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

public class FragmentCreatePlanStep3 extends Fragment
{
	private static final String ARG_PARAM1 = "param1";
	private static final String TAG = "FragmentCreatePlanStep1";
	
	private String mParam1;

	private Context context;
	private SharedWorker sharedWorker;
	private PlanRequestModel planRequestModel;
	
	private View fragmentView;
	
	/**
	 * Order matters: position i here must match position i in both background arrays and slot i +
	 * 1 in the RaceType tables, e.g. ten_k at position 2 maps to kRaceType_10km at slot 3.
	 */
	private int[] optionIds = {R.id.full_marathon,R.id.half_marathon,R.id.ten_k,R.id.five_k,R.id.ten_miles,R.id.five_miles};
	/**
	 * Backgrounds applied to every button before the selected one is restyled, indexed like
	 * optionIds.
	 */
	private int[] normalBackgrounds = {R.drawable.bg_rectangle_gray_border_transparent_open_bottom,
									   R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
									   R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
									   R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
									   R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
									   R.drawable.bg_rectangle_gray_border_transparent_open_top};

	/**
	 * Background for the chosen button, indexed like optionIds.
	 */
	private int[] selectedBackgrounds = {R.drawable.bg_rectangle_black_border_gray_open_bottom,
									     R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
									     R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
									     R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
									     R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
									     R.drawable.bg_rectangle_black_border_gray_open_top};
	
	public static FragmentCreatePlanStep3 newInstance(String param1)
	{
		FragmentCreatePlanStep3 fragment = new FragmentCreatePlanStep3();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	public FragmentCreatePlanStep3()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			mParam1 = getArguments().getString(ARG_PARAM1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_create_plan_step_3, container, false);
		this.fragmentView = rootView;
				
		this.context = getActivity();
		
		if( this.sharedWorker == null )
		{
			this.sharedWorker = ((MAApplication)this.context.getApplicationContext()).sharedWorker;	
			this.planRequestModel = sharedWorker.planRequestModel();
		}
		
		initializeGUIElements();
		
		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			this.context = activity;
			
			if( this.sharedWorker == null )
			{
				this.sharedWorker = ((MAApplication)this.context.getApplicationContext()).sharedWorker;	
				this.planRequestModel = sharedWorker.planRequestModel();
			}
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
		}		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDetach()
	{
	    super.onDetach();
	}
	
	@Override
	public void onLowMemory()
	{
	   super.onLowMemory();
	}
	
	@Override
	public void onDestroy()
	{
	   super.onDestroy();
	}
	
	private void initializeGUIElements()
	{	
		// Any reason other than ForRace, including null, gets the "how far" title, because this is
		// an identity comparison.
		if (this.planRequestModel.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace)
		{
			((TextView)this.fragmentView.findViewById(R.id.title)).setText(R.string.What_distance_is_the_raceQ);
		}
		else 
		{
			((TextView)this.fragmentView.findViewById(R.id.title)).setText(R.string.How_far_would_you_like_to_be_able_to_runQ);
		}
		
		// Nil means nothing has been chosen yet; skipping it matters because selectOption would
		// otherwise index the arrays at -1.
		if( this.planRequestModel.raceType != PlanRequestModel.RaceType.kRaceType_Nil)
		{
			selectOption(this.planRequestModel.raceType);
		}
		
		// Each listener captures its own final index, e.g. idx 0 gives index 1, which
		// raceTypeFromIndex turns into kRaceType_Marathon.
		for( int idx = 0; idx < this.optionIds.length; idx++ )
		{
			final int index = idx + 1; // 1 because of Nil value in PlanRequestModel.RaceType
			
			((Button)this.fragmentView.findViewById(this.optionIds[idx])).setOnClickListener(new View.OnClickListener()
			{
			    public void onClick(View v)
			    {
			    	// Highlights the tapped button, then stores the matching RaceType and
			    	// advances, so the model is set before the flow moves on.
			    	selectOption(raceTypeFromIndex(index));
			    	planRequestModel.raceType = raceTypeFromIndex(index);
			    	next();
			    }
			});		
		}	
	}
	
	/**
	 * Resets all six buttons, then restyles the one whose table slot matches option; subtracting 1
	 * turns a table slot into a button position, e.g. kRaceType_Half is slot 2, giving
	 * half_marathon at position 1. Callers must not pass Nil or an unlisted type, since
	 * indexFromRaceType returns 0 for those and position -1 is out of range.
	 */
	private void selectOption( PlanRequestModel.RaceType option )
	{
		for( int idx = 0; idx < this.optionIds.length; idx++ )
		{
			((Button)this.fragmentView.findViewById(this.optionIds[idx])).setBackgroundResource(this.normalBackgrounds[idx]);
		}

		((Button)this.fragmentView.findViewById(this.optionIds[(indexFromRaceType(option) - 1)])).setBackgroundResource(this.selectedBackgrounds[(indexFromRaceType(option) - 1)]);
	}
	
	/**
	 * Slot 0 is Nil, so indices from the buttons run 1 to 6; any index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private PlanRequestModel.RaceType raceTypeFromIndex( int index )
	{
		PlanRequestModel.RaceType[] types = {PlanRequestModel.RaceType.kRaceType_Nil,PlanRequestModel.RaceType.kRaceType_Marathon,PlanRequestModel.RaceType.kRaceType_Half,
											 PlanRequestModel.RaceType.kRaceType_10km,PlanRequestModel.RaceType.kRaceType_5km,PlanRequestModel.RaceType.kRaceType_10miles,
											 PlanRequestModel.RaceType.kRaceType_5miles};
		
		return types[index];
	}
	
	/**
	 * Linear search in the same order as raceTypeFromIndex; a type not in the table falls through
	 * to 0, the same result as Nil.
	 */
	private int indexFromRaceType( PlanRequestModel.RaceType raceType )
	{
		PlanRequestModel.RaceType[] types = {PlanRequestModel.RaceType.kRaceType_Nil,PlanRequestModel.RaceType.kRaceType_Marathon,PlanRequestModel.RaceType.kRaceType_Half,
											 PlanRequestModel.RaceType.kRaceType_10km,PlanRequestModel.RaceType.kRaceType_5km,PlanRequestModel.RaceType.kRaceType_10miles,
											 PlanRequestModel.RaceType.kRaceType_5miles};

		for( int idx = 0; idx < types.length; idx++ )
		{
			if( raceType == types[idx] )
			{
				return idx;
			}
		}
		
		return 0;
	}
	
	/**
	 * Casts the host activity, so this fragment works only inside ActivityCreatePlan.
	 */
	private void next()
	{
		((ActivityCreatePlan)this.getActivity()).openNextPage();
	}

}
