/*
 * Lets the user ask for a password-reset email and reports the outcome. doReset checks the network
 * and the email format, showing any problem in a banner that slides up and back down. If both
 * checks pass, it locks the controls, shows a spinner, registers four local broadcast receivers
 * and starts the request through the shared worker. A stage-2 finish or an error from either stage
 * unregisters all four receivers and unlocks the controls, then shows a dialog. Dismissing the
 * success dialog returns to the login screen through cancelButtonPressed.
 */
package com.telvedex.my.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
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

/**
 * Implementing the editor-action listener lets the keyboard's Done key on the email field send the
 * request, the same as the button.
 */
public class FragmentForgotPassword extends Fragment implements TextView.OnEditorActionListener{
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	/**
	 * Keys under which newInstance stores its two strings, which onCreate reads back into mParam1
	 * and mParam2.
	 */
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private Context context;
	private int screenWidth;
	/**
	 * Display size in pixels, measured in onCreateView; screenHeight is how far the warning banner
	 * travels when it slides in and out.
	 */
	private int screenHeight;

	private View rootView;
	private TextView cancelText;
	private EditText emailEditText;
	private Button sendInstructionsButton;

	private View signupAlertView;
	private TextView signupAlertText;
	/**
	 * True from the moment a banner animation starts until it ends, so a second warning in that
	 * time only swaps the text and does not start another animation.
	 */
	private boolean isShowingWarning;

	private ProgressBar signupProgressBar;
	
	/**
	 * Taken from the application object the first time a view is created, and kept when the view
	 * is created again later.
	 */
	private SharedWorker sharedWorker;

	// Broadcast receiver
	private BroadcastReceiver resetStage1DidFinishNotificationReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Unregistering all four receivers first means that no later broadcast from the same request
	 * reaches this screen.
	 */
	private BroadcastReceiver resetStage2DidFinishNotificationReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			removeNotificationReceiver();
			signupProgressBar.setVisibility(View.GONE);
			sendInstructionsButton.setEnabled(true);
			cancelText.setEnabled(true);
			emailEditText.setEnabled(true);


			AlertDialog.Builder	alertBuilder	= new AlertDialog.Builder(getActivity());
			// The message is the same whether or not the address is registered, and Dismiss leaves
			// this screen.
			alertBuilder.setMessage(R.string.If_this_address_was_registered_with_MY_ASICSx_you_will_receive_an_email_with_instructions_about_how_);	
			alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelButtonPressed();
				}
			});

			AlertDialog alert	= alertBuilder.create();
			alert.show();
		}
	};

	/**
	 * Both error receivers do the same cleanup as the success path, but they keep the user on this
	 * screen with a failure dialog so the address can be corrected.
	 */
	private BroadcastReceiver resetStage1ErrorNotificationReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			removeNotificationReceiver();
			signupProgressBar.setVisibility(View.GONE);
			sendInstructionsButton.setEnabled(true);
			cancelText.setEnabled(true);
			emailEditText.setEnabled(true);
			showFailureAlert();
		}
	};

	private BroadcastReceiver resetStage2ErrorNotificationReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			removeNotificationReceiver();
			signupProgressBar.setVisibility(View.GONE);
			sendInstructionsButton.setEnabled(true);
			cancelText.setEnabled(true);
			emailEditText.setEnabled(true);
			showFailureAlert();
		}
	};

	/**
	 * The Dismiss button only closes the dialog, so the email field stays editable for another
	 * attempt.
	 */
	private void showFailureAlert() {
		// Error
		AlertDialog.Builder	alertBuilder	= new AlertDialog.Builder(getActivity());
		alertBuilder.setMessage(R.string.Failed_in_sending_reset_password_request__Please_check_email_address_being_correct_);	
		alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alert	= alertBuilder.create();
		alert.show();
	}

	/**
	 * The arguments bundle is kept by the framework when it re-creates the fragment, unlike fields
	 * set directly on the instance.
	 */
	public static FragmentForgotPassword newInstance(String param1, String param2) {
		FragmentForgotPassword fragment = new FragmentForgotPassword();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}
	public FragmentForgotPassword() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		// The host activity serves as the context for the window service and for reaching the
		// application object.
		context	= getActivity();
		// Get screen size
		WindowManager wm	= (WindowManager) context
		.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics	displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		if (sharedWorker == null) {
			sharedWorker	= ((MAApplication) context.getApplicationContext()).sharedWorker;
		}


		rootView	= view.findViewById(R.id.forgot_password_layout);
		cancelText	= (TextView)view.findViewById(R.id.forgot_password_cancel_text);
		emailEditText	= (EditText)view.findViewById(R.id.forgot_password_email_edittext);
		sendInstructionsButton	= (Button)view.findViewById(R.id.forgot_password_send_button);

		// The cast means the host must be ActivitySign. Returning false leaves the touch
		// unconsumed, so tapping the background hides the keyboard without blocking the normal
		// handling of the touch.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((ActivitySign)getActivity()).hideKeyboard(v);
				return false;
			}
		});

		signupAlertView	= view.findViewById(R.id.sign_alert_view);
		signupAlertText	= (TextView)view.findViewById(R.id.sign_alert_text);

		signupProgressBar	= (ProgressBar)view.findViewById(R.id.forgot_password_send_progress);
		setAction();
		return view;
	}

	@Override
	public void onDestroyView() {
		// A reset still pending when the page goes is no longer answered here.
		removeNotificationReceiver();
		super.onDestroyView();
	}

	/**
	 * This must run after the views are looked up in onCreateView, because it attaches listeners
	 * to them.
	 */
	public void setAction() {
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonPressed();
			}
		});

		sendInstructionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doReset();
			}
		});

		emailEditText.setOnEditorActionListener(this);
	}

	/**
	 * The network check comes before the format check, so without a connection the user sees "No
	 * network" even for a badly formed address. In both failure cases no receivers are registered
	 * and no request is sent.
	 */
	public void doReset() {
		
		if (sharedWorker.getCurrentNetworkStatus()) {
			String s_email	= emailEditText.getText().toString();
			if (!SharedWorker.NSStringIsValidEmail(s_email)) {
				showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
			} else {
				getResources().getString(R.string.VERIFYING);
			
				signupProgressBar.setVisibility(View.VISIBLE);
				// The field, the cancel link and the button stay disabled until one of the result
				// receivers enables them again, which blocks a second request and leaving
				// mid-request.
				emailEditText.setEnabled(false);
				cancelText.setEnabled(false);
				sendInstructionsButton.setEnabled(false);

				// The receivers are registered before resetStage1 is called, so a result broadcast
				// sent during or just after that call has a listener.
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage1DidFinishNotificationReceived, new IntentFilter("kNotification_resetStage1DidFinish"));
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage2DidFinishNotificationReceived, new IntentFilter("kNotification_resetStage2DidFinish"));

				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage1ErrorNotificationReceived, new IntentFilter("kErrorNotification_resetStage1"));
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage2ErrorNotificationReceived, new IntentFilter("kErrorNotification_resetStage2"));
				
				sharedWorker.resetStage1(s_email);

			}
		} else {
			showWarning(getResources().getString(R.string.No_network));
		}
	}

	@Override
	public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
		// Only Done on the focused email field starts a reset. The method returns true for every
		// action id, which tells the editor that the action was handled.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (this.emailEditText.hasFocus()) {
				((ActivitySign)this.getActivity()).hideKeyboard(this.emailEditText);
				doReset();
				
			}

		}
		return true;
	}

	/**
	 * This needs an attached activity with an action bar. It restores the login title and pops the
	 * back stack to leave this screen.
	 */
	public void cancelButtonPressed() {
		Activity activity	= getActivity();
		ActionBar actionBar	= activity.getActionBar();
		actionBar.setTitle(getResources().getString(R.string.Login));
		actionBar.show();
		getFragmentManager().popBackStack();
	}

	/**
	 * Called from every result receiver and from onDestroyView, and it always removes all four
	 * receivers together.
	 */
	private void removeNotificationReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage1DidFinishNotificationReceived);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage2DidFinishNotificationReceived);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage1ErrorNotificationReceived);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage2ErrorNotificationReceived);
	}

	/**
	 * Timeline of one warning: the banner slides in over 0–500 ms, holds for 2000 ms, and slides
	 * out over 2500–3000 ms.
	 */
	private void showWarning(String message) {
		if (isShowingWarning) {
			signupAlertText.setText(message);

		} else {
			isShowingWarning	= true;
			signupAlertText.setText(message);
			signupAlertView.setVisibility(View.VISIBLE);

			int kDuration	= 500;
			// Starting at screenHeight places the banner a full screen below its laid-out
			// position, so it rises into view.
			ObjectAnimator slideIn	=  ObjectAnimator.ofFloat(signupAlertView, "translationY",  new float[]{screenHeight,0});
			slideIn.setDuration(kDuration);
			slideIn.setInterpolator(new DecelerateInterpolator());


			ObjectAnimator slideOut	= ObjectAnimator.ofFloat(signupAlertView, "translationY", new float[]{0,screenHeight});	
			slideOut.setDuration(kDuration);
			slideOut.setStartDelay(2000);
			slideOut.setInterpolator(new AccelerateInterpolator());


			AnimatorSet slideInAndOut	= new AnimatorSet();
			// The slide-out is chained after the slide-in, so its 2000 ms start delay counts from
			// the end of the slide-in.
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
					// Hiding the banner and clearing the flag lets the next warning animate in
					// again.
					signupAlertView.setVisibility(View.INVISIBLE);
					isShowingWarning	= false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});

			slideInAndOut.start();
		}
	}
}
