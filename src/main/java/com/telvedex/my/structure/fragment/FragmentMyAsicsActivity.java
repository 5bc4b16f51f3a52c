/*
 * Shows the user's logged runs and rest days as one list, merging the local and online entries
 * held by the application-wide worker and sorting them in reverse of MARun's natural order. Each
 * resume, and each local broadcast about uploads, deletions, loaded pages or reload requests,
 * leads to loadActivityData, which rebuilds the list and sets a fresh adapter. Tapping a row
 * toggles it into an expanded layout with run type, target pace, laps and an edit button.
 * Scrolling to the end asks the worker for the next page, and the page-loaded broadcast then
 * rebuilds the list. onAttach must run before onCreateView, because the header labels and the
 * empty-state text read the worker and context it stores.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.activities.ActivityLogARest;
import com.telvedex.my.structure.activities.ActivityLogARun;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.MALap;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.telvedex.my.structure.utility.LocalizationSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentMyAsicsActivity extends Fragment
{
    
    /**
     * Key under which newInstance stores its string argument in the fragment's arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    
    private static final String TAG = "ActivityFragment";
    
    private Handler mHandler = new Handler();
    
    /**
     * Empty-state panel, made visible by loadActivityData only while runArray is empty.
     */
    private View noRunAlertView;
    
    private View fragmentView;
    
    /**
     * List of entries; loadActivityData also switches its background colour with the empty state.
     */
    private ListView activityListView;
    
    /**
     * Rows the adapter shows: every local entry followed by every online entry from the worker,
     * then sorted. It is replaced by a new list on each loadActivityData call, and the adapter
     * reads it through this field rather than keeping its own copy.
     */
    private ArrayList<MARun> runArray;
    
    ActivityListAdapter adapter;
    
    /**
     * Application-wide worker that owns the run lists, distance unit, login state and upload
     * calls. It is set in onAttach and read by the header setup, the scroll paging and every row
     * bind.
     */
    private SharedWorker sharedWorker;
    
    /**
     * True from the moment a scroll to the bottom requests another page until the page-loaded
     * broadcast arrives. The scroll listener fires many times per fling, so this keeps it to one
     * outstanding request at a time.
     */
    private boolean loadingOldPost = false;
    
    /**
     * Set once a page load adds no rows; from then on scrolling requests no more pages, since
     * nothing in this class sets it back to false.
     */
    private boolean stopLoadingOldPost = false;
    
    /**
     * Position of the expanded row, or -1 when none. The adapter compares each position with it to
     * pick a layout, so it is reset whenever the list is rebuilt and positions may shift.
     */
    private int selectedIndex = -1;
    
    /**
     * Activity captured in onAttach; prepNoRunTextView and addLapCells use it for resources and
     * inflation.
     */
    private Context context;
    
    private boolean isEditing = false;
    
    public static FragmentMyAsicsActivity newInstance(String param1)
    {
        // The argument goes into the arguments bundle so the platform can recreate the fragment
        // through the empty constructor and still have it.
        FragmentMyAsicsActivity fragment = new FragmentMyAsicsActivity();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    
    public FragmentMyAsicsActivity()
    {
        // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Receivers go through the local broadcast manager, so only in-process broadcasts sent
        // through it reach them. Each of them ends in loadActivityData, which relies on the views
        // created in onCreateView.
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(runUploadedNotificationReceiver,
                                               new IntentFilter("kNotification_RunUploaded"));
        
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(restUploadedNotificationReceiver,
                                               new IntentFilter("kNotification_RestUploaded"));
        
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(getRunNotificationReceiver,
                                               new IntentFilter("kNotification_RunLoaded"));
        
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(reloadNotificationReceiver,
                                               new IntentFilter("kNotification_ActivityShouldReload"));
        
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(restDeletedNotificationReceiver,
                                               new IntentFilter("kNotification_RestDeleted"));
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Every receiver registered in onCreate is unregistered here, so registration spans
        // exactly the fragment's create-to-destroy lifetime.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runUploadedNotificationReceiver);
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restUploadedNotificationReceiver);
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getRunNotificationReceiver);
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadNotificationReceiver);
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restDeletedNotificationReceiver);
    }
    
    /**
     * Handles a finished run upload. On success the list is rebuilt from the worker. On failure an
     * alert is shown and the existing rows are only redrawn, so each row's sync indicators are
     * re-read from the run's current sync state.
     */
    public BroadcastReceiver runUploadedNotificationReceiver = new BroadcastReceiver()
                                                             {
                                                                 @Override
                                                                 public void onReceive(Context context, Intent intent)
                                                                 {
                                                                     
                                                                     boolean error = intent.getBooleanExtra("error",
                                                                                                            false);
                                                                     
                                                                     if (error == false)
                                                                     {
                                                                         loadActivityData();
                                                                     }
                                                                     else
                                                                     {
                                                                         UIUtils.showAlertWithOkButton(getActivity(),
                                                                                                       getString(R.string.Could_not_upload_your_run_data__Please_try_again_later_),
                                                                                                       "",
                                                                                                       null);
                                                                         
                                                                         if (adapter != null)
                                                                         {
                                                                             adapter.notifyDataSetChanged();
                                                                         }
                                                                         
                                                                     }
                                                                 }
                                                             };
    
    /**
     * Same handling as the run-upload receiver, but for rest entries and with a rest-specific
     * error message.
     */
    public BroadcastReceiver restUploadedNotificationReceiver = new BroadcastReceiver()
                                                              {
                                                                  @Override
                                                                  public void onReceive(Context context, Intent intent)
                                                                  {
                                                                      
                                                                      boolean error = intent.getBooleanExtra("error",
                                                                                                             false);
                                                                      
                                                                      if (error == false)
                                                                      {
                                                                          loadActivityData();
                                                                      }
                                                                      else
                                                                      {
                                                                          UIUtils.showAlertWithOkButton(getActivity(),
                                                                                                        getString(R.string.Your_rest_was_not_uploaded__Please_try_again_later_),
                                                                                                        "",
                                                                                                        null);
                                                                          
                                                                          if (adapter != null)
                                                                          {
                                                                              adapter.notifyDataSetChanged();
                                                                          }
                                                                      }
                                                                  }
                                                              };
    
    /**
     * Fired when a requested page of runs has arrived. loadActivityData runs while loadingOldPost
     * is still true, so it can compare the row count before and after and set stopLoadingOldPost
     * when the page added nothing. Only after that is the flag cleared for the next scroll
     * request.
     */
    public BroadcastReceiver getRunNotificationReceiver = new BroadcastReceiver()
                                                        {
                                                            @Override
                                                            public void onReceive(Context context, Intent intent)
                                                            {
                                                                
                                                                loadActivityData();
                                                                loadingOldPost = false;
                                                            }
                                                        };
    
    /**
     * Removes a deleted rest from the worker's online list, then rebuilds the rows.
     */
    public BroadcastReceiver restDeletedNotificationReceiver = new BroadcastReceiver()
                                                             {
                                                                 @Override
                                                                 public void onReceive(Context context, Intent intent)
                                                                 {
                                                                     
                                                                     // Stays -1 when no online entry matches; in that
                                                                     // case nothing is removed, but the list is still
                                                                     // rebuilt.
                                                                     int index = -1;
                                                                     MARun deletedRun = intent.getParcelableExtra("run");
                                                                     ArrayList<MARun> list = sharedWorker.runArrayOnline;
                                                                     
                                                                     for (MARun run : list)
                                                                     {
                                                                         
                                                                         // Matches on localIndexing because the parcelled run
                                                                         // taken from the intent is a separate object from
                                                                         // the one in the list. If several entries match, the
                                                                         // last one's position is kept.
                                                                         if (deletedRun.localIndexing.equals(run.localIndexing))
                                                                         {
                                                                             index = sharedWorker.runArrayOnline.indexOf(run);
                                                                         }
                                                                         
                                                                     }
                                                                     
                                                                     // Removal happens after the loop rather than inside
                                                                     // it, because removing during a for-each would
                                                                     // disturb the list's iterator.
                                                                     if (index >= 0)
                                                                     {
                                                                         sharedWorker.runArrayOnline.remove(index);
                                                                     }
                                                                     
                                                                     loadActivityData();
                                                                 }
                                                             };
    
    /**
     * Generic request to rebuild the rows from the worker's current data.
     */
    public BroadcastReceiver reloadNotificationReceiver = new BroadcastReceiver()
                                                        {
                                                            @Override
                                                            public void onReceive(Context context, Intent intent)
                                                            {
                                                                
                                                                loadActivityData();
                                                            }
                                                        };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_activity, container, false);
        
        fragmentView = view;
        
        activityListView = (ListView) fragmentView.findViewById(R.id.activity_listview);
        
        final TextView distanceLabel = (TextView) fragmentView.findViewById(R.id.distance_label);
        final TextView paceLabel = (TextView) fragmentView.findViewById(R.id.pace_label);
        
        // Lengths of the label texts before the unit is appended, used below as the start of the
        // half-size span. For example, an 8-character label that grows to 13 characters after "
        // (km)" is appended gets 0.5 size over characters 8 to 13, so only the unit suffix
        // shrinks.
        int distanceStart = distanceLabel.getText().toString().length();
        int paceStart = paceLabel.getText().toString().length();
        
        // Any distance unit other than kilometres is labelled as miles here.
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km)
        {
            distanceLabel.setText(distanceLabel.getText().toString() + " ("
                                  + LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.km),
                                                                                                 "") + ")");
            
            // The pace suffix is built from the MM string resource, a slash and the same localized
            // unit name used for the distance label.
            String paceUnit = " (" + getString(R.string.MM) + "/"
                              + LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.km), "")
                              + ")";
            
            paceLabel.setText(paceLabel.getText().toString() + paceUnit);
        }
        else
        {
            distanceLabel.setText(distanceLabel.getText().toString() + " ("
                                  + LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.mi),
                                                                                                 "") + ")");
            
            String paceUnit = " (" + getString(R.string.MM) + "/"
                              + LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.mi), "")
                              + ")";
            
            paceLabel.setText(paceLabel.getText().toString() + paceUnit);
        }
        
        // The combined text is wrapped in a SpannableString so a size span can be attached to it,
        // and is then set back on the label.
        SpannableString distanceSpan = new SpannableString(distanceLabel.getText());
        distanceSpan.setSpan(new RelativeSizeSpan(0.5f),
                             distanceStart,
                             distanceLabel.getText().toString().length(),
                             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        Spannable paceSpan = new SpannableString(paceLabel.getText());
        paceSpan.setSpan(new RelativeSizeSpan(0.5f),
                         paceStart,
                         paceLabel.getText().toString().length(),
                         Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        distanceLabel.setText(distanceSpan);
        paceLabel.setText(paceSpan);
        
        // Tapping a row toggles its expansion. Tapping the expanded row again sets selectedIndex
        // back to -1, and tapping any other row moves the expansion there. notifyDataSetChanged
        // makes the adapter re-query view types, so the affected rows swap layouts.
        activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                
                if (selectedIndex == position && selectedIndex != -1)
                    selectedIndex = -1;
                else
                    selectedIndex = position;
                
                adapter.notifyDataSetChanged();
                
            }
        });
        
        // Scrolling to the last row loads the next page of older runs while the server has more.
        activityListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The request fires only when all of these hold: no page is pending, paging hasn't
                // been stopped, and the list is non-empty. The last row must also be visible (for
                // example 10 first visible plus 5 visible reaches a total of 15). Finally, the
                // worker must know the total count and its offset must still be below it.
                if (!loadingOldPost && !stopLoadingOldPost && totalItemCount > 0
                    && firstVisibleItem + visibleItemCount >= totalItemCount && sharedWorker.totalRunNumber != null
                    && sharedWorker.getRunOffset < sharedWorker.totalRunNumber)
                {
                    // The flag is set before the request so the onScroll callbacks that keep
                    // arriving while scrolling don't issue a second one; the page-loaded receiver
                    // clears it.
                    loadingOldPost = true;
                    sharedWorker.getRun();
                }
            }
        });
        
        // set up no runs yet alert
        prepNoRunTextView((TextView) view.findViewById(R.id.no_run_alert_text));
        
        // Panel whose visibility loadActivityData switches with the row count.
        noRunAlertView = view.findViewById(R.id.no_run_alert_panel);
        
        return view;
    }
    
    private void prepNoRunTextView(TextView view)
    {
        // The tab name must appear inside the whole sentence. start comes from indexOf, and the
        // span runs from start to start plus the name's length, so every translation has to keep
        // that containment.
        String wholeText = context.getResources().getString(R.string.To_start_logging_runsx_use_the_Run_tab_);
        String clickableText = context.getResources().getString(R.string.Run_tab);
        
        int start = wholeText.indexOf(clickableText);
        int end = start + clickableText.length();
        
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);
        
        // Tapping the tab name switches the host to the run screen; the cast means this fragment
        // must be hosted by ActivityMain.
        spanTxt.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget)
                            {
                                ((ActivityMain) getActivity()).setRunActionBar();
                            }
                            
                            @Override
                            public void updateDrawState(TextPaint tp)
                            {
                                // Only the underline is turned off, so the link stands out through
                                // the bold style added below.
                                tp.setUnderlineText(false);
                            }
                            
                        },
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan. The
        // transparent highlight keeps the tapped text from being tinted.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT);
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
        
        // Rebuilds on every resume, so changes made in the editor screens opened from this list
        // show when the user returns.
        loadActivityData();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Stores the activity and the worker before onCreate and onCreateView, both of which
            // depend on them; the worker is looked up at most once per instance.
            context = activity;
            
            if (sharedWorker == null)
            {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }
        }
        catch (ClassCastException e)
        {
            // Any cast failure here, such as an application object that is not MAApplication, is
            // rethrown as a ClassCastException naming the activity.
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
    
    private void loadActivityData()
    {
        
        // Row count before the rebuild, kept so a page load that added nothing can be detected.
        int numberOfRunArrayBeforeUpload = 0;
        
        if (runArray != null)
        {
            numberOfRunArrayBeforeUpload = runArray.size();
        }
        
        if (runArray != null)
        {
            runArray.clear();
        }
        
        runArray = new ArrayList<MARun>();
        
        // Re-reads the worker from the application through a local variable that shadows the
        // field.
        SharedWorker sharedWorker = ((MAApplication) getActivity().getApplication()).sharedWorker;
        
        // Local entries are added first, then online ones; the sort below decides the final order.
        runArray.addAll(sharedWorker.runArrayLocal);
        runArray.addAll(sharedWorker.runArrayOnline);
        
        // With no rows, the empty-state panel is shown over a tinted list background. Otherwise
        // the panel is hidden with INVISIBLE, which keeps its layout space, and the list turns
        // white.
        if (runArray.size() == 0)
        {
            noRunAlertView.setVisibility(View.VISIBLE);
            activityListView.setBackgroundColor(0xFFF4F9FB);
        }
        else
        {
            noRunAlertView.setVisibility(View.INVISIBLE);
            activityListView.setBackgroundColor(Color.WHITE);
        }
        
        // Sorts in reverse of MARun's natural order by calling compareTo with the arguments
        // swapped.
        Collections.sort(runArray, new Comparator<MARun>()
        {
            @Override
            public int compare(MARun lhs, MARun rhs)
            {
                return rhs.compareTo(lhs);
            }
        });
        
        // During a page load, an unchanged count (for example 20 rows before and 20 after) means
        // the page brought nothing new, so scroll paging is switched off for good.
        if (loadingOldPost)
        {
            if (numberOfRunArrayBeforeUpload == runArray.size())
            {
                stopLoadingOldPost = true;
            }
        }
        
        // Positions may shift after the rebuild and sort, so any expansion is dropped.
        selectedIndex = -1;
        
        // A new adapter is set each time, which discards the list's recycled views. The receivers
        // that only redraw call notifyDataSetChanged on this instance instead.
        adapter = new ActivityListAdapter();
        activityListView.setAdapter(adapter);
        
    }
    
    /**
     * Reads rows directly from the enclosing runArray and selectedIndex, so what it shows follows
     * those fields. It offers two layouts: a compact one for most rows and an expanded one for the
     * selected row.
     */
    public class ActivityListAdapter extends BaseAdapter
    {
        
        public static final int CELL_TYPE_NORMAL = 0;
        
        public static final int CELL_TYPE_SELECTED = 1;
        
        @Override
        public int getCount()
        {
            // Returns 0 before the first loadActivityData call, while runArray is still null.
            return runArray == null ? 0 : runArray.size();
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public Object getItem(int position)
        {
            // Positions are runArray indexes directly, and getItemId just reuses the position.
            return runArray.get(position);
        }
        
        /**
         * Two view types let the list recycle compact and expanded rows separately, so a
         * convertView always has the layout that getItemViewType asked for.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
        
        @Override
        public int getItemViewType(int position)
        {
            
            // Only the row whose position equals selectedIndex gets the expanded layout; with
            // selectedIndex at -1, every row is compact.
            return selectedIndex == position ? CELL_TYPE_SELECTED : CELL_TYPE_NORMAL;
            
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            
            View v = convertView;
            
            final MARun run = (MARun) getItem(position);
            
            final ActivityListAdapter adapter = this;
            
            // The view type decides which layout is inflated for a new row and which views the
            // holder looks up. configure then runs on every call, because a recycled view still
            // shows the previous row's data.
            final int nViewType = getItemViewType(position);
            ItemHolder holder;
            if (v == null)
            {
                
                if (nViewType == CELL_TYPE_SELECTED)
                    v = LayoutInflater.from(getActivity())
                                      .inflate(R.layout.cell_activity_selected, null);
                else
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_activity_normal, null);
                
                holder = new ItemHolder();
                holder.init(v, nViewType);
                v.setTag(holder);
                
            }
            else
            {
                // Recycled views carry their holder in the tag, set when the view was first
                // inflated.
                holder = (ItemHolder) v.getTag();
            }
            
            holder.configure(nViewType, run, position, adapter);
            
            return v;
            
        }
        
        /**
         * Caches one row's child views in the row's tag, so binding doesn't search the view tree
         * each time.
         */
        private class ItemHolder
        {
            
            TextView dateTextView, distanceTextView, timeTextView, paceTextView, textViewEditButton, runTypeTextView,
                targetPaceTextView;
            
            ImageView cloudButton;
            
            ProgressBar loadingIndicator;
            
            LinearLayout container;
            
            LinearLayout lapCells;
            
            void init(View v, int nViewType)
            {
                
                dateTextView = (TextView) v.findViewById(R.id.date_label);
                distanceTextView = (TextView) v.findViewById(R.id.distance_label);
                timeTextView = (TextView) v.findViewById(R.id.time_label);
                paceTextView = (TextView) v.findViewById(R.id.pace_label);
                cloudButton = (ImageView) v.findViewById(R.id.cloud_button);
                loadingIndicator = (ProgressBar) v.findViewById(R.id.loading_indicator);
                container = (LinearLayout) v.findViewById(R.id.container);
                
                // Expanded-only views are looked up only for the selected layout. In compact
                // holders they stay null, and configure touches them only when nViewType is
                // CELL_TYPE_SELECTED.
                if (nViewType != CELL_TYPE_NORMAL)
                {
                    
                    runTypeTextView = (TextView) v.findViewById(R.id.runtype_label);
                    targetPaceTextView = (TextView) v.findViewById(R.id.target_pace_label);
                    lapCells = (LinearLayout) v.findViewById(R.id.lap_cells);
                    textViewEditButton = (TextView) v.findViewById(R.id.textview_edit_button);
                    
                }
                
            }
            
            /**
             * Binds one entry to the holder's views: the summary columns, the sync indicators and
             * the click handlers, plus the plan details and laps in the expanded layout. Text,
             * visibility and listeners are set on every call, so nothing carries over from
             * whatever row a recycled view showed before.
             */
            void configure(int nViewType, final MARun run, int idx, final ActivityListAdapter adapter)
            {
                
                dateTextView.setText(DateUtility.stringFromDate(run.date, "d/MM/yy"));
                
                // Rest entries have no distance, time or pace, so those columns show the rest
                // label and dashes.
                if (run.isRest == true)
                {
                    distanceTextView.setText(R.string.Rest);
                    timeTextView.setText("-");
                    paceTextView.setText("-");
                }
                else
                {
                    // Distance is truncated to whole metres before formatting.
                    distanceTextView.setText(getDistanceString((int) run.distanceInMeters));
                    timeTextView.setText(getTimeString(run.timeInSeconds));
                    paceTextView.setText(getPaceString(run.paceInSecondsPerKm));
                }
                
                // setup cloud button and loading indicator
                if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done)
                {
                    
                    // user is logged in
                    if (run.syncState == MARun.SyncState.kSyncState_Uploading)
                    {
                        // An upload in progress shows the spinner in place of the cloud button.
                        // Each branch sets both indicators, because a recycled row may have had
                        // either one visible.
                        cloudButton.setVisibility(View.GONE);
                        loadingIndicator.setVisibility(View.VISIBLE);
                        
                        if (nViewType == CELL_TYPE_SELECTED)
                            textViewEditButton.setVisibility(View.VISIBLE);
                        
                    }
                    else if (run.syncState == MARun.SyncState.kSyncState_Online)
                    {
                        // Already online: no upload is needed, so neither indicator shows.
                        cloudButton.setVisibility(View.GONE);
                        loadingIndicator.setVisibility(View.GONE);
                        
                        if (nViewType == CELL_TYPE_SELECTED)
                            textViewEditButton.setVisibility(View.VISIBLE);
                        
                    }
                    else
                    {
                        // Entries that are neither online nor uploading get the cloud button, so
                        // the user can start an upload, and their edit button is hidden.
                        cloudButton.setVisibility(View.VISIBLE);
                        loadingIndicator.setVisibility(View.GONE);
                        
                        if (nViewType == CELL_TYPE_SELECTED)
                            textViewEditButton.setVisibility(View.GONE);
                        
                    }
                    
                }
                else
                {
                    
                    // Without an auth token and a finished login, neither sync indicator is shown,
                    // and the edit button stays available.
                    cloudButton.setVisibility(View.GONE);
                    loadingIndicator.setVisibility(View.GONE);
                    
                    if (nViewType == CELL_TYPE_SELECTED)
                        textViewEditButton.setVisibility(View.VISIBLE);
                    
                }
                
                // Rests never show the expanded edit button, whichever branch ran above; a rest
                // opens its own editor from a tap on the compact row instead.
                if (nViewType == CELL_TYPE_SELECTED && run.isRest == true)
                {
                    textViewEditButton.setVisibility(View.GONE);
                }
                
                // set listener for cloud button
                cloudButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        // Chooses the upload call by entry type, then redraws so the row reflects
                        // whatever sync state the worker has set.
                        if (run.isRest == true)
                        {
                            sharedWorker.postRest(run);
                        }
                        else
                        {
                            sharedWorker.postRun(run);
                        }
                        
                        adapter.notifyDataSetChanged();
                    }
                });
                
                // In the compact layout a tap on the row body opens the matching editor; in the
                // expanded layout it collapses the row instead.
                if (nViewType == CELL_TYPE_NORMAL)
                {
                    container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            
                            if (run.isRest == false)
                            {
                                Intent intent = new Intent(getActivity(), ActivityLogARun.class);
                                
                                // For runs, the worker is told the run's date through
                                // refreshCurrentDayForRun before the run editor opens; rests skip
                                // this step.
                                sharedWorker.refreshCurrentDayForRun(run.date);
                                
                                intent.putExtra("run", run);
                                intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivityEdit);
                                startActivity(intent);
                                // The slide animation is set right after starting the editor,
                                // since overridePendingTransition applies to the transition just
                                // requested.
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                            else
                            {
                                Intent intent = new Intent(getActivity(), ActivityLogARest.class);
                                intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromActivityEdit);
                                intent.putExtra("run", run);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                            
                        }
                    });
                }
                else
                {
                    container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Clears the selection and redraws, which returns this row to the
                            // compact layout.
                            selectedIndex = -1;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                
                // setup expanded view
                if (nViewType == CELL_TYPE_SELECTED)
                {
                    
                    // set listener for edit button
                    textViewEditButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            
                            // Edit from the expanded row always opens the run editor; rest rows
                            // never reach it because their button is hidden above. Unlike the
                            // compact-row tap, it does not call refreshCurrentDayForRun first.
                            Intent intent = new Intent(getActivity(), ActivityLogARun.class);
                            intent.putExtra("run", run);
                            intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivityEdit);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    });
                    
                    // Run type and target pace appear only for runs linked to a planned menu. Each
                    // line is hidden when its text is null or empty, which also clears any value
                    // left in a recycled view.
                    if (run.plannedRunMenuCode != null)
                    {
                        
                        // set run type
                        String runTypeString = getRunTypeString(run);
                        
                        if (runTypeString != null && !runTypeString.equals(""))
                        {
                            runTypeTextView.setVisibility(View.VISIBLE);
                            runTypeTextView.setText(runTypeString);
                        }
                        else
                        {
                            runTypeTextView.setVisibility(View.GONE);
                        }
                        
                        // set target pace
                        String targetPaceString = getTargetPaceString(run);
                        
                        if (targetPaceString != null && !targetPaceString.equals(""))
                        {
                            targetPaceTextView.setVisibility(View.VISIBLE);
                            targetPaceTextView.setText(targetPaceString);
                        }
                        else
                        {
                            targetPaceTextView.setVisibility(View.GONE);
                        }
                        
                    }
                    else
                    {
                        
                        runTypeTextView.setVisibility(View.GONE);
                        targetPaceTextView.setVisibility(View.GONE);
                    }
                    
                    // add lap cells
                    addLapCells(lapCells, run.laps);
                    
                }
                
            }
            
            /**
             * Lap rows are rebuilt from scratch on each bind. removeAllViews must come first,
             * because a recycled expanded row still holds the previous run's laps; a null or empty
             * lap list leaves the container empty.
             */
            private void addLapCells(LinearLayout lapCellsContainer, ArrayList<MALap> laps)
            {
                
                lapCellsContainer.removeAllViews();
                
                if (laps != null && laps.size() > 0)
                {
                    
                    for (int idx = 0; idx < laps.size(); idx++)
                    {
                        
                        MALap lap = laps.get(idx);
                        
                        // Each lap gets its own inflated row showing its 1-based number, its
                        // distance and its time, formatted the same way as the main row.
                        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_activity_lap_cell,
                                                                                                                         null);
                        
                        ((TextView) view.findViewById(R.id.index_label)).setText("" + (idx + 1));
                        ((TextView) view.findViewById(R.id.distance_label)).setText(getDistanceString((int) lap.distanceInMeters));
                        ((TextView) view.findViewById(R.id.time_label)).setText(getTimeString(lap.timeInSeconds));
                        
                        lapCellsContainer.addView(view);
                        
                    }
                    
                }
                
            }
            
            /**
             * Turns metres into a two-decimal string in the worker's unit, truncating rather than
             * rounding; zero shows as -.- in either unit.
             */
            private String getDistanceString(int distInM)
            {
                
                String distanceString;
                
                if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
                {
                    if (distInM == 0)
                    {
                        
                        distanceString = "-.-";
                        
                    }
                    else
                    {
                        
                        // Mile example: 5000 m / 1609.344 gives 3.1069 mi; times 100 and cast to
                        // int gives 310, printed as 3.10.
                        double distMile = distInM / 1609.344f;
                        int distMileNormInt = (int) (100 * distMile);
                        
                        distanceString = String.format("%d.%02d", distMileNormInt / 100, distMileNormInt % 100);
                        
                    }
                }
                else
                {
                    
                    if (distInM == 0)
                    {
                        
                        distanceString = "-.-";
                        
                    }
                    else
                    {
                        
                        // Kilometre example: 5432 m gives 5 km with 432 m left over, and 432 / 10
                        // gives 43 hundredths, printed as 5.43.
                        int distInKm = distInM / 1000;
                        int distInMOnly = distInM % 1000;
                        int distIn100m = distInMOnly / 100;
                        int distIn10m = distInMOnly / 10;
                        
                        distanceString = String.format("%d.%02d", distInKm, distIn10m);
                    }
                    
                }
                
                return distanceString;
                
            }
            
            private String getTimeString(double timeInSeconds)
            {
                
                int timeInSecondsInt;
                int timeInHour, timeInMin, timeInSec;
                String timeString;
                
                // Rounds to the nearest second, then splits the total into hours, minutes and
                // seconds. For example, 3725.6 s becomes 3726 s, which is 1 h with 126 s left, or
                // 2 min 6 s, printed as 1:02:06. 59.4 s prints as 0:59.
                timeInSecondsInt = (int) (0.5 + timeInSeconds);
                timeInHour = timeInSecondsInt / 3600;
                timeInSecondsInt = timeInSecondsInt % 3600;
                timeInMin = timeInSecondsInt / 60;
                timeInSec = timeInSecondsInt % 60;
                
                if (timeInHour == 0)
                {
                    // A time that rounds to zero, such as 0.3 s, shows as --:-- rather than 0:00.
                    if (timeInMin == 0 && timeInSec == 0)
                    {
                        timeString = "--:--";
                    }
                    else
                    {
                        timeString = String.format("%d:%02d", timeInMin, timeInSec);
                    }
                }
                else
                {
                    timeString = String.format("%d:%02d:%02d", timeInHour, timeInMin, timeInSec);
                }
                
                return timeString;
                
            }
            
            
            /**
             * Pace is stored per kilometre and converted to per mile when that unit is set,
             * rounding to the nearest second; zero shows as --:--.
             */
            private String getPaceString(double paceInSecondsPerKm)
            {
                String paceString;
                
                if (paceInSecondsPerKm == 0)
                {
                    paceString = "--:--";
                }
                else
                {
                    
                    if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)
                    {
                        
                        // Example: 300 s/km times 1.609344 is 482.8; adding 0.5 and casting gives
                        // 483 s, printed as 8:03 per mile. In kilometres the same 300 prints as
                        // 5:00.
                        int paceInSecondsPerMile = (int) ((1.609344 * paceInSecondsPerKm) + 0.5);
                        int paceInMin = paceInSecondsPerMile / 60;
                        int paceInSec = paceInSecondsPerMile % 60;
                        paceString = String.format("%d:%02d", paceInMin, paceInSec);
                        
                    }
                    else
                    {
                        
                        int paceInSecondsPerKmInt = (int) (paceInSecondsPerKm + 0.5);
                        int paceInMin = paceInSecondsPerKmInt / 60;
                        int paceInSec = paceInSecondsPerKmInt % 60;
                        paceString = String.format("%d:%02d", paceInMin, paceInSec);
                        
                    }
                    
                }
                return paceString;
            }
            
            /**
             * Builds a title from the planned distance followed by the menu name, or just the name
             * when no planned distance is set. It returns an empty string when the worker has no
             * plan or the menu code is unknown, and the caller then hides the line.
             */
            private String getRunTypeString(MARun run)
            {
                String menuCode = run.plannedRunMenuCode;
                double distanceInMeters = run.plannedRunDistanceInMetres;
                
                String titleString = "";
                
                MAPlan plan = sharedWorker.plan;
                
                if (plan != null)
                {
                    if (plan != null && plan.menus != null && menuCode != null)
                    {
                        
                        // Menus are looked up in the plan's map by the run's planned menu code; a
                        // missing entry leaves the title empty.
                        MAMenu menu = plan.menus.get(menuCode);
                        
                        if (menu != null)
                        {
                            
                            boolean isCombined = false;
                            
                            // The F/C menu code makes the worker format the distance in its
                            // combined form.
                            if (menuCode.equals("F/C"))
                            {
                                isCombined = true;
                            }
                            
                            // The planned distance is formatted by the worker, so its unit and
                            // precision follow the worker's rules, not this holder's
                            // getDistanceString.
                            if (distanceInMeters > 0)
                            {
                                
                                String distanceString = sharedWorker.getDistanceString(distanceInMeters, isCombined, false);
                                titleString = String.format("%s %s", distanceString, menu.name);
                                
                            }
                            else
                            {
                                
                                titleString = String.format("%s", menu.name);
                                
                            }
                            
                        }
                        
                    }
                }
                
                return titleString;
            }
            
            /**
             * Target pace text depends on how many planned paces the worker has for the run's
             * date. One pace, two paces or four paces each get their own formatting. Any other
             * count, or no list at all, yields null, and the caller hides the line.
             */
            private String getTargetPaceString(MARun run)
            {
                List<Integer> paces = sharedWorker.getPlannedPacesFor(run.date);
                
                String targetPaceString = null;
                
                if (paces != null)
                {
                    if (run.plannedRunMenuCode != null)
                    {
                        
                        // A single pace goes to getPaceString, while two or four paces go to the
                        // getPaceStringFrom overloads, all with the same trailing true flag.
                        if (paces.size() == 1)
                        {
                            // The Integer paces are unboxed and widened to double for the worker's
                            // formatters.
                            double paceInSecondsPerKm = ((double) paces.get(0));
                            targetPaceString = sharedWorker.getPaceString(paceInSecondsPerKm, true);
                        }
                        else if (paces.size() == 2)
                        {
                            double paceInSecondsPerKm1 = ((double) paces.get(0));
                            double paceInSecondsPerKm2 = ((double) paces.get(1));
                            targetPaceString = sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2, true);
                        }
                        else if (paces.size() == 4)
                        {
                            double paceInSecondsPerKm1 = ((double) paces.get(0));
                            double paceInSecondsPerKm2 = ((double) paces.get(1));
                            double paceInSecondsPerKm3 = ((double) paces.get(2));
                            double paceInSecondsPerKm4 = ((double) paces.get(3));
                            targetPaceString = sharedWorker.getPaceStringFrom(paceInSecondsPerKm1,
                                                                             paceInSecondsPerKm2,
                                                                             paceInSecondsPerKm3,
                                                                             paceInSecondsPerKm4,
                                                                             true);
                        }
                        
                    }
                }
                
                return targetPaceString;
            }
            
        }
    }
    
}
