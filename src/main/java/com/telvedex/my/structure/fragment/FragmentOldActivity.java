/*
 * Lists the user's recorded runs, merged from the local and online run collections held by the
 * application's SharedWorker and sorted, one row per run. Each onResume calls loadActivityData,
 * which rebuilds runArray and installs a new ActivityListAdapter. The adapter picks one of two row
 * layouts by comparing the position with selectedIndex and leaves all binding to ItemHolder.
 * ItemHolder formats date, distance, time, pace, plan title and target pace, and shows sync state
 * through the cloud button or a progress bar. A cloud tap reaches cloudButtonAction, which posts
 * the run through SharedWorker and redraws the list.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.AppDataManager;
import com.telvedex.my.library.LayoutAdjuster;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.LocalizationSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentOldActivity extends Fragment {
    private static final String TAG = "ActivityFragment";

    /**
     * Bundle key under which newInstance stores the string argument and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";

    private View fragmentView;
    private Context context;

    private String mParam1;

    private ListView activityListView;

    ActivityListAdapter adapter;

    /**
     * View type codes returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, which is 0 and 1 here.
     */
    private static int SELECTED_ROW = 0;
    private static int NORMAL_ROW = 1;

    private boolean alreadyAdjusted = false;

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that built it;
     * getView uses it to defer row scaling.
     */
    private Handler mHandler = new Handler();

    public BroadcastReceiver timerUpdateReceiver;
    public BroadcastReceiver locationUpdateReceiver;

    private ArrayList<MARun> runArray;

    /**
     * When this is true, loadActivityData compares list sizes before and after a reload and sets
     * stopLoadingOldPost if nothing was added.
     */
    private boolean loadingOldPost = false;
    private boolean stopLoadingOldPost = false;

    /**
     * Position of the row drawn with the selected layout; at -1 no position matches, so every row
     * uses the normal layout.
     */
    private int selectedIndex = -1;

    /**
     * When true, non-rest rows show the arrow button and hide the cloud button; read on every
     * bind.
     */
    private boolean isEditing = false;

    private SharedWorker sharedWorker;

    /**
     * Puts param1 into the arguments bundle so it is still there when the system re-creates the
     * fragment with the empty constructor.
     */
    public static FragmentOldActivity newInstance(String param1) {
        FragmentOldActivity fragment = new FragmentOldActivity();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentOldActivity() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_activity, container, false);
        fragmentView = view;

        // Kept so loadActivityData can set the adapter; onResume runs after onCreateView, so it is
        // set by then.
        activityListView = (ListView) fragmentView.findViewById(R.id.activity_listview);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so runs recorded or synced while the fragment was hidden appear.
        loadActivityData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The sharedWorker field is fetched only on the first attach; a ClassCastException
            // from the MAApplication cast is rethrown with the activity's description in the
            // message.
            context = activity;
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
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

        // Only locationUpdateReceiver is unregistered here, through the manager of the hosting
        // activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdateReceiver);
    }

    private void loadActivityData() {

        // Size before the reload, used below to tell whether the reload produced any new runs.
        int oldSize = 0;
        if (runArray != null) {
            oldSize = runArray.size();
        }

        // A new list replaces the old one, so the adapter built below never shares a list with an
        // earlier adapter.
        runArray = new ArrayList<MARun>();

        // This local copy, read from the activity's application, shadows the field of the same
        // name for the rest of the method.
        SharedWorker sharedWorker = ((MAApplication) getActivity().getApplication()).sharedWorker;

        // Local runs are added before online runs, and the two lists are concatenated as they are,
        // with no removal of duplicates here.
        runArray.addAll(sharedWorker.runArrayLocal);
        runArray.addAll(sharedWorker.runArrayOnline);

        // Order comes from MARun.compareTo; Collections.sort is stable, so runs that compare equal
        // keep local-before-online order.
        Collections.sort(runArray, new Comparator<MARun>() {
            @Override
            public int compare(MARun lhs, MARun rhs) {
                return lhs.compareTo(rhs);
            }
        });

        // check stop loading more if activity size is same
        if (loadingOldPost == true) {
            // For example, 20 runs before and 20 after a reload while loadingOldPost is set means
            // no older runs arrived, so further loading is stopped.
            if (oldSize == runArray.size()) {
                stopLoadingOldPost = true;
            }
        }

        // set ListView
        adapter = new ActivityListAdapter();
        activityListView.setAdapter(adapter);

        activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Reads the fragment's runArray directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    public class ActivityListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return runArray.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so ids are not stable across reloads or sorting.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return runArray.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView recycle selected and normal rows separately, so a recycled
            // view always has the layout its type asks for.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (selectedIndex == position) {
                return SELECTED_ROW;
            }
            return NORMAL_ROW;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View v = view;
            int nViewType = getItemViewType(position);

            ItemHolder holder;

            // Only a new view is inflated, given a holder and scheduled for scaling; recycled
            // views keep what was set up here.
            if (v == null) {

                if (nViewType == SELECTED_ROW) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_activity_selected_old, null);
                } else {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.cell_activity_normal_old, null);
                }
                holder = new ItemHolder();
                holder.init(v, nViewType);

                final ViewGroup vGroup = (ViewGroup)v;
                v.setTag(holder);

                // Posted rather than run at once, and only for freshly inflated rows, so a
                // recycled row is never scaled a second time.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LayoutAdjuster.sharedInstance().fitToScreen(vGroup.getContext(), vGroup,
                                AppDataManager.sharedInstance().getXRate(vGroup.getContext()),
                                AppDataManager.sharedInstance().getYRate(vGroup.getContext()),
                                AppDataManager.sharedInstance().getWRate(vGroup.getContext()),
                                AppDataManager.sharedInstance().getHRate(vGroup.getContext()));
                    }
                });

                v.setTag(holder);

            } else {
                // Safe to reuse because ListView hands back only views of the same view type, so
                // the holder's fields match this layout.
                holder = (ItemHolder)v.getTag();
            }

            // Rebinds every time because a recycled row may have been showing a different run at a
            // different position.
            holder.configure(nViewType, (MARun) getItem(position), position, this);

            return v;
        }
    }

    /**
     * Caches one row's child views and records which run, position and view type the row is
     * currently showing.
     */
    private class ItemHolder {

        int cellIdx;
        MARun cellRun;
        int viewType;

        TextView dateTextView;
        TextView distanceTextView;
        TextView timeTextView;
        TextView paceTextView;
        TextView planTextView;
        TextView targetPaceTextView;

        ImageButton cloudButton;
        ImageButton arrowButton;
        ProgressBar loadingProgressBar;
        TextView separator;

        /**
         * Both row layouts need each of these ids; a missing one leaves the field null and
         * showRunInfo would throw when it sets text or visibility.
         */
        void init(View v, int nViewType) {
            dateTextView = (TextView)v.findViewById(R.id.activity_cell_date_textview);
            distanceTextView = (TextView)v.findViewById(R.id.activity_cell_distance_textview);
            timeTextView = (TextView)v.findViewById(R.id.activity_cell_time_textview);
            paceTextView = (TextView)v.findViewById(R.id.activity_cell_pace_textview);
            cloudButton = (ImageButton)v.findViewById(R.id.activity_cell_sync_imageview);
            arrowButton = (ImageButton)v.findViewById(R.id.activity_cell_arrow_button);
            loadingProgressBar = (ProgressBar)v.findViewById(R.id.activity_cell_loading_progressbar);
            separator = (TextView)v.findViewById(R.id.separator);
            planTextView = (TextView)v.findViewById(R.id.activity_cell_plan_distance_textview);
            targetPaceTextView = (TextView)v.findViewById(R.id.activity_cell_target_pace_textview);
        }

        void configure(int nViewType, MARun run, final int idx, final ActivityListAdapter adapter) {

            // Set before showRunInfo, which reads cellRun for all its text.
            cellIdx = idx;
            cellRun = run;
            viewType = nViewType;

            // The listener is replaced on each bind and captures idx, so a tap acts on the
            // position the row shows now, not the one it first showed.
            cloudButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cloudButtonAction(idx);
                }
            });

            showRunInfo();

            // This runs after showRunInfo: edit mode hides the cloud button chosen there, and
            // otherwise it stays as chosen. Edit mode never applies to rest rows.
            if (isEditing == true && run.isRest == false) {
                showEditButton();
            } else {
                hideEditButton();
            }

            // The first row hides its separator but keeps its space, since INVISIBLE still takes
            // up layout room.
            if (idx == 0) {
                separator.setVisibility(View.INVISIBLE);
            } else {
                separator.setVisibility(View.VISIBLE);
            }
        }

        void showRunInfo() {

            // The date is formatted by the shared formatter, then shortened by SharedWorker for
            // display.
            String normalDayString = SharedWorker.sharedDateFormatter().format(cellRun.date);

            dateTextView.setText(sharedWorker.getShortDateString(normalDayString));

            // Distance is truncated to whole metres before formatting.
            double distance = cellRun.distanceInMeters;
            String distanceString = getDistanceString((int) distance);
            distanceTextView.setText(distanceString);

            String timeString = getTimeString(cellRun.timeInSeconds);
            timeTextView.setText(timeString);

            String paceString = getPaceString(cellRun.paceInSecondsPerKm);
            paceTextView.setText(paceString);

            // Rest rows replace the figures set above with the Rest label and dashes; other rows
            // keep them.
            if (cellRun.isRest) {

                distanceTextView.setText(R.string.Rest);
                timeTextView.setText("-");
                paceTextView.setText("-");

            } else {

                distanceTextView.setText(distanceString);
                timeTextView.setText(timeString);
                paceTextView.setText(paceString);
            }

            // Sync state is shown only when signed in: uploading shows the spinner, online shows
            // neither, and any other state shows the cloud button for a manual upload.
            if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                if (cellRun.syncState == MARun.SyncState.kSyncState_Uploading) {
                    cloudButton.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.VISIBLE);

                } else if (cellRun.syncState == MARun.SyncState.kSyncState_Online) {
                    cloudButton.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);

                } else {
                    cloudButton.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                }
            } else {
                // not sign in
                cloudButton.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
            }

            // Paces are looked up for the run's date but used only when the run has a planned menu
            // code.
            ArrayList<Integer> paces = sharedWorker.getPlannedPacesFor(cellRun.date);
            if (cellRun.plannedRunMenuCode != null) {
                planTextView.setVisibility(View.VISIBLE);
                targetPaceTextView.setVisibility(View.VISIBLE);

                String runTypeString = getRunTypeString();
                planTextView.setText(runTypeString);

                String targetPaceString = null;

                // One pace gives a single value, two give a range and four give the four-value
                // form; a null list or any other count, such as three, leaves the target pace
                // hidden.
                if (paces != null) {
                    if (paces.size() == 1) {
                        double pace0 = paces.get(0);
                        targetPaceString = sharedWorker.getPaceString(pace0, true);

                    } else if (paces.size() == 2) {
                        double pace0 = paces.get(0);
                        double pace1 = paces.get(1);
                        targetPaceString = sharedWorker.getPaceStringFrom(pace0, pace1, true);

                    } else if (paces.size() == 4) {
                        double pace0 = paces.get(0);
                        double pace1 = paces.get(1);
                        double pace2 = paces.get(2);
                        double pace3 = paces.get(3);
                        targetPaceString = sharedWorker.getPaceStringFrom(pace0, pace1, pace2, pace3, true);
                    }
                }

                if (targetPaceString != null) {
                    targetPaceTextView.setText(targetPaceString);
                } else {
                    targetPaceTextView.setVisibility(View.GONE);
                }
            } else {
                planTextView.setVisibility(View.GONE);
                targetPaceTextView.setVisibility(View.GONE);
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the cloud button's space, so the row layout does not
         * shift in edit mode.
         */
        void showEditButton() {
            arrowButton.setVisibility(View.VISIBLE);
            cloudButton.setVisibility(View.INVISIBLE);
        }

        void hideEditButton() {
            arrowButton.setVisibility(View.INVISIBLE);
        }

        /**
         * Zero metres shows "-.-" in either unit. Miles: 3911 m / 1609.344 = 2.430, times 100
         * truncates to 243, printed "2.43" plus the localized mile label. Kilometres: 5678 m gives
         * 5 km and 678 m, whose hundreds digit 6 prints "5.6" plus the km label; both paths
         * truncate rather than round.
         */
        private String getDistanceString(int distInM) {
            String distanceString;

            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {

                if (distInM == 0) {
                    distanceString = "-.-";

                } else {
                    double distMile = (double) distInM / 1609.344f;
                    int distMileNormInt = (int) (distMile * 100.0); // 2.43 mile -> 243

                    distanceString = String.format("%d.%02d%s", distMileNormInt / 100, distMileNormInt % 100, LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.mi), ""));
                }

            } else {

                if (distInM == 0) {
                    distanceString = "-.-";

                } else {
                    int distInKm = distInM / 1000;
                    int distInMOnly = distInM % 1000;
                    int distIn100m = distInMOnly / 100;

                    distanceString = String.format("%d.%1d%s", distInKm, distIn100m, LocalizationSystem.sharedLocalSystem().localizedStringForKey(getString(R.string.Km), ""));
                }
            }

            return distanceString;
        }

        /**
         * Rounds to the nearest second, then splits into hours, minutes and seconds. For example,
         * 3725.6 s becomes 3726, so 1 hour and 126 s, giving "1:02:06"; 59.4 s gives "0:59";
         * anything under half a second gives "--:--".
         */
        private String getTimeString(double timeInSeconds) {
            String timeString;

            int timeInSecondsInt = (int) (0.5 + timeInSeconds);
            int timeInHour = timeInSecondsInt / 3600;
            timeInSecondsInt = timeInSecondsInt % 3600;
            int timeInMin = timeInSecondsInt / 60;
            int timeInSec = timeInSecondsInt % 60;

            if (timeInHour == 0) {
                if (timeInMin == 0 && timeInSec == 0) {
                    timeString = String.format("--:--");
                } else {
                    timeString = String.format("%d:%02d", timeInMin, timeInSec);
                }
            } else {
                timeString = String.format("%d:%02d:%02d", timeInHour, timeInMin, timeInSec);
            }

            return timeString;
        }

        /**
         * Zero pace shows "--:--". Miles: 300 s/km times 1.609344 is 482.8, rounded to 483, giving
         * "8:03". Kilometres: 300 s/km rounds to 300 and gives "5:00".
         */
        private String getPaceString(double paceInSecondsPerKm) {
            String paceString;

            if (paceInSecondsPerKm == 0) {
                paceString = "--:--";

            } else {

                if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {

                    int paceInSecondsPerMile = (int) (1.609344d * paceInSecondsPerKm + 0.5d);
                    int paceInMin = paceInSecondsPerMile / 60;
                    int paceInSec = paceInSecondsPerMile % 60;
                    paceString = String.format("%d:%02d", paceInMin, paceInSec);

                } else {
                    int paceInSecondsPerKmInt = (int) (0.5d + paceInSecondsPerKm);
                    int paceInMin = paceInSecondsPerKmInt / 60;
                    int paceInSec = paceInSecondsPerKmInt % 60;
                    paceString = String.format("%d:%02d", paceInMin, paceInSec);
                }
            }

            return paceString;
        }

        /**
         * Returns an empty string when there is no plan, no menu map, no menu code or no menu for
         * the code. Otherwise it is the menu name, prefixed by the planned distance when that is
         * above zero.
         */
        private String getRunTypeString() {

            String menuCode = cellRun.plannedRunMenuCode;
            double distanceInMeters = cellRun.plannedRunDistanceInMetres;

            String titleString = "";

            MAPlan plan = sharedWorker.plan;

            if (plan != null && plan.menus != null && menuCode != null) {
                MAMenu menu = plan.menus.get(menuCode);

                if (menu != null) {
                    boolean isCombined = false;
                    // Only the exact code "F/C" is passed to SharedWorker's distance formatter as
                    // combined.
                    if (menuCode.equals("F/C")) {
                        isCombined = true;
                    }

                    if (distanceInMeters > 0) {
                        String distanceString = sharedWorker.getDistanceString(distanceInMeters, isCombined, false);
                        titleString = String.format("%s %s", distanceString, menu.name);
                    } else {
                        titleString = String.format("%s", menu.name);
                    }
                }
            }

            return titleString;
        }
    }

    /**
     * The bounds check covers a tap that arrives after runArray was replaced by a shorter list.
     * Rest rows go to postRest, all others to postRun, and the list is then redrawn so each row
     * rebinds and shows whatever sync state the post left on its run.
     */
    private void cloudButtonAction(int idx) {

        if (idx < runArray.size()) {
            MARun run = runArray.get(idx);
            if (run.isRest) {
                sharedWorker.postRest(run);
            } else {
                sharedWorker.postRun(run);
            }
            adapter.notifyDataSetChanged();
        }
    }

}
