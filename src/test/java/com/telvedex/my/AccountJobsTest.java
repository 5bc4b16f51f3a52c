/*
 * Drives the account flows end to end under Robolectric: launch, sign in, sign up, password reset,
 * log out and the unit setting. It clicks the real views and follows each started Intent into the
 * next activity. TestHost moves the test clock and runs pending work, so each step that waits on a
 * server answer is followed by an idle. restart swaps in a new SharedWorker to check what survives
 * a process restart. Session and MenuJobsTest set up accounts, plans and menu choices.
 */
package com.telvedex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telvedex.my.structure.activities.ActivityIntro;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.activities.ActivitySign;
import com.telvedex.my.structure.fragment.FragmentRun;
import com.telvedex.my.structure.fragment.FragmentSignIn;
import com.telvedex.my.structure.fragment.FragmentSignInStep2;
import com.telvedex.my.structure.fragment.FragmentSignUp;
import com.telvedex.my.structure.fragment.FragmentSignUpStep2;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** The account jobs, run from AppEntry through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Launches AppEntry and follows it past the 1.5 s splash to the screen it opens. */
    static Activity start() {
        // setup runs the launcher through create, start and resume.
        ActivityController<AppEntry> entry = Robolectric.buildActivity(AppEntry.class).setup();
        entry.windowFocusChanged(true);
        // 1600 ms on the test clock is 100 ms past the 1500 ms splash, so its delayed start has
        // run when next reads it.
        TestHost.advance(1600);
        return next(entry.get());
    }

    /** Builds the activity that {@code from} started last. */
    static Activity next(Activity from) {
        // Robolectric hands out each started Intent once; if none was started the Intent is null
        // and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the Intent's component, so the caller does not need to know
            // which screen was opened.
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the started Intent, so its extras reach the new screen.
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            // Idle lets requests the new screen sent during setup be answered before it is
            // returned.
            TestHost.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new process, as after a device restart: the start writes the setting, MAApplication builds a new SharedWorker. */
    static SharedWorker restart() {
        MAApplication app = (MAApplication) RuntimeEnvironment.getApplication();
        // The server address is set on the application before the new worker is built.
        TestHost.pointAtServer(app);
        // Replacing the field drops the old worker's memory, so only what the new one loads for
        // itself survives, as in a new process.
        app.sharedWorker = new SharedWorker(app);
        // Runs the new worker's queued start-up work before callers inspect it.
        TestHost.idle();
        return app.sharedWorker;
    }

    /** An account on the server, with the app signed out of it and started afresh. */
    private static SharedWorker registered(String mail) {
        // Signs up, which creates the account on the server, then logs that session out.
        Session.signUp(mail).logout();
        return restart();
    }

    /** A run of today, uploaded as ActivityLogARun uploads it. */
    private static void postRun(SharedWorker sw, double meters) {
        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = meters;
        run.timeInSeconds = 1800;
        // Pace is seconds per kilometre from the fixed 1800 s: 5000 m gives 1800 / 5 = 360 s/km.
        run.paceInSecondsPerKm = 1800 / (meters / 1000);
        // Idle after posting, so the run is on the server before the test continues.
        sw.postRun(run);
        TestHost.idle();
    }

    private static Activity signScreen(boolean signUp) {
        Activity intro = start();
        assertTrue(intro instanceof ActivityIntro);
        // Clicks the intro's sign-up or sign-in button; next builds the ActivitySign it starts.
        intro.findViewById(signUp ? R.id.intro_signup_button : R.id.intro_signin_button).performClick();
        return next(intro);
    }

    /** The intro's Log in, keeping the sign-in screen's controller. */
    private static ActivityController<ActivitySign> signIn(Activity intro) {
        intro.findViewById(R.id.intro_signin_button).performClick();
        // Unlike in next, the controller is kept here so leave can later drive this screen's
        // lifecycle.
        ActivityController<ActivitySign> sign = Robolectric.buildActivity(ActivitySign.class,
                shadowOf(intro).getNextStartedActivity()).setup();
        TestHost.idle();
        return sign;
    }

    /** Back on the e-mail page: the screen finishes, and Android destroys it. */
    private static void leave(ActivityController<ActivitySign> sign) {
        sign.get().onBackPressed();
        assertTrue(sign.get().isFinishing());
        // Robolectric only marks a finished activity, so pause, stop and destroy are run through
        // the controller.
        sign.pause().stop().destroy();
    }

    /** The e-mail page's LOGIN with this account, answered. */
    private static void logIn(Activity sign, String mail, String password) {
        type(sign, R.id.login_email_edittext, mail);
        type(sign, R.id.login_password_edittext, password);
        // Idle after the click so the login answer is handled before the caller asserts.
        sign.findViewById(R.id.login_button).performClick();
        TestHost.idle();
    }

    /** A page pushed as FragmentSignUpStep2's tests push it. */
    private static void push(Activity sign, android.app.Fragment page) {
        // addToBackStack makes Back return to the page that was shown before.
        sign.getFragmentManager().beginTransaction().replace(R.id.sign_container, page).addToBackStack(null).commit();
        // Commits run later by default; executing them now makes the page's views findable at
        // once.
        sign.getFragmentManager().executePendingTransactions();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Object page(Activity sign) {
        return sign.getFragmentManager().findFragmentById(R.id.sign_container);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog dialog() {
        // Fails with a null pointer if no dialog was ever shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void openTheAppShowsTheIntroThenAfterSignInTheRunScreenFilledInTheBackground() {
        // Before any sign-in the app opens on the intro.
        assertTrue(start() instanceof ActivityIntro);

        SharedWorker sw = Session.signUp("ann@example.com");
        MenuJobsTest.createPlan(sw);
        postRun(sw, 5000);

        // The token persists: a restarted app opens on the main screen and refills account, plan and runs.
        sw = restart();
        Activity main = start();
        assertTrue(main instanceof ActivityMain);
        // The main screen opens with the run fragment in its content container.
        assertTrue(((ActivityMain) main).getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof FragmentRun);
        assertEquals("ann@example.com", sw.account.email);
        // The plan was filled again from the server after the restart.
        assertTrue(sw.planLoaded);
        assertEquals("half", sw.plan.courseCode);
        // Exactly one run, the 5000 m one, came back from the server, within 0.5 m.
        assertEquals(1, sw.runArrayOnline.size());
        assertEquals(5000, sw.runArrayOnline.get(0).distanceInMeters, 0.5);
    }

    @Test
    public void signInWithMailAndPasswordOpensTheMainScreen() {
        registered("bob@example.com");
        Activity sign = signScreen(false);
        assertTrue(page(sign) instanceof FragmentSignIn);
        logIn(sign, "bob@example.com", Session.PASSWORD);

        // A successful sign-in starts the main screen from the sign-in activity.
        assertTrue(next(sign) instanceof ActivityMain);
        assertEquals("bob@example.com", Session.sharedWorker().account.email);
        // After a restart the saved token again leads straight to the main screen.
        restart();
        assertTrue(start() instanceof ActivityMain);
    }

    @Test
    public void signInWarnsOnBadInputWithoutSendingAndReportsAWrongPassword() {
        registered("bob@example.com");
        Activity sign = signScreen(false);
        // This address fails the format check, which is shown in the alert text before anything is
        // sent.
        type(sign, R.id.login_email_edittext, "bob@example");
        type(sign, R.id.login_password_edittext, Session.PASSWORD);
        sign.findViewById(R.id.login_button).performClick();
        assertEquals(str(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_),
                text(sign, R.id.sign_alert_text));
        type(sign, R.id.login_email_edittext, "bob@example.com");
        // Three characters, below the six the password check requires.
        type(sign, R.id.login_password_edittext, "abc");
        sign.findViewById(R.id.login_button).performClick();
        assertEquals(str(R.string.Passwords_must_be_six_characters_or_longer_), text(sign, R.id.sign_alert_text));
        // Neither click started a service, so neither bad input was sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        type(sign, R.id.login_password_edittext, "wrong-password");
        sign.findViewById(R.id.login_button).performClick();
        // Only this third click is sent; idle lets the rejection arrive.
        TestHost.idle();
        assertEquals(str(R.string.Login_Failed), shadowOf(dialog()).getTitle());
        // The button is usable again after the failure, and no token was stored.
        assertTrue(sign.findViewById(R.id.login_button).isEnabled());
        assertNull(Session.sharedWorker().account.authToken);
    }

    @Test
    public void aWrongPasswordAfterAnEarlierSignInPageWasLeftReportsIt() {
        registered("bob@example.com");
        Activity intro = start();
        // A first sign-in screen is opened and destroyed without sending anything.
        leave(signIn(intro));
        // The error must reach this second screen, not the destroyed one.
        Activity sign = signIn(intro).get();
        logIn(sign, "bob@example.com", "wrong-password");
        assertEquals(str(R.string.Login_Failed), shadowOf(dialog()).getTitle());
    }

    @Test
    public void aSignInAnsweredOnThePasswordOnlyPageOpensTheMainScreen() {
        registered("bob@example.com");
        Activity intro = start();
        ActivityController<ActivitySign> first = signIn(intro);
        type(first.get(), R.id.login_email_edittext, "bob@example.com");
        type(first.get(), R.id.login_password_edittext, Session.PASSWORD);
        first.get().findViewById(R.id.login_button).performClick();
        leave(first);   // before the answer

        Activity sign = signIn(intro).get();   // the answer arrives here
        // That late answer puts the password-only page on this new screen, then opens the main
        // screen.
        assertTrue(page(sign) instanceof FragmentSignInStep2);
        assertTrue(next(sign) instanceof ActivityMain);
    }

    @Test
    public void signInAgainAfterLogOutReachesTheSameBackend() {
        Session.signUp("gus@example.com");
        Activity main = start();
        // Menu entry 4 is the settings page; its account button logs the signed-in user out.
        MenuJobsTest.choose(main, 4);
        main.findViewById(R.id.settings_account_button).performClick();
        // next(main) is the intro started on logout; a new sign-in screen opens from it.
        Activity sign = signIn(next(main)).get();
        logIn(sign, "gus@example.com", Session.PASSWORD);

        assertTrue(next(sign) instanceof ActivityMain);
        assertEquals("gus@example.com", Session.sharedWorker().account.email);
        // The worker that signs in again uses the test server's root URL.
        assertEquals(TestHost.server.rootUrl(), Session.sharedWorker().myRootUrl);   // the gear screens' base too
    }

    @Test
    public void signUpSignsInAndTheNextStartGoesStraightToTheMainScreen() {
        Activity sign = signScreen(true);
        assertTrue(page(sign) instanceof FragmentSignUp);
        type(sign, R.id.signup_email_edittext, "cy@example.com");
        type(sign, R.id.signup_password_edittext, Session.PASSWORD);
        // Sign-up stays disabled until the terms checkmark is ticked.
        assertFalse(sign.findViewById(R.id.signup_signup_button).isEnabled());
        sign.findViewById(R.id.signup_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_signup_button).performClick();
        TestHost.idle();

        assertTrue(next(sign) instanceof ActivityMain);
        assertEquals("cy@example.com", Session.sharedWorker().account.email);
        // The new process's worker loaded a non-empty token.
        assertTrue(restart().account.authToken.length() > 0);
        assertTrue(start() instanceof ActivityMain);
    }

    @Test
    public void signUpWithARegisteredMailOffersSignInWithThatMail() {
        registered("cy@example.com");
        Activity sign = signScreen(true);
        type(sign, R.id.signup_email_edittext, "cy@example.com");
        type(sign, R.id.signup_password_edittext, "another1");
        sign.findViewById(R.id.signup_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_signup_button).performClick();
        TestHost.idle();

        AlertDialog d = dialog();
        assertEquals(str(R.string.This_email_is_already_registered_with_MY_ASICS_), shadowOf(d).getMessage());
        // The dialog's positive button switches to the sign-in page with the mail already filled
        // in.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(page(sign) instanceof FragmentSignIn);
        assertEquals("cy@example.com", text(sign, R.id.login_email_edittext));
    }

    @Test
    public void signUpStep2SignsUp() {
        Activity sign = signScreen(true);
        // Step 2 is pushed directly, with no prefilled mail.
        sign.getFragmentManager().beginTransaction()
                .replace(R.id.sign_container, FragmentSignUpStep2.newInstance(null, null, false)).addToBackStack(null).commit();
        sign.getFragmentManager().executePendingTransactions();
        type(sign, R.id.signup_step2_email_edittext, "dee@example.com");
        type(sign, R.id.signup_step2_password_edittext, Session.PASSWORD);
        sign.findViewById(R.id.signup_step2_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_step2_signup_button).performClick();
        TestHost.idle();

        assertTrue(next(sign) instanceof ActivityMain);
        assertEquals("dee@example.com", Session.sharedWorker().account.email);
    }

    @Test
    public void signUpStep2WithARegisteredMailLeadsToThePasswordOnlySignIn() {
        registered("dee@example.com");
        Activity sign = signScreen(true);
        sign.getFragmentManager().beginTransaction()
                .replace(R.id.sign_container, FragmentSignUpStep2.newInstance("dee@example.com", null, false)).addToBackStack(null).commit();
        sign.getFragmentManager().executePendingTransactions();
        // Only the password is typed, because the mail comes prefilled from newInstance.
        type(sign, R.id.signup_step2_password_edittext, "another1");
        sign.findViewById(R.id.signup_step2_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_step2_signup_button).performClick();
        TestHost.idle();
        // Accepting the already-registered dialog leads to the password-only page for that mail.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(page(sign) instanceof FragmentSignInStep2);
        assertEquals("dee@example.com", text(sign, R.id.signin_step2_matching_email_text));
        type(sign, R.id.signin_step2_password_edittext, Session.PASSWORD);
        sign.findViewById(R.id.signin_step2_login_button).performClick();
        TestHost.idle();
        assertTrue(next(sign) instanceof ActivityMain);
        assertEquals("dee@example.com", Session.sharedWorker().account.email);
    }

    @Test
    public void resetAForgottenPasswordConfirmsAndReturnsToSignIn() {
        Activity sign = signScreen(false);
        sign.findViewById(R.id.forgot_text).performClick();
        type(sign, R.id.forgot_password_email_edittext, "foo");
        // An address without a valid format is rejected on the page and starts no service.
        sign.findViewById(R.id.forgot_password_send_button).performClick();
        assertEquals(str(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_),
                text(sign, R.id.sign_alert_text));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        type(sign, R.id.forgot_password_email_edittext, "eve@example.com");
        sign.findViewById(R.id.forgot_password_send_button).performClick();
        TestHost.idle();
        AlertDialog d = dialog();
        assertEquals(str(R.string.If_this_address_was_registered_with_MY_ASICSx_you_will_receive_an_email_with_instructions_about_how_),
                shadowOf(d).getMessage());
        // The confirmation's OK returns to the sign-in page with the Login title.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(page(sign) instanceof FragmentSignIn);
        assertEquals(str(R.string.Login), sign.getActionBar().getTitle());
    }

    @Test
    public void answersArrivingAfterTheirPageWasLeftAreDropped() {
        registered("hal@example.com");
        Activity intro = start();
        ActivityController<ActivitySign> controller = signIn(intro);
        Activity sign = controller.get();

        // reset, then Back before the confirmation
        sign.findViewById(R.id.forgot_text).performClick();
        type(sign, R.id.forgot_password_email_edittext, "hal@example.com");
        sign.findViewById(R.id.forgot_password_send_button).performClick();
        // Back before the answer; the late confirmation must leave the sign-in page in place.
        sign.onBackPressed();
        TestHost.idle();
        assertTrue(page(sign) instanceof FragmentSignIn);

        // sign-up step 2 with the registered mail, then Back before its error
        push(sign, FragmentSignUpStep2.newInstance("hal@example.com", null, false));
        type(sign, R.id.signup_step2_password_edittext, "another1");
        sign.findViewById(R.id.signup_step2_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_step2_signup_button).performClick();
        // Back before the registered-mail error arrives.
        sign.onBackPressed();
        TestHost.idle();

        // a wrong password on the password-only page, then "different account" before its error
        push(sign, FragmentSignInStep2.newInstance("hal@example.com"));
        type(sign, R.id.signin_step2_password_edittext, "wrong-password");
        sign.findViewById(R.id.signin_step2_login_button).performClick();
        // The account is switched before the wrong-password answer arrives.
        sign.findViewById(R.id.signin_step2_different_account_text).performClick();
        TestHost.idle();
        // None of the three late answers changed the page.
        assertTrue(page(sign) instanceof FragmentSignIn);
        leave(controller);

        // a new account on the sign-up page, then Back before it is made
        intro.findViewById(R.id.intro_signup_button).performClick();
        controller = Robolectric.buildActivity(ActivitySign.class, shadowOf(intro).getNextStartedActivity()).setup();
        sign = controller.get();
        type(sign, R.id.signup_email_edittext, "ida@example.com");
        type(sign, R.id.signup_password_edittext, Session.PASSWORD);
        sign.findViewById(R.id.signup_term_of_use_checkmark).performClick();
        sign.findViewById(R.id.signup_signup_button).performClick();
        leave(controller);
        TestHost.idle();
        // The late sign-up answer started no main screen from the destroyed screen.
        assertNull(shadowOf(sign).getNextStartedActivity());
    }

    @Test
    public void settingsDistanceUnitIsShownWithDistancesAndKept() {
        SharedWorker sw = Session.signUp("fay@example.com");
        MenuJobsTest.createPlan(sw);
        postRun(sw, 1690);
        Activity main = start();
        MenuJobsTest.choose(main, 4);
        // Tapping miles in settings sets the unit and saves it.
        main.findViewById(R.id.settings_unit_mile).performClick();
        // Menu entry 1 shows the distances: 1690 m / 1609.344 m per mile ≈ 1.050, so the header
        // reads 1.05.
        MenuJobsTest.choose(main, 1);

        // the menu header: 1690 m done this plan, of the plan's miles
        assertTrue(text(main, R.id.plan_distance_textview).matches("1\\.05 / [0-9]+\\.[0-9][0-9]" + str(R.string.mi)));
        // The run target is shown in miles too.
        assertTrue(text(main, R.id.run_distance_target_value).endsWith(str(R.string.mi)));
        // The unit survived a restart because the tap saved it.
        assertEquals(SharedWorker.DistanceUnit.kDistanceUnit_Mile, restart().distanceUnit);
    }

    @Test
    public void logOutOpensTheIntroFromTheNextStartOn() {
        Session.signUp("fay@example.com");
        Activity main = start();
        MenuJobsTest.choose(main, 4);
        main.findViewById(R.id.settings_account_button).performClick();

        // Logging out finishes the main screen and starts the intro.
        assertTrue(main.isFinishing());
        assertTrue(next(main) instanceof ActivityIntro);
        restart();
        // With the token gone, a new process opens on the intro.
        assertTrue(start() instanceof ActivityIntro);
    }
}
