/*
 * Runs the second sign-in page, where the email is already known and only the password is typed.
 * startEmailLogin checks the network and the password length, registers three local-broadcast
 * receivers, then calls SharedWorker.login with the stored email. Whichever receiver answers first
 * unregisters all three, so each attempt listens for a single outcome; the two failure receivers
 * also reset the button and show a dialog. Input problems are shown in a banner that slides in
 * from below the screen and out again. Tapping the different-account text pops this page off the
 * back stack.
 */
package com.telvedex.my.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivitySign;
import com.telvedex.my.structure.model.SharedWorker;

public class FragmentSignInStep2 extends Fragment implements TextView.OnEditorActionListener {
    /**
     * Key shared by newInstance and onCreate for the known email.
     */
    private static final String ARG_PARAM_MAIL = "ARG_PARAM_MAIL";

    //UI
    private View rootView;
    private TextView emailText, forgotText, loginDifferentAccountText;
    private Button loginButton;
    private EditText passwordEditText;
    private ProgressBar loginProgressBar;
    private TextView signupAlertText;
    private View signupAlertView;

    //Data
    public String mail;
    /**
     * Fetched once from the application object in onCreateView.
     */
    private SharedWorker sharedWorker;
    private Context context;
    private int screenWidth, screenHeight;
    /**
     * True while the banner animation runs; showWarning then only swaps the text.
     */
    private boolean isShowingWarning;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mail email.
     * @return A new instance of fragment FragmentSignInStep2.
     */
    public static FragmentSignInStep2 newInstance(String mail) {
        FragmentSignInStep2 fragment = new FragmentSignInStep2();
        // Arguments are always attached here, so onCreate reads mail from them whenever the
        // fragment was built through newInstance.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_MAIL, mail);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSignInStep2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mail = getArguments().getString(ARG_PARAM_MAIL);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signin_step2, container, false);

        // Kept for the window service lookup just below.
        context = getActivity();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // screenHeight sets how far the banner slides in showWarning.
        screenHeight = displaymetrics.heightPixels;

        if (sharedWorker == null)
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;

        rootView = view.findViewById(R.id.signin_step2_layout);
        emailText = (TextView) view.findViewById(R.id.signin_step2_matching_email_text);
        // Shows the email the login will use; this page offers no field to edit it.
        emailText.setText(mail);
        forgotText = (TextView) view.findViewById(R.id.signin_step2_forgot_text);
        loginDifferentAccountText = (TextView) view.findViewById(R.id.signin_step2_different_account_text);

        passwordEditText = (EditText) view.findViewById(R.id.signin_step2_password_edittext);
        loginButton = (Button) view.findViewById(R.id.signin_step2_login_button);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.signin_step2_login_progress);

        // A touch on the background hides the keyboard; returning false lets the touched view
        // still handle the event.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                return false;
            }

        });

        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        // Listeners are attached after every view is found, since setAction dereferences them.
        setAction();

        return view;
    }

    @Override
    public void onDestroyView() {
        // A login still pending when the page goes is no longer answered here; ActivitySign
        // still closes the flow on success.
        removeLoginRelatedReceiver();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setAction() {
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotButtonAction();
            }
        });

        loginDifferentAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDifferentAccountTextAction();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startEmailLogin();
            }

        });

        // Only the password field gets an editor listener, because this page has no email field.
        passwordEditText.setOnEditorActionListener(this);
    }

    public void startEmailLogin() {
        // The network is checked before the password, so offline the user sees the network warning
        // even when the password is too short.
        if (sharedWorker.getCurrentNetworkStatus()) {

            String password = passwordEditText.getText().toString();

            // A length below 6 is rejected, for example a 5-character password; only a longer one
            // starts a login.
            if (password == null || password.length() < 6) {

                showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            } else {

                // Verifying state; the disabled button also blocks the keyboard Done path until a
                // failure receiver re-enables it.
                loginProgressBar.setVisibility(View.VISIBLE);
                loginButton.setText(R.string.VERIFYING);
                loginButton.setEnabled(false);

                // Set up notification receive
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        loginDidFinishNotificationReceived,
                        new IntentFilter("kNotification_LoginDidFinish"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        loginErrorNotificationReceived,
                        new IntentFilter("kErrorNotification_Login"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        getOAuthErrorNotificationReceived,
                        new IntentFilter("kErrorNotification_GetOAuthToken"));

                // Receivers are registered before login is called, so an answer sent as soon as
                // login runs still has a listener. Registration happens for each attempt, and
                // every answer removes it, so a retry registers afresh.
                sharedWorker.login(mail, password);
            }
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Done acts only when the password field has focus and no login is pending.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Not while a login is verifying (the button is disabled until its answer).
            if (passwordEditText.hasFocus() && loginButton.isEnabled()) {
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
                startEmailLogin();
            }
        }

        // Returns true for every action, so the keyboard's default handling never runs for this
        // field.
        return true;
    }

    public void forgotButtonAction() {
        ((ActivitySign) getActivity()).pushForgotPasswordFragment();
    }

    public void loginDifferentAccountTextAction() {
        // Returns to the page that was on the back stack before this one.
        getFragmentManager().popBackStack();
    }

    private BroadcastReceiver loginDidFinishNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On success only the receivers are removed; the progress bar and disabled button stay
            // as they are, so the page remains in its verifying state.
            removeLoginRelatedReceiver();
        }

    };

    private BroadcastReceiver loginErrorNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removed first, so this attempt's receivers are gone before the dialog shows; the
            // next login attempt registers them again.
            removeLoginRelatedReceiver();

            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            // The dialog is built on getActivity, so it needs the fragment to be attached when the
            // broadcast arrives.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });

            alertBuilder.create().show();
        }

    };

    /**
     * Token failure: same unregistering, reset and message as a login error; only the button label
     * differs.
     */
    private BroadcastReceiver getOAuthErrorNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();

            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });

            alertBuilder.create().show();
        }

    };

    /**
     * Called by every receiver and by onDestroyView; unregistering a receiver that is no longer
     * registered has no effect, so a second call after an answer changes nothing.
     */
    private void removeLoginRelatedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getOAuthErrorNotificationReceived);
    }

    private void showWarning(String message) {
        // A second warning during the animation only replaces the text, and the banner still
        // leaves on the first call's schedule.
        if (isShowingWarning) {
            signupAlertText.setText(message);
        } else {
            isShowingWarning = true;
            signupAlertText.setText(message);
            signupAlertView.setVisibility(View.VISIBLE);

            // Timeline: 500 ms in, 2000 ms hold, 500 ms out, about 3000 ms in all.
            long kDuration = 500;
            // Starting a full screen height down, for example 1920 px, puts the banner off screen
            // before it rises.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // slideOut starts only after slideIn ends, and its 2000 ms delay counts from that
            // point.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE keeps the banner's layout space; clearing the flag lets the next
                    // warning animate again.
                    signupAlertView.setVisibility(View.INVISIBLE);
                    isShowingWarning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

            });
            slideInAndOut.start();
        }
    }

}
