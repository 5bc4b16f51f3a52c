/*
 * Asks for the race date, with a prompt that joins localized strings and the name of the raceType
 * chosen earlier. Tapping the date field opens a DatePickerDialog, whose pick is written to
 * raceDate on the shared plan request model and shown as localized text. The picker starts at the
 * stored date, or, when the field is empty, at the model's minimumDateForExperience result or
 * today, and that minimum also bounds the earliest selectable day. The continue button advances
 * through ActivityCreatePlan only when the field's text is non-empty, so the shown text, not
 * raceDate itself, gates the page.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.Date;

public class FragmentCreatePlanStep4 extends Fragment
{
	private static final String ARG_PARAM1 = "param1";
	private static final String TAG = "FragmentCreatePlanStep1";
	
	private String mParam1;

	private Context context;
	private SharedWorker sharedWorker;
	private PlanRequestModel planRequestModel;
	
	private View fragmentView;
	
	public static FragmentCreatePlanStep4 newInstance(String param1)
	{
		FragmentCreatePlanStep4 fragment = new FragmentCreatePlanStep4();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}
	
	public FragmentCreatePlanStep4()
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
		View rootView = inflater.inflate(R.layout.fragment_create_plan_step_4, container, false);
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
		// Built by plain concatenation: the When_is_your string, a space, the race name, the race
		// string and a question mark, with no space added before the race string.
		String note = getString(R.string.When_is_your) + " " + this.planRequestModel.raceStringFromRaceType(this.planRequestModel.raceType) + getString(R.string.race) + "?";
		((TextView)this.fragmentView.findViewById(R.id.note)).setText(note);
		
		// Give the date field the same background as an edit text
		Drawable edittextDrawable = ((TextView)this.fragmentView.findViewById(R.id.hidden_for_birthday_background_copy)).getBackground();
		((TextView)this.fragmentView.findViewById(R.id.marathon_date)).setBackground(edittextDrawable);
		
		// An empty field is how both the click handler and next() detect that no date was chosen,
		// so a null raceDate must leave the text blank.
		if( planRequestModel.raceDate == null )
		{			
			((TextView)this.fragmentView.findViewById(R.id.marathon_date)).setText("");
		}
		else
		{
			((TextView)this.fragmentView.findViewById(R.id.marathon_date)).setText(DateUtility.localizedStringFromDate(planRequestModel.raceDate));
		}
		
		((TextView)this.fragmentView.findViewById(R.id.marathon_date)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int year,month,date;
				Date dateForDatePicker = null;
				
				// Recomputed on every tap from the model and shared worker, so it reflects the
				// current state rather than the state when the view was built.
				Date minimumDate = planRequestModel.minimumDateForExperience(sharedWorker);
				
				// The field text, not raceDate, picks the start date; non-empty text is taken to
				// mean raceDate is set, since only the stored value or onDateSet fills the field.
				if( "".equals(((TextView)fragmentView.findViewById(R.id.marathon_date)).getText().toString()))
				{
					dateForDatePicker = minimumDate != null ? minimumDate : new Date();
				}
				else
				{		
					dateForDatePicker = planRequestModel.raceDate;
				}
				
				// The date is split into parts by formatting it with patterns; MM is 1-based, so 1
				// is subtracted to get the 0-based month DatePickerDialog expects, e.g. 3 becomes
				// 2.
				year = Integer.parseInt(DateUtility.stringFromDate(dateForDatePicker, "yyyy"));
				month = Integer.parseInt(DateUtility.stringFromDate(dateForDatePicker, "MM")) - 1;
				date = Integer.parseInt(DateUtility.stringFromDate(dateForDatePicker, "dd"));

				DatePickerDialog dlg = new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						// The picker's month is 0-based, so 1 is added back before parsing, e.g.
						// monthOfYear 2 becomes 3; the y-M-d pattern accepts the unpadded parts
						// built here.
						Date selectedDate = DateUtility.dateFromString((year + "-" + (monthOfYear + 1) + "-" + dayOfMonth), "y-M-d");
						planRequestModel.raceDate = selectedDate;
						
						((TextView)fragmentView.findViewById(R.id.marathon_date)).setText(DateUtility.localizedStringFromDate(selectedDate));
					}
				}, year , month , date);

				dlg.setTitle(getActivity().getResources().getString(R.string.Set_date));
				dlg.getDatePicker();
				// Without a minimum, no lower bound is set; setMinDate takes milliseconds since
				// the epoch, hence getTime().
				if( minimumDate != null )
				{
					dlg.getDatePicker().setMinDate(minimumDate.getTime());
				}
				dlg.show();
			}
		});		
		
		((Button)this.fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	next();
		    }
		});			
	}
	
	/**
	 * Shows an alert and stays on this page while the field is empty; otherwise the host activity,
	 * which must be ActivityCreatePlan, opens the next page.
	 */
	private void next()
	{
		if( "".equals(((TextView)fragmentView.findViewById(R.id.marathon_date)).getText().toString()) )
		{
			UIUtils.showAlertWithOkButton(getActivity(), "Please enter the date", null, null);
		}
		else
		{
			((ActivityCreatePlan)this.getActivity()).openNextPage();
		}
	}

}
