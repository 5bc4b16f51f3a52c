package com.telvedex.my;

import com.telvedex.my.structure.model.SharedWorker;

import org.robolectric.RuntimeEnvironment;

/** Test set-up shared by the job tests: a runner signed up, and so signed in, through the app's own SharedWorker. */
public final class Session {

    public static final String PASSWORD = "secret1";

    public static SharedWorker sharedWorker() {
        return ((MAApplication) RuntimeEnvironment.getApplication()).sharedWorker;
    }

    public static SharedWorker signUp(String mail) {
        SharedWorker sw = sharedWorker();
        TestHost.idle();
        sw.signupStage1(mail, PASSWORD, false);
        TestHost.idle();
        return sw;
    }
}
