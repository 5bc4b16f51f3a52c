/*
 * Shows the last step of plan creation: a read-only summary of the plan request and a progress bar
 * while the plan preview is fetched. onCreateView fills the summary from the shared
 * PlanRequestModel, disables the activity's left navigation button and starts handlePreviewPlan,
 * which after a delay asks the SharedWorker for the preview. The result arrives as one of two
 * local broadcasts registered in onCreate. Either receiver moves the bar to 80 and then to 100,
 * re-enables the left button, and then opens the preview page or shows a failure toast. The
 * receivers and the pending handler posts live from onCreate to onDestroy.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import java.util.Map;

public class FragmentCreatePlanFinalProcess extends Fragment {
    private static final String TAG = "FragmentCreatePlanStep1";

    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    private View fragmentView;

    private Context context;

    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;

    /**
     * This handler is bound to the looper of the thread that creates the fragment. It carries
     * every delayed progress step, so onDestroy can cancel them all with one call.
     */
    private Handler handler = new Handler();
    /**
     * Handles the success broadcast: the bar goes to 80 and, 500 ms later, to 100 just before the
     * activity opens the preview page.
     */
    private BroadcastReceiver previewPlanSucceedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(80);
            // The 500 ms delay lets the user see the bar at 80 before the page changes. The
            // runnable calls getActivity(), so onDestroy removes it if the fragment goes first.
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(100);
                    ((ActivityCreatePlan)getActivity()).enableNavigationLeftButton();
                    ((ActivityCreatePlan)getActivity()).openPreviewPlanPage();
                }
            }, 500);
        }
    };

    /**
     * Handles the failure broadcast with the same steps of 80 and then 100, so the bar ends full
     * on both outcomes. The user stays on this page and sees a long toast instead.
     */
    private BroadcastReceiver previewPlanFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(80);
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(100);
                    ((ActivityCreatePlan)getActivity()).enableNavigationLeftButton();
                    // The left navigation was re-enabled just before this toast, so after a
                    // failure the user can go back and change the request.
                    Toast.makeText(getActivity(), R.string.Prepare_plan_failed, Toast.LENGTH_LONG).show();
                }
            }, 500);
        }
    };

    public FragmentCreatePlanFinalProcess() {
    }

    public static FragmentCreatePlanFinalProcess newInstance(String param1) {
        FragmentCreatePlanFinalProcess fragment = new FragmentCreatePlanFinalProcess();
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

        // Both receivers are registered before onCreateView runs handlePreviewPlan. Local
        // broadcasts are not kept for later receivers, so a result sent before registration would
        // be lost. Each action string selects one outcome of the preview request.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewPlanSucceedReceiver, new IntentFilter("kNotification_getPlanPreviewDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewPlanFailedReceiver, new IntentFilter("kErrorNotification_getPlanPreview"));
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches the registration in onCreate. Without it, a receiver could
        // outlive the fragment and touch a view that no longer exists; the steps still pending on
        // the handler are dropped for the same reason.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewPlanFailedReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_plan_final_process, container, false);
        fragmentView = rootView;

        context = getActivity();

        // This is the same lookup as in onAttach, which runs earlier. The null check makes it a
        // fallback only, and it keeps the objects from being replaced when the view is created
        // again.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
            planRequestModel = SharedWorker.planRequestModel();
        }

        initializeGUIElements();

        handlePreviewPlan();

        return rootView;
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
        // Only the cast to MAApplication can throw here, and the exception is thrown again with
        // the activity's description added.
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

    /**
     * Fills the summary from the request model and disables left navigation until one of the
     * receivers enables it again. Times are shown as h:mm:ss: for example 3, 5 and 7 become
     * "3:05:07". For a race-training request the current-level and race-date rows are shown; for
     * any other reason both whole rows are hidden.
     */
    private void initializeGUIElements() {
        ((ActivityCreatePlan)getActivity()).disableNavigationLeftButton();

        // race
        ((TextView) fragmentView.findViewById(R.id.confirm_run)).setText(planRequestModel.raceStringFromRaceType(planRequestModel.raceType));
        // goal time
        ((TextView) fragmentView.findViewById(R.id.confirm_target_goal)).setText(String.format("%d:%02d:%02d", planRequestModel.raceTargetTimeHour, planRequestModel.raceTargetTimeMinute, planRequestModel.raceTargetTimeSecond));

        // if for Race
        if (planRequestModel.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
            ((TextView) fragmentView.findViewById(R.id.confirm_currently_run)).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.confirm_race_date)).setVisibility(View.VISIBLE);

            // current level
            ((TextView) fragmentView.findViewById(R.id.confirm_currently_run)).setText(
                    planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType) + " " + getString(R.string.time_in) + String.format("%d:%02d:%02d", planRequestModel.raceAbilityTimeHour, planRequestModel.raceAbilityTimeMinute, planRequestModel.raceAbilityTimeSecond)
            );

            // race date
            String raceDate = DateUtility.stringFromDate(planRequestModel.raceDate, getString(R.string.competition_time));
            // The date is first formatted with a pattern taken from a string resource. Then each
            // key of sharedWorker.monthMap that appears in that text is replaced by its mapped
            // value, and text matching no key is left as it is.
            for (Map.Entry<String, String> entry : sharedWorker.monthMap.entrySet()) {
                if (raceDate.contains(entry.getKey())) {
                    raceDate = raceDate.replace(entry.getKey(), entry.getValue());
                }
            }
            ((TextView) fragmentView.findViewById(R.id.confirm_race_date)).setText(raceDate);
        } else {
            ((LinearLayout) fragmentView.findViewById(R.id.confirm_race_date_line)).setVisibility(View.GONE);
            ((LinearLayout) fragmentView.findViewById(R.id.confirm_currently_run_line)).setVisibility(View.GONE);
        }
    }

    private void next() {
        ((ActivityCreatePlan)getActivity()).openNextPage();
    }

    /**
     * Sets the bar to 10 at once and, 900 ms later, to 30 just before calling
     * sharedWorker.getPlanPreview(). The request therefore starts on the handler's thread after
     * onCreateView has returned, and the remaining steps come from the receivers.
     */
    private void handlePreviewPlan() {
        ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(10);
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(30);
                sharedWorker.getPlanPreview();
            }
        }, 900);
    }
}
