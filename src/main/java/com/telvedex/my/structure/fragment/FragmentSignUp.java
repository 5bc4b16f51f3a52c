/*
 * Runs the email sign-up screen. It reads an email and password, lets the user tick a terms
 * checkmark that gates the sign-up button and a newsletter checkmark, and passes valid input to
 * the shared worker's two-stage sign-up. Just before calling signupStage1 it registers three local
 * broadcast receivers: one for stage-two success and one each for stage-one and stage-two errors.
 * Whichever receiver fires restores the button and unregisters all three, and onDestroyView
 * unregisters them as well. Input problems appear as a sliding warning banner, while failures
 * reported by the worker open an alert dialog.
 */
package com.telvedex.my.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivitySign;
import com.telvedex.my.structure.model.SharedWorker;

public class FragmentSignUp extends Fragment implements TextView.OnEditorActionListener {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Context context;
    private SharedWorker sharedWorker;
    private View rootView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button signupButton;
    private ImageButton policyButton, acceptPromoButton;
    private ProgressBar signupProgressBar;
    /**
     * Each flag mirrors the selected state of its checkmark button: a tap flips the flag and then
     * copies it into setSelected. policyAgreed also decides whether the button comes back enabled
     * after a rejected or failed attempt.
     */
    private boolean promoAccepted, policyAgreed;
    private View signupAlertView;
    private TextView signupAlertText;
    /**
     * Display size in pixels, read once in onCreateView. showWarning uses screenHeight as the
     * off-screen offset for the banner slide.
     */
    private int screenWidth, screenHeight;
    /**
     * True from the start of the banner animation until it ends. While it is true, showWarning
     * only swaps the text, so a second warning does not start an overlapping animation.
     */
    private boolean isShowingWarning;

    /**
     * The strings go into the argument bundle rather than constructor parameters, so they are
     * still there when the system recreates the fragment through the empty constructor.
     */
    public static FragmentSignUp newInstance(String param1, String param2) {
        FragmentSignUp fragment = new FragmentSignUp();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSignUp() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance, and the two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        // context is the hosting activity, and every later resource and animator lookup goes
        // through it. Methods that use it must therefore run after onCreateView.
        context = getActivity();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The worker reference is taken from the application object only while the field is null,
        // so it is kept when the view is recreated.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        rootView = view.findViewById(R.id.signup_layout);
        emailEditText = (EditText) view.findViewById(R.id.signup_email_edittext);
        passwordEditText = (EditText) view.findViewById(R.id.signup_password_edittext);
        signupButton = (Button) view.findViewById(R.id.signup_signup_button);
        signupProgressBar = (ProgressBar) view.findViewById(R.id.signup_progress);

        // Any touch on the background hides the keyboard. Returning false leaves the touch
        // unconsumed, so normal handling still receives it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                return false;
            }
        });

        TextView termsOfUseText = (TextView) view.findViewById(R.id.signup_terms_of_use_text);
        prepTermsOfUseTextView(termsOfUseText);

        TextView alreadyOnMyASICS = (TextView) view.findViewById(R.id.already_on_myasics_text);
        prepAlreadyOnTextView(alreadyOnMyASICS);

        policyButton = (ImageButton) view.findViewById(R.id.signup_term_of_use_checkmark);
        acceptPromoButton = (ImageButton) view.findViewById(R.id.signup_newsletter_checkmark);

        // The button starts disabled and only the terms checkmark enables it, so no attempt can
        // start before the user agrees.
        signupButton.setEnabled(false);

        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        // setAction has to run after all the lookups above, because its listeners use these views
        // directly.
        setAction();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // A sign-up still pending when the page goes is no longer answered here.
        removeSignupRelatedObserver();
        super.onDestroyView();
    }

    /**
     * Each link phrase is located inside the full sentence with indexOf, and that range gets a
     * clickable span that opens a URL from resources, plus a bold span. For example, in "Read
     * Terms now" the phrase "Terms" gives start 5 and end 10. The phrase must appear verbatim in
     * the sentence in every translation; otherwise indexOf returns -1 and the range is invalid.
     */
    private void prepTermsOfUseTextView(TextView view)
    {
        String wholeText = context.getResources().getString(R.string.By_signing_up_you_are_agreeing_to_the_Terms_and_Conditions_and_Privacy_Policy);
        String termsOfUseText = context.getResources().getString(R.string.Terms_and_Conditions);
        int start = wholeText.indexOf(termsOfUseText);
        int end = start + termsOfUseText.length();
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);

        spanTxt.setSpan(new ClickableSpan()
        {
            public void onClick(View widget)
            {
                // The URL is looked up when the span is tapped, through the activity attached at
                // that moment.
                String termsUrl = getActivity().getResources().getString(R.string.TermsLink);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                startActivity(browserIntent);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String privacyPolicyText = context.getResources().getString(R.string.Privacy_Policy);
        // start and end are reused for the second phrase. The first span already holds its own
        // copy of the range, so overwriting the variables does not move it.
        start = wholeText.indexOf(privacyPolicyText);
        end = start + privacyPolicyText.length();

        spanTxt.setSpan(new ClickableSpan()
        {
            public void onClick(View widget)
            {
                String termsUrl = getActivity().getResources().getString(R.string.PrivacyLink);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                startActivity(browserIntent);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the
        // phrases would look bold but do nothing. The transparent highlight suppresses the
        // coloured box shown while a link is pressed.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Uses the same indexOf and span technique for the single log-in phrase, whose tap switches
     * the activity to sign-in with no prefilled email.
     */
    private void prepAlreadyOnTextView(TextView view)
    {
        String wholeText = context.getResources().getString(R.string.Already_on_MY_ASICSx_LOG_IN);
        String clickableText = context.getResources().getString(R.string.LOG_IN);
        int start = wholeText.indexOf(clickableText);
        int end = start + clickableText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);
        spanTxt.setSpan(new ClickableSpan()
        {
            public void onClick(View widget)
            {
                ((ActivitySign) getActivity()).showSignIn(null);
            }

            @Override
            public void updateDrawState(TextPaint tp)
            {
                // Overriding without calling super skips the default link styling, which would
                // colour and underline the text. The colour instead comes from the
                // ForegroundColorSpan added below.
                tp.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Hides the home icon each time the fragment becomes visible. This relies on the hosting
     * activity having an action bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Activity activity = getActivity();
        activity.getActionBar().setDisplayShowHomeEnabled(false);
    }

    public void setAction()
    {
        // The progress bar appears and the button is disabled before validation runs, so a double
        // tap cannot start two attempts. startEmailSignup either restores the button on rejection
        // or leaves it for a receiver to restore.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                signupProgressBar.setVisibility(View.VISIBLE);
                signupButton.setText(R.string.SIGNING_UP);
                signupButton.setEnabled(false);
                startEmailSignup();
            }
        });

        // Both fields send their keyboard actions to onEditorAction below.
        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);
        acceptPromoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The flag is read only when signupStage1 is called, so toggling it while a
                // request is pending does not change that request.
                promoAccepted = !promoAccepted;
                acceptPromoButton.setSelected(promoAccepted);
            }
        });

        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                policyAgreed = !policyAgreed;
                policyButton.setSelected(policyAgreed);

                // Unticking the terms disables the button whatever else is going on.
                if (!policyAgreed)
                {
                    signupButton.setEnabled(false);
                }
                else
                {
                    // Not while a sign-up is still pending (its progress bar shows).
                    signupButton.setEnabled(signupProgressBar.getVisibility() != View.VISIBLE);
                }
            }
        });
    }

    // Puts the sign-up button back into its idle state after a rejected attempt
    private void restoreSignupButton()
    {
        signupProgressBar.setVisibility(View.GONE);
        signupButton.setText(R.string.SIGN_UP);
        // Re-enables the button only if the terms are still ticked, keeping the rule that an
        // enabled button implies policyAgreed.
        signupButton.setEnabled(policyAgreed);
    }

    /**
     * Checks run in a fixed order: network, then password length, then email format, and the first
     * failure restores the button and shows its banner. For example, password "abc12" has length
     * 5, which is below 6, so the password warning appears even if the email is also malformed.
     * Only when all checks pass are the receivers registered and the worker called, leaving the
     * button busy until a broadcast arrives.
     */
    public void startEmailSignup()
    {
        if (sharedWorker.getCurrentNetworkStatus())
        {
            String email = emailEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            if (password == null || password.length() < 6)
            {
                restoreSignupButton();
                showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            }
            else if (!SharedWorker.NSStringIsValidEmail(email))
            {
                restoreSignupButton();
                showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
            }
            else
            {
                String processingText = getResources().getString(R.string.SIGNING_UP);

                // The receivers are registered before the worker is called, so no reply can arrive
                // while nothing is listening. The action strings must match exactly the ones the
                // worker broadcasts.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2DidFinishNotificationReceived,
                        new IntentFilter("kNotification_signupStage2DidFinish"));

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage1ErrorNotificationReceived,
                        new IntentFilter("kErrorNotification_signupStage1"));

                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2ErrorNotificationReceived,
                        new IntentFilter("kErrorNotification_signupStage2"));

                // promoAccepted is passed by value at the moment of the call.
                sharedWorker.signupStage1(email, password, promoAccepted);
            }
        }
        else
        {
            restoreSignupButton();
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done hides the keyboard only from the password field; Next moves focus from email to
        // password.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            if (passwordEditText.hasFocus())
            {
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
            }
        }
        else if (actionId == EditorInfo.IME_ACTION_NEXT)
        {
            if (emailEditText.hasFocus())
            {
                emailEditText.clearFocus();
                passwordEditText.requestFocus();
            }
            else if (passwordEditText.hasFocus())
            {
                // Next from the password field only clears focus, leaving no field focused.
                passwordEditText.clearFocus();
            }
        }
        // Returning true marks every action as handled, including Done from the email field, so
        // the editor's own default response never runs.
        return true;
    }

    /**
     * On stage-two success the button goes back to idle and control passes to the activity's
     * closeSignupFlow.
     */
    private BroadcastReceiver signupStage2DidFinishNotificationReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent){
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            // Success re-enables the button unconditionally; the errors follow policyAgreed as
            // restoreSignupButton does.
            signupButton.setEnabled(true);
            // All three receivers are removed, not just this one, so a later error broadcast from
            // the same attempt cannot open a dialog.
            removeSignupRelatedObserver();
            ((ActivitySign) getActivity()).closeSignupFlow();
        }
    };

    /**
     * Removes the three receivers together. It is called from each receiver and from
     * onDestroyView, so it also runs when no attempt was ever started.
     */
    private void removeSignupRelatedObserver()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2DidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage1ErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2ErrorNotificationReceived);
    }

    /**
     * A stage-one error shows a generic failure dialog and reads nothing from the intent.
     */
    private BroadcastReceiver signupStage1ErrorNotificationReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            signupButton.setEnabled(policyAgreed);
            removeSignupRelatedObserver();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Signup_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);

            // The dialog dismisses itself when one of its standard buttons is pressed, so the
            // listener needs no body.
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    };

    /**
     * A stage-two error restores the button first, then uses the "type" extra to choose one of
     * three dialogs.
     */
    private BroadcastReceiver signupStage2ErrorNotificationReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            signupButton.setEnabled(policyAgreed);
            removeSignupRelatedObserver();

            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            final String email = intent.getStringExtra("email");

            // type is compared against literal strings, and any other value falls through to the
            // generic dialog. email is final so the Login button's listener can pass it to
            // showSignIn to prefill the sign-in form.
            if (type.equals("kFBSingupErrorType_SameEmailAlreadyExists"))
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.This_email_is_already_registered_with_MY_ASICS_);
                alertBuilder.setPositiveButton(R.string.Login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((ActivitySign) getActivity()).showSignIn(email);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else if (type.equals("kFBSingupErrorType_FBAccountInUse"))
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS_using_a_different_email_address__Please_log_i);
                alertBuilder.setPositiveButton(R.string.Login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((ActivitySign) getActivity()).showSignIn(null);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Signup_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);

                alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * An alternative banner that plays an animator set loaded from resources and hides the view
     * when it ends. It has no isShowingWarning guard, so each call starts its own animation.
     */
    private void showWarning2(String message)
    {
        signupAlertView.setVisibility(View.VISIBLE);
        signupAlertText.setText(message);

        AnimatorSet showing = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.sign_warning_popup);
        showing.setTarget(signupAlertView);
        showing.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                signupAlertView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        showing.start();
    }

    /**
     * Builds a three-phase animation: slide in over 500 ms while decelerating, hold for 2000 ms
     * through slideOut's start delay, then slide out over 500 ms while accelerating, about 3000 ms
     * in all. A call made during those 3 seconds only replaces the text, so the newest message
     * stays for whatever time remains.
     */
    private void showWarning(String message)
    {
        AnimatorSet slideInAndOut;
        if (isShowingWarning)
        {
            signupAlertText.setText(message);
        }
        else
        {
            isShowingWarning = true;
            signupAlertText.setText(message);
            signupAlertView.setVisibility(View.VISIBLE);

            int kDuration = 500;
            // Starting at translationY equal to the screen height puts the banner a full screen
            // below its layout position, so it begins out of sight wherever it sits.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            slideInAndOut = new AnimatorSet();
            // before() makes slideOut start only after slideIn ends, so its 2000 ms delay counts
            // from the moment the banner is fully shown.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Clearing the flag here is what lets the next warning animate again rather
                    // than only replacing the text.
                    signupAlertView.setVisibility(View.INVISIBLE);
                    isShowingWarning = false;
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
            });
            slideInAndOut.start();
        }
    }
}
