/*
 * Runs the second sign-up screen: it takes a password, plus an email when none was passed in, and
 * a terms agreement, then checks them locally and asks the shared worker to start the sign-up. The
 * outcome arrives later as one of three local broadcasts. startEmailSignup registers their
 * receivers just before the request, and each receiver and onDestroyView unregister all of them.
 * The sign-up button's enabled state depends on both policyAgreed and whether the progress bar is
 * showing. Local input problems appear in an alert view that slides in and out instead of a
 * dialog.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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

/**
 * Implements the editor-action listener so both text fields send their keyboard actions to
 * onEditorAction.
 */
public class FragmentSignUpStep2 extends Fragment implements TextView.OnEditorActionListener {
	/**
	 * newInstance writes these keys and onCreate reads them, so both sides must use the same key
	 * or the value is silently lost.
	 */
	private static final String ARG_MAIL = "mail";
	private static final String ARG_FB_ACCESS_TOKEN = "fbAccessToken";
	private static final String ARG_PROMO_ACCEPTED = "promoAccepted";
	
	/*
	 * Passed in data
	 */
	public String mail;
	public String fbAccessToken;
	/**
	 * Passed unchanged as the third argument of signupStage1.
	 */
	private boolean promoAccepted;

	/**
	 * Pixel size of the display, captured in onCreateView; showWarning uses screenHeight as the
	 * off-screen offset for the alert slide.
	 */
	private int screenWidth;
	private int screenHeight;
	
	private Context context;
	private SharedWorker sharedWorker;
	
	/**
	 * True from the start of the warning animation until it ends; while it is set, a new warning
	 * only replaces the text instead of restarting the slide.
	 */
	private boolean isShowingWarning;
	private View signupAlertView;
	private TextView signupAlertText;
	
	private View rootView;
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button signupButton;
	private ImageButton policyButton;
	private ProgressBar signupProgressBar;
	/**
	 * Starts false, so the sign-up button stays disabled until the checkmark is tapped once.
	 */
	private boolean policyAgreed;
	
	/**
	 * Success path: the sign-up finished, so the fragment restores its button and asks the
	 * activity to close the sign-up flow. All three receivers are dropped first so that only one
	 * outcome is handled.
	 */
	private BroadcastReceiver signupStage2DidFinishNotificationReceived = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	// remove subscriptions
        	removeSignupRelatedObserver();
        	
        	// reset self UI
			signupProgressBar.setVisibility(View.GONE);
			// Puts back the CONTINUE label that startEmailSignup replaced with VERIFYING.
			signupButton.setText(R.string.CONTINUE);
			signupButton.setEnabled(true);

			// close signup flow
			((ActivitySign)getActivity()).closeSignupFlow();
        }
    };
    
	/**
	 * Failure in the first stage: resets the button and shows a generic failure dialog.
	 */
	private BroadcastReceiver signupStage1ErrorNotificationReceived = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	// remove subscriptions
        	removeSignupRelatedObserver();
        	
			signupProgressBar.setVisibility(View.GONE);
			signupButton.setText(R.string.CONTINUE);
			// Re-enabled only if the terms are still agreed, because the user may have unticked
			// them while the request was pending.
			signupButton.setEnabled(policyAgreed);
            
            // show error
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Signup_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            // The listener is empty, so the button only closes the dialog.
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertBuilder.create().show();
        }
    };
    
    /**
     * Failure in the second stage: the "type" extra selects one of three dialogs, and the "email"
     * extra goes to the sign-in screen.
     */
    private BroadcastReceiver signupStage2ErrorNotificationReceived = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	// remove subscriptions
        	removeSignupRelatedObserver();
        	
			signupProgressBar.setVisibility(View.GONE);
			signupButton.setText(R.string.CONTINUE);
			signupButton.setEnabled(policyAgreed);

            String type = intent.getStringExtra("type");
            intent.getStringExtra("message");
            // Final so the anonymous Log in listeners can capture it.
            final String email = intent.getStringExtra("email");
            
            // Both known types offer Log in, which hands the email to the activity's sign-in jump,
            // and Dismiss, which does nothing.
            if (type.equals("kFBSingupErrorType_SameEmailAlreadyExists")){
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.This_email_is_already_registered_with_MY_ASICS_);
                alertBuilder.setPositiveButton(R.string.Log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	((ActivitySign)getActivity()).jumpToSigninFromSignupStep2(email);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
                alertBuilder.create().show();
            }
            else if (type.equals("kFBSingupErrorType_FBAccountInUse")){
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS_using_a_different_email_address__Please_log_i);
                alertBuilder.setPositiveButton(R.string.Log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
    					((ActivitySign)getActivity()).jumpToSigninFromSignupStep2(email);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
                alertBuilder.create().show(); 
            }
            else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Signup_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
                alertBuilder.create().show();
            }
        }
    };

    /**
     * Stores the inputs in the fragment's arguments Bundle, which the framework keeps when it
     * recreates the fragment, so onCreate can read them back.
     */
    public static FragmentSignUpStep2 newInstance(String mail, String fbAccessToken, boolean promoAccepted) {
        FragmentSignUpStep2 fragment = new FragmentSignUpStep2();
        Bundle args = new Bundle();
        args.putString(ARG_MAIL, mail);
        args.putString(ARG_FB_ACCESS_TOKEN, fbAccessToken);
        args.putBoolean(ARG_PROMO_ACCEPTED, promoAccepted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults; mail then stays null, which shows the
        // email field and turns on its validation.
        if (getArguments() != null) {
        	mail = getArguments().getString(ARG_MAIL);
            fbAccessToken = getArguments().getString(ARG_FB_ACCESS_TOKEN);
            promoAccepted = getArguments().getBoolean(ARG_PROMO_ACCEPTED);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// get resources
    	View view = inflater.inflate(R.layout.fragment_signup_step2, container, false);
    	// Cached for prepTermsOfUseTextView and the system-service lookup below.
    	context = getActivity();
    	
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
    	/*
    	 * Get global model
    	 */
		if (sharedWorker == null){
			sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
		}
		
		/*
		 * UI Setup and assign
		 */
		rootView = view.findViewById(R.id.signup_step2_layout);
		emailEditText = (EditText) view.findViewById(R.id.signup_step2_email_edittext);
		passwordEditText = (EditText) view.findViewById(R.id.signup_step2_password_edittext);
		policyButton = (ImageButton) view.findViewById(R.id.signup_step2_term_of_use_checkmark);
		signupButton = (Button) view.findViewById(R.id.signup_step2_signup_button);
		// Follows the current agreement; on first creation this disables the button.
		signupButton.setEnabled(policyAgreed);
		
		// Touching the background hides the keyboard; returning false leaves the touch for other
		// handlers.
		rootView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((ActivitySign)getActivity()).hideKeyboard(v);
				return false;
			}
		});
		
		/*
		 * Prep terms of use textview
		 */
		TextView termsOfUseText = (TextView) view.findViewById(R.id.signup_step2_terms_of_use_text);
		prepTermsOfUseTextView(termsOfUseText);
		
		// sign alert view for errors
		signupAlertView = view.findViewById(R.id.sign_alert_view);
		signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);
		
		// progress indicator
		signupProgressBar = (ProgressBar) view.findViewById(R.id.signup_step2_signup_progress);
		
		// UI Action
		setAction();
		 
		// A passed-in address replaces the email field, so only the password is typed here.
		if (mail != null){
			emailEditText.setVisibility(View.GONE);
		}
		else {
			emailEditText.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		// A sign-up still pending when the page goes is no longer answered here.
		removeSignupRelatedObserver();
		super.onDestroyView();
	}
    
    /*
     * Prep terms of use textview
     */
    private void prepTermsOfUseTextView(TextView view){
        // prepare clickable text
		String wholeText = context.getResources().getString(R.string.By_signing_up_you_are_agreeing_to_the_Terms_and_Conditions_and_Privacy_Policy);
		
		// add style and url for term's text
		String termsOfUseText = context.getResources().getString(R.string.Terms_and_Conditions);
		// Finds the localized link phrase inside the full sentence, so translations may place it
		// anywhere; for example a phrase starting at index 30 with length 20 gets spans over [30,
		// 50).
		int start = wholeText.indexOf(termsOfUseText);
		int end = start + termsOfUseText.length();
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);
		// open URL on click
		spanTxt.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				// The link target is read from resources at click time rather than when the text
				// is built.
				String termsUrl = getActivity().getResources().getString(R.string.TermsLink);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
				startActivity(browserIntent);
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// set font style
		spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// add style and url for privacy policy text
		String privacyPolicyText = context.getResources().getString(R.string.Privacy_Policy);
		// start and end are reused for the second phrase once the first spans are set.
		start = wholeText.indexOf(privacyPolicyText);
		end = start + privacyPolicyText.length();
		// open URL on click
		spanTxt.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				String termsUrl = getActivity().getResources().getString(R.string.PrivacyLink);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
				startActivity(browserIntent);
			}
		}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// set font style
		spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// set whole text back to the view
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);
		view.setHighlightColor(Color.TRANSPARENT);
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Wires the button, the editor actions and the terms checkmark; onCreateView calls it after
	 * every view is looked up.
	 */
	public void setAction() {
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEmailSignup();
			}
		});

		emailEditText.setOnEditorActionListener(this);
		passwordEditText.setOnEditorActionListener(this);
		
		policyButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap flips the agreement, and the button's enabled state follows it.
				policyAgreed = !policyAgreed;
				
				policyButton.setSelected(policyAgreed);
				
				// set signupButton state
				if (!policyAgreed){
					signupButton.setEnabled(false);
				}
				else {
					// not while a sign-up is still pending (its progress bar shows)
					signupButton.setEnabled(signupProgressBar.getVisibility() != View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * The checks run in a fixed order: network, password length, then email. The first one that
	 * fails shows a warning and returns before any receiver is registered or any request is made.
	 */
	public void startEmailSignup(){
		
		// if network not ok for signup
		if (sharedWorker.getCurrentNetworkStatus() == false){
			showWarning(getResources().getString(R.string.No_network));
			return;
		}
		
		// check if all data is valid or not
		String email = emailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		
		/*
		 *  Password Must be six characters or longer
		 */
		if (password == null || password.length() < 6){
			showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
			return;
		}
		/*
		 *  Email is not passed in and the entered one is not valid
		 */
		if (mail == null && !SharedWorker.NSStringIsValidEmail(email)){
			showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
			return;
		}
		
		// update mail
		if (mail == null){
			mail = email;
		}
		
		// show progress indicator
		signupProgressBar.setVisibility(View.VISIBLE);
		signupButton.setText(R.string.VERIFYING);
		signupButton.setEnabled(false);
		
		/*
		 * Register Notifications
		 */
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2DidFinishNotificationReceived, 
				new IntentFilter("kNotification_signupStage2DidFinish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage1ErrorNotificationReceived, 
				new IntentFilter("kErrorNotification_signupStage1"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2ErrorNotificationReceived, 
				new IntentFilter("kErrorNotification_signupStage2"));

		// The result comes back only through the three broadcasts registered above.
		sharedWorker.signupStage1(mail, password, promoAccepted);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// DONE hides the keyboard only when the password field has focus. NEXT moves focus from
		// email to password, or clears focus from the password field. The method always returns
		// true, so the keyboard's default action handling never runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// hide keyboard
    		if (passwordEditText.hasFocus()){
    			((ActivitySign)getActivity()).hideKeyboard(passwordEditText);
    		}
		}
		else if (actionId == EditorInfo.IME_ACTION_NEXT) {
			if (emailEditText.hasFocus()){
				emailEditText.clearFocus();
				passwordEditText.requestFocus();
			}
			else if (passwordEditText.hasFocus()){
				passwordEditText.clearFocus();
			}
		}
		return true;
	}
	
	/**
	 * LocalBroadcastManager ignores receivers that are not registered, so this call also works
	 * when no sign-up was started.
	 */
	private void removeSignupRelatedObserver(){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2DidFinishNotificationReceived);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage1ErrorNotificationReceived);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2ErrorNotificationReceived);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
    }
	
	/**
	 * Pops the fragment back stack, leaving this screen.
	 */
	public void backKeyDown(){
		getFragmentManager().popBackStack();
	}
	
	/**
	 * A new warning takes 500 ms to slide in, stays for 2000 ms, then takes 500 ms to slide out,
	 * about 3 seconds in all. A warning that arrives during that time just swaps the text.
	 */
	private void showWarning(String content){
		if (isShowingWarning){
			signupAlertText.setText(content);
		}
		else {
			isShowingWarning = true;
			
			// set text
			signupAlertText.setText(content);
			
			// show
			signupAlertView.setVisibility(View.VISIBLE);
			
			final int kDuration = 500;
			
			// slide in
			ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
			slideIn.setDuration(kDuration);
			slideIn.setInterpolator(new DecelerateInterpolator());
	
			// slide out
			ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
			slideOut.setDuration(kDuration);
			slideOut.setStartDelay(2000);
			slideOut.setInterpolator(new AccelerateInterpolator());
			
			// organize animations
			AnimatorSet slideInAndOut = new AnimatorSet(); 
			// slideOut begins only after slideIn ends, and its 2000 ms start delay counts from
			// that point.
			slideInAndOut.play(slideIn).before(slideOut);
			slideInAndOut.addListener(new Animator.AnimatorListener(){
	
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// hide after animation ends
					signupAlertView.setVisibility(View.INVISIBLE);
					isShowingWarning = false;
				}
				@Override
				public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
			});
			slideInAndOut.start();
		}
	}
}
