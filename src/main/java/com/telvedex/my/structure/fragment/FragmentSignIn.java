/*
 * Runs the email-and-password sign-in page. It builds the form, then startEmailLogin checks
 * network, password length and email format before handing the credentials to the app-wide
 * SharedWorker, and the answer comes back as a local broadcast. The page stays in a verifying
 * state, with the progress bar shown and the button disabled, until one of three receivers resets
 * it; success also closes the sign-up flow through ActivitySign. Input problems are shown by
 * showWarning as a banner that slides up from below the screen and back out again. The screen
 * height read in onCreateView sets how far the banner travels, so onCreateView must run before any
 * warning is shown.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

/**
 * Sign-in screen with email and password fields. The three login receivers are registered with
 * the view, so a retry after a failure reuses the same registrations until a successful login or
 * the view's end removes them.
 */
public class FragmentSignIn extends Fragment implements TextView.OnEditorActionListener {
    /**
     * Key under which newInstance stores the email and onCreate reads it back; both sides must use
     * this same key.
     */
    private static final String ARG_EMAIL_FAILED_IN_SIGNUP = "emailFailedInSignup"; //Used in signup failing case
    private static final String TAG = "FragmentSignIn";

    //UI build
    private Context context;
    /**
     * Filled from the display in onCreateView; screenHeight is the start and end offset of the
     * warning banner's slide.
     */
    private int screenWidth, screenHeight;

    //UI
    private View rootView;
    private EditText emailEditText, passwordEditText;
    private Button loginButton;
    private TextView forgotText, signupAlertText;
    private ProgressBar loginProgressBar;
    private View signupAlertView;

    //Data
    private String emailFailedInSignup;
    private SharedWorker sharedWorker;
    boolean canRetry = true;
    /**
     * True from the start of a banner animation until its end listener fires; while set,
     * showWarning only swaps the text instead of starting a second animation.
     */
    private boolean isShowingWarning;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentSignIn.
     */
    public static FragmentSignIn newInstance(String emailFailedInSignup) {
        FragmentSignIn fragment = new FragmentSignIn();

        // Arguments are attached only for a non-null email, so a plain sign-in gives a fragment
        // with no arguments at all, which onCreate allows for.
        if (emailFailedInSignup != null) {
            Bundle args = new Bundle();
            args.putString(ARG_EMAIL_FAILED_IN_SIGNUP, emailFailedInSignup);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public FragmentSignIn() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, emailFailedInSignup stays null and the email field is left empty.
        if (getArguments() != null) {
            emailFailedInSignup = getArguments().getString(ARG_EMAIL_FAILED_IN_SIGNUP);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        // Kept in a field because prepNewToTextView reads its string resources through it.
        context = getActivity();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The worker comes from the application object, so this page shares the worker the rest of
        // the app uses; a second onCreateView keeps the one already fetched.
        if (sharedWorker == null)
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;

        rootView = view.findViewById(R.id.login_layout);

        forgotText = (TextView) view.findViewById(R.id.forgot_text);
        emailEditText = (EditText) view.findViewById(R.id.login_email_edittext);
        passwordEditText = (EditText) view.findViewById(R.id.login_password_edittext);

        //This is come from failing signupFragmentStep1, we have an email record
        if (emailFailedInSignup != null) {
            emailEditText.setText(emailFailedInSignup);
        }

        loginButton = (Button) view.findViewById(R.id.login_button);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.login_progress);

        // Any touch on the background hides the keyboard; returning false leaves the event
        // unconsumed, so the touched view still handles it normally.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                return false;
            }

        });

        TextView newToMyASICS = (TextView) view.findViewById(R.id.new_to_myasics_text);
        // Makes only the sign-up word inside the sentence tappable.
        prepNewToTextView(newToMyASICS);

        // The banner used by showWarning; it must be found here before any warning can be shown.
        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        // Listeners are attached only after every view above is found, since setAction
        // dereferences them.
        setAction();

        // Registered with the view rather than per attempt, so they stay live across retries. A
        // page without a view (covered by another, or gone) gets no login answer: the finish
        // receiver or onDestroyView removes all three.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                loginDidFinishNotificationReceived,
                new IntentFilter("kNotification_LoginDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                loginErrorNotificationReceived,
                new IntentFilter("kErrorNotification_Login"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                getOAuthErrorNotificationReceived,
                new IntentFilter("kErrorNotification_GetOAuthToken"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes so that a late login answer does not touch a destroyed
        // view. The finish receiver may already have removed them, and unregistering a receiver
        // LocalBroadcastManager no longer holds has no effect.
        removeLoginRelatedReceiver();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        // Hides the action bar home icon each time the page starts.
        activity.getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void prepNewToTextView(TextView txtView) {
        final String wholeText = context.getResources().getString(R.string.New_to_MY_ASICSx_SIGN_UP);
        final String clickableText = context.getResources().getString(R.string.SIGN_UP);

        // The clickable word is found by text search, so the SIGN_UP string must occur inside the
        // whole sentence in every translation; otherwise indexOf gives -1 and setSpan throws.
        // Example: a 25-character sentence ending in a 7-character word gives start 18 and end 25.
        int start = wholeText.indexOf(clickableText);
        int end = start + clickableText.length();
        Spannable spanTxt = new SpannableStringBuilder(wholeText);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((ActivitySign) getActivity()).showSignup(true);
            }

            // Super is not called, so the span adds no underline and leaves the text colour to the
            // ForegroundColorSpan below rather than the theme's link colour.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText(spanTxt, TextView.BufferType.SPANNABLE);
        // Removes the coloured highlight Android draws over a link while it is being pressed.
        txtView.setHighlightColor(Color.TRANSPARENT);
    }

    public void setAction() {
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotButtonAction();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startEmailLogin();
            }

        });

        // Both fields report keyboard actions to onEditorAction, which tells them apart by focus.
        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);
    }

    public void startEmailLogin() {
        // Checks run in a fixed order: network, then password length, then email format, and only
        // the first failure is shown. For example, an empty form while online warns about the
        // password, not the email.
        if (sharedWorker.getCurrentNetworkStatus()) {

            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            // A 5-character password such as abc12 is rejected; abc123 passes on to the email
            // check.
            if (password == null || password.length() < 6) {
                showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            } else {

                if (!SharedWorker.NSStringIsValidEmail(email)) {

                    showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
                    return;

                } else {

                    // Puts the page in its verifying state; the disabled button also blocks the
                    // keyboard Done path in onEditorAction until a receiver re-enables it.
                    loginProgressBar.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.VERIFYING);
                    loginButton.setEnabled(false);

                    // The result arrives only as one of the three broadcasts registered in
                    // onCreateView; nothing here waits for it.
                    sharedWorker.login(email, password);
                }
            }
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {

        // Done starts a login only from the password field, so Done pressed in the email field
        // does nothing.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Not while a login is verifying (the button is disabled until its answer).
            if (passwordEditText.hasFocus() && loginButton.isEnabled()) {
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
                startEmailLogin();
            }
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // Focus is moved by hand because returning true below stops the keyboard's own Next
            // handling.
            if (emailEditText.hasFocus()) {
                emailEditText.clearFocus();
                passwordEditText.requestFocus();
            }
        }

        // Every action is reported as handled, including ones that neither branch matches.
        return true;
    }

    public void forgotButtonAction() {
        ((ActivitySign) getActivity()).pushForgotPasswordFragment();
    }

    /**
     * Successful login: restores the button, then removes all three receivers so that the page
     * stops listening once signed in.
     */
    private BroadcastReceiver loginDidFinishNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            removeLoginRelatedReceiver();
            // The activity check skips closing the flow if the fragment is no longer attached when
            // the broadcast arrives.
            if (getActivity() != null)
                ((ActivitySign) getActivity()).closeSignupFlow();
        }

    };

    /**
     * Failed login: re-enables the form so the user can edit the fields and try again; the
     * dialog's empty listener just lets its button close the dialog.
     */
    private BroadcastReceiver loginErrorNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            // The error receivers stay registered while the view lives, so a later retry can
            // still report.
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
     * Token failure: same reset and same message as a login error; only the button label differs.
     */
    private BroadcastReceiver getOAuthErrorNotificationReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Shared by the finish receiver and onDestroyView; it removes all three receivers at once, so
     * a failure receiver never outlives a successful login.
     */
    private void removeLoginRelatedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getOAuthErrorNotificationReceived);
    }

    private void showWarning(String message) {
        // A second warning during an animation only replaces the text; the running animation still
        // hides the banner on its original schedule.
        if (isShowingWarning) {
            signupAlertText.setText(message);
        } else {
            isShowingWarning = true;
            signupAlertText.setText(message);
            signupAlertView.setVisibility(View.VISIBLE);

            // Timeline: 500 ms slide in, 2000 ms hold, 500 ms slide out, so the banner is gone
            // about 3000 ms after the first call.
            long kDuration = 500;
            // Starting at screenHeight places the banner a full screen height below its spot, for
            // example 1920 px on a 1080×1920 display, so it rises from off screen.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            // The delay counts from when the set starts slideOut, which is after slideIn ends, and
            // that gives the 2000 ms hold.
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // before makes slideOut wait for slideIn to finish instead of both running together.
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
                    // INVISIBLE rather than GONE keeps the banner's layout space; resetting the
                    // flag lets the next warning animate again.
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
