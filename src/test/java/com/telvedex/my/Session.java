package com.telvedex.my;

import com.telvedex.my.structure.model.SharedWorker;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

    /** Set-up on the stand-in as the app sends it: a JSON POST with the runner's token; the caller reads the answer. */
    public static HttpURLConnection post(SharedWorker sw, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.server.rootUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Needs a signed-in runner: with no sw.account this throws.
        c.setRequestProperty("Authorization", "Bearer " + sw.account.authToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
