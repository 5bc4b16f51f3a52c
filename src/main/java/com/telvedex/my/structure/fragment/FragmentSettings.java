/*
 * Shows and edits the distance unit and the sign-in state kept in the application's SharedWorker.
 * updateViews redraws both from that worker when the view is created, on resume, and whenever a
 * unit-change broadcast arrives. A tap on a unit writes it to the worker, pins it, saves it and
 * broadcasts that same action, so this fragment redraws from it too. The account button decides at
 * click time: with a token it logs out and replaces the host activity with the intro; without one
 * it opens the sign-in screen.
 */
package com.telvedex.my.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivityIntro;
import com.telvedex.my.structure.activities.ActivitySign;
import com.telvedex.my.structure.model.SharedWorker;

/**
 * Settings: the distance unit (km or miles, pinned over the account's unit) and the account
 * (log out, or sign in when there is no token).
 */
public class FragmentSettings extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * Filled lazily in onCreateView from the application and kept when the view is rebuilt.
     */
    private SharedWorker sharedWorker;
    private RadioGroup unitGroup;
    private TextView accountText;
    private Button accountButton;

    public static FragmentSettings newInstance(String param1) {
        FragmentSettings fragment = new FragmentSettings();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSettings() {
    }

    /**
     * Also receives this fragment's own broadcast after each tap; updateViews detaches the
     * listener while redrawing, so the redraw does not set the unit again.
     */
    private BroadcastReceiver unitChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };

    /**
     * Any checked id other than the mile button, including -1, is stored as kilometres.
     */
    private RadioGroup.OnCheckedChangeListener unitListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setDistanceUnit(checkedId == R.id.settings_unit_mile
                    ? SharedWorker.DistanceUnit.kDistanceUnit_Mile : SharedWorker.DistanceUnit.kDistanceUnit_Km);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so it outlives the view; updateViews
        // therefore checks for a missing view first.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unitChangedReceiver, new IntentFilter("kNotification_UnitChanged"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unitChangedReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) getActivity().getApplicationContext()).sharedWorker;
        }
        unitGroup = (RadioGroup) view.findViewById(R.id.settings_unit_group);
        accountText = (TextView) view.findViewById(R.id.settings_account_text);
        accountButton = (Button) view.findViewById(R.id.settings_account_button);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action follows the current token, not the button's label.
                if (isSignedIn()) {
                    logout();
                } else {
                    startActivity(new Intent(getActivity(), ActivitySign.class));
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        updateViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * A null or empty token counts as signed out.
     */
    private boolean isSignedIn() {
        return sharedWorker.account.authToken != null && sharedWorker.account.authToken.length() > 0;
    }

    private void updateViews() {
        // A broadcast can arrive after onCreate but before onCreateView, when there are no views
        // to fill yet.
        if (unitGroup == null) {
            return;
        }
        // The listener is off while the group shows the stored unit, so only the user's taps set it.
        unitGroup.setOnCheckedChangeListener(null);
        unitGroup.check(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile
                ? R.id.settings_unit_mile : R.id.settings_unit_km);
        unitGroup.setOnCheckedChangeListener(unitListener);

        if (isSignedIn()) {
            // The account's email comes first, then the address used to log in; with neither, a
            // generic signed-in text is shown.
            String mail = sharedWorker.account.email != null ? sharedWorker.account.email : sharedWorker.loginUserMailAddress;
            accountText.setText(mail != null ? getString(R.string.settings_signed_in_as, mail) : getString(R.string.settings_signed_in));
            accountButton.setText(R.string.settings_log_out);
        } else {
            accountText.setText(R.string.settings_not_signed_in);
            accountButton.setText(R.string.settings_sign_in);
        }
    }

    private void setDistanceUnit(SharedWorker.DistanceUnit unit) {
        sharedWorker.distanceUnit = unit;
        // Pinned: the account's unit no longer overrides it at the next sign-in.
        sharedWorker.preferLocalDistanceUnit = true;
        // Saved before the broadcast, so a receiver or a later process start sees the new unit.
        sharedWorker.writeToDisk();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("kNotification_UnitChanged"));
    }

    private void logout() {
        sharedWorker.logout();
        Activity activity = getActivity();
        // The intro is started before the host finishes, and the slide runs the reverse way of a
        // forward step.
        startActivity(new Intent(activity, ActivityIntro.class));
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
