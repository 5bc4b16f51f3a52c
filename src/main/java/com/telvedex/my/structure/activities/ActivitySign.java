/*
 * Runs the sign-in and sign-up screens in one container. EXTRA_SHOW_SIGNUP chooses the first page,
 * and the password-only page opens when the shared worker already holds a mail address. showPage
 * switches between the two base pages after clearing the back stack, keeping the sign-in fragment
 * detached rather than removed. pushFragment stacks the forgot-password and password-only pages
 * above them. A back-stack listener and each switch refresh the action bar title. A local login
 * broadcast or a direct call to closeSignupFlow ends the flow by starting the main screen in a
 * fresh task.
 */
package com.telvedex.my.structure.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.fragment.FragmentForgotPassword;
import com.telvedex.my.structure.fragment.FragmentSignIn;
import com.telvedex.my.structure.fragment.FragmentSignInStep2;
import com.telvedex.my.structure.fragment.FragmentSignUp;
import com.telvedex.my.structure.fragment.FragmentSignUpStep2;
import com.telvedex.my.structure.model.SharedWorker;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosts the sign-in, sign-up and forgot-password fragments (native fragments) under the visible
 * action bar they use. Sign-in and sign-up replace each other; forgot password and the
 * password-only sign-in are pushed onto the back stack.
 */
public class ActivitySign extends Activity {

    /** boolean extra: true shows sign-up first, false (default) sign-in. */
    public static final String EXTRA_SHOW_SIGNUP = "showSignup";

    /**
     * Tags let showSignIn and showSignup find and reuse their fragments after a switch or a
     * restore.
     */
    private static final String SIGNIN_FRAGMENT_TAG = "SIGNIN_FRAGMENT_TAG";
    private static final String SIGNUP_FRAGMENT_TAG = "SIGNUP_FRAGMENT_TAG";

    private SharedWorker sharedWorker;
    /**
     * Guards closeSignupFlow, which the broadcast and any direct caller may both reach.
     */
    private boolean signupFlowClosed;

    // FragmentSignInStep2 leaves closing the flow to its host.
    private BroadcastReceiver loginDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeSignupFlow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });
        // Registered here and removed in onDestroy, so the receiver lives exactly as long as this
        // Activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginDidFinishReceiver, new IntentFilter("kNotification_LoginDidFinish"));

        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_SHOW_SIGNUP, false)) {
                showSignup(false);
            } else {
                showSignIn(null);
                // A known address gets the password-only page; "different account" pops back.
                String mail = sharedWorker.loginUserMailAddress;
                if (mail != null && mail.length() > 0) {
                    pushFragment(FragmentSignInStep2.newInstance(mail));
                }
            }
        } else {
            // On restore the fragment manager rebuilds the pages, so only the title needs setting.
            updateTitle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginDidFinishReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        Fragment current = fm.findFragmentById(R.id.sign_container);
        if (fm.getBackStackEntryCount() > 0) {
            // FragmentSignUpStep2 decides for itself what back does; any other stacked page is
            // simply popped.
            if (current instanceof FragmentSignUpStep2) {
                ((FragmentSignUpStep2) current).backKeyDown();
            } else {
                fm.popBackStack();
            }
        } else {
            // With nothing stacked, back closes the Activity with its exit animation.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public void hideKeyboard(View v) {
        UIUtils.hideKeyboardInActivity(this, v);
    }

    public void showSignup(boolean animated) {
        Fragment signUp = getFragmentManager().findFragmentByTag(SIGNUP_FRAGMENT_TAG);
        if (signUp == null) {
            // Built, with null arguments, only when no tagged sign-up fragment survives.
            signUp = FragmentSignUp.newInstance(null, null);
        }
        showPage(signUp, SIGNUP_FRAGMENT_TAG, animated);
    }

    public void showSignIn(String email) {
        // One FragmentSignIn per activity: it is detached, not destroyed, while sign-up shows; its
        // login receivers live with its view.
        Fragment signIn = getFragmentManager().findFragmentByTag(SIGNIN_FRAGMENT_TAG);
        if (signIn == null) {
            // The email only seeds a new fragment, so an existing one gets it written into its
            // email field below.
            signIn = FragmentSignIn.newInstance(email);
        }
        showPage(signIn, SIGNIN_FRAGMENT_TAG, true);
        if (email != null && signIn.getView() != null) {
            ((EditText) signIn.getView().findViewById(R.id.login_email_edittext)).setText(email);
        }
    }

    public void pushForgotPasswordFragment() {
        pushFragment(FragmentForgotPassword.newInstance(null, null));
    }

    public void jumpToSigninFromSignupStep2(String email) {
        // Pops the top stacked page synchronously, so the password-only page replaces it rather
        // than stacking above it.
        getFragmentManager().popBackStackImmediate();
        pushFragment(FragmentSignInStep2.newInstance(email));
    }

    /** Signed in or signed up: on to the main screen, with the intro gone. Runs once. */
    public void closeSignupFlow() {
        if (signupFlowClosed) {
            return;
        }
        signupFlowClosed = true;
        Intent intent = new Intent(this, ActivityMain.class);
        // CLEAR_TASK with NEW_TASK empties the task, so the intro and this screen are gone and
        // back from the main screen cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showPage(Fragment page, String tag, boolean animated) {
        FragmentManager fm = getFragmentManager();
        // Pops every back-stack entry at once, so the container's current fragment is the base
        // page being switched away from.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = fm.beginTransaction();
        if (animated) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        Fragment current = fm.findFragmentById(R.id.sign_container);
        if (current != null && current != page) {
            if (current instanceof FragmentSignIn) {
                // Sign-in is detached, which keeps its instance for the next showSignIn; any other
                // page is removed.
                ft.detach(current);
            } else {
                ft.remove(current);
            }
        }
        // A detached page is reattached and a new one is added under its tag; a page already
        // showing is left alone.
        if (page.isDetached()) {
            ft.attach(page);
        } else if (!page.isAdded()) {
            ft.add(R.id.sign_container, page, tag);
        }
        ft.commit();
        // Runs the transaction now so that updateTitle and callers see the new fragment, for
        // example showSignIn reading its view.
        fm.executePendingTransactions();
        updateTitle();
    }

    private void pushFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        // Replace plus addToBackStack lets a pop bring back the page it covered.
        fm.beginTransaction().replace(R.id.sign_container, fragment).addToBackStack(null).commit();
        fm.executePendingTransactions();
    }

    private void updateTitle() {
        Fragment current = getFragmentManager().findFragmentById(R.id.sign_container);
        // Sign-in, FragmentSignInStep2 and any other page fall back to the login title.
        int title = R.string.Login;
        if (current instanceof FragmentSignUp || current instanceof FragmentSignUpStep2) {
            title = R.string.sign_title_signup;
        } else if (current instanceof FragmentForgotPassword) {
            title = R.string.sign_title_forgot;
        }
        getActionBar().setTitle(title);
    }
}
