/*
 * Shows the earliest goal date that PlanRequestModel.minimumDateCalculation returns for the
 * current SharedWorker, explains it in a note, and lets the user either accept it or return to
 * step 6. The model and SharedWorker are looked up from the MAApplication context in onAttach or
 * onCreateView, as in the other creation steps. Accepting the date recomputes it, stores it in
 * planRequestModel.raceDate and asks the host ActivityCreatePlan to open the next page.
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
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityCreatePlan;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import java.util.Date;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentCreatePlanStep8#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCreatePlanStep8 extends Fragment {
    private static final String TAG = "FragmentCreatePlanStep1";
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    private View fragmentView;

    private Context context;
    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCreatePlanStep8.
     */
    public static FragmentCreatePlanStep8 newInstance(String param1) {
        FragmentCreatePlanStep8 fragment = new FragmentCreatePlanStep8();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCreatePlanStep8() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_create_plan_step_8, container, false);
        // The null check means the application lookup runs only once per instance, whether
        // onAttach or this method reaches it first.
        context = getActivity();
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
            planRequestModel = SharedWorker.planRequestModel();
        }

        initializeGUIElements();

        return fragmentView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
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

    private void initializeGUIElements(){
        // The date is computed once here for display, and the set button recomputes it later when
        // it is tapped.
        Date newDate = planRequestModel.minimumDateCalculation(sharedWorker);

        String setbutton_title = DateUtility.stringFromDate(newDate, getString(R.string.competition_time));

        // Replaces every monthMap key found in the formatted button title with its mapped value.
        // Keys are applied in the map's iteration order, and each replacement sees the text left
        // by the earlier ones.
        for (Map.Entry<String, String> entry: sharedWorker.monthMap.entrySet()) {
            if (setbutton_title.contains(entry.getKey()))
                setbutton_title = setbutton_title.replace(entry.getKey(), entry.getValue());
        }

        ((Button)fragmentView.findViewById(R.id.course_date_set_button)).setText(getString(R.string.SET_TO) + " " + setbutton_title);

        // The note uses the fixed d/MM/yyyy pattern and does not go through monthMap, so its date
        // can look different from the button title.
        String note = getString(R.string.Please_select_another_goal_date__Based_on_your_current_levelx_we_recommend_you_to_aim_to_run_a_xx_no);
        note = String.format(note, planRequestModel.raceStringFromRaceType(planRequestModel.raceType), DateUtility.stringFromDate(newDate, "d/MM/yyyy"));
        TextView note_textView = (TextView)fragmentView.findViewById(R.id.note);
        note_textView.setText(note);


        ((Button)fragmentView.findViewById(R.id.choose_another_level)).setOnClickListener(new View.OnClickListener() {
            // Goes back to step 6 with the to-the-right animation direction instead of calling
            // openNextPage.
            @Override
            public void onClick(View v) {
                // go back to step 6 to choose another level
                ((ActivityCreatePlan)getActivity()).attachCreatePlanStep6(ActivityCreatePlan.ANIM_DIRECTION_TO_RIGHT);
            }
        });

        ((Button)fragmentView.findViewById(R.id.course_date_set_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is recomputed at tap time instead of reusing the value shown on the
                // button, so it reflects the model and SharedWorker as they are at that moment.
                Date newDate = planRequestModel.minimumDateCalculation(sharedWorker);
                planRequestModel.raceDate = newDate;

                // raceDate is assigned before navigation, so the model already holds it when
                // openNextPage is called.
                next();
            }
        });
    }

    private void next(){
        ((ActivityCreatePlan)getActivity()).openNextPage();
    }
}
