/*
 * Shows one page of a plan-creation flow with two buttons, each recording a training reason on the
 * plan request model taken from the application's shared worker before asking the hosting
 * ActivityCreatePlan to open the next page. The model reference is fetched in onAttach or
 * onCreateView, whichever first finds the field null. initializeGUIElements must run after the
 * view is inflated, because it highlights the stored choice and wires the click handlers through
 * fragmentView. Highlighting resets both buttons to gray backgrounds and then gives the chosen one
 * a black-bordered background.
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

public class FragmentCreatePlanStep2 extends Fragment
{
	private static final String ARG_PARAM1 = "param1";
	private static final String TAG = "FragmentCreatePlanStep1";
	
	private String mParam1;

	private Context context;
	private SharedWorker sharedWorker;
	/**
	 * Shared model; writing trainingReason here is how the choice reaches the later page that
	 * picks its title from it.
	 */
	private PlanRequestModel planRequestModel;
	
	private View fragmentView;
	
	/**
	 * Puts param1 in the argument bundle so it survives fragment re-creation; onCreate reads it
	 * back into mParam1.
	 */
	public static FragmentCreatePlanStep2 newInstance(String param1)
	{
		FragmentCreatePlanStep2 fragment = new FragmentCreatePlanStep2();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	public FragmentCreatePlanStep2()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are absent when the fragment was built with the plain constructor, and mParam1
		// then stays null.
		if (getArguments() != null)
		{
			mParam1 = getArguments().getString(ARG_PARAM1);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_create_plan_step_2, container, false);
		this.fragmentView = rootView;
				
		// The context is refreshed from the current activity each time the view is built; the cast
		// below requires the application object to be MAApplication.
		this.context = getActivity();
		
		// The null check keeps the model fetched once per instance; onAttach normally runs first
		// and fills both fields.
		if( this.sharedWorker == null )
		{
			this.sharedWorker = ((MAApplication)this.context.getApplicationContext()).sharedWorker;	
			this.planRequestModel = sharedWorker.planRequestModel();
		}
		
		// Must follow the fragmentView assignment, since initializeGUIElements finds its buttons
		// through it.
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
				// A ClassCastException from this cast, when the application is not MAApplication,
				// is rethrown with the activity named in the message.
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
		// Re-highlights whatever reason the model already holds, so coming back to this page shows
		// the earlier choice; a value matching neither case leaves both buttons gray.
		selectOption(this.planRequestModel.trainingReason);
		
		((Button)this.fragmentView.findViewById(R.id.for_race)).setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	selectOptionAndGoNext(PlanRequestModel.TrainingReason.kTrainingReason_ForRace);
		    }
		});	
		
		((Button)this.fragmentView.findViewById(R.id.improve_my_skills)).setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	selectOptionAndGoNext(PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills);
		    }
		});			
	}
	
	/**
	 * Same highlighting as selectOption, but it also stores the option in the shared model; next()
	 * runs only for the two known reasons, so any other value updates the model and stays on this
	 * page.
	 */
	private void selectOptionAndGoNext( PlanRequestModel.TrainingReason option )
	{
		((Button)this.fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_bottom);
		((Button)this.fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_top);
		
		// Stored before next() so the model already holds the choice when the flow moves on.
		this.planRequestModel.trainingReason = option;

    	switch( option )
    	{
	    	case kTrainingReason_ForRace:
				((Button)this.fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_bottom);	    		
	    		next();
	    		break;
	    		
	    	case kTrainingReason_ImproveMySkills:
	    		((Button)this.fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_top);
	    		next();
	    		break;
	    		
	    	default: break;
    	}
	}
	
	/**
	 * Resets both buttons to their gray backgrounds first, so only the chosen one ends up
	 * black-bordered.
	 */
	private void selectOption( PlanRequestModel.TrainingReason option )
	{
		((Button)this.fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_bottom);
		((Button)this.fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_top);
		
    	switch( option )
    	{
	    	case kTrainingReason_ForRace:
				((Button)this.fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_bottom);	    		
	    		break;
	    		
	    	case kTrainingReason_ImproveMySkills:
	    		((Button)this.fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_top);
	    		break;
	    		
	    	default: break;
    	}
	}
	
	/**
	 * Casts the host activity, so this fragment works only inside ActivityCreatePlan.
	 */
	private void next()
	{
		((ActivityCreatePlan)this.getActivity()).openNextPage();
	}

}
