/*
 * Shows a training plan as a scrolling list of calendar days, split into one section per phase,
 * with a pinned phase header; when there is no plan, a note with a start button shows instead.
 * initDayModels reads the plan (or preview plan) and the online and local logged runs from the
 * application-wide SharedWorker, and fills dayArray (sections of days) and phaseCodeArray (one
 * code per section, same order). The inner PlanComposerAdapter reads only those two lists to
 * count, locate and draw rows and headers. Local broadcasts, registered in onCreate and removed in
 * onDestroy, rebuild the models and then either install a new adapter or notify the current one.
 * Each receiver uses lsComposer, which is set in onCreateView.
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
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAMenu;
import com.telvedex.my.structure.model.MAPhase;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment hosted by ActivityMain; the casts to ActivityMain in onCreateView, openRunDetails and
 * the run-now button need that host.
 */
public class FragmentPlan extends Fragment {
    /**
     * Key under which newInstance stores its argument; onCreate reads no value back from it.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = "PlanFragment";

    private Context context;
    /**
     * Chooses sharedWorker.previewPlan over sharedWorker.plan wherever a plan is read, suppresses
     * the run indicator in cells, and is passed on to distance formatting.
     */
    private boolean isPreview = false;
    /**
     * Outer list holds the sections, one per phase in plan order; each inner list holds that
     * phase's days in date order. It is null when no usable plan exists. A flat list position is
     * the sum of the sizes of earlier sections plus the index inside the section.
     */
    private ArrayList<ArrayList<MADay>> dayArray;
    /**
     * Phase code of each section at the same index as dayArray; getSections reads
     * phaseCodeArray.get(section), so both lists must stay the same length.
     */
    private ArrayList<String> phaseCodeArray;
    /**
     * Set while building when a day of the plan range has today's date string; the expiry check
     * needs it.
     */
    private boolean todayFound;
    /**
     * True when the plan's last day lies before now and today never appeared in the range;
     * onCreateView then asks the activity to create a new plan.
     */
    private boolean isPlanExpired;
    private SharedWorker sharedWorker;
    /**
     * Section whose phase description is expanded, or -1 for none. The section header and the
     * pinned header both read and toggle it, so a tap on either shows up in both after a redraw.
     */
    private int selectedPhaseNumber = -1;

    /**
     * The argument travels in the fragment's Bundle, which the system keeps when it recreates the
     * fragment.
     */
    public static FragmentPlan newInstance(String param1) {
        FragmentPlan fragment = new FragmentPlan();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentPlan() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Registered in onCreate and removed in onDestroy, so the receivers outlive view
        // recreation. Their handlers use lsComposer and adapter, which only exist once
        // onCreateView has run.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planUpdatedReceiver, new IntentFilter("kNotification_PlanUpdated"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runLoadedReceiver, new IntentFilter("kNotification_RunLoaded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(runUploadedReceiver, new IntentFilter("kNotification_RunUploaded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(restUploadedReceiver, new IntentFilter("kNotification_RestUploaded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(restReasonDidFinishedReceiver, new IntentFilter("kNotification_RestReasonFinished"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverPlanTerminated, new IntentFilter("kNotification_PlanTerminated"));

    }

    /**
     * Shows the day list and hides the note frame. getView() is null before the view is created or
     * after it is destroyed, so only the note lookup is guarded.
     */
    private void hideStartPlanButton() {
        lsComposer.setVisibility(View.VISIBLE);
        if (getView() != null) {
            getView().findViewById(R.id.framelayout_note).setVisibility(View.GONE);
        }

    }

    /**
     * Only switches visibility back to the note; the day models and the adapter are left as they
     * are.
     */
    private BroadcastReceiver receiverPlanTerminated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hidePlanList();
        }
    };

    /**
     * Reverse of hideStartPlanButton: hides the list and shows the note with its start-plan
     * button.
     */
    private void hidePlanList() {
        lsComposer.setVisibility(View.GONE);
        if (getView() != null) {
            getView().findViewById(R.id.framelayout_note).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {

        // Every receiver registered in onCreate is removed here, before super.onDestroy, while
        // getActivity() still returns the host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(createPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runLoadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restReasonDidFinishedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(runUploadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(restUploadedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverPlanTerminated);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_plan, container, false);

        try {
            // sharedWorker is fetched once from the application object and kept across view
            // recreation; the cast needs the application to be MAApplication.
            context = getActivity();
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }
            // Models are built before the adapter is created, so the adapter's first getCount
            // already sees dayArray.
            initDayModels();
        } catch (
                ClassCastException e
                )

        {
            // A ClassCastException from the application cast or from model building is rethrown
            // with the activity's name in the message.
            throw new ClassCastException(getActivity().toString()
                    + " must implement RunFragmentInteractionListener");
        }

        LinearLayout planHeader = (LinearLayout) view.findViewById(R.id.plan_header);
        // The plan header stays hidden until the list reports its pinned header as visible.
        planHeader.setVisibility(View.GONE);

        lsComposer = (AmazingListView) view.findViewById(R.id.amazinglistview_main);
        // The pinned header is inflated with the list as parent only for layout parameters; it is
        // not attached.
        lsComposer.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.item_composer_header, lsComposer, false));
        // The adapter is an inner class and reads dayArray, phaseCodeArray and selectedPhaseNumber
        // of this fragment directly.
        adapter = new PlanComposerAdapter();
        lsComposer.setAdapter(adapter);
        // Moves the list's header view into the pinned_header frame and shows or hides plan_header
        // to match. Any failure, such as getView() being null, is only printed.
        lsComposer.setListener(new AmazingListView.OnAmazingListViewListner() {
            @Override
            public void onHeaderViewVisible(boolean isPinnedHeaderViewVisible, int
                    position, View header) {
                try {
                    ((LinearLayout) getView().findViewById(R.id.plan_header)).setVisibility(isPinnedHeaderViewVisible ? View.VISIBLE : View.GONE);
                    ((FrameLayout) getView().findViewById(R.id.pinned_header)).removeAllViews();
                    ((FrameLayout) getView().findViewById(R.id.pinned_header)).addView(header);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });
        // isPlanExpired was just set by initDayModels, so an expired plan leads straight to plan
        // creation in the host activity.
        if (isPlanExpired) {
            // Todo: use notification to replace this
            ((ActivityMain) getActivity()).createPlan();
        }

        // The start button sits in the note frame that shows when there is no plan list.
        final Button button = (Button) view.findViewById(R.id.button_start_new_plan);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Todo: use notification to replace this
                ((ActivityMain) getActivity()).createPlan();
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Called from processPlanItemClick when a cell is tapped; the host activity opens the details
     * for that day of the plan.
     */
    public void openRunDetails(MADay run, MAPlan plan) {
        ((ActivityMain) getActivity()).openRunDetails(run, plan);
    }

    /**
     * Public entry for rebuilding the models; returns whether a plan was available. Callers must
     * refresh the adapter themselves afterwards.
     */
    public boolean updateDayModels() {
        return initDayModels();
    }

    // Builds the day models of the plan, grouped into one section per phase
    private boolean initDayModels() {
        // Create Day models from plan model:

        MAPlan plan;

        // The same preview choice is repeated in getItem and getSections, so all three read the
        // same plan.
        if (isPreview) {
            plan = sharedWorker.previewPlan;
        } else {
            plan = sharedWorker.plan;
        }

        // Reset on every build so an earlier expiry does not survive a rebuild with a new plan.
        isPlanExpired = false;

        boolean planAvailable = false;

        // Both the plan and its event date must exist. plannedRuns must then hold at least one
        // day, since its first and last entries bound the range.
        if (plan != null && plan.eventDate != null) {

            planAvailable = true;

            phaseCodeArray = new ArrayList<String>(10);
            // The first and last planned runs bound the range, so plannedRuns is expected in date
            // order.
            Date startDay = plan.plannedRuns.get(0).date;
            Date endDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1).date;
            // The +1 makes the range inclusive: runs from the 1st to the 14th of a month give
            // daysBetween 13 and 14 rows.
            int totalDays = (int) DateUtility.daysBetween(startDay, endDay) + 1;
            dayArray = new ArrayList<ArrayList<MADay>>(totalDays);

            // "none" marks that no phase has been seen yet; it is never pushed as a finished
            // phase, and getSections labels a section with this code "None".
            String currentPhaseCode = "none";
            int currentPhaseIndex = 0;

            Date today = new Date();
            Date tomorrow = DateUtility.tomorrow();

            // Days are matched by "yyyy-MM-dd" strings, so the time of day in a stored date does
            // not affect matching.
            String todayString = DateUtility.stringFromDate(today, "yyyy-MM-dd");
            String tomorrowString = DateUtility.stringFromDate(tomorrow, "yyyy-MM-dd");

            todayFound = false;
            boolean tomorrowFound = false;

            boolean needRegisterTodayIndex = false;

            // One row is built per calendar day from the first planned run to the last, both
            // included, so rest days between runs get synthesized rows and the list has no gaps.
            for (int i = 0; i < totalDays; i++) {
                boolean phaseChanged = false;
                Date thisDay;
                // Day 0 reuses startDay as is; later days are computed from it by offset.
                if (i == 0) {
                    thisDay = startDay;
                } else {
                    thisDay = DateUtility.dayAfterNDays(i, startDay);
                }

                // This string is the key for matching both planned runs and online runs by their
                // dateString.
                String thisDayString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");
                ArrayList<MADay> rowsMatchingPredicate = new ArrayList<MADay>();

                // collect the planned runs on this day
                for (int idx = 0; idx < plan.plannedRuns.size(); idx++) {
                    MADay plannedRunDay = plan.plannedRuns.get(idx);
                    // Every planned run is scanned for every day, so the cost grows with days
                    // times planned runs.
                    if (thisDayString.equals(plannedRunDay.dateString)) rowsMatchingPredicate.add(plannedRunDay);
                }

                MADay day;
                // A day with no planned run becomes a new rest row that inherits the current
                // phase, so it stays inside the running section.
                if (rowsMatchingPredicate.size() == 0) {
                    // no planned run on this day, create a rest day
                    day = new MADay();
                    day.date = thisDay;
                    day.dateString = DateUtility.stringFromDate(thisDay, "yyyy-MM-dd");
                    day.phaseIndex = currentPhaseIndex;
                    day.phaseCode = currentPhaseCode;
                    // "R" is the rest menu code; getSections and configureItemView leave such days
                    // out when counting or formatting runs.
                    day.menuCode = "R";
                } else {
                    // Only the first planned run of a date is used; the planned MADay object
                    // itself is then updated (index, run, flags), so repeated builds write onto
                    // the same plan objects.
                    day = rowsMatchingPredicate.get(0);

                    // a new phase starts when the phase code changes, except for the first phase
                    if (!currentPhaseCode.equals(day.phaseCode)) {
                        // For the very first phase the code is still "none": nothing is pushed and
                        // no new section is flagged; the first section is created by the
                        // empty-list branch below.
                        if (!currentPhaseCode.equals("none")) {
                            phaseChanged = true;
                            phaseCodeArray.add(currentPhaseCode);
                            currentPhaseIndex++;

                        }
                        currentPhaseCode = day.phaseCode;
                    }

                    day.phaseIndex = currentPhaseIndex;
                }

                // collect the online runs on this day
                day.index = i;
                // The first online run whose dateString matches becomes day.run; for days up to
                // now it may be replaced by the merge below.
                ArrayList<MARun> rowsMatchingRunsPredicate = new ArrayList<MARun>();
                for (int idx = 0; idx < sharedWorker.runArrayOnline.size(); idx++) {
                    MARun run = sharedWorker.runArrayOnline.get(idx);
                    if (thisDayString.equals(run.dateString)) rowsMatchingRunsPredicate.add(run);
                }

                // A match here attaches a logged run even to a future day, which then shows the
                // run indicator in its cell.
                if (rowsMatchingRunsPredicate.size() > 0) {
                    day.run = rowsMatchingRunsPredicate.get(0);
                }

                // Only the first day whose string equals today's is marked, and that sets
                // todayFound for the expiry test.
                if (!todayFound && thisDayString.equals(todayString)) {
                    day.isToday = true;
                    todayFound = true;
                    needRegisterTodayIndex = true;

                }

                if (!tomorrowFound && tomorrowString.equals(thisDayString)) {
                    day.isTomorrow = true;
                    tomorrowFound = true;
                }

                // Checked only on the last day: the plan counts as expired when that day is before
                // now and today was not in the range, for example a plan whose last day was
                // yesterday.
                if (i == totalDays - 1 && !todayFound && thisDay.getTime() < today.getTime()) {
                    isPlanExpired = true;
                }

                // Compares full instants, not calendar days, so a day stored with a time later
                // than now counts as future.
                if (thisDay.getTime() > today.getTime()) { // this day is in future
                    day.isFuture = true;
                } else {
                    boolean runMerged = false;


                    // merge a logged run into the day, online runs first, then local ones
                    for (MARun run : sharedWorker.runArrayOnline) {
                        if (DateUtility.isSameDate(day.date, run.date)) {
                            day.run = run;
                            runMerged = true;
                        }
                    }

                    // Online runs take precedence, so a local run for the same day is shown only
                    // when the server has none.
                    if (!runMerged) {
                        for (MARun run : sharedWorker.runArrayLocal) {
                            if (DateUtility.isSameDate(day.date, run.date)) {
                                day.run = run;
                            }
                        }
                    }
                }

                // A phase change opens a new section with this day first, keeping dayArray and
                // phaseCodeArray in step.
                if (phaseChanged) {
                    dayArray.add(new ArrayList<MADay>(60));
                    dayArray.get(dayArray.size() - 1).add(day);

                    if (needRegisterTodayIndex) {
                        needRegisterTodayIndex = false;
                    }

                } else {
                    // The very first day creates the first section, since no phase change is
                    // flagged for it.
                    if (dayArray.size() == 0) {
                        dayArray.add(new ArrayList<MADay>(60));
                    }

                    dayArray.get(dayArray.size() - 1).add(day);

                    if (needRegisterTodayIndex) {
                        needRegisterTodayIndex = false;
                    }
                }
            }

            // Codes are pushed only when the next phase begins, so the last phase is added here;
            // afterwards there is one code per section.
            phaseCodeArray.add(currentPhaseCode);
        } else {
            // A plan that is gone (ended, or dropped at the start) leaves no rows behind.
            dayArray = null;
        }
        // False when there is no plan or it has no event date.
        return planAvailable;
    }


    /**
     * One instance per section, built by getSections; phaseNumber holds the section index and is
     * compared with selectedPhaseNumber.
     */
    private class PlanHeaderData {
        public String titleString;
        public String termString;
        public String distanceString;
        public String numOfRunString;
        public int phaseColor;
        public String phaseDescription;
        public int phaseNumber;
    }

    /**
     * Built fresh on each getItem call, pairing a day with the plan it belongs to.
     */
    private class PlanCellData {
        public MADay day;
        public MAPlan plan;
        public boolean showMonthHeader;
        public boolean isExpanded;
        public boolean isPreview;
    }

    /**
     * Some receivers replace adapter and reset it on lsComposer; others keep it and call
     * notifyDataSetChanged.
     */
    PlanComposerAdapter adapter;
    AmazingListView lsComposer;

    /**
     * Rebuilds the models and installs a new adapter instead of notifying the old one; the list is
     * revealed through getCount once it reports rows.
     */
    private BroadcastReceiver planUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlanExpired = intent.getBooleanExtra("isPlanExpired", false);

            initDayModels();
            adapter = new PlanComposerAdapter();
            lsComposer.setAdapter(adapter);
        }
    };

    /**
     * Shows the list, rebuilds the models and redraws the existing adapter after a rest reason is
     * entered.
     */
    private BroadcastReceiver restReasonDidFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideStartPlanButton();
            updateDayModels();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same refresh as the rest-reason receiver, run after a new plan is created.
     */
    private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideStartPlanButton();
            updateDayModels();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs just loaded: the list is shown and a new adapter replaces the old one, so headers and
     * rows are built from scratch.
     */
    private BroadcastReceiver runLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideStartPlanButton();

            initDayModels();

            adapter = new PlanComposerAdapter();
            lsComposer.setAdapter(adapter);
        }
    };

    /**
     * After a run upload the same models are rebuilt so the newly logged run appears in its day.
     */
    private BroadcastReceiver runUploadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideStartPlanButton();
            updateDayModels();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver restUploadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideStartPlanButton();
            updateDayModels();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Maps flat list positions onto the section lists; AmazingAdapter calls back for the section
     * headers and the pinned header.
     */
    private class PlanComposerAdapter extends AmazingAdapter {
        @Override
        public int getCount() {
            // Sums the sizes of all sections; zero when dayArray is null.
            int res = 0;
            if (dayArray != null) {
                for (int i = 0; i < dayArray.size(); i++) {
                    res += dayArray.get(i).size();
                }
            }

            // Side effect: any row count above zero reveals the list, even when the refresh did
            // not go through a receiver that does so.
            if (res > 0) {
                hideStartPlanButton();
            }

            return res;
        }

        @Override
        public PlanCellData getItem(int position) {
            // Walks the sections with c as the running start position. Example with section sizes
            // 5 and 3: position 6 fails the first (6 < 5 is false), then c is 5 and the day is
            // index 1 of section 1.
            if (dayArray != null) {
                int c = 0;
                for (int i = 0; i < dayArray.size(); i++) {
                    // The half-open range [c, c + size) is the block of flat positions that
                    // belongs to section i.
                    if (position >= c && position < c + dayArray.get(i).size()) {

                        MADay day = dayArray.get(i).get(position - c);
                        MAPlan plan;

                        if (isPreview) {
                            plan = sharedWorker.previewPlan;
                        } else {
                            plan = sharedWorker.plan;
                        }

                        PlanCellData data = new PlanCellData();
                        data.day = day;
                        data.plan = plan;
                        data.isPreview = isPreview;

                        // The month header appears on the first row and on each first day of a
                        // month.
                        if (position == 0) {
                            data.showMonthHeader = true;
                        } else {
                            // "d" gives the day of the month without padding, so "1" matches only
                            // the first day.
                            String dayString = DateUtility.stringFromDate(day.date, "d");
                            if ("1".equals(dayString)) {
                                data.showMonthHeader = true;
                            } else {
                                data.showMonthHeader = false;
                            }
                        }

                        boolean isRunLog = false;

                        if (day.run != null) {
                            isRunLog = true;
                        }

                        // A day is marked expanded only when no run is logged and it is today or
                        // its menu code is "E".
                        if (!isRunLog && (
                                day.isToday
                                || itemHasSelected(i, position - c)
                                || "E".equals(day.menuCode)
                                // FIXME: temp use this to make expand instead of the decide flag
                        )) {
                            data.isExpanded = true;
                        }

                        return data;
                    }

                    c += dayArray.get(i).size();
                }//end for
            }

            // Null for positions past the end or when there is no plan; onScroll checks for it,
            // while getAmazingView passes the result on unchecked.
            return null;
        }

        private boolean itemHasSelected(int section, int position) {
            return false;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the models are rebuilt.
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, final int position, boolean displaySectionHeader) {
            // When a section header is shown, its data comes from getSections, which rebuilds the
            // headers of all sections on each call.
            if (displaySectionHeader) {
                view.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
                // getSectionForPosition returns -1 for a position outside every section, so the
                // position must be inside the list.
                final PlanHeaderData headerData = getSections()[getSectionForPosition(position)];
                ((LinearLayout) view.findViewById(R.id.header_container)).setBackgroundColor(headerData.phaseColor);
                ((TextView) view.findViewById(R.id.header_line)).setText(headerData.titleString);
                ((TextView) view.findViewById(R.id.header_subline)).setText(headerData.termString + " " + headerData.numOfRunString);
                ((TextView) view.findViewById(R.id.header_descriptionline)).setText(headerData.phaseDescription);

                // The description line shows only for the section whose phase is selected.
                if (selectedPhaseNumber == headerData.phaseNumber) {
                    ((TextView) view.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
                }

                ((ImageView) view.findViewById(R.id.header_show_description)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected phase again clears the choice back to -1;
                        // notifyDataSetChanged then redraws so both header kinds read the new
                        // value.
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
            // A recycled row is reused and every visible part is reset in configureItemView, since
            // it still carries the look of its previous day.
            View res = convertView;

            if (res == null) {
                // Inflated with no parent, so the layout's root parameters come from the list when
                // it adds the view.
                res = getActivity().getLayoutInflater().inflate(R.layout.item_composer, null);
            }

            final PlanCellData cellData = getItem(position);
            configureItemView(res, cellData);

            return res;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // The pinned month label follows the row just below the top visible one; past the end
            // getItem returns null, which the check covers.
            final PlanCellData cellData = getItem(firstVisibleItem + 1);
            if (cellData != null && cellData.day != null && cellData.day.date != null) {
                if (FragmentPlan.this != null && FragmentPlan.this.getView() != null) {
                    TextView pinnedMonthView = (TextView) FragmentPlan.this.getView().findViewById(R.id.pinned_month);
                    if (pinnedMonthView != null) {
                        // Full month name and year, uppercased, matching the month header inside
                        // the cells.
                        pinnedMonthView.setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());
                    }
                }
            }
        }

        @Override
        public void configurePinnedHeader(final View header, int position, int alpha) {
            // The pinned header is filled exactly like a section header, for the section holding
            // the given position.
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
                    // Besides toggling and redrawing, the description's visibility is reapplied
                    // directly to this header view. The view is then removed from and added back
                    // to pinned_header so the pinned copy updates at once.
                    if (selectedPhaseNumber == headerData.phaseNumber) {
                        selectedPhaseNumber = -1;
                    } else {
                        selectedPhaseNumber = headerData.phaseNumber;
                    }
                    notifyDataSetChanged();

                    // refresh the pinned header so it keeps showing the toggled description
                    if (selectedPhaseNumber == headerData.phaseNumber) {
                        ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) header.findViewById(R.id.header_descriptionline)).setVisibility(View.GONE);
                    }

                    ((FrameLayout) FragmentPlan.this.getView().findViewById(R.id.pinned_header)).removeAllViews();
                    ((FrameLayout) FragmentPlan.this.getView().findViewById(R.id.pinned_header)).addView(header);
                }
            });
        }

        @Override
        public int getPositionForSection(int section) {
            // The section is clamped into the valid range: with 3 sections, 7 becomes 2 and -1
            // becomes 0. With no sections the loop does not run and 0 is returned.
            if (section < 0) section = 0;
            if (section >=
                    dayArray.size()) section = dayArray.size() - 1;
            int c = 0;
            for (int i = 0; i < dayArray.size(); i++) {
                if (section == i) {
                    return c;
                }

                c += dayArray.get(i).size();
            }

            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns -1 when the position lies beyond the last section.
            int c = 0;

            for (int i = 0; i < dayArray.size(); i++) {
                if (position >= c && position < c + dayArray.get(i).size()) {
                    return i;
                }
                c += dayArray.get(i).size();
            }

            return -1;
        }

        @Override
        public PlanHeaderData[] getSections() {
            // One header per section, in the same order as dayArray and phaseCodeArray.
            PlanHeaderData[] res = new PlanHeaderData[dayArray.size()];

            for (int section = 0; section < dayArray.size(); section++) {
                PlanHeaderData headerData = new PlanHeaderData();

                int colorIndex = section;

                // Colors repeat once the sections outnumber the palette: with 4 colors, section 5
                // takes index 5 % 4 = 1.
                if (section >= SharedWorker.phaseColorArray().size()) {
                    colorIndex = section % SharedWorker.phaseColorArray().size();
                }

                int color = SharedWorker.phaseColorArray().get(colorIndex);
                headerData.phaseColor = color;

                String phaseCode = phaseCodeArray.get(section);

                MAPlan plan;
                if (isPreview) {
                    plan = sharedWorker.previewPlan;
                } else {
                    plan = sharedWorker.plan;
                }

                // A section whose code is "none" gets a plain "None" title and no totals.
                if ("none".equals(phaseCode)) {
                    headerData.phaseNumber = section;
                    headerData.titleString = "None";
                    headerData.phaseDescription = "";
                    headerData.termString = "";
                    headerData.numOfRunString = "";
                } else {
                    ArrayList<MADay> subDayArray = dayArray.get(section);

                    int count = subDayArray.size();

                    // Totals are computed only when the section has days; otherwise an error title
                    // is shown.
                    if (count > 0) {

                        MADay startDay = subDayArray.get(0); // first day of the phase
                        MADay endDay = subDayArray.get(count - 1); // last day of the phase
                        // Span from first to last day without +1: seven days give 6 and one week;
                        // nine days give 8, and ceil(8 / 7) makes 2 weeks.
                        long totalDays = DateUtility.daysBetween(startDay.date, endDay.date);
                        float distanceInMeters = 0;
                        int numOfRuns = 0;

                        for (int idx = 0; idx < subDayArray.size(); idx++) {
                            MADay day = subDayArray.get(idx);
                            distanceInMeters += day.distanceInMeters;

                            // Runs counted are days that have a phase and a menu code other than
                            // rest "R"; synthesized rest days are left out.
                            if (!"none".equals(day.phaseCode)) {
                                if (day.menuCode != null && !"R".equals(day.menuCode)) {
                                    numOfRuns++;
                                }
                            }
                        }

                        // The float cast keeps the fraction so ceil rounds up partial weeks.
                        int weeks = (int) Math.ceil((float) totalDays / 7);

                        // Looked up by the section's phase code; without a matching phase the
                        // title stays null and the description empty.
                        MAPhase phase = plan.phases.get(phaseCode);

                        headerData.phaseNumber = section;

                        if (phase != null) {
                            headerData.titleString = phase.name;
                        }

                        if (weeks == 1) {
                            headerData.termString = weeks + " " + getString(R.string.week);
                        } else {
                            headerData.termString = weeks + " " + getString(R.string.weeks);
                        }
                        String distanceString;
                        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                            // Meters to miles, truncated to hundredths and then integer-divided by
                            // 100, so whole miles show: 16093 m gives 9.9996 mi, 999, and 9.
                            double distMile = distanceInMeters / 1609.344f;
                            int distMileNormInt = (int) (distMile * 100);

                            distanceString = distMileNormInt/100 + getString(R.string.mi);

                        } else {
                            // Whole kilometres, truncated: 42195 m gives 42.
                            int distanceInKm = (int) (distanceInMeters / 1000);
                            distanceString = distanceInKm + "" + getString(R.string.km);
                        }

                        headerData.distanceString = distanceString;

                        // Singular or plural run string chosen by the count, the same way as for
                        // weeks.
                        if (numOfRuns == 1) {
                            headerData.numOfRunString = numOfRuns + " " + getString(R.string.run);
                        } else {
                            headerData.numOfRunString = numOfRuns + " " + getString(R.string.runs);
                        }

                        headerData.phaseDescription = phase != null ? phase.description : "";
                    } else {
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
         * The cell's day and plan go to the activity through openRunDetails.
         */
        private void processPlanItemClick(PlanCellData cellData) {
            MADay day = cellData.day;
            MAPlan plan = cellData.plan;

            openRunDetails(day, plan);
        }

        // fills a plan cell: date, indicator, month header and the content lines
        private void configureItemView(View res, final PlanCellData cellData) {
            // Set only when a logged run's indicator is shown, and then decides which content
            // branch fills the text lines.
            boolean isRunLog = false;


            FrameLayout splitLineFrameLayout = (FrameLayout) res.findViewById(R.id.framelayout_vertical_divider);
            splitLineFrameLayout.setBackgroundColor(Color.parseColor("#d8d8d8"));

            TextView weekName = (TextView) res.findViewById(R.id.plan_date_week);
            // "EEE" gives the short weekday name, uppercased; a today row replaces it with the
            // TODAY string below.
            weekName.setText(DateUtility.stringFromDate(cellData.day.date, "EEE").toUpperCase());

            TextView dayNum = (TextView) res.findViewById(R.id.plan_date_day);
            dayNum.setText(DateUtility.stringFromDate(cellData.day.date, "dd"));

            FrameLayout itemCellFrameLayout = (FrameLayout) res.findViewById(R.id.item_cover);
            itemCellFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processPlanItemClick(cellData);
                }
            });

            Date today = new Date();
            // Both dates are rebuilt at 08:00 of their calendar day, so the comparison is by day
            // only: a cell dated 23:00 yesterday becomes yesterday 08:00, earlier than today
            // 08:00, and is styled as past.
            Date todayComparing = DateUtility.dateFromString(DateUtility.stringFromDate(today, "yyyy-MM-dd")+" 08:00","yyyy-MM-dd HH:mm");
            Date cellDateComparing = DateUtility.dateFromString(DateUtility.stringFromDate(cellData.day.date, "yyyy-MM-dd")+" 08:00","yyyy-MM-dd HH:mm");

          Button createRunButton = (Button)res.findViewById(R.id.button_run_now_for_today);
            // Hidden first because a recycled row may still show the button from an earlier today
            // row.
            createRunButton.setVisibility(View.GONE);

            // Past days get a grey background and grey text on every line.
            if (todayComparing.getTime()>cellDateComparing.getTime()) {
               LinearLayout bgLinearLayout = (LinearLayout)res.findViewById(R.id.cell_container);
                bgLinearLayout.setBackgroundColor(Color.rgb(243,243,243));
                weekName.setTextColor(Color.parseColor("#b5b5b5"));
                dayNum.setTextColor(Color.parseColor("#b5b5b5"));

                TextView typeName = (TextView)res.findViewById(R.id.plan_content_line_1);
                typeName.setTextColor(Color.parseColor("#B5B5B5"));

                TextView statusName = (TextView)res.findViewById(R.id.plan_content_line_2);
                statusName.setTextColor(Color.parseColor("#B5B5B5"));

                TextView timeName = (TextView)res.findViewById(R.id.plan_content_line_3);
                timeName.setTextColor(Color.parseColor("#B5B5B5"));
            } else if (todayComparing.getTime() == cellDateComparing.getTime()) {
                weekName.setText(R.string.TODAY);
                weekName.setTextColor(Color.parseColor("#0dabf3"));

                dayNum.setTextColor(Color.parseColor("#0dabf3")); // FIXME: should read from resource

                LinearLayout bgLinearLayout = (LinearLayout)res.findViewById(R.id.cell_container);
                bgLinearLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                TextView typeName = (TextView)res.findViewById(R.id.plan_content_line_1);
                typeName.setTextColor(Color.parseColor("#000000"));

                TextView statusName = (TextView)res.findViewById(R.id.plan_content_line_2);
                statusName.setTextColor(Color.parseColor("#000000"));

                TextView timeName = (TextView)res.findViewById(R.id.plan_content_line_3);
                timeName.setTextColor(Color.parseColor("#000000"));

                // show the run now button for today's planned run
                if(cellData.day.run == null && !cellData.day.phaseCode.equals("none") && cellData.day.menuCode != null && !cellData.day.menuCode.equals("R")){


                    // The button asks the host activity to switch to its run action bar.
                    createRunButton.setVisibility(View.VISIBLE);

                    createRunButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ActivityMain) getActivity()).setRunActionBar();
                        }
                    });

                }

            } else {

                // Future days are reset to black on white, undoing the grey a recycled past row
                // may still carry.
                weekName.setTextColor(Color.parseColor("#000000"));
                dayNum.setTextColor(Color.parseColor("#000000")); // FIXME: should read from resource

                LinearLayout bgLinearLayout = (LinearLayout)res.findViewById(R.id.cell_container);
                bgLinearLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                // TODO: similar check as above
                TextView typeName = (TextView)res.findViewById(R.id.plan_content_line_1);
                typeName.setTextColor(Color.parseColor("#000000"));

                TextView statusName = (TextView)res.findViewById(R.id.plan_content_line_2);
                statusName.setTextColor(Color.parseColor("#000000"));

                TextView timeName = (TextView)res.findViewById(R.id.plan_content_line_3);
                timeName.setTextColor(Color.parseColor("#000000"));
            }

            // default color for all item separators
            FrameLayout separatorLine = (FrameLayout) res.findViewById(R.id.plan_separator);
            // Every separator starts grey; the today branch below turns it blue.
            separatorLine.setBackgroundColor(Color.parseColor("#D8D8D8"));


            // highlight today's separator
            if (todayComparing.getTime() == cellDateComparing.getTime()) {
                ((ImageView) res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
                ((ImageView) res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_today_indicator);

                // Today shows the today icon, replaced by the run icon when a run is logged; in
                // preview no run icon shows and isRunLog stays false.
                if (cellData.day.run != null && !isPreview) { // if today and run logged, show run check icon
                    ((ImageView) res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_run_indicator);
                    isRunLog = true;
                }

                FrameLayout todaySeparator = (FrameLayout) res.findViewById(R.id.plan_separator);
                todaySeparator.setBackgroundColor(Color.parseColor("#0dabf3"));

                // if not today and run logged, show run check icon
            } else if (cellData.day.run != null && !isPreview) {
                ((ImageView) res.findViewById(R.id.imageview_indicator)).setVisibility(View.VISIBLE);
                ((ImageView) res.findViewById(R.id.imageview_indicator)).setBackgroundResource(R.drawable.icon_plan_run_indicator);
                isRunLog = true;
            } else {
                ((ImageView) res.findViewById(R.id.imageview_indicator)).setVisibility(View.GONE);
            }

            // Month section
            if (cellData.showMonthHeader) {
                ((FrameLayout) res.findViewById(R.id.monthly_header)).setVisibility(View.VISIBLE);

                ((TextView) res.findViewById(R.id.month)).setText(DateUtility.stringFromDate(cellData.day.date, "MMMM yyyy").toUpperCase());
            } else {
                ((FrameLayout) res.findViewById(R.id.monthly_header)).setVisibility(View.GONE);
            }

            // Plan cell content lines
            String titleString = "";
            String paceString = "";
            boolean isRest = false;

            // Three cases fill the content: a planned run not logged, a rest or unplanned day not
            // logged, and a day with a logged run or rest.
            if (!isRunLog) {
                // a planned run day has a phase and a menu other than rest
                if (!cellData.day.phaseCode.equals("none") && cellData.day.menuCode != null && !cellData.day.menuCode.equals("R")) {
                    boolean isCombined = false;

                    // The "F/C" menu is passed as the combined flag to getDistanceString, which
                    // decides how such a distance is written.
                    if ("F/C".equals(cellData.day.menuCode)) {
                        isCombined = true;
                    }

                    // units e.g. 16km E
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

                    ArrayList<Integer> paces = cellData.day.paces;

                    // Pace lists of 1, 2 or 4 entries are formatted; any other size leaves the
                    // pace line empty.
                    if (paces != null) {
                        if (paces.size() == 1) {
                            double paceInSecondPerKm = (double) paces.get(0);
                            paceString = sharedWorker.getPaceString(paceInSecondPerKm, true);
                        } else if (paces.size() == 2) {
                            double paceInSecondPerKm0 = (double) paces.get(0);
                            double paceInSecondPerKm1 = (double) paces.get(1);
                            paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);
                        } else if (paces.size() == 4) {
                            double paceInSecondPerKm0 = (double) paces.get(0);
                            double paceInSecondPerKm1 = (double) paces.get(1);
                            double paceInSecondPerKm2 = (double) paces.get(2);
                            double paceInSecondPerKm3 = (double) paces.get(3);
                            paceString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, true);
                        }
                    }

                } else {
                    // rest day
                    isRest = true;
                    // The rest title comes from the plan's menu for the day's code, or "Rest" when
                    // there is no code, no menus or no match.
                    MAMenu menu = cellData.day.menuCode == null ? null : (cellData.plan != null && cellData.plan.menus != null) ? cellData.plan.menus.get(cellData.day.menuCode) : null;

                    if (menu != null) {
                        titleString = menu.name;
                    } else {
                        titleString = "Rest";
                    }
                }
            } else {
                boolean isCombined = false;
                // This value from the run is replaced in both branches below by the planned day's
                // distance.
                String distanceString = sharedWorker.getDistanceString(cellData.day.run.distanceInMeters, isCombined, isPreview);

                // logged run status: distance, time, pace
                if (cellData.day.run.isRest) {
                    // A logged rest shows the planned distance and menu as title and the rest
                    // menu's name, or "Rest", as second line.
                    isCombined = false;

                    if ("F/C".equals(cellData.day.menuCode)) {
                        isCombined = true;
                    }

                    distanceString = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
                    MAMenu menu = null;

                    if (cellData.plan != null && cellData.plan.menus != null) {
                        menu = cellData.plan.menus.get(cellData.day.menuCode);
                    }

                    if (menu != null) {
                        titleString = distanceString + " " + menu.shortName;
                    } else {
                        titleString = distanceString;
                    }

                    MAMenu menu2 = null;
                    if (cellData.plan != null && cellData.plan.menus != null) {
                        menu2 = cellData.plan.menus.get("R");
                    }

                    if (menu2 != null) {
                        paceString = menu2.name;
                    } else {
                        paceString = "Rest";
                    }
                } else {
                    // A logged run shows the planned distance and menu as title and, as second
                    // line, the actual distance, time and pace difference.
                    isCombined = false;

                    if ("F/C".equals(cellData.day.menuCode)) {
                        isCombined = true;
                    }

                    distanceString = sharedWorker.getDistanceString(cellData.day.distanceInMeters, isCombined, isPreview);
                    MAMenu menu = null;

                    if (cellData.plan != null && cellData.plan.menus != null) {
                        menu = cellData.plan.menus.get(cellData.day.menuCode);
                    }

                    if (menu != null) {
                        // On a rest-menu day only the menu's short name is shown, without a
                        // distance.
                        if (cellData.day.menuCode.equals("R")) {
                            titleString = menu.shortName;
                        } else {
                            titleString = distanceString + " " + menu.shortName;
                        }

                    } else {
                        // CUSTOM
                        titleString = distanceString;
                    }

                    paceString = "";
                    // The run's actual distance is formatted with the combined flag off and the
                    // third flag on, whatever the preview state.
                    paceString += sharedWorker.getDistanceString(cellData.day.run.distanceInMeters, false, true);
                    paceString += " ";

                    // The cast applies to timeInSeconds before division; 3725 s gives 62 minutes
                    // and 5 seconds, shown as "62:05" with no hours split.
                    int timeInMin = (int) cellData.day.run.timeInSeconds / 60;
                    int timeInSec = (int) cellData.day.run.timeInSeconds % 60;
                    paceString += String.format("%d:%02d", timeInMin, timeInSec);
                    paceString += " ";


                    if (cellData.day.paces != null) {

                        // The first planned pace is the target. A slower run (more seconds per km)
                        // gets a "+" prefix; a faster one yields a negative difference that prints
                        // with its own minus sign.
                        int targetPaceInSecondsPerKm = cellData.day.paces.get(0);
                        String sign = "";

                        if (cellData.day.run.paceInSecondsPerKm > targetPaceInSecondsPerKm) {
                            sign = "+";
                            // FIXME: add code to check the days related to today
                        }

                        // Example in km: actual 330 s/km against target 300 gives 30 and "+30s".
                        paceString += sign + getPaceStringInSecond((int) (cellData.day.run.paceInSecondsPerKm - targetPaceInSecondsPerKm));

                    }
                }
            }

            // A rest row shows one large title and hides the second line.
            if (isRest) {
                ((TextView) res.findViewById(R.id.plan_content_line_1)).setText(titleString);
                ((TextView) res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

                ((TextView) res.findViewById(R.id.plan_content_line_2)).setVisibility(View.GONE);

            } else {
                // Logged rows use a smaller 15dip title and a black second line; planned rows use
                // 20dip and a grey second line.
                if (isRunLog) {
                    ((TextView) res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);

                    ((TextView) res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#000000"));

                } else {
                    ((TextView) res.findViewById(R.id.plan_content_line_1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

                    ((TextView) res.findViewById(R.id.plan_content_line_2)).setTextColor(Color.parseColor("#B5B5B5"));
                }

                ((TextView) res.findViewById(R.id.plan_content_line_1)).setText(titleString);
                ((TextView) res.findViewById(R.id.plan_content_line_2)).setVisibility(View.VISIBLE);
                ((TextView) res.findViewById(R.id.plan_content_line_2)).setText(paceString);
            }

            // An empty or null title hides the first line entirely.
            if (titleString == null || "".equals(titleString)) {
                ((TextView) res.findViewById(R.id.plan_content_line_1)).setVisibility(View.GONE);
            } else {
                ((TextView) res.findViewById(R.id.plan_content_line_1)).setVisibility(View.VISIBLE);
            }

            // line 3 shows the rest reason of a logged rest day
            if (cellData.day.run != null && cellData.day.run.isRest) {
                ((TextView) res.findViewById(R.id.plan_content_line_3)).setVisibility(View.VISIBLE);
                ((TextView) res.findViewById(R.id.plan_content_line_3)).setText(cellData.day.run.restReason);

                ((TextView) res.findViewById(R.id.plan_content_line_3)).setTextColor(Color.parseColor("#F1322E"));

                // The raw reason is shown first, then replaced by its entry in
                // restReasonDictionary when that dictionary exists.
                String restReason;

                if (sharedWorker.restReasonDictionary != null) {
                    restReason = sharedWorker.restReasonDictionary.get(cellData.day.run.restReason);
                } else {
                    restReason = cellData.day.run.restReason;
                }
                ((TextView) res.findViewById(R.id.plan_content_line_3)).setText(restReason);
            } else {
                ((TextView) res.findViewById(R.id.plan_content_line_3)).setVisibility(View.GONE);
            }
        }

        // if timeInSeconds is 0, shows pace unknown sign
        private String getPaceStringInSecond(int timeInSeconds) {
            // Formats a pace difference in seconds; zero gives "--:--".
            String res = "";

            if (timeInSeconds == 0) {
                res = "--:--";
            } else if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                // Seconds per km become seconds per mile, rounded half up for positive values: 30
                // gives 48.78 and 48. Minutes and seconds are joined back into one count, so
                // values below 3600 print unchanged and larger ones wrap, 3700 giving "100s".
                int paceInSecondsPerMile = (int) (timeInSeconds * 1.609344 + 0.5);
                int paceMin = (paceInSecondsPerMile % 3600) / 60;
                int paceSec = paceInSecondsPerMile % 60;
                res = String.format("%ds", paceMin * 60 + paceSec);
            } else {
                // In km the split and rejoin return the input: 95 gives 1 and 35, then 95 and
                // "95s"; -10 gives "-10s".
                int paceMin = timeInSeconds / 60;
                int paceSec = timeInSeconds % 60;
                res = String.format("%ds", paceMin * 60 + paceSec);
            }

            return res;
        }
    }

}
