/*
 * Shows the user's gear as a list on the log-a-run screen and lets them tick which gear the run
 * used. The fragment works only inside ActivityLogARun, because almost every method casts
 * getActivity() to it. The selection itself lives on that activity (selectedGearArray,
 * initialSelectedGears, gearsSelectionChanged, runChanged), not here. GearHomeAdapter builds rows
 * from myGearsList, and each checkbox click adds or removes a gear in the activity's selection.
 * After each click the fragment compares the selection with the initial one and shows the save
 * button when that differs or the run changed. The add-gear, settings and save buttons all hand
 * off to activity methods.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.dalrolio.android.webimageview.WebImageView;

import java.util.ArrayList;

public class FragmentLogRunGear extends Fragment {
 
	private static final String TAG = "FragmentCreatePlanStep1";
	private static final String ARG_PARAM1 = "param1";
	private Context context;
	private SharedWorker sharedWorker;
	private GearHomeAdapter adapter;
	/**
	 * Starts false. configure reads it to choose which control a gear row shows first.
	 */
	private boolean isInSettingMode=false; 
	private Handler handler = new Handler();
	/**
	 * Data for the gear rows. Null is treated the same as an empty list.
	 */
	private ArrayList<MAGear> myGearsList;
	/**
	 * Root view kept after onCreateView so setMyGearsList and showSaveButton can find child views
	 * later. It is null before that.
	 */
	private View fragmentView;
	
	public static FragmentLogRunGear newInstance(String param1) {
        FragmentLogRunGear fragment = new FragmentLogRunGear();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
	
	/**
	 * Called before onCreateView, this only stores the list, and initializeGUIElements builds the
	 * adapter from it later. Called after onCreateView, it also swaps in a new adapter so the
	 * ListView redraws against the new list.
	 */
	public void setMyGearsList(ArrayList<MAGear> myGearsList) {
		this.myGearsList=myGearsList;
		if (fragmentView!=null){
			ListView listView = (ListView)fragmentView.findViewById(R.id.listview_main);
			if (listView!=null){
			      adapter = new GearHomeAdapter();
			      listView.setAdapter(adapter);
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view =inflater.inflate(R.layout.fragment_log_run_gear, container, false);
		fragmentView =view;
		context = getActivity();
		// onAttach runs first and has usually set sharedWorker already; the null check keeps that
		// instance. The application object must be an MAApplication.
		if (sharedWorker==null){
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
		}
		// Must run after fragmentView and sharedWorker are set, because it reads both.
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
		try {
			  context = activity;
			  if (sharedWorker==null){
				     sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
			              + " must implement RunFragmentInteractionListener");
		}
	}
	
	/**
	 * True when the current and initial selections have the same size and every initial gear's
	 * link is found in the current one. Order is ignored, and only links are compared. For
	 * example, initial [A,B] with current [B,A] gives true, while current [A,C] gives false
	 * because B is not found.
	 */
	private boolean checkIfSameGears() {
		  ArrayList<MAGear>newSelectedGears = ((ActivityLogARun)getActivity()).selectedGearArray;
		  // A size mismatch settles it before the nested search.
		  if (newSelectedGears.size()!=((ActivityLogARun)getActivity()).initialSelectedGears.size())
			  return false;
		  for (int idx=0; idx<((ActivityLogARun)getActivity()).initialSelectedGears.size(); idx++){
		    	 MAGear aGear =((ActivityLogARun)getActivity()).initialSelectedGears.get(idx);
		    	 boolean contains =false;
		    	 for(int idx2=0; idx2<newSelectedGears.size(); idx2++){
		    		 MAGear aGear2 =newSelectedGears.get(idx2);
		    	     if (aGear.link.equals(aGear2.link)){
		    	    	 contains=true;
		    	    	 break;
		    	     }
		    	 }
		    	 if (!contains)
		    		 return false;
		    } 
		    return true;
	}
	
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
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
	 * Needs fragmentView, so it can only be used after onCreateView.
	 */
	private void showSaveButton(boolean show){
		if (show){
			((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.VISIBLE);
		}
		else{
			((Button)fragmentView.findViewById(R.id.button_save_run)).setVisibility(View.GONE);
		}
	}
	
	private void initializeGUIElements() {
		// Initial visibility uses the same rule as after each checkbox click: shown if the gear
		// selection or the run has changed.
		showSaveButton(((ActivityLogARun)getActivity()).gearsSelectionChanged||((ActivityLogARun)getActivity()).runChanged);
		
		if(((ActivityLogARun)getActivity()).getTrigger()!=Constants.LogARunTrigger.kLogARun_FromActivityEdit){
			ArrayList<MAGear> myGearArray = sharedWorker.gearArray;
			for (int idx=0; idx<myGearArray.size(); idx++){ 
				MAGear aGear = myGearArray.get(idx);
				if (aGear.selected){
				}
			}
		}
		
		ListView listView = (ListView)fragmentView.findViewById(R.id.listview_main);
	    adapter = new GearHomeAdapter();
	    listView.setAdapter(adapter);
		
		Button but = (Button)fragmentView.findViewById(R.id.add_gear_button);
		// Adding gear is handled entirely by the activity; this fragment only learns of new gear
		// through setMyGearsList.
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ActivityLogARun)getActivity()).openAddGearActivity();	
			}});
		
		Button buttonSave = (Button)fragmentView.findViewById(R.id.button_save_run);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveRunProcess();	
			}});
	}
	
	private void saveRunProcess() {
		((ActivityLogARun)getActivity()).postRunProcess();
	}
	
	/**
	 * Lays rows out as one placeholder row when there is no gear. Otherwise the first row is a
	 * header and one row follows per gear in myGearsList.
	 */
	public class GearHomeAdapter extends BaseAdapter 
	{
		/**
		 * Cached list size, refreshed in getCount and read by getItemViewType and getView. Those
		 * two see the current list only after getCount has run for it.
		 */
		private int myGearsCount=0;

		private static final int GH_CELL_NO_GEAR = 0;
		private static final int GH_CELL_SELECT_GEAR_HEADER = 1;
		private static final int GH_CELL_MY_GEAR = 2; 

		public GearHomeAdapter() {
			if (myGearsList==null){
				  myGearsCount=0;
			}
		    else{
		    	  myGearsCount =myGearsList.size();
		    }
		}
		
		@Override
		public int getCount() {
			if (myGearsList==null){
				  myGearsCount=0;
			}
		    else{
		    	  myGearsCount =myGearsList.size();
		    }
			
			// With 3 gears, total is 1 + 3 = 4 rows. With none, it is 1 placeholder row.
			int total=0;
			
			if (myGearsCount==0)
			    total+=1;
			else{
				total+=1+myGearsCount;
			}
				
			return total;
		}

		@Override
		public Object getItem(int position) {
			// Rows read myGearsList directly in getView, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns only 0, 1 or 2, and each returned type must stay below this
			// count.
			return 6;
		}

		@Override
		public int getItemViewType(int position) {
			// With 2 gears, position 0 is the header and positions 1–2 are gear rows. With no
			// gear, position 0 is the placeholder.
			int itemViewType=GH_CELL_NO_GEAR;
			if (myGearsCount!=0){
				if (position==0){
					itemViewType=GH_CELL_SELECT_GEAR_HEADER;
				}
				else if (position<1+myGearsCount){
			    	itemViewType=GH_CELL_MY_GEAR;
				}
				else{
					
				}
			}
			 
			return itemViewType;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			View v = convertView; 
			final int type = getItemViewType(position);

			ItemHolder holder;
			// A fresh row is inflated only when there is no recycled view. The ListView recycles
			// by view type, so a reused view's holder was built for the same type.
			if(v == null) {
				switch (type){
				case GH_CELL_NO_GEAR:
					v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_no_gear, null);
					break;
				case GH_CELL_SELECT_GEAR_HEADER:
					v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_select_gear_header, null);
					break;
				case GH_CELL_MY_GEAR:
					v= LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_my_gear, null);
					break;
				}
				
				holder = new ItemHolder();
				holder.init(v, type);
				v.setTag(holder);
			} else {
				holder = (ItemHolder) v.getTag();
			}

			// The header takes position 0, so gear index is position - 1: position 1 shows
			// myGearsList.get(0). Header and placeholder rows keep null.
			MAGear aGear=null;
			if (myGearsCount==0){
			}
			else if (1+myGearsCount>position){
			     if (position!=0){
			    	  aGear = myGearsList.get(position-1);
			     }
			     
			}
			holder.configure(type, aGear);
			return v;
		}

		/**
		 * Caches a row's child views. Only the fields for the type given to init are filled and
		 * the rest stay null, so configure must get the same type.
		 */
		private class ItemHolder 
		{ 
			private ImageView buttonDelete;
			private WebImageView imageViewGearPhoto;
			private TextView textViewGearName;
			private ImageView imageViewSettings;
			private CheckBox checkBoxCheck;
			
			private void init(View view, int type) 
			{
				if(type == GH_CELL_SELECT_GEAR_HEADER) {
					imageViewSettings = (ImageView) view.findViewById(R.id.settings);
				}
				
				else if (type==GH_CELL_MY_GEAR){
					buttonDelete = (ImageView)view.findViewById(R.id.delete_button);
					checkBoxCheck = (CheckBox)view.findViewById(R.id.checkbox);
					
					imageViewGearPhoto = (WebImageView)view.findViewById(R.id.imageview_gear_photo);
					textViewGearName = (TextView)view.findViewById(R.id.textview_gear_name);
				}
			}
			
			private void configure(int type, final MAGear gear) 
			{
				if(type == GH_CELL_SELECT_GEAR_HEADER) {
					// Rows are recycled, so the listener is set again on every bind.
					imageViewSettings.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((ActivityLogARun)getActivity()).openEditMyGearActivity();
							
						}
						
					});
				}
				
				
				else if (type==GH_CELL_MY_GEAR){
					
					// Both controls are hidden first so a recycled row drops whatever state it
					// showed last.
					buttonDelete.setVisibility(View.GONE);
					checkBoxCheck.setVisibility(View.GONE);
	
					     if (isInSettingMode){
					    	  buttonDelete.setVisibility(View.VISIBLE);
					     }
					     else{
					    	 checkBoxCheck.setVisibility(View.VISIBLE);
					     }
	
					
					checkBoxCheck.setVisibility(View.VISIBLE);
					
					
					// Layout state is set before this return; name, photo and checkbox state need
					// a gear.
					if (gear==null)
						return;
					
					textViewGearName.setText(gear.name);
					// With an icon URL, the photo loads from the web and the default picture shows
					// while it loads. Without one, the default picture is set directly.
					if (gear.product!=null && gear.product.imageIconUrlString!=null){
						 imageViewGearPhoto.setImageUrl(gear.product.imageIconUrlString);
						 imageViewGearPhoto.setLoadingDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
					}
					else{
						imageViewGearPhoto.setImageDrawable(getResources().getDrawable(R.drawable.gear_default_pic));
						
					}
					
					// Checked state comes from the activity's selection on every bind, because
					// recycled rows carry the previous gear's state.
					if (isSelectedGear(gear)){
						checkBoxCheck.setChecked(true);
					}
					else{
						checkBoxCheck.setChecked(false);
					}
					
					// Toggles membership in the activity's selection. notifyDataSetChanged then
					// rebinds every row so all checkboxes match.
					checkBoxCheck.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isSelectedGear(gear)){
								addSelectedGear(gear);
								adapter.notifyDataSetChanged();
							}
							else{
								removeSelectedGear(gear);
								adapter.notifyDataSetChanged();
							}
						}
					});
					
				}
			}
		} // ItemHolder	
	}
	
	/**
	 * When both gears have a product, they match by product id, and links are not checked even if
	 * the ids differ. Otherwise they match by link when both links are non-null. For example, a
	 * gear without a product against one with a product is compared by link.
	 */
	private boolean isSelectedGear(MAGear aGear) {
		ArrayList<MAGear>selectedArray = ((ActivityLogARun)getActivity()).selectedGearArray;
		// A null or empty selection means nothing is selected.
		if (selectedArray==null || selectedArray.size()<=0)
			  return false;
		for (int idx=0; idx<selectedArray.size(); idx++){
			MAGear iGear=selectedArray.get(idx);
			if (aGear.product!=null && iGear.product!=null){
				 if (aGear.product.id.equals(iGear.product.id)){
					 return true;
				 }
			}
			else if (aGear.link!=null && iGear.link!=null && aGear.link.equals(iGear.link)){
				 return true;
			}
		}
		return false;
	}
	
	/**
	 * Only called after isSelectedGear returned false, so the gear is not already in the list. The
	 * list is created if the activity has none yet.
	 */
	private void addSelectedGear(MAGear newGear){
		if (((ActivityLogARun)getActivity()).selectedGearArray==null){
			  ((ActivityLogARun)getActivity()).selectedGearArray= new ArrayList<MAGear>();
		}
		((ActivityLogARun)getActivity()).selectedGearArray.add(newGear);
		((ActivityLogARun)getActivity()).gearsSelectionChanged =!checkIfSameGears();
		// Recomputed after every change, so the save button can hide again when the selection
		// returns to the initial one.
		showSaveButton(((ActivityLogARun)getActivity()).gearsSelectionChanged||((ActivityLogARun)getActivity()).runChanged);
	}
	
	private void removeSelectedGear(MAGear newGear){
		// Matches use the same rule as isSelectedGear, and the matched entry itself is removed: a
		// row's gear may be another object (a list handed back by the gear screens).
		for (int idx=0; idx<((ActivityLogARun)getActivity()).selectedGearArray.size(); idx++){
			MAGear iGear=((ActivityLogARun)getActivity()).selectedGearArray.get(idx);
			if (newGear.product!=null && iGear.product!=null){
				 if (newGear.product.id.equals(iGear.product.id)){
					 ((ActivityLogARun)getActivity()).selectedGearArray.remove(iGear);
				 }
			}
			else if (newGear.link!=null && iGear.link!=null && newGear.link.equals(iGear.link)){
				 ((ActivityLogARun)getActivity()).selectedGearArray.remove(iGear);
			}
		}
		((ActivityLogARun)getActivity()).gearsSelectionChanged =!checkIfSameGears();
		// Same visibility rule as on first display: hidden once the selection matches the initial
		// one and runChanged is false.
		showSaveButton(((ActivityLogARun)getActivity()).gearsSelectionChanged||((ActivityLogARun)getActivity()).runChanged);
	}
	
}
