package com.telvedex.my.structure.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.model.MAAccount;
import com.telvedex.my.structure.model.MACourse;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.MALap;
import com.telvedex.my.structure.model.MALocation;
import com.telvedex.my.structure.model.MAPlan;
import com.telvedex.my.structure.model.MAProduct;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.PlanRequestModel;
import com.telvedex.my.structure.model.SharedWorker;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Runs SharedWorker's REST calls. Each static method packs its arguments into an Intent (action =
 * the call); onHandleIntent makes the request, fills SharedWorker's state and answers the
 * receiver with the call's result code. Every link is resolved against sharedWorker.myRootUrl.
 */
public class ServerAPIIntentService extends IntentService {

    private static final String TAG = "ServerAPIIntentService";
    // Result code = 1000 + index; getRunRoute answers 1028 and updateMy 1029.
    private static final List<String> CALLS = Arrays.asList("getMyRoot", "getMy", "getOAuthToken",
            "pollAccountConfirmation", "getPlan", "getRun", "postRun", "editRun", "deleteRun", "postRest",
            "editRest", "deleteRest", "getRestReasons", "getProfileLink", "getCourses", "getPlanPreview",
            "createPlan", "terminatePlan", "getWhatsNewText", "signupStage1", "signupStage2", "resetStage1",
            "resetStage2");
    // Indexed by the ordinals of PlanRequestModel.RaceType and AbilityType (Nil first).
    private static final String[] COURSES = {null, "full", "half", "10km", "5km", "10mi", "5mi"};
    /**
     * Entry k is the server value for AbilityType ordinal k. COURSES works the same way for
     * RaceType, so reordering either enum changes what is sent.
     */
    private static final String[] ABILITIES = {null, "full", "half", "10km", "5km", "60min", "30min", "20min"};
    /**
     * Each name serves as updateMy's intent extra, its JSON key, and the key profile() reads.
     */
    private static final String[] PROFILE = {"first_name", "last_name", "birth_date", "gender"};
    private static final String DAY = "yyyy-MM-dd", TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * This suffix makes ids created in the same millisecond differ, as in "<millis>-3".
     */
    private static int sequence = 0;
    // The root the links came from: logout clears myRootUrl, and the next sign-in, sign-up or
    // reset sets it again to this root, so every later call reaches the same backend.
    private static String root;

    // The last answer; one intent is handled at a time.
    private int status;
    /**
     * This is the Location header of the last answer. postRun falls back to it when the body has
     * no link.
     */
    private String location;
    private JSONObject reply;

    public ServerAPIIntentService() {
        super(TAG);
    }

    /**
     * These static methods run on the caller's thread and only queue an intent.
     */
    public static void getMyRoot(Context c, ServerAPIResultReceiver r) { start(c, r, "getMyRoot"); }

    public static void getMy(Context c, ServerAPIResultReceiver r, String token) { start(c, r, "getMy", "token", token); }

    public static void getOAuthToken(Context c, ServerAPIResultReceiver r, String mail, String password) {
        start(c, r, "getOAuthToken", "mail", mail, "password", password);
    }

    public static void pollAccountConfirmation(Context c, ServerAPIResultReceiver r) { start(c, r, "pollAccountConfirmation"); }

    public static void getPlan(Context c, ServerAPIResultReceiver r) { start(c, r, "getPlan"); }

    public static void getRun(Context c, ServerAPIResultReceiver r) { start(c, r, "getRun"); }

    public static void getRunRoute(Context c, ServerAPIResultReceiver r, MARun run) { start(c, r, "getRunRoute", "run", run); }

    public static void postRun(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "postRun", run); }

    public static void editRun(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "editRun", run); }

    public static void deleteRun(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "deleteRun", run); }

    public static void postRest(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "postRest", run); }

    public static void editRest(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "editRest", run); }

    public static void deleteRest(Context c, ServerAPIResultReceiver r, MARun run) { sendRun(c, r, "deleteRest", run); }

    public static void getRestReasons(Context c, ServerAPIResultReceiver r) { start(c, r, "getRestReasons"); }

    public static void getProfileLink(Context c, ServerAPIResultReceiver r) { start(c, r, "getProfileLink"); }

    public static void getCourses(Context c, ServerAPIResultReceiver r) { start(c, r, "getCourses"); }

    public static void getPlanPreview(Context c, ServerAPIResultReceiver r) { start(c, r, "getPlanPreview"); }

    public static void createPlan(Context c, ServerAPIResultReceiver r) { start(c, r, "createPlan"); }

    public static void terminatePlan(Context c, ServerAPIResultReceiver r, String cancelReason, String cancelReasonDescription) {
        start(c, r, "terminatePlan", "reason", cancelReason, "description", cancelReasonDescription);
    }

    public static void getWhatsNewText(Context c, ServerAPIResultReceiver r) { start(c, r, "getWhatsNewText"); }

    public static void signupStage1(Context c, ServerAPIResultReceiver r, String mail, String password, boolean receivePromo) {
        start(c, r, "signupStage1", "mail", mail, "password", password, "promo", receivePromo);
    }

    public static void signupStage2(Context c, ServerAPIResultReceiver r, String mail, String password, String token, boolean receivePromo) {
        start(c, r, "signupStage2", "mail", mail, "password", password, "token", token, "promo", receivePromo);
    }

    public static void resetStage1(Context c, ServerAPIResultReceiver r, String mail) { start(c, r, "resetStage1", "mail", mail); }

    public static void resetStage2(Context c, ServerAPIResultReceiver r, String mail, String token) {
        start(c, r, "resetStage2", "mail", mail, "token", token);
    }

    public static void updateMy(Context c, ServerAPIResultReceiver r, String firstname, String lastname, String birthdate, String gender) {
        start(c, r, "updateMy", PROFILE[0], firstname, PROFILE[1], lastname, PROFILE[2], birthdate, PROFILE[3], gender);
    }

    /**
     * Extras are name/value pairs. Values must be MARun, Boolean or String, or the cast throws. A
     * null value is put as a null String.
     */
    private static void start(Context c, ServerAPIResultReceiver r, String call, Object... extras) {
        Intent intent = new Intent(c, ServerAPIIntentService.class).setAction(call).putExtra("receiver", r);
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof MARun) {
                intent.putExtra((String) extras[k], (MARun) v);
            } else if (v instanceof Boolean) {
                intent.putExtra((String) extras[k], ((Boolean) v).booleanValue());
            } else {
                intent.putExtra((String) extras[k], (String) v);
            }
        }
        c.startService(intent);
    }

    /**
     * Runs on the caller's thread with the caller's object: gives the run (and its entry in
     * runArrayLocal) an identity the service finds it by, and shows an upload as in flight.
     */
    private static void sendRun(Context c, ServerAPIResultReceiver r, String call, MARun run) {
        ArrayList<MARun> local = SharedWorker.application.sharedWorker.runArrayLocal;
        // A run gets its id only once, so editRun and deleteRun reuse it. Local entries with no id
        // and the same date receive the same id.
        if (none(run.localIndexing)) {
            run.localIndexing = System.currentTimeMillis() + "-" + (++sequence);
            for (MARun m : local) {
                if (none(m.localIndexing) && m.date != null && m.date.equals(run.date)) {
                    m.localIndexing = run.localIndexing;
                }
            }
        }
        // Only postRun and postRest are shown as uploading. Both the given object and its
        // runArrayLocal entry are set, since they may be different objects.
        if (call.startsWith("post")) {
            run.syncState = MARun.SyncState.kSyncState_Uploading;
            int k = find(local, run);
            if (k >= 0) {
                local.get(k).syncState = MARun.SyncState.kSyncState_Uploading;
            }
        }
        start(c, r, call, "run", run);
    }

    @Override
    protected void onHandleIntent(Intent in) {
        // IntentService handles one intent at a time on its worker thread. State set here is read
        // on the main thread.
        final SharedWorker sw = SharedWorker.application.sharedWorker;
        final String call = in.getAction();
        final ResultReceiver receiver = in.getParcelableExtra("receiver");
        final Bundle b = new Bundle();
        final MAAccount account = sw.account;
        // The token is read once here. getOAuthToken and signupStage2 store a new one, but later
        // requests in this intent still use this value.
        final String token = account.authToken;
        String mail = in.getStringExtra("mail");
        MARun run = in.getParcelableExtra("run");
        Runnable apply = null;
        boolean ok = false;
        try {
            switch (call) {
                case "getMyRoot":
                    // doInBackground is called directly, so it runs on this worker thread.
                    ok = new GetMyRootAsyncTask().doInBackground(sw);
                    if (ok) {
                        // The root is remembered only after a successful fetch.
                        root = sw.myRootUrl;
                    }
                    break;
                case "getMy":
                    ok = my(sw, in.getStringExtra("token"));
                    break;
                case "getOAuthToken": {
                    // token() gives null when the answer has no access_token. A non-2xx status
                    // throws, so ok stays false.
                    String t = token(sw, passwordGrant(mail, in.getStringExtra("password")));
                    if (t != null) {
                        account.authToken = t;
                        apply = sw::writeToDisk;
                        ok = true;
                    }
                    break;
                }
                case "pollAccountConfirmation":
                    // An unconfirmed account answers ok=false, the same as a failed request.
                    account.emailConfirmed = request("GET", url(sw, sw.myUrl), token, null).optBoolean("email_confirmed");
                    ok = account.emailConfirmed;
                    break;
                case "getPlan": {
                    MAPlan p = plan(sw, request("GET", url(sw, account.currentPlanLink), token, null), true);
                    if (p != null) {
                        sw.plan = p;
                        // reply is the plan answer just read, because plan() makes no request. The
                        // cache is only written for a plan with planned runs.
                        sw.writePlanCache(reply.toString());
                        ok = true;
                    }
                    break;
                }
                case "getRun": {
                    final ArrayList<MARun> runs = new ArrayList<>();
                    // One page a call, from getRunOffset: the history asks for the older pages.
                    final int first = sw.getRunOffset;
                    // A runsLink of "/runs" gives "/runs?offset=20", and "/runs?x=1" gives
                    // "/runs?x=1&offset=20".
                    String link = account.runsLink + (account.runsLink.contains("?") ? "&" : "?") + "offset=" + first;
                    JSONObject j = request("GET", url(sw, link), token, null);
                    JSONArray page = j.getJSONArray("runs");
                    for (int k = 0; k < page.length(); k++) {
                        runs.add(parseRun(page.getJSONObject(k)));
                    }
                    // With offset 20 and a page of 10 runs, the next offset is 30. The total comes
                    // from the server.
                    final int next = first + page.length(), count = j.getInt("total");
                    apply = () -> {
                        // The first page replaces the online list. Later pages append and skip
                        // runs already present.
                        if (first == 0) {
                            sw.runArrayOnline.clear();
                        }
                        for (MARun m : runs) {
                            if (find(sw.runArrayOnline, m) < 0) {
                                sw.runArrayOnline.add(m);
                            }
                        }
                        sw.getRunOffset = next;
                        sw.totalRunNumber = count;
                    };
                    ok = true;
                    break;
                }
                case "getRunRoute": {
                    // The answer is a new MARun carrying only the identity fields and the route,
                    // not the full run.
                    MARun out = new MARun();
                    out.date = run.date;
                    out.link = run.link;
                    out.localIndexing = run.localIndexing;
                    out.routeMapLink = run.routeMapLink;
                    // A missing "waypoints" key throws, and the call answers ok=false.
                    out.locationList = route(request("GET", url(sw, run.routeMapLink), token, null).getString("waypoints"));
                    run = out;
                    ok = true;
                    break;
                }
                case "postRun":
                case "postRest": {
                    JSONObject j = request("POST", url(sw, account.runsLink), token, runJson(run));
                    final MARun up = run;
                    // The run's link comes from the body, else from the Location header. With
                    // neither, the IOException sends the run down the failed-upload path below.
                    up.link = j.has("link") ? j.getString("link") : location;
                    if (up.link == null) {
                        throw new IOException("no link for the uploaded run");
                    }
                    up.routeMapLink = str(j, "route_map_link");
                    up.dateString = DateUtility.stringFromDate(up.date, DAY);
                    up.syncState = MARun.SyncState.kSyncState_Online;
                    // The uploaded run leaves runArrayLocal (and its cache) for runArrayOnline.
                    apply = () -> {
                        int k = find(sw.runArrayLocal, up);
                        // When the run is not in runArrayLocal, the service's own object goes into
                        // the online list.
                        MARun t = k >= 0 ? sw.runArrayLocal.remove(k) : up;
                        t.link = up.link;
                        t.routeMapLink = up.routeMapLink;
                        t.dateString = up.dateString;
                        t.syncState = up.syncState;
                        if (find(sw.runArrayOnline, t) < 0) {
                            sw.runArrayOnline.add(t);
                        }
                        sw.writeRunLogCache();
                    };
                    ok = true;
                    break;
                }
                case "editRun":
                case "editRest": {
                    // The run must already have a server link.
                    JSONObject j = request("PUT", url(sw, run.link), token, runJson(run));
                    final MARun up = run;
                    // This is overwritten with the answer's value, or null when the answer has
                    // none. The entry's other fields are left as they are.
                    up.routeMapLink = str(j, "route_map_link");
                    up.dateString = DateUtility.stringFromDate(up.date, DAY);
                    apply = () -> {
                        int k = find(sw.runArrayOnline, up);
                        if (k >= 0) {
                            sw.runArrayOnline.get(k).routeMapLink = up.routeMapLink;
                            sw.runArrayOnline.get(k).dateString = up.dateString;
                        }
                    };
                    ok = true;
                    break;
                }
                case "deleteRun":
                case "deleteRest": {
                    // The answer body is ignored, and any 2xx status counts as deleted.
                    request("DELETE", url(sw, run.link), token, null);
                    final MARun gone = run;
                    apply = () -> {
                        int k = find(sw.runArrayOnline, gone);
                        if (k >= 0) {
                            sw.runArrayOnline.remove(k);
                        }
                    };
                    ok = true;
                    break;
                }
                // The root document is fetched from the absolute myRootUrl without a token.
                case "getRestReasons": {
                    // The reasons link is in the root document, which GetMyRootAsyncTask does not keep.
                    String link = str(request("GET", sw.myRootUrl, null, null), "rest_reasons_link");
                    JSONArray reasons = request("GET", url(sw, link), token, null).getJSONArray("rest_reasons");
                    final ArrayList<String> keys = new ArrayList<>();
                    final HashMap<String, String> names = new HashMap<>();
                    for (int k = 0; k < reasons.length(); k++) {
                        JSONObject reason = reasons.getJSONObject(k);
                        keys.add(reason.getString("key"));
                        names.put(reason.getString("key"), reason.getString("name"));
                    }
                    apply = () -> {
                        // The keys are replaced, but the names are merged, so names from earlier
                        // answers stay in restReasonDictionary.
                        sw.restReasonKeyArray.clear();
                        sw.restReasonKeyArray.addAll(keys);
                        sw.restReasonDictionary.putAll(names);
                    };
                    ok = true;
                    break;
                }
                case "getProfileLink":
                    // Profile fields missing from the answer become null.
                    profile(account, request("GET", url(sw, account.profileLink), token, null));
                    ok = true;
                    break;
                case "getCourses": {
                    JSONArray courses = request("GET", url(sw, sw.coursesLink), token, null).getJSONArray("courses");
                    HashMap<String, MACourse> map = new HashMap<>();
                    for (int k = 0; k < courses.length(); k++) {
                        JSONObject j = courses.getJSONObject(k);
                        MACourse course = new MACourse();
                        course.code = j.getString("code");
                        course.link = str(j, "link");
                        course.todayString = str(j, "today");
                        course.minDateForBegginer1 = str(j, "min_date_for_beginner1");
                        course.minDateForBegginer2 = str(j, "min_date_for_beginner2");
                        course.minDateForBegginer3 = str(j, "min_date_for_beginner3");
                        course.minDateForBegginer4 = str(j, "min_date_for_beginner4");
                        course.minDateForExperienced = str(j, "min_date_for_experienced");
                        map.put(course.code, course);
                    }
                    // ok only when every code in COURSES after the null entry came back. Otherwise
                    // the old coursesDictionary is kept.
                    ok = map.keySet().containsAll(Arrays.asList(COURSES).subList(1, COURSES.length));
                    if (ok) {
                        sw.coursesDictionary = map;
                    }
                    break;
                }
                case "getPlanPreview": {
                    JSONObject j = request("POST", url(sw, sw.planPreviewLink), token, planRequest());
                    // A preview leaves currentDayForRun as it was.
                    MAPlan p = plan(sw, j, false);
                    if (p != null) {
                        sw.previewPlan = p;
                        sw.planCreateLink = str(j, "create_link");
                        ok = true;
                    }
                    break;
                }
                case "createPlan": {
                    JSONObject j = request("POST", url(sw, sw.planCreateLink), token, planRequest());
                    MAPlan p = plan(sw, j, true);
                    // Without a link in the answer, nothing changes and ok stays false.
                    if (p != null && j.has("link")) {
                        sw.plan = p;
                        account.currentPlanLink = j.getString("link");
                        sw.writePlanCache(j.toString());
                        sw.didLoadPlanInterface = false;
                        sw.planLoaded = true;
                        ok = true;
                    }
                    break;
                }
                case "terminatePlan":
                    // DELETE carries a body here, so request's cast to
                    // HttpEntityEnclosingRequestBase needs the HttpDelete used there to accept an
                    // entity.
                    request("DELETE", url(sw, account.currentPlanLink), token, new JSONObject()
                            .put("reason", in.getStringExtra("reason")).put("description", in.getStringExtra("description")).toString());
                    ok = true;
                    break;
                case "getWhatsNewText":
                    b.putString("releaseNotes", str(request("GET", url(sw, sw.l10nTextLink), token, null), "release_notes"));
                    ok = true;
                    break;
                case "signupStage1":
                    // Stage 1 echoes mail, password and promo, with a client token, for the
                    // signupStage2 call.
                    b.putString("mail", mail);
                    b.putString("password", in.getStringExtra("password"));
                    b.putBoolean("promo", in.getBooleanExtra("promo", false));
                    // A client_credentials token belongs to the app, not a user.
                    b.putString("access_token", token(sw, "grant_type=client_credentials"));
                    ok = b.getString("access_token") != null;
                    break;
                case "signupStage2": {
                    String password = in.getStringExtra("password");
                    // Registration uses the stage-1 client token passed in, not the account's.
                    request("POST", url(sw, sw.registrationUrl), in.getStringExtra("token"), new JSONObject().put("email", mail)
                            .put("password", password).put("receive_promo", in.getBooleanExtra("promo", false)).toString());
                    // Registered: sign in with the new password and read the account.
                    String t = token(sw, passwordGrant(mail, password));
                    if (t != null && my(sw, t)) {
                        account.authToken = t;
                        // When the server gives no unit, km is assumed.
                        if (account.distanceUnits == null) {
                            account.distanceUnits = "km";
                        }
                        sw.loginUserMailAddress = mail;
                        apply = sw::writeToDisk;
                        ok = true;
                    }
                    break;
                }
                case "resetStage1": {
                    b.putString("mail", mail);
                    String t = token(sw, "grant_type=client_credentials");
                    if (t != null) {
                        b.putString("access_token", t);
                        ok = true;
                    }
                    break;
                }
                case "resetStage2":
                    // The reset request uses the client token from resetStage1.
                    request("POST", url(sw, sw.resetLink), in.getStringExtra("token"), new JSONObject().put("email", mail).toString());
                    ok = true;
                    break;
                case "updateMy": {
                    JSONObject j = new JSONObject();
                    for (String key : PROFILE) {
                        // JSONObject.put with a null value drops the key, so a null field is left
                        // out of the body.
                        j.put(key, in.getStringExtra(key));
                    }
                    profile(account, request("PUT", url(sw, account.profileLink), token, j.toString()));
                    ok = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure lands here, including a non-2xx status, a missing key or a null link,
            // and leaves ok false.
            Log.e(TAG, call + " failed", e);
        }

        if ("signupStage2".equals(call) && !ok) {
            // The sign-up screens need a type; the server's own when it answered one.
            JSONObject j = reply != null && reply.has("type") ? reply : new JSONObject();
            // reply holds the last answer made, which may be that of the token or "my" request
            // rather than the registration.
            b.putString("type", j.optString("type", "kSignupError_Failed"));
            b.putString("message", j.optString("message", null));
            b.putString("email", j.optString("email", mail));
        }
        if (run != null) {
            if (!ok && call.startsWith("post")) {
                // A failed upload stays local.
                final MARun failed = run;
                // A failed post is reset to local on both copies. Post branches only set apply on
                // success, so nothing is dropped.
                failed.syncState = MARun.SyncState.kSyncState_Local;
                apply = () -> {
                    int k = find(sw.runArrayLocal, failed);
                    if (k >= 0) {
                        sw.runArrayLocal.get(k).syncState = MARun.SyncState.kSyncState_Local;
                    }
                };
            }
            // For getRunRoute, this is the new object built above.
            b.putParcelable("run", run);
        }
        b.putBoolean("result", ok);

        // State the *DidFinish methods read is complete before the answer; list changes are made
        // on the main looper, where the screens read the lists.
        final int code = CALLS.contains(call) ? 1000 + CALLS.indexOf(call) : "getRunRoute".equals(call) ? 1028 : 1029;
        // Calls in neither CALLS nor getRunRoute all answer 1029. Adding to or reordering CALLS
        // changes the codes receivers see.
        final Runnable then = apply;
        final boolean done = ok;
        // apply runs before receiver.send, so the receiver sees the lists already updated. The
        // network error flag is only cleared on success.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (then != null) {
                then.run();
            }
            if (done) {
                sw.netWorkErrorFlag.remove(call);
            }
            receiver.send(code, b);
        });
    }

    /**
     * One HTTP round trip with the app's headers. Returns the JSON answer of a 2xx status and
     * throws otherwise; status, location and reply keep the answer.
     */
    private JSONObject request(String method, String url, String token, String body) throws Exception {
        // Any method other than GET, PUT or DELETE is sent as POST.
        HttpRequestBase req = "GET".equals(method) ? new HttpGet(url) : "PUT".equals(method) ? new HttpPut(url)
                : "DELETE".equals(method) ? new HttpDelete(url) : new HttpPost(url);
        req.setHeader("Accept", "application/json");
        if (token != null) {
            // A null token sends no Authorization header.
            req.setHeader("Authorization", String.format("Bearer %s", token));
        }
        req.setHeader("Accept-Language", SharedWorker.application.sharedWorker.acceptLanguage);
        // A body starting with "{" is sent as JSON. The token form is sent url-encoded.
        if (body != null) {
            // The token endpoint takes a form, everything else JSON.
            req.setHeader("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            ((HttpEntityEnclosingRequestBase) req).setEntity(new StringEntity(body, "UTF-8"));
        }
        // These are cleared first, so a failure before the answer cannot leave the previous call's
        // values.
        status = 0;
        location = null;
        reply = null;
        HttpClient httpClient = new DefaultHttpClient();
        // A fresh client is used per request, and the body is read fully before the shutdown.
        try {
            HttpResponse httpResponse = httpClient.execute(req);
            status = httpResponse.getStatusLine().getStatusCode();
            Header header = httpResponse.getFirstHeader("Location");
            location = header == null ? null : header.getValue();
            String text = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // An empty body becomes {}. A body that is not JSON throws here, before the status
            // check, and leaves reply null.
            reply = text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // 204 passes and 301 fails. reply keeps an error answer for signupStage2 to read.
        if (status / 100 != 2) {
            throw new IOException(method + " " + url + " answered " + status);
        }
        return reply;
    }

    /** A link from the server: a path joined to myRootUrl, "//host/path" or an absolute URL. */
    private static String url(SharedWorker sw, String link) {
        if (link.startsWith("//")) {
            return sw.myRootUrl.substring(0, sw.myRootUrl.indexOf(':') + 1) + link;
        }
        // A path is joined with no slash added. A null link throws, and the call answers ok=false.
        return link.contains("://") ? link : sw.myRootUrl + link;
    }

    /** An OAuth2 token (form grant) from the root's token endpoint. */
    private String token(SharedWorker sw, String form) throws Exception {
        // root is static, so it is null until getMyRoot has succeeded in this process.
        if (sw.myRootUrl == null) {
            sw.myRootUrl = root;
        }
        // OAuthAccessPoint is scheme + ":" + oauth_access_token_endpoint_url.
        String point = sw.OAuthAccessPoint;
        return str(request("POST", url(sw, point.substring(point.indexOf(':') + 1)), null, form), "access_token");
    }

    /** The token request form for a sign-in with e-mail and password. */
    private static String passwordGrant(String mail, String password) throws Exception {
        // The form is url-encoded, so '&' in a password becomes %26 and a space becomes '+'.
        return "grant_type=password&username=" + URLEncoder.encode(mail, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
    }

    /** The "my" document: its root links through GetMyAsyncTask, then the account fields. */
    private boolean my(SharedWorker sw, String token) throws Exception {
        // On failure, the account is left untouched.
        if (!new GetMyAsyncTask().doInBackground(sw, token)) {
            return false;
        }
        JSONObject j = request("GET", url(sw, sw.myUrl), token, null);
        MAAccount a = sw.account;
        // Every field is overwritten, so one missing from the answer, currentPlanLink included,
        // becomes null.
        a.email = str(j, "email");
        a.emailConfirmed = j.optBoolean("email_confirmed");
        a.distanceUnits = str(j, "distance_units");
        a.profileLink = str(j, "profile_link");
        a.runsLink = str(j, "runs_link");
        a.gearLink = str(j, "gear_link");
        a.currentPlanLink = str(j, "current_plan_link");
        profile(a, j);
        return true;
    }

    private static void profile(MAAccount a, JSONObject j) throws JSONException {
        a.firstName = str(j, PROFILE[0]);
        a.lastName = str(j, PROFILE[1]);
        a.birthDate = str(j, PROFILE[2]);
        a.gender = str(j, PROFILE[3]);
    }

    /** A present, non-null string value, else null (optString would give "" or "null"). */
    private static String str(JSONObject j, String key) throws JSONException {
        return j.has(key) && !j.isNull(key) ? j.getString(key) : null;
    }

    private static boolean none(String s) {
        return s == null || s.length() == 0;
    }

    /** Index in list of the same run: the same object, localIndexing or link. */
    private static int find(ArrayList<MARun> list, MARun run) {
        // The first match wins. A run with no link matches only through equals.
        for (int k = 0; k < list.size(); k++) {
            MARun m = list.get(k);
            if (m.equals(run) || run.link != null && run.link.equals(m.link)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Parses a plan document, or null when it has no planned runs. Only the account's own plan
     * (current) may change currentDayForRun, which parsePlan sets to the plan's day of today.
     */
    private static MAPlan plan(SharedWorker sw, JSONObject j, boolean current) {
        // currentDayForRun is saved first, because parsePlan writes it.
        MADay day = sw.currentDayForRun;
        MAPlan p = new MAPlan();
        sw.parsePlan(j, p);
        if (p.plannedRuns == null || p.plannedRuns.isEmpty()) {
            sw.currentDayForRun = day;
            return null;
        }
        if (!current) {
            sw.currentDayForRun = day;
        } else if (sw.currentDayForRun == day) {
            sw.currentDayForRun = null; // the new plan has no run today
        }
        return p;
    }

    /** The body of the preview and create requests, from SharedWorker.planRequestModel(). */
    private static String planRequest() throws JSONException {
        PlanRequestModel m = SharedWorker.planRequestModel();
        JSONObject j = new JSONObject();
        // Keys set to null are dropped by put, so unset choices are left out. An ordinal past the
        // table's end throws.
        j.put("course_code", m.raceType == null ? null : COURSES[m.raceType.ordinal()]);
        j.put("training_reason", m.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace ? "race"
                : m.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills ? "improve" : null);
        j.put("race_date", m.raceDate == null ? null : DateUtility.stringFromDate(m.raceDate, DAY));
        if (m.raceTargetTimeHour >= 0) {
            // A negative hour means no target and the key is left out. Negative minutes or seconds
            // count as 0, so 1 h 30 min -1 s gives 5400.
            j.put("target_time_in_seconds", m.raceTargetTimeHour * 3600 + Math.max(0, m.raceTargetTimeMinute) * 60 + Math.max(0, m.raceTargetTimeSecond));
        }
        j.put("ability_type", m.abilityType == null ? null : ABILITIES[m.abilityType.ordinal()]);
        if (m.raceAbilityTimeHour >= 0) {
            j.put("ability_time_in_seconds", m.raceAbilityTimeHour * 3600 + Math.max(0, m.raceAbilityTimeMinute) * 60 + Math.max(0, m.raceAbilityTimeSecond));
        }
        if (m.numOfRuns > 0) {
            j.put("runs_per_week", m.numOfRuns);
        }
        if (m.intensity != null && m.intensity != PlanRequestModel.TrainingIntensity.kTrainingIntensity_Nil) {
            // The prefix is removed, so kTrainingIntensity_X is sent as "X".
            j.put("intensity", m.intensity.name().replace("kTrainingIntensity_", ""));
        }
        j.put("shift", m.shift);
        j.put("gender", m.gender == PlanRequestModel.Gender.kGender_Guy ? "M" : m.gender == PlanRequestModel.Gender.kGender_Girl ? "W" : null);
        j.put("birth_date", m.birthDay == null ? null : DateUtility.stringFromDate(m.birthDay, DAY));
        if (m.age > 0) {
            j.put("age", m.age);
        }
        return j.toString();
    }

    /** The run as the server takes it: the per-run object that SharedWorker.writeRunLogCache writes. */
    private static String runJson(MARun run) throws JSONException {
        // Adding 0.5 before the int cast rounds non-negative values half up: 4999.5 gives 5000 and
        // 4999.4 gives 4999. localIndexing is sent so that parseRun reads the same id back.
        JSONObject j = new JSONObject()
                .put("date", DateUtility.stringFromDate(run.date, TIME))
                .put("distance_in_metres", (int) (run.distanceInMeters + 0.5))
                .put("pace_in_seconds_per_km", (int) (run.paceInSecondsPerKm + 0.5))
                .put("time_in_seconds", (int) (run.timeInSeconds + 0.5))
                .put("source", "iphone")
                .put("localIndexing", run.localIndexing);
        if (run.isRest) {
            j.put("rest", "true").put("rest_reason", String.valueOf(run.restReason));
        }
        JSONArray laps = new JSONArray();
        for (MALap lap : run.laps) {
            // order is the lap's position, counting from 0.
            laps.put(new JSONObject().put("distance_in_metres", (int) (lap.distanceInMeters + 0.5))
                    .put("pace_in_seconds_per_km", (int) (lap.paceInSecondsPerKm + 0.5))
                    .put("time_in_seconds", (int) (lap.timeInSeconds + 0.5)).put("order", laps.length()));
        }
        j.put("laps_attributes", laps);
        if (run.locationList.size() > 0) {
            StringBuilder waypoints = new StringBuilder();
            for (MALocation l : run.locationList) {
                // Locale.US keeps '.' as the decimal point, because ',' already splits latitude
                // from longitude. The format must stay readable by route().
                waypoints.append(waypoints.length() > 0 ? ";" : "").append(String.format(Locale.US,
                        l.pauseFlag ? "#%f,%f" : "%f,%f", l.location.getLatitude(), l.location.getLongitude()));
            }
            j.put("route_map_attributes", new JSONObject().put("distance_in_metres", (int) (run.distanceInMeters + 0.5))
                    .put("waypoints", waypoints.toString()));
        }
        if (!none(run.plannedRunLink)) {
            // The planned distance is truncated, not rounded.
            j.put("planned_run", new JSONObject().put("distance_in_metres", (int) run.plannedRunDistanceInMetres)
                    .put("link", run.plannedRunLink).put("menu_code", run.plannedRunMenuCode));
        }
        JSONArray gears = new JSONArray(), links = new JSONArray();
        for (MAGear gear : run.gearAttributeList) {
            gears.put(new JSONObject().put("name", gear.name).put("product_link", gear.product == null ? null : gear.product.link));
        }
        for (MAGear gear : run.gearLinkList) {
            if (gear.link != null) {
                links.put(gear.link);
            }
        }
        // Empty gear lists are left out of the body.
        if (gears.length() > 0) {
            j.put("gear_attributes", gears);
        }
        if (links.length() > 0) {
            j.put("gear_links", links);
        }
        return j.toString();
    }

    /** A run of the server's list: online, with its link, day and a unique localIndexing. */
    private static MARun parseRun(JSONObject j) throws Exception {
        MARun run = new MARun();
        // A missing link or date throws, and the whole page fails.
        run.link = j.getString("link");
        run.date = new SimpleDateFormat(TIME).parse(j.getString("date"));
        run.dateString = DateUtility.stringFromDate(run.date, DAY);
        run.distanceInMeters = j.optDouble("distance_in_metres", 0);
        run.timeInSeconds = j.optDouble("time_in_seconds", 0);
        run.paceInSecondsPerKm = j.optDouble("pace_in_seconds_per_km", 0);
        run.isRest = "true".equalsIgnoreCase(j.optString("rest"));
        run.restReason = str(j, "rest_reason");
        // A run without localIndexing uses its link as its id.
        run.localIndexing = j.has("localIndexing") ? j.getString("localIndexing") : run.link;
        run.routeMapLink = str(j, "route_map_link");
        JSONArray laps = j.optJSONArray("laps");
        for (int k = 0; laps != null && k < laps.length(); k++) {
            JSONObject l = laps.getJSONObject(k);
            MALap lap = new MALap();
            lap.distanceInMeters = l.optDouble("distance_in_metres", 0);
            lap.timeInSeconds = l.optDouble("time_in_seconds", 0);
            lap.paceInSecondsPerKm = l.optDouble("pace_in_seconds_per_km", 0);
            // order defaults to the lap's position.
            lap.order = l.optInt("order", k);
            run.laps.add(lap);
        }
        JSONObject planned = j.optJSONObject("planned_run");
        if (planned != null) {
            run.plannedRunLink = str(planned, "link");
            run.plannedRunMenuCode = str(planned, "menu_code");
            run.plannedRunDistanceInMetres = planned.optDouble("distance_in_metres", 0);
        }
        JSONArray links = j.optJSONArray("gear_links");
        for (int k = 0; links != null && k < links.length(); k++) {
            MAGear gear = new MAGear();
            gear.link = links.getString(k);
            run.gearLinkList.add(gear);
        }
        JSONArray gears = j.optJSONArray("gear_attributes");
        for (int k = 0; gears != null && k < gears.length(); k++) {
            MAGear gear = new MAGear();
            gear.name = str(gears.getJSONObject(k), "name");
            if (gears.getJSONObject(k).has("product_link")) {
                gear.product = new MAProduct();
                gear.product.link = gears.getJSONObject(k).getString("product_link");
            }
            run.gearAttributeList.add(gear);
        }
        run.syncState = MARun.SyncState.kSyncState_Online;
        return run;
    }

    /** "lat,lng;#lat,lng" waypoints ('#' marks a pause) as the run's location list. */
    private static ArrayList<MALocation> route(String waypoints) {
        ArrayList<MALocation> list = new ArrayList<>();
        // Empty segments, such as after a trailing ';', are skipped.
        for (String pair : waypoints.split(";")) {
            if (pair.trim().length() == 0) {
                continue;
            }
            MALocation l = new MALocation();
            l.pauseFlag = pair.startsWith("#");
            // Each pair needs "lat,lng" after an optional '#'. Otherwise the index or number parse
            // throws, and getRunRoute answers ok=false.
            String[] latLng = pair.substring(l.pauseFlag ? 1 : 0).split(",");
            l.location = new BDLocation();
            l.location.setLatitude(Double.parseDouble(latLng[0]));
            l.location.setLongitude(Double.parseDouble(latLng[1]));
            list.add(l);
        }
        return list;
    }
}
