/*
 * Shows a training plan as a scrollable day-by-day list split into phase sections, with a summary
 * header above it. initDayModels expands the plan's planned runs into one row per calendar day,
 * starts a new section at each phase change, attaches logged runs and marks today and tomorrow.
 * The nested adapter turns those sections into flat list positions and builds phase headers and
 * day cells on demand. Summary texts come from the shared request model. Two local broadcasts,
 * registered in onCreate and removed in onDestroy, trigger rebuilding; dayArray and phaseCodeArray
 * are shared state whose indexes must stay in step.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.AmazingAdapter;
import com.telvedex.my.library.AmazingListView;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPhase;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.IndexPath;

import java.util.ArrayList;
import java.util.Date;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link FragmentPreviewPlan#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentPreviewPlan extends Fragment {

    private static final String TAG = "PlanFragment";
    private static final String ARG_PARAM1 = "param1";

    /**
     * Set from getActivity() in onCreateView; it is used there to reach the application object.
     */
    private Context context;

    AmazingListView lsComposer;
    /**
     * Taken from the MAApplication instance on the first onCreateView and kept across view
     * recreations. It supplies the plans, the logged runs, the distance unit and the formatting
     * helpers.
     */
    private SharedWorker sharedWorker;

    /**
     * Picks previewPlan over plan wherever a plan is read, and hides the logged-run indicator in
     * day cells.
     */
    private boolean isPreview = true;
    PlanComposerAdapter adapter;
    private View fragmentView;
    /**
     * One inner list per phase section, each holding that section's day rows in date order. The
     * adapter maps flat list positions onto it.
     */
    private ArrayList<ArrayList<MADay>> dayArray;
    /**
     * Phase code for each section, at the same index as the matching dayArray entry; getSections
     * reads both by section number.
     */
    private ArrayList<String> phaseCodeArray;
    /**
     * Section whose phase description is expanded, or -1 when none is; at most one is open at a
     * time.
     */
    private int selectedPhaseNumber = -1;


    /**
     * Filled by initDayModels: the number of logged runs merged into rows that are not in the
     * future, and their summed distanceInMeters.
     */
    private int totalRunsAlready;
    /**
     * Set only when the last plan day has passed and no row matched today.
     */
    private boolean isPlanExpired;
    private double totalDistancesAlready;
    /**
     * Tells whether any row matched today's date; todayIndex is set in the same pass to that row's
     * section and row.
     */
    private boolean todayFound;

    private IndexPath todayIndex;

    /**
     * Rebuilds the rows when a preview plan arrives and refreshes the list only if the plan is not
     * expired. The summary is refreshed in either case.
     */
    private BroadcastReceiver planPreviewDidSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!updateDayModels()) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            configureSummarizeView();
        }
    };
    /**
     * Rebuilds the rows on a plan update and, unless the plan is expired, installs a fresh adapter
     * instead of notifying the old one.
     */
    private BroadcastReceiver planUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra("isPlanExpired", false);
            if (!updateDayModels()) {
                lsComposer.setAdapter(adapter = new PlanComposerAdapter());
            }

        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static FragmentPreviewPlan newInstance(String param1) {
        // The string goes into the arguments bundle under ARG_PARAM1, so the framework restores it
        // when it recreates the fragment.
        FragmentPreviewPlan fragment = new FragmentPreviewPlan();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentPreviewPlan() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are tied to the fragment's lifetime, not its view, so broadcasts that arrive
        // while the view is gone still rebuild the models.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(planUpdatedReceiver, new IntentFilter("kNotification_PlanUpdated"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(planPreviewDidSuccessReceiver, new IntentFilter("kNotification_getPlanPreviewDidFinish"));
    }

    @Override
    public void onDestroy(){
        // Pairs with the registration in onCreate, so the receivers stop getting broadcasts once
        // the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planPreviewDidSuccessReceiver);
        super.onDestroy();
    }

    /**
     * Same steps as the preview receiver, for callers that refresh directly instead of by
     * broadcast.
     */
    public void refreshPreviewPlan() {
        if (!updateDayModels()) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        configureSummarizeView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_preview_plan, container, false);

        try {
            context = getActivity();
            // Fetched only once; later view creations reuse the same instance.
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) this.context.getApplicationContext()).sharedWorker;
            }
            // Rows must be built before the adapter is created below, so its first getCount
            // already sees the sections.
            updateDayModels();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement RunFragmentInteractionListener");
        }
        LinearLayout headerContainer = (LinearLayout) view.findViewById(R.id.plan_header);
        // The fixed header stays hidden until the list reports through onHeaderViewVisible that a
        // pinned header should show.
        headerContainer.setVisibility(View.GONE);

        this.lsComposer = (AmazingListView) view.findViewById(R.id.amazinglistview_main);
        // The pinned header is inflated against the list for layout parameters but not attached to
        // it; the adapter fills it in configurePinnedHeader.
        this.lsComposer.setPinnedHeaderView(LayoutInflater.from(getActivity())
                .inflate(R.layout.item_composer_header, lsComposer, false));
        this.lsComposer.setAdapter(adapter = new PlanComposerAdapter());

        // Called by the list when its pinned header appears or disappears; it moves that header
        // view into the pinned_header frame.
        lsComposer.setListener(new AmazingListView.OnAmazingListViewListner() {
            @Override
            public void onHeaderViewVisible(boolean isVisible, int pos, View header) {
                try {
                    // The lookup goes through getView() on each call, and the catch only logs a
                    // failure, for example when the view has already been torn down.
                    LinearLayout headerContainer = (LinearLayout) FragmentPreviewPlan.this.getView().findViewById(R.id.plan_header);
                    headerContainer.setVisibility(isVisible ? View.VISIBLE :View.GONE);

                    FrameLayout pinnedHeader = (FrameLayout) FragmentPreviewPlan.this.getView().findViewById(R.id.pinned_header);
                    // Clears the frame first, because a view can only have one parent and the
                    // frame shows exactly one header.
                    pinnedHeader.removeAllViews();
                    pinnedHeader.addView(header);
                } catch ( Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        fragmentView = view;
        // Runs after fragmentView is stored, since configureSummarizeView reads its text views
        // from it.
        configureSummarizeView();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Fills the summary header from the request model and the preview plan, and does nothing until
     * sharedWorker is set.
     */
    private void configureSummarizeView() {
        if (sharedWorker != null) {
            PlanRequestModel model = SharedWorker.planRequestModel();
            MAPlan plan = sharedWorker.previewPlan;
            // Shown as hours, minutes and seconds: for example, 3725 seconds gives 1 hour, 2
            // minutes and 5 seconds, shown as 1:02:05.
            int time = plan.predictedTimeInSeconds;
            ((TextView)fragmentView.findViewById(R.id.prediction)).setText(String.format("%d:%02d:%02d", time / 3600, (time % 3600) / 60, (time % 60)));
            ((TextView)fragmentView.findViewById(R.id.runs_per_week)).setText("" + model.numOfRuns);
            ((TextView)fragmentView.findViewById(R.id.pace)).setText("");
            // The race name is uppercased and joined between the two localized title strings.
            String planTitle = getString(R.string.YOUR) + model.raceStringFromRaceType(model.raceType).toUpperCase() + getString(R.string.PLAN);
            ((TextView)fragmentView.findViewById(R.id.plan_title)).setText(planTitle);
            // The pace field is cleared beforehand, so an intensity not listed here leaves it
            // empty.
            switch (model.intensity) {
                case kTrainingIntensity_Mild:
                    ((TextView)fragmentView.findViewById(R.id.pace)).setText(R.string.Mild);
                    break;
                case kTrainingIntensity_Promising:
                    ((TextView)fragmentView.findViewById(R.id.pace)).setText(R.string.Average);
                    break;
                case kTrainingIntensity_Difficult:
                    ((TextView)fragmentView.findViewById(R.id.pace)).setText(R.string.Hard);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns whether the plan is expired. Callers refresh or replace the adapter only when it is
     * not.
     */
    public boolean updateDayModels() {
        return initDayModels();
    }

    private boolean initDayModels() {
        // When there is no plan or no event date, nothing is rebuilt: dayArray, phaseCodeArray and
        // the run totals keep their earlier values and false is returned.
        MAPlan plan = isPreview ? sharedWorker.previewPlan : sharedWorker.plan;
        isPlanExpired = false;

        if (plan != null && plan.eventDate != null) {

            phaseCodeArray = new ArrayList<String>(10);
            // The first and last planned runs set the date range, so plannedRuns must hold at
            // least one entry here.
            Date startDay = plan.plannedRuns.get(0).date;
            Date endDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1).date;

            // For example, if daysBetween returns 2 for the two bounds, three rows are built.
            int totalDays = (int)DateUtility.daysBetween(startDay, endDay) + 1;

            dayArray = new ArrayList<ArrayList<MADay>>(totalDays);

            // "none" marks that no phase has been seen yet; the first real phase code replaces it
            // without closing a section.
            String currentPhaseCode = "none";
            int currentPhaseIndex = 0;

            // Today and tomorrow are compared as yyyy-MM-dd strings, so only the calendar day
            // matters for those two flags.
            Date today = new Date();
            Date tomorrow = DateUtility.tomorrow();
            String todayString = DateUtility.stringFromDate(today, "yyyy-MM-dd");
            String tomorrowString = DateUtility.stringFromDate(tomorrow, "yyyy-MM-dd");
            // Reset on every rebuild so the flags and totals reflect only the current plan and run
            // lists.
            todayFound = false;
            boolean tomorrowFound = false;
            boolean needRegisterTodayIndex = false;
            totalRunsAlready = 0;
            totalDistancesAlready = 0;

            // Days are counted from the first to the last planned run, both included. If all runs
            // share one date, totalDays is 1 and that date gets the only row.
            for (int i = 0; i < totalDays; i ++) {
                boolean phaseChanged = false;
                // Each row's date is startDay moved forward by its offset i.
                Date thisDay = (i == 0)?startDay:DateUtility.dayAfterNDays(i, startDay);
                String thisDayString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");

                MADay day;
                // All planned runs whose dateString matches are collected, but only the first one
                // becomes the row; others on the same date are not shown.
                ArrayList<MADay> rowsMatchingPredicate = new ArrayList<>();
                for (int idx = 0; idx < plan.plannedRuns.size(); idx ++) {
                    MADay plannedRunDay = plan.plannedRuns.get(idx);
                    if (thisDayString.equals(plannedRunDay.dateString)) {
                        rowsMatchingPredicate.add(plannedRunDay);
                    }
                }
                // A day with no planned run gets a filler rest row with menu code "R". It inherits
                // the current phase, so gaps stay inside the section of the run before them.
                if (rowsMatchingPredicate.size() == 0) {
                    day = new MADay();
                    day.date = thisDay;
                    day.dateString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");
                    day.phaseIndex = currentPhaseIndex;
                    day.phaseCode = currentPhaseCode;
                    day.menuCode = "R";
                } else {
                    day = rowsMatchingPredicate.get(0);
                    // A new code closes the running section. Its code is stored and the next row
                    // opens a new section; the first real code after "none" only starts tracking.
                    if (!currentPhaseCode.equals(day.phaseCode)) {
                        if (!currentPhaseCode.equals("none")) {
                            phaseCodeArray.add(currentPhaseCode);
                            currentPhaseIndex ++;
                            phaseChanged = true;
                        }
                        currentPhaseCode = day.phaseCode;
                    }
                    day.phaseIndex = currentPhaseIndex;
                }

                // Offset from startDay, counting across all sections.
                day.index = i;

                ArrayList<MARun> rowsMatchingRunsPredicate = new ArrayList<>();
                MARun run;
                // Attaches the first logged online run whose dateString matches this day. For past
                // and current days the loop below may replace it.
                for (int idx = 0; idx < sharedWorker.runArrayOnline.size(); idx ++) {
                    run = sharedWorker.runArrayOnline.get(idx);
                    if (thisDayString.equals(run.dateString)) {
                        rowsMatchingRunsPredicate.add(run);
                    }
                }
                if (rowsMatchingRunsPredicate.size() > 0) {
                    run = rowsMatchingRunsPredicate.get(0);
                    day.run = run;
                }

                // Only the first row matching today is flagged, and it gets its position recorded
                // once the row is placed in a section.
                if (!todayFound) {
                    if (thisDayString.equals(todayString)) {
                        day.isToday = true;
                        todayFound = true;
                        needRegisterTodayIndex = true;
                    }
                }

                if (!tomorrowFound) {
                    if (tomorrowString.equals(thisDayString)) {
                        day.isTomorrow = true;
                        tomorrowFound = true;
                    }
                }

                // Checked on the last row only: the plan is expired when today's date was never in
                // range and the last day lies before now.
                if (i == totalDays - 1 && !todayFound && thisDay.getTime() < today.getTime()) {
                    isPlanExpired = true;
                }

                // Compares full timestamps with the current instant. Whether today's row counts as
                // future depends on the time stored in its date.
                if ((thisDay.getTime() > today.getTime())) {
                    day.isFuture = true;
                } else {
                    // Every online run on the same date is counted toward the totals, and the last
                    // one stays on the row. Local runs are used only if no online run matched.
                    boolean runMerged = false;
                    for (MARun onlineRun: sharedWorker.runArrayOnline) {
                        if (DateUtility.isSameDate(day.date, onlineRun.date)) {
                            day.run = onlineRun;
                            runMerged = true;
                            totalRunsAlready ++;
                            totalDistancesAlready += day.run.distanceInMeters;
                        }
                    }
                    if (!runMerged) {
                        for (MARun localRun: sharedWorker.runArrayLocal) {
                            if (DateUtility.isSameDate(day.date, localRun.date)) {
                                day.run = localRun;
                                totalRunsAlready ++;
                                totalDistancesAlready += day.run.distanceInMeters;
                            }
                        }
                    }

                }

                // A phase change opens a new section holding this row. Otherwise the row joins the
                // last section, and the very first row creates section 0.
                if (phaseChanged) {
                    dayArray.add(new ArrayList<MADay>(60));
                    ArrayList<MADay> array = dayArray.get(dayArray.size() - 1);
                    array.add(day);
                    // todayIndex is stored as the section index and the row index within that
                    // section, taken right after the add.
                    if (needRegisterTodayIndex) {
                        needRegisterTodayIndex = false;
                        todayIndex = new IndexPath(dayArray.size() - 1, array.size() - 1);
                    }
                } else {
                    if (dayArray.size() == 0) {
                        dayArray.add(new ArrayList<MADay>(60));
                    }
                    ArrayList<MADay> array = dayArray.get(dayArray.size() - 1);
                    array.add(day);
                    if (needRegisterTodayIndex) {
                        needRegisterTodayIndex = false;
                        todayIndex = new IndexPath(dayArray.size() - 1, array.size() - 1);
                    }
                }
            }
            // Stores the code of the last open section. phaseCodeArray then has one entry per
            // dayArray section; if every row is "none" it holds just "none".
            phaseCodeArray.add(currentPhaseCode);
        }

        return isPlanExpired;
    }

    /**
     * Adapts the sectioned rows to a flat list: positions are counted across sections in order,
     * and each section gets a phase header.
     */
    private class PlanComposerAdapter extends AmazingAdapter {

        @Override
        public int getCount() {
            // Total rows across all sections; zero before the first rebuild.
            int res = 0;
            if (dayArray == null) {
                res = 0;
            } else {
                for (int i = 0; i < dayArray.size(); i ++) {
                    res += dayArray.get(i).size();
                }
            }
            return res;
        }

        @Override
        public PlanCellData getItem(int position) {
            if (dayArray != null) {
                // c is the flat position of the current section's first row. With section sizes 10
                // and 5, position 12 falls in section 1 at row 2.
                int c = 0;
                for (int i = 0; i < dayArray.size(); i ++) {
                    if (position >= c && position < c + dayArray.get(i).size()) {
                        MADay day = dayArray.get(i).get(position - c);

                        MAPlan plan = isPreview?sharedWorker.previewPlan:sharedWorker.plan;

                        PlanCellData data = new PlanCellData();
                        data.day = day;
                        data.plan = plan;
                        data.isPreview = isPreview;
                        // A month label is shown on the first list row and on every first day of a
                        // month.
                        if (position == 0) {
                            data.showMonthHeader = true;
                        } else {
                            if ("1".equals(DateUtility.stringFromDate(day.date, "d"))) {
                                data.showMonthHeader = true;
                            } else {
                                data.showMonthHeader = false;
                            }
                        }

                        boolean isRunLog = day.run != null;


                        // Days without a logged run are expanded when they are today or have menu
                        // code "E".
                        if (!isRunLog) {
                            if (day.isToday || itemHasSelected(i, position - c) || "E".equals(day.menuCode)) {
                                data.isExpanded = true;
                            }
                        }

                        return data;
                    }
                    c += dayArray.get(i).size();
                }
                return null;
            } else {
                return null;
            }
        }

        private boolean itemHasSelected(int section, int position) {
            boolean isSelected = false;
            return isSelected;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The list is loaded in full by initDayModels, so no extra pages are fetched here.
         */
        @Override protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // Fills the inline section header the same way configurePinnedHeader fills the pinned
            // one. The click toggles selectedPhaseNumber and then redraws.
            if (displaySectionHeader) {
                view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
                final PlanHeaderData headerData = getSections()[getSectionForPosition(position)];

                ((LinearLayout) view.findViewById(R.id.header_container)).setBackgroundColor(headerData.phaseColor);

                ((TextView) view.findViewById(R.id.header_line)).setText(headerData.titleString);
                ((TextView) view.findViewById(R.id.header_subline)).setText(headerData.termString + " " + headerData.numOfRunString);
                ((TextView) view.findViewById(R.id.header_descriptionline)).setText(headerData.phaseDescription);

                // Only the section stored in selectedPhaseNumber shows its description.
                if (selectedPhaseNumber == headerData.phaseNumber) {
                    ((TextView) view.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
                }

                ((ImageView) view.findViewById(R.id.header_show_description)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an open section closes it (-1); tapping another section opens
                        // that one and closes the previous one.
                        if (selectedPhaseNumber == headerData.phaseNumber) {
                            selectedPhaseNumber = -1;
                        } else {
                            selectedPhaseNumber = headerData.phaseNumber;
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                view.findViewById(R.id.header_container).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            // Recycled row views are reused; a new one is inflated only when the list has none to
            // give.
            if (res == null)
                res = getActivity().getLayoutInflater().inflate(R.layout.item_composer, null);

            PlanCellData cellData = getItem(position);
            configureItemView(res, cellData);
            return res;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // The label takes the month of the row after the first visible one; getItem returns
            // null past the end, which the check below handles.
            PlanCellData cellData = getItem(firstVisibleItem + 1);
            if (cellData != null && cellData.day != null && cellData.day.date != null) {
                if (FragmentPreviewPlan.this != null && FragmentPreviewPlan.this.getView() != null) {
                    TextView pinnedMonthView = (TextView) FragmentPreviewPlan.this.getView().findViewById(R.id.pinned_month);
                    if (pinnedMonthView != null) {
                        pinnedMonthView.setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());
                    }
                }
            }
        }

        @Override
        public void configurePinnedHeader(final View header, int position, int alpha) {
            // The pinned header is recomputed from the section of the given position each time the
            // list asks for it.
            final PlanHeaderData headerData = getSections()[getSectionForPosition(position)];

            ((LinearLayout) header.findViewById(R.id.header_container)).setBackgroundColor(headerData.phaseColor);

            ((TextView) header.findViewById(R.id.header_line)).setText(headerData.titleString);
            ((TextView) header.findViewById(R.id.header_subline)).setText(headerData.termString + " " + headerData.numOfRunString);
            ((TextView) header.findViewById(R.id.header_descriptionline)).setText(headerData.phaseDescription);

            if (selectedPhaseNumber == headerData.phaseNumber) {
                ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
            }

            ((ImageView) header.findViewById(R.id.header_show_description)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPhaseNumber == headerData.phaseNumber) {
                        selectedPhaseNumber = -1;
                    } else {
                        selectedPhaseNumber = headerData.phaseNumber;
                    }
                    notifyDataSetChanged();

                    // The visibility is also applied to this header directly and it is put back
                    // into the pinned_header frame, as onHeaderViewVisible does.
                    if (selectedPhaseNumber == headerData.phaseNumber) {
                        ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
                    }

                    FrameLayout pinnedHeader = (FrameLayout) FragmentPreviewPlan.this.getView().findViewById(R.id.pinned_header);
                    pinnedHeader.removeAllViews();
                    pinnedHeader.addView(header);
                }
            });

        }

        @Override
        public int getPositionForSection(int section) {
            // The section is clamped to the valid range before finding its first row. With section
            // sizes 10 and 5, section 1 or any higher value gives 10.
            if (section < 0) section = 0;
            if (section >= dayArray.size()) {
                section = dayArray.size() - 1;
            }
            int c = 0;
            for (int i = 0; i < dayArray.size(); i ++) {
                if (section == i) {
                    return c;
                }
                c += dayArray.get(i).size();
            }
            // Reached only when dayArray is empty, where the clamp leaves -1; position 0 is
            // returned.
            c = 0;
            return c;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Walks the cumulative offsets like getItem and returns -1 for a position past the
            // last row.
            int c = 0;
            for (int i = 0; i < dayArray.size(); i ++) {
                if (position >= c && position < c + dayArray.get(i).size()) {
                    return i;
                }
                c += dayArray.get(i).size();
            }
            return -1;
        }

        @Override
        public PlanHeaderData[] getSections() {
            // Headers are built anew on each call from dayArray and phaseCodeArray, so they follow
            // the latest rebuild.
            PlanHeaderData[] res = new PlanHeaderData[dayArray.size()];
            for (int section = 0; section < dayArray.size(); section ++) {
                PlanHeaderData headerData = new PlanHeaderData();
                // Colors repeat once sections outnumber them: with four colors, section 5 uses
                // color 1.
                int colorIndex = (section >= SharedWorker.phaseColorArray().size())?(section % SharedWorker.phaseColorArray().size()):section;
                int color = SharedWorker.phaseColorArray().get(colorIndex);
                headerData.phaseColor = color;

                String phaseCode = phaseCodeArray.get(section);
                MAPlan plan = isPreview?sharedWorker.previewPlan:sharedWorker.plan;
                // A section whose code is "none" gets a plain placeholder header with empty texts.
                if ("none".equals(phaseCode)) {
                    headerData.phaseNumber = section;
                    headerData.titleString = "None";
                    headerData.phaseDescription = "";
                    headerData.termString = "";
                    headerData.numOfRunString = "";
                } else {
                    ArrayList<MADay> subDayArray = dayArray.get(section);
                    int count = subDayArray.size();
                    if (count > 0) {
                        MADay startDay = subDayArray.get(0);
                        MADay endDay = subDayArray.get(count - 1);

                        // Span from the section's first to last row. A single-row section gives 0,
                        // which becomes "0 weeks" below.
                        long totalDays = DateUtility.daysBetween(startDay.date, endDay.date);
                        float distanceInMeters = 0;
                        int numOfRuns = 0;
                        for (int idx = 0; idx < subDayArray.size(); idx ++) {
                            MADay day = subDayArray.get(idx);
                            distanceInMeters += day.distanceInMeters;
                            // Filler rest rows carry "R" and are never counted; a row counts only
                            // with a real phase and a non-rest menu code.
                            if (!"none".equals(day.phaseCode) && day.menuCode != null && !"R".equals(day.menuCode)) {
                                numOfRuns ++;
                            }
                        }

                        // Partial weeks round up: for example, 13 days gives 13 / 7 ≈ 1.86, shown
                        // as 2 weeks.
                        int weeks =  (int)Math.ceil(totalDays / 7.0f);

                        // The phase is looked up by code; if none is found the title and
                        // description stay null.
                        MAPhase phase = plan.phases.get(phaseCode);
                        headerData.phaseNumber = section;
                        if (phase != null) {
                            headerData.titleString = phase.name;
                        }

                        // Exactly one week uses the singular word, and every other count uses the
                        // plural.
                        if (weeks == 1)
                            headerData.termString = "" + weeks + " " + getString(R.string.week);
                        else
                            headerData.termString = "" + weeks + " " + getString(R.string.weeks);

                        // miles are truncated to whole units after the hundredths step
                        String distanceString = (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile)?(((int)(distanceInMeters / 1609.344f * 100.0)) / 100 + getString(R.string.mi)):(((int)(distanceInMeters / 1000)) + getString(R.string.km));
                        // For 5000 m, the mile branch gives 310 hundredths and then a whole 3,
                        // shown as 3 mi; the kilometre branch gives 5, shown as 5 km.
                        headerData.distanceString = distanceString;
                        if (numOfRuns == 1)
                            headerData.numOfRunString = "" + numOfRuns + " " + getString(R.string.run);
                        else
                            headerData.numOfRunString = "" + numOfRuns + " " + getString(R.string.runs);
                        if (phase != null) {
                            headerData.phaseDescription = phase.description;
                        }
                    } else {
                        // A non-"none" section with no rows gets an error title and empty texts.
                        headerData.phaseNumber = section;
                        headerData.titleString = getString(R.string.Error_no_run_day_in_this_phase);
                        headerData.termString = "";
                        headerData.distanceString = "";
                        headerData.numOfRunString = "";
                        headerData.phaseDescription = "";
                    }
                }
                res[section] = headerData;
            }
            return res;
        }

        /**
         * Styles one day cell by comparing its calendar day with today, then sets the indicator,
         * the month label and the content lines.
         */
        private void configureItemView(View res, PlanCellData cellData) {
            boolean isRunLog = false;
            ((TextView)res.findViewById(R.id.plan_date_week)).setText(DateUtility.stringFromDate(cellData.day.date, "EEE").toUpperCase());
            ((TextView)res.findViewById(R.id.plan_date_day)).setText(DateUtility.stringFromDate(cellData.day.date, "dd"));

            Date today = new Date();
            // Both dates are set to 08:00 on their own calendar day, so the comparisons below
            // depend on the date alone and not on the time of day.
            Date todayComparing = DateUtility.dateFromString(DateUtility.stringFromDate(today, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");
            Date cellDateComparing = DateUtility.dateFromString(DateUtility.stringFromDate(cellData.day.date, "yyyy-MM-dd") + " 08:00", "yyyy-MM-dd HH:mm");

            ((Button) res.findViewById(R.id.button_run_now_for_today)).setVisibility(View.GONE);

            // Past days are greyed out, today gets the blue accent and the TODAY label, and future
            // days use black text.
            if (todayComparing.getTime() > cellDateComparing.getTime()) {
                ((LinearLayout) res.findViewById(R.id.cell_container)).setBackgroundColor(Color.rgb(243, 243, 243));
                ((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#b5b5b5"));
                ((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#b5b5b5"));
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#B5B5B5"));
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#B5B5B5"));
                ((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#B5B5B5"));
            } else if (todayComparing.getTime() == cellDateComparing.getTime()) {
                ((TextView)res.findViewById(R.id.plan_date_week)).setText(R.string.TODAY);
                ((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#0dabf3"));
                ((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#0dabf3"));
                ((LinearLayout) res.findViewById(R.id.cell_container)).setBackgroundColor(Color.parseColor("#ffffff"));
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#000000"));
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));
                ((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#000000"));
            } else {
                ((TextView)res.findViewById(R.id.plan_date_week)).setTextColor(Color.parseColor("#000000"));
                ((TextView)res.findViewById(R.id.plan_date_day)).setTextColor(Color.parseColor("#000000"));
                ((LinearLayout) res.findViewById(R.id.cell_container)).setBackgroundColor(Color.parseColor("#ffffff"));
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextColor(Color.parseColor("#000000"));
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));
                ((TextView)res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#000000"));
            }

            ((FrameLayout) res.findViewById(R.id.plan_separator)).setBackgroundColor(Color.parseColor("#D8D8D8"));

            // The separator turns blue only for today, and today's indicator takes priority over
            // the run indicator.
            if (todayComparing.getTime() == cellDateComparing.getTime()) {
                ((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
                ((ImageView)res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_today_indicator);
                ((FrameLayout) res.findViewById(R.id.plan_separator)).setBackgroundColor(Color.parseColor("#0dabf3"));
            } else {
                // The logged-run marker appears only outside preview mode.
                if (cellData.day.run != null && !isPreview) {
                    ((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
                    ((ImageView)res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_run_indicator);
                } else {
                    ((ImageView)res.findViewById(R.id.imageview_indicator)).setVisibility(View.GONE);
                }
            }

            // Follows showMonthHeader from getItem, so the label appears on the first row and on
            // each first day of a month.
            if (cellData.showMonthHeader) {
                ((FrameLayout)res.findViewById(R.id.monthly_header)).setVisibility(View.VISIBLE);
                ((TextView)res.findViewById(R.id.month)).setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());
            } else {
                ((FrameLayout)res.findViewById(R.id.monthly_header)).setVisibility(View.GONE);
            }

            String titleString = "";
            String paceString = "";
            boolean isRest = false;

            if (!isRunLog) {
                // A real workout row needs a phase, a menu code and a code other than "R"; every
                // other row is shown as rest.
                if (!cellData.day.phaseCode.equals("none") && cellData.day.menuCode != null && !cellData.day.menuCode.equals("R")) {
                    boolean isCombined = false;
                    // "F/C" rows are flagged as combined when the distance text is built.
                    if ("F/C".equals(cellData.day.menuCode)) {
                        isCombined = true;
                    }
                    String distanceString = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
                    MAMenu menu = null;
                    if (cellData.plan != null && cellData.plan.menus != null) {
                        menu = cellData.plan.menus.get(cellData.day.menuCode);
                    }
                    if (menu != null) {
                        titleString = distanceString + " " + menu.shortName;
                    } else {
                        titleString = distanceString;
                    }

                    // The pace text is chosen by how many paces there are: one gives a single pace
                    // and two give a range. Four are formatted together; any other count leaves
                    // the pace line empty.
                    ArrayList<Integer> paces = cellData.day.paces;
                    boolean movePaceToDescription = false;
                    if (paces != null) {
                        double paceInSecondPerKm0;
                        double paceInSecondPerKm1;
                        double paceInSecondPerKm2;
                        double paceInSecondPerKm3;

                        if (paces.size() == 1) {
                            paceInSecondPerKm0 = paces.get(0);
                            paceString = sharedWorker.getPaceString(paceInSecondPerKm0, true);
                        } else {
                            if (paces.size() == 2) {
                                paceInSecondPerKm0 = paces.get(0);
                                paceInSecondPerKm1 = paces.get(1);
                                paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);
                            } else {
                                if (paces.size() == 4) {
                                    paceInSecondPerKm0 = paces.get(0);
                                    paceInSecondPerKm1 = paces.get(1);
                                    paceInSecondPerKm2 = paces.get(2);
                                    paceInSecondPerKm3 = paces.get(3);
                                    paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, true);
                                    movePaceToDescription = true;
                                }
                            }
                        }
                    }

                    if (movePaceToDescription) {
                        if (menu != null) {
                            String description = paceString + "\n" + menu.description;
                        }
                    } else {
                        if (menu != null) {
                            String description = menu.description;
                        }
                    }

                } else {
                    //rest or nothing entry
                    isRest = true;

                    // The menu is looked up only when the row has a menu code and the plan has
                    // menus; otherwise the title falls back to "Rest".
                    MAMenu menu = (cellData.day.menuCode == null)?null:((cellData.plan != null && cellData.plan.menus != null)?cellData.plan.menus.get(cellData.day.menuCode):null);
                    if (menu != null) {
                        titleString = menu.name;
                        String description = menu.description;
                    } else {
                        titleString = "Rest";
                    }
                }
            }

            // Rest rows show one larger line. Other rows show the title above the pace line, and
            // the third line stays hidden in both cases.
            if (isRest) {
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setText(titleString);
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setVisibility(View.GONE);
                ((TextView)res.findViewById(R.id.plan_content_line_3)).setVisibility(View.GONE);
            } else {
                if (isRunLog) {
                    ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                } else {
                    ((TextView)res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }
                ((TextView)res.findViewById(R.id.plan_content_line_1)).setText(titleString);
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setVisibility(View.VISIBLE);
                ((TextView)res.findViewById(R.id.plan_content_line_2)).setText(paceString);
                ((TextView)res.findViewById(R.id.plan_content_line_3)).setVisibility(View.GONE);

            }

        }
    }

    /**
     * Texts and color for one section header, built by getSections; phaseNumber equals the section
     * index.
     */
    private class PlanHeaderData {
        public int phaseNumber;
        public int phaseColor;
        public String phaseDescription;
        public String termString;
        public String titleString;
        public String distanceString;
        public String numOfRunString;
    }

    /**
     * Everything one day cell needs: the row, its plan, the mode, and the month-label and
     * expansion flags worked out in getItem.
     */
    private class PlanCellData {
        public MADay day;
        public boolean isPreview;
        public boolean showMonthHeader;
        public boolean isExpanded;
        public MAPlan plan;
    }
}
