/*
 * Keeps the app-wide state of a running and training-plan client and sits between the screens, the
 * server request service and a bound location service. Requests go out through
 * ServerAPIIntentService with this object's resultReceiver. Replies come back to onReceiveResult,
 * which routes each numeric result code to a DidFinish handler; the handler updates shared fields
 * such as loginState, distanceUnit or plan and then announces the outcome as a
 * LocalBroadcastManager intent. Login data, counters and the distance unit live in private
 * SharedPreferences, and local runs, selected gear and a plan JSON string live in three private
 * JSON files; the constructor reads them, and writeToDisk and logout write them. Run tracking is
 * delegated to LocationService, whose callbacks are rebroadcast, and the formatting helpers turn
 * metres and seconds per km into km or mile text according to distanceUnit.
 */
package com.telvedex.my.structure.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.network.ServerAPIIntentService;
import com.telvedex.my.structure.network.ServerAPIResultReceiver;
import com.telvedex.my.structure.utility.LocationService;
import com.telvedex.my.structure.utility.LocationServiceListener;
import com.baidu.location.BDLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements both callback interfaces, so server replies arrive through onReceiveResult and
 * location and timer updates through the LocationServiceListener methods on this same object.
 */
public class SharedWorker implements ServerAPIResultReceiver.Receiver, LocationServiceListener {
    private final static String TAG = "SharedWorker";
    /**
     * Static so that static helpers such as planRequestModel can reach a context. Each constructor
     * call overwrites it, and it is assigned before any method that needs it runs.
     */
    public static MAApplication application;
    /**
     * Built in the constructor around a Handler for the constructing thread, so onReceiveResult
     * runs on that thread's looper. Every ServerAPIIntentService call in this class passes this
     * receiver.
     */
    public ServerAPIResultReceiver resultReceiver = null;

    /**
     * Null until onServiceConnected delivers the bound service, and null again after a disconnect.
     * getTrackState, the logging methods and logout call it directly, so they depend on the
     * binding having already completed.
     */
    public LocationService locationService;
    /**
     * Receives the result of bindService. It keeps the service only when the binder is
     * LocationService's own binder type, then registers this object as a listener, which is what
     * starts the onLocationChange and onTimerUpdated callbacks.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored and leaves locationService null.
            if (service instanceof LocationService.LocationServiceBinder) {
                LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
                locationService = binder.getService();
                locationService.addListener(SharedWorker.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped. The listener registration made in onServiceConnected
            // is not undone here.
            locationService = null;
        }
    };

    /**
     * True when the stored versionCode is missing or differs from the installed one. readPrefsFile
     * then leaves the version-sensitive preferences at their defaults.
     */
    boolean versionUpdated;
    public String OAuthAccessPoint;
    public String productsLink;
    public String coursesLink;
    public HashMap<String, MACourse> coursesDictionary;
    public String planCreateLink;
    public String planPreviewLink;
    public String myRootUrl;
    public String myUrl;
    /**
     * Maps locale keys to the language tags that acceptLanguage returns. The keys mix
     * language-country, language-script and bare-language forms.
     */
    public HashMap<String, String> langTable;
    public MAAccount account;
    public MAPlan plan;
    public MAPlan previewPlan;
    public double currentLapDistanceInMetres;
    /**
     * Runs fetched from the server. They are not written to any cache here, and logout clears
     * them.
     */
    public ArrayList<MARun> runArrayOnline;
    /**
     * Runs kept on the device, marked kSyncState_Local when loaded. writeRunLogCache persists
     * them, and logout leaves them in place.
     */
    public ArrayList<MARun> runArrayLocal;
    public MADay currentDayForRun;
    public MADay selectDayForRun;
    public MARun currentRun;
    public Date startTime;
    public Date lapStartTime;
    public Date pauseStartTime;
    public double timeOfPause;
    public double timeOfPauseInLap;
    public Timer timer;
    Timer gpsIntervalMonitorTimer;
    public Date timeStampAtBackgroundEntry;

    public boolean isWhileFirstLogin;
    public boolean planLoaded;
    public boolean didLoadPlanInterface;
    public boolean runLogLoaded;
    /**
     * Keyed by request name. Each failing handler puts true under its own key; no handler in this
     * class puts false back.
     */
    public HashMap<String, Boolean> netWorkErrorFlag;
    /**
     * Null means the count is unknown; the constructor and logout both set it back to null.
     */
    public Integer totalRunNumber;
    /**
     * Set to 0 just before getMyDidFinish calls getRun.
     */
    public int getRunOffset;
    public String loginUserMailAddress;
    /**
     * Drives every distance and pace formatter. It is persisted as 0 for km and 1 for miles, and
     * logout resets it to km.
     */
    public DistanceUnit distanceUnit;
    public LoginState loginState;
    /**
     * When true, the account's distance unit from getMy or signup stage 2 does not replace
     * distanceUnit.
     */
    public boolean preferLocalDistanceUnit;
    int signalCount;
    int lowSignalCount;
    public double noiseToSignalRatio;
    double latestNoiseToSignalRatio;
    int easingCount3km;
    int easingCount1km;
    int easingCount100m;
    int easingCount10m;
    int easingCountBestNav;
    double currentHorizontalAccuracy;
    double currentVerticalAccuracy;
    ArrayList<Double> horizontalAccuracyArray;

    Location lastLoggedLocation;
    Location lastSensedLocation;
    boolean isInBackground;
    public boolean isCompassSupported;
    public boolean isLocationManagerUpdatingLocation;
    boolean locationServiceDenied;
    /**
     * Defaults to 3. It is persisted together with runLogCount and stopRateRequest, and all three
     * are restored only when the app version is unchanged.
     */
    public int triggerRunLogCount;
    public boolean stopRateRequest;
    public int runLogCount;

    public ArrayList<Double> pacePositionArray;
    public ArrayList<Double> paceArrayArithShort;
    public ArrayList<Double> paceArrayArithLong;
    public ArrayList<Double> paceArrayHarmoShort;
    public ArrayList<Double> paceArrayHarmoLong;
    public int currentKmPoint;

    public boolean doesWantToShareRunViaTwitter;
    public boolean doesWantToShareRunViaFacebook;
    public boolean flurryUserConnectedWithFBOnce;
    public boolean flurryUserSavedRunOnce;
    public boolean flurryUserSavedRunWithGearOnce;
    public String siteUrl;
    public String registrationUrl;

    /**
     * Bare file names in the app's private files directory, used with getFileStreamPath,
     * openFileInput, openFileOutput and deleteFile.
     */
    public String runLogCacheFilePath;
    public String gearCacheFilePath;
    public String planCacheFilePath;
    /**
     * Taken once in the constructor; nothing in this class refreshes it afterwards.
     */
    public boolean networkStatus;

    public HashMap<String, Bitmap> imageTank;
    public HashMap<String, Boolean> imageRequestTank;

    public ArrayList<MAGear> gearArray;
    public Date gearArrayLastUpdatedDate;
    public ArrayList<MAGear> promotedGearArray;
    public String feedbackUrl;

    public String twitterIdentifier;

    public ArrayList<String> restReasonKeyArray;
    public HashMap<String, String> restReasonDictionary;
    /**
     * Keys are month names written with word numerals, and values are the same months written with
     * digits and the same suffix.
     */
    public HashMap<String, String> monthMap;

    /**
     * Computed once in the constructor, so a later change of device locale does not change it.
     */
    public String acceptLanguage;

    public boolean pleaseLoginToSelectGearAlertShown;
    public String resetLink;
    public String l10nTextLink;

    public Typeface navButtonFont;

    /**
     * Of the four states, this class assigns only kLoginState_NotYet and kLoginState_Done.
     */
    public enum LoginState {
        kLoginState_NotYet,
        kLoginState_TryingFirst,
        kLoginState_Trying,
        kLoginState_Done
    }

    /**
     * Read from locationService.trackState. startLogging creates a new run only in
     * kTrackState_Calibrating.
     */
    public enum TrackState {
        kTrackState_Pause,
        kTrackState_Calibrating,
        kTrackState_Logging
    }

    /**
     * Stored by writePrefsFile as an explicit 0 or 1, not as an ordinal, and read back the same
     * way.
     */
    public enum DistanceUnit {
        kDistanceUnit_Km,
        kDistanceUnit_Mile
    }

    /**
     * The order of steps matters. langTable must be filled before acceptLanguage runs, account
     * must exist before readPrefsFile stores the token into it, runArrayLocal before
     * readRunLogCache appends to it, plan before readPlanCache parses into it, and gearArray
     * before readGearCache. The receiver and the service binding come last. getMyRoot then starts
     * the chain getMyRoot, then getMy when a token was restored, then getPlan, getRun and
     * getProfileLink.
     */
    public SharedWorker(MAApplication app) {

        // Assigned first because readPrefsFile, the cache readers and the resource lookups below
        // all go through the application.
        application = app;
        versionUpdated = false;

        // Stays null unless readPrefsFile restores a saved root URL from the same app version.
        myRootUrl = null;
        // Example: a de_AT device finds no "de-AT" key. On API 21 and above it tries "de-" plus an
        // empty script, which is also absent, and then the bare "de", which gives "de-DE".
        langTable = new HashMap<>();
        langTable.put("en", "en-US");
        langTable.put("en-GB", "en-GB");
        langTable.put("en-AU", "en-AU");
        langTable.put("fr", "fr-FR");
        langTable.put("de", "de-DE");
        langTable.put("it", "it-IT");
        langTable.put("pt-PT", "pt-PT");
        langTable.put("nl", "nl-NL");
        langTable.put("fi", "fi-FI");
        langTable.put("ja", "ja-JP");
        langTable.put("zh-Hans", "zh-CN");
        langTable.put("zh-Hant", "zh-TW");
        langTable.put("ko", "ko-KR");
        langTable.put("ru", "ru-RU");



        // Must exist before readPrefsFile, which writes the saved token into account.authToken.
        account = new MAAccount();
        plan = new MAPlan();
        previewPlan = new MAPlan();
        runArrayOnline = new ArrayList<>();
        runArrayLocal = new ArrayList<>();
        currentRun = null;

        startTime = null;
        lapStartTime = null;
        pauseStartTime = null;
        timeOfPause = 0;
        timeOfPauseInLap = 0;

        isWhileFirstLogin = false;
        planLoaded = false;
        didLoadPlanInterface = false;
        runLogLoaded = false;
        netWorkErrorFlag = new HashMap<>();
        totalRunNumber = null;
        loginUserMailAddress = null;
        distanceUnit = DistanceUnit.kDistanceUnit_Km;
        loginState = LoginState.kLoginState_NotYet;
        signalCount = 0;
        lowSignalCount = 0;
        noiseToSignalRatio = 0;
        latestNoiseToSignalRatio = 0;
        easingCount3km = 0;
        easingCount1km = 0;
        easingCount100m = 0;
        easingCount10m = 0;
        easingCountBestNav = 0;
        currentHorizontalAccuracy = 0;
        currentVerticalAccuracy = 0;
        horizontalAccuracyArray = null;
        lastLoggedLocation = null;
        lastSensedLocation = null;
        isInBackground = false;
        // This default survives only when readPrefsFile finds an updated version; otherwise the
        // stored value replaces it.
        triggerRunLogCount = 3;
        stopRateRequest = false;
        runLogCount = 0;

        pacePositionArray = new ArrayList<>();
        paceArrayArithShort = new ArrayList<>();
        paceArrayArithLong = new ArrayList<>();
        paceArrayHarmoShort = new ArrayList<>();
        paceArrayHarmoLong = new ArrayList<>();
        currentKmPoint = 0;

        runLogCacheFilePath = "run_log_cache.json";
        gearCacheFilePath = "gear_cache.json";
        planCacheFilePath = "plan_cache.json";
        // Sets versionUpdated, which decides whether the counters and URL above keep their
        // defaults.
        readPrefsFile();
        // Appends cached runs to the runArrayLocal created above.
        readRunLogCache();
        // Parses the cached plan into plan. As a side effect it may set currentDayForRun when a
        // planned run is dated today.
        readPlanCache();
        networkStatus = getCurrentNetworkStatus(); // initialize current network status

        imageTank = new HashMap<>();
        imageRequestTank = new HashMap<>();

        gearArray = new ArrayList<>();
        gearArrayLastUpdatedDate = null;
        promotedGearArray = new ArrayList<>();

        // Fixed order of the five rest-reason keys; each one has a label in restReasonDictionary.
        restReasonKeyArray = new ArrayList<>();
        restReasonKeyArray.add("planned");
        restReasonKeyArray.add("injured");
        restReasonKeyArray.add("busy");
        restReasonKeyArray.add("weather");
        restReasonKeyArray.add("tired");

        // Labels come from string resources, so they follow the device language while the keys
        // stay fixed.
        restReasonDictionary = new HashMap<>();
        restReasonDictionary.put("planned", application.getString(R.string.rest_reason_planned));
        restReasonDictionary.put("injured", application.getString(R.string.rest_reason_injured));
        restReasonDictionary.put("busy", application.getString(R.string.rest_reason_busy));
        restReasonDictionary.put("weather", application.getString(R.string.rest_reason_weather));
        restReasonDictionary.put("tired", application.getString(R.string.rest_reason_tired));

        monthMap = new HashMap<>();
        monthMap.put("一月", "1月");
        monthMap.put("二月", "2月");
        monthMap.put("三月", "3月");
        monthMap.put("四月", "4月");
        monthMap.put("五月", "5月");
        monthMap.put("六月", "6月");
        monthMap.put("七月", "7月");
        monthMap.put("八月", "8月");
        monthMap.put("九月", "9月");
        monthMap.put("十月", "10月");
        monthMap.put("十一月", "11月");
        monthMap.put("十二月", "12月");

        // Must run after langTable is filled, since acceptLanguage looks the locale up there.
        acceptLanguage = acceptLanguage();

        // Appends each cached gear to gearArray and marks it selected.
        readGearCache();
        pleaseLoginToSelectGearAlertShown = false;

        // A Handler built without a Looper argument uses the current thread's Looper, so the
        // constructor must run on a thread that has one.
        resultReceiver = new ServerAPIResultReceiver(new Handler());
        resultReceiver.setReceiver(this);

        // The service is started and then bound. Starting keeps it running apart from this
        // binding, while the binding delivers the service object later, through serviceConnection.
        Intent serviceStart = new Intent(application, LocationService.class);
        application.startService(serviceStart);
        // BIND_AUTO_CREATE creates the service if it is not already running. onServiceConnected
        // arrives asynchronously, so locationService is still null when the constructor returns.
        application.bindService(serviceStart, serviceConnection, Context.BIND_AUTO_CREATE);

        // First network request of the session. A successful reply continues to getMy only when a
        // token was restored from preferences.
        getMyRoot();
    }

    /**
     * langTable keys are a language with a country ("en-GB"), a language with a script
     * ("zh-Hant") or a language alone ("ja"), tried in that order, so "ja_JP" finds "ja".
     */
    public String acceptLanguage() {
        Locale locale = Locale.getDefault();
        String lang = langTable.get(locale.getLanguage() + "-" + locale.getCountry());
        // getScript exists only from API 21, so older devices skip this step. Example: a locale
        // zh_CN with script Hant tries "zh-CN", which is absent, then "zh-Hant", which gives
        // "zh-TW".
        if (lang == null && Build.VERSION.SDK_INT >= 21) {
            lang = langTable.get(locale.getLanguage() + "-" + locale.getScript());
        }
        // Example: fr_CA tries "fr-CA", then "fr-" with an empty script, and then "fr", which
        // gives "fr-FR".
        if (lang == null) {
            lang = langTable.get(locale.getLanguage());
        }
        if (lang == null) {
            // Every locale without an entry in langTable is sent to the server as "zh-CN".
            lang = "zh-CN";
        }
        return lang;
    }

    /**
     * Restores state from private SharedPreferences. The mail address, token and distance unit are
     * restored on every call. The root URL, run-log counters, rate flag, twitter identifier and
     * preferLocalDistanceUnit are restored only when the stored versionCode matches the installed
     * one, so after an upgrade they start from their defaults. account must be non-null before
     * this runs.
     */
    public void readPrefsFile() {
        SharedPreferences pref = application.getSharedPreferences("MYASICSPrivatePref", application.MODE_PRIVATE);

        loginUserMailAddress = pref.getString("loginUserMailAddress", null);
        account.authToken = pref.getString("OAuth2AccessToken", null);
        // A missing key gives 0, which selects km. Any stored value other than 0 selects miles.
        int distanceUnit = pref.getInt("distanceUnit", 0);
        if (distanceUnit == 0) {
            this.distanceUnit = DistanceUnit.kDistanceUnit_Km;
        } else {
            this.distanceUnit = DistanceUnit.kDistanceUnit_Mile;
        }


        // initialize global parameters when version is up

        versionUpdated = true;

        // -1 marks a missing key. Because only values above 0 are compared, a missing key, a
        // stored 0 or a failed package lookup all leave versionUpdated true.
        int storedVersionCode = pref.getInt("versionCode", -1);


        // Example: stored 41 and installed 41 clears the flag. Stored 41 and installed 42, or no
        // stored value at all, keeps it set.
        if (storedVersionCode > 0) {
            try {
                PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                int thisVersionCode = pInfo.versionCode;
                if (thisVersionCode == storedVersionCode) {
                    versionUpdated = false;
                }
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (! versionUpdated) {
            String url = pref.getString("myRootUrl", null);
            // An empty saved URL is ignored in the same way as a missing one, so myRootUrl stays
            // null.
            if (url != null && url.length() > 0) {
                myRootUrl = url;
            }
        }
        if (! versionUpdated) {
            runLogCount = pref.getInt("runLogCount", 0);
        }
        if (! versionUpdated) {
            triggerRunLogCount = pref.getInt("triggerRunLogCount", 3);
        }
        if (! versionUpdated) {
            stopRateRequest = pref.getBoolean("stopRateRequest", false);
        }
        if (! versionUpdated) {
            twitterIdentifier = pref.getString("twitterIdentifier", null);
        }
        if (! versionUpdated) {
            // On an updated version this flag is forced back to false, so the server's unit
            // applies again after the next login.
            preferLocalDistanceUnit = pref.getBoolean("preferLocalDistanceUnit", false);
        } else {
            preferLocalDistanceUnit = false;
        }

    }

    /**
     * Counterpart of readPrefsFile. It stores the installed versionCode, so the next readPrefsFile
     * sees no update and restores the version-sensitive keys.
     */
    private void writePrefsFile() {
        SharedPreferences pref = application.getSharedPreferences("MYASICSPrivatePref", application.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // After logout the address and token are null. putString with null acts as remove, so
        // those keys disappear from the store.
        editor.putString("loginUserMailAddress", loginUserMailAddress);
        editor.putString("OAuth2AccessToken", account.authToken);
        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            int thisVersionCode = pInfo.versionCode;
            editor.putInt("versionCode", thisVersionCode);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null myRootUrl, after logout or a failed getMyRoot, removes the key in the same way.
        editor.putString("myRootUrl", myRootUrl);
        if (distanceUnit == DistanceUnit.kDistanceUnit_Km) {
            editor.putInt("distanceUnit", 0);
        } else {
            editor.putInt("distanceUnit", 1);
        }
        editor.putInt("runLogCount", runLogCount);
        editor.putInt("triggerRunLogCount", triggerRunLogCount);
        editor.putBoolean("stopRateRequest", stopRateRequest);
        editor.putBoolean("preferLocalDistanceUnit", preferLocalDistanceUnit);
        // commit writes synchronously and returns only after the store is on disk.
        editor.commit();
    }

    /**
     * Rebuilds runArrayLocal from the run log cache, appending rather than replacing, and marks
     * each run kSyncState_Local. All parsing sits in one try. The first malformed entry ends the
     * loop: runs before it stay appended, later runs are dropped, and the exception is only
     * printed.
     */
    public void readRunLogCache() {
        String fileName = runLogCacheFilePath;

        try {
            File file = application.getFileStreamPath(fileName);
            // With no cache file there is nothing to load, and runArrayLocal keeps its current
            // contents.
            if (file != null && file.exists()) {

                FileInputStream fis = application.openFileInput(fileName);

                // Decoded as UTF-8, which matches what writeRunLogCache writes, because
                // String.getBytes uses UTF-8 as Android's default charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String temp;
                // readLine drops line terminators, and the pieces are joined with nothing between
                // them. This causes no loss, because JSONObject.quote in the writer escapes
                // newlines inside values.
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
                // The stream is closed once read, so a parse failure below leaves it closed.
                fis.close();
                // The top-level value must be an object; an array or a bare value fails this cast
                // and is caught below.
                JSONObject obj = (JSONObject)new JSONTokener(sb.toString()).nextValue();
                // A file without "runs" throws here, so no run is loaded.
                JSONArray runsJSONArray = obj.getJSONArray("runs");
                for (int i = 0; i < runsJSONArray.length(); i++) {
                    JSONObject runJson = runsJSONArray.getJSONObject(i);
                    MARun aRun = new MARun();

                    String dateString = runJson.getString("date");
                    if (dateString == null) {
                        aRun.date = null;
                    } else {
                        // The date must use the literal-'Z' pattern of sharedUTCLongDateFormatter.
                        // The text after the seconds is matched, not parsed as a zone; the
                        // formatter reads the time as UTC.
                        Date date = sharedUTCLongDateFormatter().parse(dateString);
                        aRun.date = date;
                    }

                    // The writer stores distances rounded to whole metres, so the value comes back
                    // as an int; for example, 5012.6 m was stored as 5013.
                    aRun.distanceInMeters = runJson.getInt("distance_in_metres");

                    // Every entry keeps its localIndexing, the identity an unsynced run or rest
                    // is found by until it is uploaded.
                    String localIndexing = runJson.optString("localIndexing", null);
                    if (localIndexing != null) {
                        aRun.localIndexing = localIndexing;
                    }

                    // Only the string "true" written by writeRunLogCache marks a rest. Any other
                    // value, or no key at all, leaves isRest at its default.
                    if (runJson.has("rest")) {
                        String isRestString = runJson.getString("rest");
                        if (isRestString.equalsIgnoreCase("true")) {
                            aRun.isRest = true;

                            // Rest entries must carry rest_reason, or getString throws and
                            // aborts the remaining runs.
                            String restReason = runJson.getString("rest_reason");
                            if (restReason != null) {
                                aRun.restReason = restReason;
                            }
                        }
                    }

                    // laps_attributes is required. writeRunLogCache always emits it, possibly as
                    // an empty array, and getJSONArray throws when it is absent.
                    JSONArray lapsJSONArray = runJson.getJSONArray("laps_attributes");
                    if (lapsJSONArray != null) {
                        for (int j = 0; j < lapsJSONArray.length(); j++) {
                            JSONObject lapJson = lapsJSONArray.getJSONObject(j);
                            MALap aLap = new MALap();
                            // Laps are appended in array order, and the writer stores that same
                            // position as the 0-based order field.
                            aLap.distanceInMeters = lapJson.getInt("distance_in_metres");
                            aLap.order = lapJson.getInt("order");
                            aLap.paceInSecondsPerKm = lapJson.getInt("pace_in_seconds_per_km");
                            aLap.timeInSeconds = lapJson.getInt("time_in_seconds");
                            aRun.laps.add(aLap);
                        }
                    }

                    // Optional, because the writer emits route_map_attributes only when the run
                    // has at least one location.
                    JSONObject routeMapAttributes = runJson.optJSONObject("route_map_attributes");
                    if (routeMapAttributes != null) {
                        String wayPointsString = routeMapAttributes.getString("waypoints");
                        if (wayPointsString != null) {
                            // Example: "35.681230,139.767123;#35.681500,139.767400" gives two
                            // points, and the second carries pauseFlag.
                            String[] wayPointsArray = wayPointsString.split(";");

                            for (String pairString: wayPointsArray) {
                                boolean pauseFlag = false;
                                // The first character is removed on the assumption that the '#'
                                // leads the pair, as the writer places it.
                                if (pairString.contains("#")) {
                                    pauseFlag = true;
                                    pairString = pairString.substring(1);
                                }
                                // A pair without a comma throws ArrayIndexOutOfBoundsException.
                                // The outer catch then ends the whole load at this run.
                                String[] latLngPair = pairString.split(",");
                                String latString = latLngPair[0];
                                String lngString = latLngPair[1];

                                double lat = Double.parseDouble(latString);
                                double lng = Double.parseDouble(lngString);
                                // Only latitude and longitude are restored; the cache holds no
                                // other location fields.
                                BDLocation loc = new BDLocation();
                                loc.setLatitude(lat);
                                loc.setLongitude(lng);
                                MALocation maLoc = new MALocation();
                                maLoc.location = loc;
                                if (pauseFlag) {
                                    maLoc.pauseFlag = true;
                                }
                                aRun.locationList.add(maLoc);
                            }
                        }
                    }

                    // Present only when the writer saw a non-empty plannedRunLink. When present,
                    // all three keys are required.
                    JSONObject plannedRunJson = runJson.optJSONObject("planned_run");
                    if (plannedRunJson != null) {
                        int plannedDistance = plannedRunJson.getInt("distance_in_metres");
                        aRun.plannedRunDistanceInMetres = plannedDistance;

                        String plannedRunLink = plannedRunJson.getString("link");
                        aRun.plannedRunLink = plannedRunLink;

                        String plannedRunMenuCode = plannedRunJson.getString("menu_code");
                        aRun.plannedRunMenuCode = plannedRunMenuCode;
                    }

                    JSONArray gearAttributesJSONArray = runJson.optJSONArray("gear_attributes");
                    if (gearAttributesJSONArray != null) {
                        for (int j = 0; j < gearAttributesJSONArray.length(); j++) {
                            JSONObject gearJson = gearAttributesJSONArray.getJSONObject(j);
                            MAGear gear = new MAGear();
                            gear.name = gearJson.getString("name");
                            // product_link is only written when the gear has a product link
                            String productLink = gearJson.optString("product_link", null);
                            if (productLink != null) {
                                MAProduct product = new MAProduct();
                                product.link = productLink;
                                gear.product = product;
                            }
                            aRun.gearAttributeList.add(gear);
                        }
                    }

                    // Links are stored as bare strings, and each one becomes an MAGear with only
                    // link set.
                    JSONArray gearLinkJSONArray = runJson.optJSONArray("gear_links");
                    if (gearLinkJSONArray != null) {
                        for (int j = 0; j < gearLinkJSONArray.length(); j++) {
                            String gearLink = gearLinkJSONArray.getString(j);
                            MAGear gear = new MAGear();
                            gear.link = gearLink;
                            aRun.gearLinkList.add(gear);
                        }
                    }


                    // Pace and time are required. A missing one throws and drops this run and
                    // every run after it.
                    aRun.paceInSecondsPerKm = runJson.getInt("pace_in_seconds_per_km");
                    aRun.timeInSeconds = runJson.getInt("time_in_seconds");
                    // Every cached run is treated as unsynced local data, whatever state it had
                    // when written.
                    aRun.syncState = MARun.SyncState.kSyncState_Local;

                    runArrayLocal.add(aRun);
                }
            }
        } catch (Exception e) {
            // Parse, IO and date errors all end up here and are only printed, so a partly loaded
            // list is kept.
            e.printStackTrace();
        }
    }

    /**
     * This serializer builds JSON by hand. String values go in through JSONObject.quote, which
     * escapes quotes and backslashes, and the readers above must accept exactly this shape. Keys
     * and nesting must stay in step with readRunLogCache.
     */
    public void writeRunLogCache() {
        StringBuilder param = new StringBuilder();

        // Example for one rest run without laps:
        // {"runs":[{"date":"…Z","distance_in_metres":0,"pace_in_seconds_per_km":0,"time_in_seconds":0,"source":"…","localIndexing":"…","rest":"true","rest_reason":"busy","laps_attributes":[]}]}.
        param.append("{\"runs\":[");
        boolean isFirstRun = true;
        for (MARun run : runArrayLocal) {
            // The first object opens with "{" and every later one with ",{", so no trailing comma
            // is produced. An empty runArrayLocal writes {"runs":[]}.
            if (isFirstRun) {
                param.append("{");
                isFirstRun = false;
            } else {
                param.append(",{");
            }

            // date
            param.append(String.format("\"date\":\"%s\",", sharedUTCLongDateFormatter().format(run.date)));
            // distance_in_metres
            param.append(String.format("\"distance_in_metres\":%d,", (int) (run.distanceInMeters + 0.5)));
            // pace_in_seconds_per_km
            param.append(String.format("\"pace_in_seconds_per_km\":%d,", (int) (run.paceInSecondsPerKm + 0.5)));
            // time_in_seconds
            param.append(String.format("\"time_in_seconds\":%d,", (int) (run.timeInSeconds + 0.5)));
            // source
            param.append("\"source\":\"iphone\",");

            // localIndexing goes in through %s without quoting, so its value must contain no quote
            // or backslash. A null value is written as the text null inside quotes.
            param.append(String.format("\"localIndexing\":\"%s\",", run.localIndexing));
            // String.valueOf turns a null reason into the text "null", which readRunLogCache
            // restores as that text.
            if (run.isRest) {
                param.append("\"rest\":\"true\",");
                param.append(String.format("\"rest_reason\":%s,", JSONObject.quote(String.valueOf(run.restReason))));
            }

            //MARK: laps
            param.append("\"laps_attributes\":[");

            // Lap numbers use the same +0.5 and int cast as the run fields above, which rounds
            // half up for non-negative values: 999.5 m becomes 1000 and 999.4 becomes 999.
            // Negative values move toward zero instead, so -0.7 gives -0.2 and then 0. order both
            // numbers the laps from 0 and decides where commas go.
            int order = 0;
            for (MALap lap : run.laps) {
                if (order > 0) {
                    param.append(",");
                }
                param.append("{");
                // distance_in_metres
                param.append(String.format("\"distance_in_metres\":%d,", (int) (lap.distanceInMeters + 0.5)));
                // pace_in_seconds_per_km
                param.append(String.format("\"pace_in_seconds_per_km\":%d,", (int) (lap.paceInSecondsPerKm + 0.5)));
                // time_in_seconds
                param.append(String.format("\"time_in_seconds\":%d,", (int) (lap.timeInSeconds + 0.5)));
                // order
                param.append(String.format("\"order\":%d", order));
                param.append("}");
                order++;
            }
            param.append("]");

            // The distance is repeated inside the route object, and only runs with at least one
            // point get this object.
            if (run.locationList.size() > 0) {
                param.append(",\"route_map_attributes\":{");
                param.append(String.format("\"distance_in_metres\":%d,", (int) (run.distanceInMeters + 0.5)));
                param.append("\"waypoints\":\"");

                // waypoints are "lat,lng" pairs separated by ';', a leading '#' marks a pause
                boolean isFirst = true;
                // Locale.US forces '.' as the decimal mark, so Double.parseDouble reads the value
                // back under any device locale. %f keeps six decimals: 35.68123 is written as
                // 35.681230, and 139.7671234 as 139.767123.
                for (MALocation maLocation : run.locationList) {
                    BDLocation location = maLocation.location;
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    if (isFirst) {
                        if (maLocation.pauseFlag) {
                            param.append(String.format(Locale.US, "#%f,%f", lat, lng));
                        } else {
                            param.append(String.format(Locale.US, "%f,%f", lat, lng));
                        }
                        isFirst = false;
                    } else {
                        if (maLocation.pauseFlag) {
                            param.append(String.format(Locale.US, ";#%f,%f", lat, lng));
                        } else {
                            param.append(String.format(Locale.US, ";%f,%f", lat, lng));
                        }
                    }
                }
                param.append("\"");
                param.append("}");
            }

            // Written only for a non-empty link. The int cast drops any fraction of the planned
            // distance, so 5000.9 is stored as 5000.
            if (run.plannedRunLink != null && run.plannedRunLink.length() > 0) {
                param.append(",\"planned_run\":{");
                param.append(String.format("\"distance_in_metres\":%d,", (int) run.plannedRunDistanceInMetres));
                param.append(String.format("\"link\":%s,", JSONObject.quote(run.plannedRunLink)));
                param.append(String.format("\"menu_code\":%s", JSONObject.quote(String.valueOf(run.plannedRunMenuCode))));
                param.append("}");
            }

            // product_link is added only when both the product and its link are non-null, which
            // matches the optString read in readRunLogCache.
            if (run.gearAttributeList.size() > 0) {
                param.append(",\"gear_attributes\":[");
                order = 0;
                for (MAGear gear : run.gearAttributeList) {
                    if (order > 0) {
                        param.append(",");
                    }
                    param.append("{");
                    param.append(String.format("\"name\":%s", JSONObject.quote(String.valueOf(gear.name))));
                    if (gear.product != null) {
                        if (gear.product.link != null) {
                            param.append(String.format(",\"product_link\":%s", JSONObject.quote(gear.product.link)));
                        }
                    }
                    param.append("}");
                    order++;
                }
                param.append("]");
            }
            // order counts only the links actually written, so skipping nulls keeps the commas
            // right; for example, [null, "a"] is written as ["a"].
            if (run.gearLinkList.size() > 0) {
                param.append(",\"gear_links\":[");
                order = 0;
                for (MAGear gear : run.gearLinkList) {
                    if (gear.link != null) {
                        if (order > 0) {
                            param.append(",");
                        }
                        param.append(JSONObject.quote(gear.link));
                        order++;
                    }
                }
                param.append("]");
            }
            param.append("}");
        }
        param.append("]}");

        String jsonString = param.toString();

        String fileName = runLogCacheFilePath;

        try {
            // MODE_PRIVATE replaces any existing file with the new content. IO errors are only
            // printed.
            FileOutputStream fos = application.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jsonString.getBytes());
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Appends each cached gear to gearArray and marks it selected. name and link are required. The
     * product is optional, but when it is present all seven of its keys are required. Any parse
     * error ends the loop and keeps the gears read before it.
     */
    public void readGearCache() {
        String fileName = gearCacheFilePath;

        try {
            File file = application.getFileStreamPath(fileName);
            if (file != null && file.exists()) {

                FileInputStream fis = application.openFileInput(fileName);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String temp;
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
                fis.close();
                JSONObject obj = (JSONObject)new JSONTokener(sb.toString()).nextValue();
                JSONArray gearsJSONArray = obj.getJSONArray("gears");
                // gearArray is appended to and not cleared here. The constructor creates it empty
                // just before this runs.
                for (int i = 0; i < gearsJSONArray.length(); i++) {
                    JSONObject gearJson = gearsJSONArray.getJSONObject(i);
                    MAGear aGear = new MAGear();

                    aGear.name = gearJson.getString("name");
                    aGear.link = gearJson.getString("link");
                    // product is only written when the gear has one
                    JSONObject productJson = gearJson.optJSONObject("product");
                    if (productJson != null) {
                        MAProduct aProduct = new MAProduct();
                        aProduct.name = productJson.getString("name");
                        aProduct.link = productJson.getString("link");
                        aProduct.gender = productJson.getString("gender");
                        aProduct.imageIconUrlString = productJson.getString("imageIconUrlString");
                        aProduct.imageSmallUrlString = productJson.getString("imageSmallUrlString");
                        aProduct.imageMediumUrlString = productJson.getString("imageMediumUrlString");
                        aProduct.imageLargeUrlString = productJson.getString("imageLargeUrlString");

                        aGear.product = aProduct;
                    }
                    // Only selected gears are written by writeGearCache, so everything restored is
                    // treated as selected.
                    aGear.selected = true;
                    gearArray.add(aGear);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only gears whose selected flag is set. Each string passes through String.valueOf and
     * JSONObject.quote, so a null field is stored as the text "null". With no selected gear the
     * file holds {"gears":[]}.
     */
    public void writeGearCache() {
        StringBuilder param = new StringBuilder();

        param.append("{\"gears\":[");
        boolean isFirstGear = true;
        for (MAGear gear : gearArray) {
            // Unselected gears are skipped before any comma is written; isFirstGear tracks the
            // first gear actually written, not the first in the list.
            if (gear.selected) {
                if (isFirstGear) {
                    param.append("{");
                    isFirstGear = false;
                } else {
                    param.append(",{");
                }

                // name
                param.append(String.format("\"name\":%s,", JSONObject.quote(String.valueOf(gear.name))));
                // link
                param.append(String.format("\"link\":%s", JSONObject.quote(String.valueOf(gear.link))));

                if (gear.product != null) {
                    param.append(",\"product\":{");
                    param.append(String.format("\"name\":%s,", JSONObject.quote(String.valueOf(gear.product.name))));
                    param.append(String.format("\"link\":%s,", JSONObject.quote(String.valueOf(gear.product.link))));
                    param.append(String.format("\"gender\":%s,", JSONObject.quote(String.valueOf(gear.product.gender))));
                    param.append(String.format("\"imageIconUrlString\":%s,", JSONObject.quote(String.valueOf(gear.product.imageIconUrlString))));
                    param.append(String.format("\"imageSmallUrlString\":%s,", JSONObject.quote(String.valueOf(gear.product.imageSmallUrlString))));
                    param.append(String.format("\"imageMediumUrlString\":%s,", JSONObject.quote(String.valueOf(gear.product.imageMediumUrlString))));
                    param.append(String.format("\"imageLargeUrlString\":%s", JSONObject.quote(String.valueOf(gear.product.imageLargeUrlString))));
                    param.append("}");
                }
                param.append("}");
            }
        }

        // Closes the array and the outer object; the result is a single line with no whitespace.
        param.append("]}");

        String jsonString = param.toString();

        String fileName = gearCacheFilePath;

        try {
            FileOutputStream fos = application.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jsonString.getBytes());
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The boolean result of deleteFile is ignored, so deleting an absent file is a no-op.
     */
    private void eraseGearCache() {
        String fileName = gearCacheFilePath;
        application.deleteFile(fileName);
    }

    /**
     * The file holds a plan object in the JSON shape that parsePlan reads, as stored by
     * writePlanCache. It is parsed straight into the current plan instance, and errors are only
     * printed.
     */
    public void readPlanCache() {
        String fileName = planCacheFilePath;

        try {
            File file = application.getFileStreamPath(fileName);
            if (file != null && file.exists()) {

                FileInputStream fis = application.openFileInput(fileName);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                StringBuffer sb = new StringBuffer();
                String temp;
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
                fis.close();
                JSONTokener json = new JSONTokener(sb.toString());
                JSONObject obj = (JSONObject)json.nextValue();
                // Parses into the existing plan object, so plan fields that parsePlan does not
                // touch keep their previous values.
                parsePlan(obj, plan);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the caller's string unchanged. readPlanCache later requires it to be a JSON object at
     * the top level.
     */
    public void writePlanCache(String jsonString) {
        String fileName = planCacheFilePath;

        try {
            FileOutputStream fos = application.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(jsonString.getBytes());
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Used on the no-plan login path and on logout, so a later start does not restore a stale
     * plan.
     */
    private void erasePlanCache() {
        String fileName = planCacheFilePath;
        application.deleteFile(fileName);
    }

    /**
     * Fills the given plan from server JSON. Missing strings become "" and missing numbers 0
     * through the opt getters. As a side effect it sets the currentDayForRun field whenever a
     * planned run is dated today, whichever plan object is passed in.
     */
    public void parsePlan(JSONObject json, MAPlan plan) {
        // An absent course_code becomes "", not null.
        plan.courseCode = json.optString("course_code");
        String eventDateString = json.optString("event_date");
        // An absent or empty event_date sets eventDate to null. A value that fails to parse is
        // printed and leaves the previous eventDate in place.
        if (eventDateString == null || eventDateString.equals("")) {
            plan.eventDate = null;
        } else {
            try {
                plan.eventDate = sharedDateFormatter().parse(eventDateString);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
        // fast_distance is later treated as metres by getDistanceString and getDiffToTargetPace.
        plan.fastDistance = json.optInt("fast_distance");
        plan.predictedTimeInSeconds = json.optInt("predicted_time_in_seconds");


        String startDateString = json.optString("start_date");
        if (startDateString == null || startDateString.equals("")) {
            plan.startDate = null;
        } else {
            try {
                plan.startDate = sharedDateFormatter().parse(startDateString);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // Menus are keyed by menu code. Without a menus object, plan.menus becomes null, and
        // getRunTitle then returns an empty title.
        JSONObject menuJson = json.optJSONObject("menus");
        if (menuJson != null) {
            HashMap<String, MAMenu> menuHashMap = new HashMap<>();

            Iterator<String> iterator = menuJson.keys();
            while (iterator.hasNext()) {
                String menuCode = iterator.next();
                JSONObject menuDescriptionJson = menuJson.optJSONObject(menuCode);
                MAMenu menu = new MAMenu();
                menu.code = menuCode;
                // A menu code whose value is not an object is left out of the map, unlike phases
                // below.
                if (menuDescriptionJson != null) {
                    menu.name = menuDescriptionJson.optString("name");
                    menu.shortName = menuDescriptionJson.optString("short_name");
                    menu.description = menuDescriptionJson.optString("description");

                    menuHashMap.put(menuCode, menu);
                }
            }
            plan.menus = menuHashMap;
        } else {
            plan.menus = null;
        }

        // Every phase code gets an MAPhase, even when its value is not an object. Without a phases
        // object, plan.phases keeps its previous value.
        JSONObject phaseJson = json.optJSONObject("phases");
        if (phaseJson != null) {
            HashMap<String, MAPhase> phaseHashMap = new HashMap<>();

            Iterator<String> iterator = phaseJson.keys();
            while (iterator.hasNext()) {
                String phaseCode = iterator.next();
                JSONObject phaseContentJson = phaseJson.optJSONObject(phaseCode);
                MAPhase phase = new MAPhase();
                phase.code = phaseCode;
                if (phaseContentJson != null) {
                    phase.name = phaseContentJson.optString("name");
                    phase.description = phaseContentJson.optString("description");
                }
                phaseHashMap.put(phaseCode, phase);
            }
            plan.phases = phaseHashMap;
        }

        // Without planned_runs, plan.plannedRuns keeps its previous value.
        JSONArray plannedRuns = json.optJSONArray("planned_runs");
        if (plannedRuns != null) {
            ArrayList<MADay> maDayArray = new ArrayList<>();
            // Today's date is formatted in the default time zone and compared as a yyyy-MM-dd
            // string with each planned date.
            String todayString = sharedDateFormatter().format(new Date());

            for (int i = 0; i < plannedRuns.length(); i++) {
                JSONObject plannedRun = plannedRuns.optJSONObject(i);
                MADay maDay = new MADay();

                // An absent date gives "", whose parse fails and is printed, so both date and
                // dateString stay null for that day.
                String dateString = plannedRun.optString("date");
                if (dateString != null) {
                    try {
                        Date date = sharedDateFormatter().parse(dateString);
                        maDay.date = date;
                        maDay.dateString = dateString;

                        // Only a run dated today sets currentDayForRun. Without one, the field
                        // keeps whatever it held before.
                        if (dateString.equalsIgnoreCase(todayString)) {
                            currentDayForRun = maDay;
                        }
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                } else {
                    maDay.date = null;
                }

                maDay.distanceInMeters = plannedRun.optInt("distance_in_metres");
                maDay.link = plannedRun.optString("link");
                maDay.menuCode = plannedRun.optString("menu_code");

                // An absent original_date takes the same path: "" fails to parse and originalDate
                // stays null.
                String originalDateString = plannedRun.optString("original_date");
                if (originalDateString != null) {
                    try {
                        Date originalDate = sharedDateFormatter().parse(originalDateString);
                        maDay.originalDate = originalDate;
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                } else {
                    maDay.originalDate = null;
                }

                // Paces in seconds per km, copied in order. getDiffToTargetPace interprets lists
                // of 1, 2 or 4 entries.
                JSONArray paces = plannedRun.optJSONArray("paces");
                ArrayList<Integer> paceArray = new ArrayList<>();
                for (int j = 0; j < paces.length(); j++) {
                    int pace = paces.optInt(j);
                    paceArray.add(pace);
                }
                maDay.paces = paceArray;
                maDay.phaseCode = plannedRun.optString("phase_code");

                maDayArray.add(maDay);
            }
            // Kept in server order. getRunTitle, refreshCurrentDayForRun and getNextMADayFrom take
            // the first and last entries as the plan's date bounds, so that order is expected to
            // be by date.
            plan.plannedRuns = maDayArray;
        }
    }

    /**
     * Uses currentDayForRun with the menu name placed before the distance.
     */
    public String getRunTitle() {
        return getRunTitle(currentDayForRun, false);
    }

    /**
     * isDistanceFirst selects "5.0km Easy" over "Easy 5.0km" ordering. The default text depends on
     * login state and whether a plan is loaded, and it is then overridden by the day's menu when
     * one exists.
     */
    public String getRunTitle(MADay day, boolean isDistanceFirst) {
        String titleString = "";
        // Default text: a logged-in user with planned runs gets the "outside your plan" string,
        // and everyone else gets the "no plan" string.
        if (loginState == LoginState.kLoginState_Done) {
            if (plan != null && plan.plannedRuns != null) {
                titleString = application.getResources().getString(R.string.Outside_your_training_plan);
            } else {
                titleString = application.getResources().getString(R.string.You_dont_have_a_training_plan);
            }
        } else {
            titleString = application.getResources().getString(R.string.You_dont_have_a_training_plan);
        }

        // With a day and a plan, the menu title replaces the default only when the menu has a
        // non-empty name and the day a positive distance. Example in miles: menu "Easy" at 8046.72
        // m gives "Easy 5.00" followed by the mi resource.
        if (day != null && plan != null) {
            if (plan.menus == null) {
                // A plan without menus gives an empty title rather than the default text.
                titleString = "";
            } else {
                MAMenu menu = plan.menus.get(day.menuCode);
                String title = menu.name;
                if (title != null && title.length() > 0) {
                    double distanceInMeters = day.distanceInMeters;
                    if (distanceInMeters > 0) {
                        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {

                            if (isDistanceFirst) {
                                titleString = String.format("%s %s", getMileOneDigit(distanceInMeters), title);
                            } else {
                                titleString = String.format("%s %s", title, getMileOneDigit(distanceInMeters));
                            }
                        } else {
                            if (isDistanceFirst) {
                                titleString = String.format("%s %s", getKmOneDigit(distanceInMeters), title);
                            } else {
                                titleString = String.format("%s %s", title, getKmOneDigit(distanceInMeters));
                            }
                        }
                    }
                }

            }
        } else {
            // With no day, a logged-in user whose plan has at least two runs gets the Rest string
            // when now lies strictly between the first and the last planned dates.
            Date now = new Date();
            if (plan != null && loginState == LoginState.kLoginState_Done) {
                if (plan.plannedRuns != null && plan.plannedRuns.size() > 1) {
                    MADay minDay = plan.plannedRuns.get(0);
                    MADay maxDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                    if (now.after(minDay.date) && now.before(maxDay.date)) {
                        titleString = application.getResources().getString(R.string.Rest);
                    }
                }
            }
        }
        return titleString;
    }

    /**
     * Follows the same branching as getRunTitle but returns a menu description instead. It returns
     * null when no day is set and now is outside the plan span.
     */
    public String getPlanDescriptionForToday() {
        MADay day = currentDayForRun;
        String description = null;

        if (day != null && plan != null) {
            if (plan.menus == null) {
                description = null;
            } else {
                MAMenu menu = plan.menus.get(day.menuCode);
                description = menu.description;
            }
        } else {
            Date now = new Date();
            if (plan != null && loginState == LoginState.kLoginState_Done) {
                if (plan.plannedRuns != null && plan.plannedRuns.size() > 1) {
                    MADay minDay = plan.plannedRuns.get(0);
                    MADay maxDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                    if (now.after(minDay.date) && now.before(maxDay.date)) {
                        // On a day with no run entry inside the plan span, the description comes
                        // from the menu with code "R".
                        MAMenu menu = plan.menus.get("R");
                        description = menu.description;
                    }
                }
            }
        }
        return description;
    }

    /**
     * The reply is routed through onReceiveResult like every request below, and the outcome
     * reaches the UI only as broadcasts.
     */
    public void getMyRoot() {
        ServerAPIIntentService.getMyRoot(application, resultReceiver);
    }

    /**
     * The token is passed explicitly, so this works whether it came from preferences or from a
     * fresh OAuth reply.
     */
    public void getMy(String token) {
        ServerAPIIntentService.getMy(application, resultReceiver, token);
    }

    /**
     * Records the address and sets isWhileFirstLogin before asking for a token. A later getMy
     * failure is then reported as kErrorNotification_Login rather than kErrorNotification_GetMy,
     * and a token failure clears the address again.
     */
    public void login(String mail, String password) {
        loginUserMailAddress = mail;
        isWhileFirstLogin = true;
        getOAuthToken(mail, password);
    }

    /**
     * Requests the token directly, without setting the login flags that login sets.
     */
    public void getOAuthToken(String mail, String password) {
        ServerAPIIntentService.getOAuthToken(application, resultReceiver, mail, password);
    }

    public void pollAccountConfirmation() {
        ServerAPIIntentService.pollAccountConfirmation(application, resultReceiver);
    }

    /**
     * Called by getMyDidFinish only when the account has a current plan link.
     */
    public void getPlan() {
        ServerAPIIntentService.getPlan(application, resultReceiver);
    }

    /**
     * getMyDidFinish resets getRunOffset to 0 just before calling this.
     */
    public void getRun() {
        ServerAPIIntentService.getRun(application, resultReceiver);
    }

    /**
     * Runs without a routeMapLink are skipped, so the loop in getRunDidFinish requests routes only
     * for runs that have one.
     */
    public void getRunRoute(MARun run) {
        if (run.routeMapLink != null) {
            ServerAPIIntentService.getRunRoute(application, resultReceiver, run);
        }
    }

    /**
     * Whatever the outcome, postRunDidFinish clears currentRun.
     */
    public void postRun(MARun run) {
        ServerAPIIntentService.postRun(application, resultReceiver, run);
    }

    public void editRun(MARun run) {
        ServerAPIIntentService.editRun(application, resultReceiver, run);
    }

    public void deleteRun(MARun run) {
        ServerAPIIntentService.deleteRun(application, resultReceiver, run);
    }

    public void postRest(MARun run) {
        ServerAPIIntentService.postRest(application, resultReceiver, run);
    }

    public void editRest(MARun run) {
        ServerAPIIntentService.editRest(application, resultReceiver, run);
    }

    public void deleteRest(MARun run) {
        ServerAPIIntentService.deleteRest(application, resultReceiver, run);
    }

    public void getRestReasons() {
        ServerAPIIntentService.getRestReasons(application, resultReceiver);
    }

    public void getProfileLink() {
        ServerAPIIntentService.getProfileLink(application, resultReceiver);
    }

    public void getCourses() {
        ServerAPIIntentService.getCourses(application, resultReceiver);
    }

    public void getPlanPreview() {
        ServerAPIIntentService.getPlanPreview(application, resultReceiver);
    }

    public void createPlan() {
        ServerAPIIntentService.createPlan(application, resultReceiver);
    }

    public void terminatePlan(String cancelReason, String cancelReasonDescription) {
        ServerAPIIntentService.terminatePlan(application, resultReceiver, cancelReason, cancelReasonDescription);
    }

    public void getWhatsNewText() {
        ServerAPIIntentService.getWhatsNewText(application, resultReceiver);
    }

    /**
     * Stage 1 of signup. Its handler passes the returned token, together with the echoed mail,
     * password and promo values, straight to signupStage2.
     */
    public void signupStage1(String mailAddress, String password, boolean receivePromo) {
        ServerAPIIntentService.signupStage1(application, resultReceiver, mailAddress, password, receivePromo);
    }

    /**
     * On success its handler sets loginState to Done and runLogLoaded to true.
     */
    public void signupStage2(String mailAddress, String password, String token, boolean receivePromo) {
        ServerAPIIntentService.signupStage2(application, resultReceiver, mailAddress, password, token, receivePromo);
    }

    /**
     * Stage 1 of the password reset. Its handler chains to resetStage2 with the returned token.
     */
    public void resetStage1(String mailAddress) {
        ServerAPIIntentService.resetStage1(application, resultReceiver, mailAddress);
    }

    public void resetStage2(String mailAddress, String token) {
        ServerAPIIntentService.resetStage2(application, resultReceiver, mailAddress, token);
    }

    /**
     * Sends all four fields together. Fields that are null go out as null alongside the others.
     */
    public void updateMy(String firstname, String lastname, String birthdate, String gender)
    {
        // No request is sent when every field is null, so no updateProfileDidFinish broadcast
        // follows either.
        if (firstname != null || lastname != null || birthdate != null || gender != null)
            ServerAPIIntentService.updateMy(application, resultReceiver, firstname, lastname, birthdate, gender);

    }

    /**
     * Runs on the Handler thread given to resultReceiver. Codes 1023 to 1027, and any code not
     * listed, fall through and do nothing.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 1000:
                getMyRootDidFinish(resultData);
                break;
            case 1001:
                getMyDidFinish(resultData);
                break;
            case 1002:
                getOAuthTokenDidFinish(resultData);
                break;
            case 1003:
                pollAccountConfirmationDidFinish(resultData);
                break;
            case 1004:
                getPlanDidFinish(resultData);
                break;
            case 1005:
                getRunDidFinish(resultData);
                break;
            case 1006:
                postRunDidFinish(resultData);
                break;
            case 1007:
                editRunDidFinish(resultData);
                break;
            case 1008:
                deleteRunDidFinish(resultData);
                break;
            case 1009:
                postRestDidFinish(resultData);
                break;
            case 1010:
                editRestDidFinish(resultData);
                break;
            case 1011:
                deleteRestDidFinish(resultData);
                break;
            case 1012:
                getRestReasonsDidFinish(resultData);
                break;
            case 1013:
                getProfileLinkDidFinish(resultData);
                break;
            case 1014:
                getCoursesDidFinish(resultData);
                break;
            case 1015:
                getPlanPreviewDidFinish(resultData);
                break;
            case 1016:
                createPlanDidFinish(resultData);
                break;
            case 1017:
                terminatePlanDidFinish(resultData);
                break;
            case 1018:
                getWhatsNewTextDidFinish(resultData);
                break;
            case 1019:
                signupStage1DidFinish(resultData);
                break;
            case 1020:
                signupStage2DidFinish(resultData);
                break;
            case 1021:
                resetStage1DidFinish(resultData);
                break;
            case 1022:
                resetStage2DidFinish(resultData);
                break;
            case 1028:
                getRunRouteDidFinish(resultData);
                break;
            case 1029:
                updateMyDidFinish(resultData);
                break;
        }
    }

    /**
     * On success without a stored token it broadcasts that a login is needed; with a token it
     * continues to getMy. On failure it clears myRootUrl, so the next writePrefsFile removes the
     * saved URL.
     */
    private void getMyRootDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            // A null or empty token counts as absent.
            if (account.authToken == null || account.authToken.length() == 0) {
                Intent intent = new Intent("kNotification_GetMyRootFinishedButNoToken");
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            } else {
                getMy(account.authToken);
            }
        } else {
            netWorkErrorFlag.put("getMyRoot", true);
            myRootUrl = null;
            Intent intent = new Intent("kErrorNotification_GetMyRoot");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * On success it calls getMy with whatever account.authToken holds when the reply arrives. On
     * failure it clears the address that login recorded.
     */
    private void getOAuthTokenDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            getMy(account.authToken);
        } else {
            loginUserMailAddress = null;
            netWorkErrorFlag.put("getOAuthToken", true);
            Intent intent = new Intent("kErrorNotification_GetOAuthToken");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * On success it sets loginState to Done, syncs the distance unit, then requests the plan (or
     * finishes login without one), the runs and the profile. On failure it resets the login state
     * and sends a login error or a getMy error depending on isWhileFirstLogin.
     */
    private void getMyDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            loginState = LoginState.kLoginState_Done;
            // When the user prefers the local unit, the account's unit is ignored and no unit
            // broadcast is sent.
            if (! preferLocalDistanceUnit) {
                boolean notifyDistanceChanged = false;
                // "km".equals also accepts a null value: null, or anything other than "km",
                // selects miles. Example: an account in miles while distanceUnit is km switches to
                // miles and sends both broadcasts.
                if ("km".equals(account.distanceUnits)) {
                    if (distanceUnit != DistanceUnit.kDistanceUnit_Km) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Km;
                        notifyDistanceChanged = true;
                    }
                } else {
                    if (distanceUnit != DistanceUnit.kDistanceUnit_Mile) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Mile;
                        notifyDistanceChanged = true;
                    }
                }
                if (notifyDistanceChanged) {
                    Intent intent = new Intent("kNotification_UnitChanged");
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

                    Intent languageIntent = new Intent("kNotification_LanguageChanged");
                    LocalBroadcastManager.getInstance(application).sendBroadcast(languageIntent);
                }
            }

            // Without a current plan, the cached plan file and the plan read from it are dropped
            // and login is reported as finished immediately. With a plan, the LoginDidFinish
            // broadcast waits for getPlanDidFinish.
            if (this.account.currentPlanLink != null) {
                getPlan();
            } else {
                erasePlanCache();
                resetPlanInstance();

                isWhileFirstLogin = false;
                Intent intent = new Intent("kNotification_LoginDidFinish");
                intent.putExtra("noPlan", true);
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            }

            // Offset 0 restarts run paging from the first page.
            if (account.runsLink != null) {
                getRunOffset = 0;
                getRun();
            }

            // The profile reply only records a failure flag; it sends no broadcast either way.
            if (account.profileLink != null) {
                getProfileLink();
            }
        } else {
            loginState = LoginState.kLoginState_NotYet;
            loginUserMailAddress = null;
            netWorkErrorFlag.put("getMy", true);
            Intent intent;
            // isWhileFirstLogin separates a login the user started from the automatic startup
            // chain, and it is cleared on either outcome.
            if (isWhileFirstLogin) {
                isWhileFirstLogin = false;
                intent = new Intent("kErrorNotification_Login");
            } else {
                intent = new Intent("kErrorNotification_GetMy");
            }
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Only turns the outcome into a success or an error broadcast; no state changes.
     */
    private void pollAccountConfirmationDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_pollAccountConfirmationDidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kErrorNotification_pollAccountConfirmation");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Completes the login started in getMyDidFinish. The plan counts as expired when its last
     * planned date is earlier than now, and the LoginDidFinish broadcast carries that flag.
     */
    private void getPlanDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {

            boolean isPlanExpired = false;
            // plannedRuns here is whatever the plan holds when the reply arrives. Example: a plan
            // whose last run was dated yesterday gives a negative diff, so isPlanExpired is true.
            if (plan.plannedRuns != null) {
                MADay lastDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                if (lastDay != null) {
                    Date now = new Date();
                    long diff = lastDay.date.getTime() - now.getTime();
                    if (diff < 0) {
                        isPlanExpired = true;
                    }
                }
            }

            isWhileFirstLogin = false;
            Intent intent = new Intent("kNotification_LoginDidFinish");
            intent.putExtra("isPlanExpired", isPlanExpired);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            // After a successful fetch, planLoaded is true and didLoadPlanInterface false;
            // resetPlanInstance sets both to false.
            didLoadPlanInterface = false;
            planLoaded = true;
        } else {
            netWorkErrorFlag.put("getPlan", true);
            Intent intent = new Intent("kErrorNotification_GetPlan");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * The RunLoaded broadcast goes out first. A route request then follows for every online run
     * that has a routeMapLink, and each reply is handled separately in getRunRouteDidFinish.
     */
    private void getRunDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {

            Intent intent = new Intent("kNotification_RunLoaded");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            // One request per run, so N online runs with links produce N independent replies.
            for (MARun run : runArrayOnline) {
                getRunRoute(run);
            }
        } else {
            netWorkErrorFlag.put("getRun", true);
            Intent intent = new Intent("kErrorNotification_GetRun");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Attaches the returned locations to the run with the same routeMapLink, searching the online
     * runs first and the local runs only when no online run matched. At most one run is updated,
     * and the broadcast is sent even when none matched.
     */
    private void getRunRouteDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            MARun run = resultData.getParcelable("run");

            boolean isRunFound = false;
            for (MARun aRun : runArrayOnline) {
                // Runs with no link are skipped, so a returned run with a null link matches
                // nothing.
                if (aRun.routeMapLink != null && aRun.routeMapLink.equals(run.routeMapLink)) {
                    aRun.locationList = run.locationList;
                    isRunFound = true;
                    break;
                }
            }
            // The local list is searched only after the online list found nothing.
            if (! isRunFound) {
                for (MARun aRun : runArrayLocal) {
                    if (aRun.routeMapLink != null && aRun.routeMapLink.equals(run.routeMapLink)) {
                        aRun.locationList = run.locationList;
                        break;
                    }
                }
            }
            // The broadcast carries the run from the reply, not the list entry that was updated.
            Intent intent = new Intent("kNotification_RunRouteLoaded");
            intent.putExtra("run", run);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kErrorNotification_GetRunRoute");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Sends the same intent for both outcomes. Listeners tell them apart by the boolean error
     * extra, and the reply's run comes back with it.
     */
    private void postRunDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");

        MARun run = resultData.getParcelable("run");
        // currentRun is cleared before the result is checked, so a failed upload also ends the
        // current run here.
        currentRun = null;

        if (result) {

            Intent intent = new Intent("kNotification_RunUploaded");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RunUploaded");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Same intent for success and failure; only the error extra differs.
     */
    private void editRunDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        MARun run = resultData.getParcelable("run");
        if (result) {
            Intent intent = new Intent("kNotification_RunEdited");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RunEdited");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Same intent for success and failure; only the error extra differs.
     */
    private void deleteRunDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        MARun run = resultData.getParcelable("run");
        if (result) {
            Intent intent = new Intent("kNotification_RunDeleted");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RunDeleted");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Same intent for success and failure; only the error extra differs.
     */
    private void postRestDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        MARun run = resultData.getParcelable("run");
        if (result) {
            Intent intent = new Intent("kNotification_RestUploaded");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RestUploaded");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Same intent for success and failure; only the error extra differs.
     */
    private void editRestDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        MARun run = resultData.getParcelable("run");
        if (result) {
            Intent intent = new Intent("kNotification_RestEdited");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RestEdited");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Same intent for success and failure; only the error extra differs.
     */
    private void deleteRestDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        MARun run = resultData.getParcelable("run");
        if (result) {
            Intent intent = new Intent("kNotification_RestDeleted");
            intent.putExtra("run", run);
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RestDeleted");
            intent.putExtra("run", run);
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * A single intent with an error extra. The failure flag is recorded after the broadcast has
     * been sent.
     */
    private void getRestReasonsDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_RestReasonFinished");
            intent.putExtra("error", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kNotification_RestReasonFinished");
            intent.putExtra("error", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            netWorkErrorFlag.put("getRestReasons", true);
        }
    }

    /**
     * No broadcast for either outcome; a failure only sets its error flag.
     */
    private void getProfileLinkDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (! result) {
            netWorkErrorFlag.put("getProfileLink", true);
        }
    }

    /**
     * Success and failure use different intent actions, and only failure sets an error flag.
     */
    private void getCoursesDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_getCoursesDidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            netWorkErrorFlag.put("getCourses", true);
            Intent intent = new Intent("kErrorNotification_getCourses");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Success and failure use different intent actions; no state changes.
     */
    private void getPlanPreviewDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_getPlanPreviewDidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kErrorNotification_getPlanPreview");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Success and failure use different intent actions; no state changes.
     */
    private void createPlanDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_createPlanDidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kErrorNotification_createPlan");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * On success the in-memory plan is reset before the broadcast, so listeners already see the
     * empty plan.
     */
    private void terminatePlanDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            // Also clears account.currentPlanLink, so a later getMyDidFinish would find no current
            // plan link.
            resetPlanInstance();

            Intent intent = new Intent("kNotification_PlanTerminated");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("kErrorNotification_terminatePlan");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Replaces the plan with a fresh one whose menus are null, which makes getRunTitle return an
     * empty title for a day. A plan that is null stays null. Both plan flags and the account's
     * current plan link are cleared.
     */
    private void resetPlanInstance() {
        if (plan != null) {
            plan = new MAPlan();
            plan.menus = null;
        }
        planLoaded = false;
        didLoadPlanInterface = false;
        account.currentPlanLink = null;
    }

    /**
     * Reads no result flag. Missing or empty notes produce no broadcast at all.
     */
    private void getWhatsNewTextDidFinish(Bundle resultData) {
        String releaseNotes = resultData.getString("releaseNotes");
        if (releaseNotes != null && releaseNotes.length() > 0) {
            Intent intent = new Intent("kNotification_WhatsNew");
            intent.putExtra("releaseNotes", releaseNotes);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Success is detected by the presence of access_token, not by a result flag. The echoed mail,
     * password and promo values are passed straight to stage 2.
     */
    private void signupStage1DidFinish(Bundle resultData) {
        String token = resultData.getString("access_token");
        if (token != null) {

            String mail = resultData.getString("mail");
            String password = resultData.getString("password");
            boolean promo = resultData.getBoolean("promo");

            Intent intent = new Intent("kNotification_signupStage1DidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            // Stage 2 is requested right after the stage 1 success broadcast; its reply goes to
            // signupStage2DidFinish.
            signupStage2(mail, password, token, promo);
        } else {
            loginUserMailAddress = null;

            Intent intent = new Intent("kErrorNotification_signupStage1");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    private void signupStage2DidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            loginState = LoginState.kLoginState_Done;
            // Runs are marked as loaded without calling getRun.
            runLogLoaded = true;

            // Same unit sync as getMyDidFinish, except that account.distanceUnits is called
            // directly, so it must be non-null here.
            if (! preferLocalDistanceUnit) {
                if (account.distanceUnits.equals("km")) {
                    if (distanceUnit != DistanceUnit.kDistanceUnit_Km) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Km;

                        Intent intent = new Intent("kNotification_UnitChanged");
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

                        Intent languageIntent = new Intent("kNotification_LanguageChanged");
                        LocalBroadcastManager.getInstance(application).sendBroadcast(languageIntent);
                    }
                } else {
                    if (distanceUnit != DistanceUnit.kDistanceUnit_Mile) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Mile;

                        Intent intent = new Intent("kNotification_UnitChanged");
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

                        Intent languageIntent = new Intent("kNotification_LanguageChanged");
                        LocalBroadcastManager.getInstance(application).sendBroadcast(languageIntent);
                    }
                }
            }

            isWhileFirstLogin = false;
            Intent intent = new Intent("kNotification_signupStage2DidFinish");
            intent.putExtra("noPlan", true);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            if (account.profileLink != null) {
                getProfileLink();
            }
        } else {
            loginUserMailAddress = null;
            loginState = LoginState.kLoginState_NotYet;
            netWorkErrorFlag.put("signupStage2", true);

            Intent intent = new Intent("kErrorNotification_signupStage2");

            // Each of type, message and email is copied onto the error intent only when it is
            // present.
            String type = resultData.getString("type");
            String message = resultData.getString("message");
            String email = resultData.getString("email");

            if (type != null) {
                intent.putExtra("type", type);
            }
            if (message != null) {
                intent.putExtra("message", message);
            }
            if (email != null) {
                intent.putExtra("email", email);
            }
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Success is detected by the presence of the access_token key. A key that is present with a
     * null value still counts as success.
     */
    private void resetStage1DidFinish(Bundle resultData) {
        // Checks only that the key exists, not its value.
        if (resultData.containsKey("access_token")) {
            String token = resultData.getString("access_token");
            String mail = resultData.getString("mail");

            Intent intent = new Intent("kNotification_resetStage1DidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

            resetStage2(mail, token);
        } else {
            Intent intent = new Intent("kErrorNotification_resetStage1");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * Success and failure use different intent actions, and only failure sets an error flag.
     */
    private void resetStage2DidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        if (result) {
            Intent intent = new Intent("kNotification_resetStage2DidFinish");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        } else {
            netWorkErrorFlag.put("resetStage2", true);
            Intent intent = new Intent("kErrorNotification_resetStage2");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    /**
     * A single intent whose error extra is the negation of the reply's result.
     */
    public void updateMyDidFinish(Bundle resultData) {
        boolean result = resultData.getBoolean("result");
        Intent intent = new Intent("kNotification_updateProfileDidFinish");
        intent.putExtra("error", !result);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * Clears the login, plan, online run and gear state in memory. It then moves the location
     * service out of the foreground, broadcasts the logout and a language change, deletes the plan
     * and gear caches, writes an empty gear cache and saves preferences. Local runs in
     * runArrayLocal are kept.
     */
    public void logout() {
        if (loginUserMailAddress != null) {
            loginUserMailAddress = null;
        }
        // The account is replaced with a fresh one, so the token and links are gone before
        // writePrefsFile runs.
        if (account != null) {
            account = new MAAccount();
        }
        if (plan != null) {
            plan = null;
            plan = new MAPlan();
        }
        if (currentDayForRun != null) {
            currentDayForRun = null;
        }
        if (runArrayOnline != null && runArrayOnline.size() > 0) {
            runArrayOnline.clear();
        }

        totalRunNumber = null;
        if (myRootUrl != null) {
            myRootUrl = null;
        }
        planLoaded = false;
        didLoadPlanInterface = false;
        runLogLoaded = false;
        loginState = LoginState.kLoginState_NotYet;
        distanceUnit = DistanceUnit.kDistanceUnit_Km;
        preferLocalDistanceUnit = false;

        gearArray.clear();
        gearArrayLastUpdatedDate = null;

        // Calls locationService directly, so the service binding must have completed.
        // stopForeground(true) also removes its notification.
        locationService.stopForeground(true);

        Intent intent = new Intent("kNotification_LogoutDidFinish");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);

        // Sent because distanceUnit was just reset to km, which changes the unit text shown.
        Intent languageIntent = new Intent("kNotification_LanguageChanged");
        LocalBroadcastManager.getInstance(application).sendBroadcast(languageIntent);

        // Deleting the plan cache means the next start does not restore this user's plan.
        erasePlanCache();
        eraseGearCache();

        pleaseLoginToSelectGearAlertShown = false;
        // gearArray was cleared above, so after the erase this writes {"gears":[]}.
        writeGearCache();
        // The cleared address and token are null, so putString removes their keys. The unit is
        // saved as km and preferLocalDistanceUnit as false.
        writePrefsFile();
    }

    /**
     * Shared and created on first use. The default locale and time zone at that moment are fixed
     * into the instance.
     */
    private static SimpleDateFormat dateFormatter = null;

    /**
     * yyyy-MM-dd in the default time zone, used for plan dates and for the string matching of
     * days.
     */
    public static SimpleDateFormat sharedDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormatter;
    }

    private static SimpleDateFormat slashDateFormatter = null;

    /**
     * The pattern is chosen once, from the default locale at first use. "ja" and "zh" locales get
     * yyyy/MM/dd, exactly "en_US" gets MM/dd/yyyy, and every other locale gets dd/MM/yyyy.
     */
    public static SimpleDateFormat sharedSlashDateFormatter() {

        if (slashDateFormatter == null) {
            String format;
             // The locale string is compared by its first two letters, so "ja_JP" and "ja" both
             // match here.
             if (Locale.getDefault().toString().substring(0, 2).equalsIgnoreCase("ja")) {
                format = "yyyy/MM/dd";
            } else if (Locale.getDefault().toString().substring(0, 2).equalsIgnoreCase("zh")) {
                 format = "yyyy/MM/dd";
             } else if (Locale.getDefault().toString().equalsIgnoreCase("en_US")) {
                 format = "MM/dd/yyyy";
            } else {
                 format = "dd/MM/yyyy";
             }

            slashDateFormatter = new SimpleDateFormat(format);
        }
        return slashDateFormatter;
    }

    private static SimpleDateFormat fullMonthFullYearDateFormatter = null;

    /**
     * Also fixed at first use: "ja" and "zh" locales put the year before the full month name, and
     * all others put the month first.
     */
    public static SimpleDateFormat sharedFullMonthFullYearDateFormatter() {

        if (fullMonthFullYearDateFormatter == null) {
            String format;
            if (Locale.getDefault().toString().substring(0, 2).equalsIgnoreCase("ja")) {
                format = "yyyy MMMM";
            } else if (Locale.getDefault().toString().substring(0, 2).equalsIgnoreCase("zh")) {
                format = "yyyy MMMM";
            } else {
                format = "MMMM yyyy";
            }

            fullMonthFullYearDateFormatter = new SimpleDateFormat(format);
        }
        return fullMonthFullYearDateFormatter;
    }

    private static SimpleDateFormat utcLongDateFormatter = null;

    public static SimpleDateFormat sharedUTCLongDateFormatter() {
        if (utcLongDateFormatter == null) {


            // The 'Z' is a quoted literal, not a zone pattern, so the formatter itself is set to
            // UTC: the text is UTC and reads back the same in any zone.
            utcLongDateFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
            utcLongDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return utcLongDateFormatter;
    }

    private static DateFormat shortDateFormatter = null;

    /**
     * Short date and time in the default locale's own style, fixed at first use.
     */
    public static DateFormat sharedShortDateFormatter() {
        if (shortDateFormatter == null) {
            shortDateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        }
        return shortDateFormatter;
    }

    private static DateFormat shortDateOnlyFormatter = null;

    /**
     * Short date only, in the default locale's style, fixed at first use.
     */
    public static DateFormat sharedShortDateOnlyFormatter() {
        if (shortDateOnlyFormatter == null) {
            shortDateOnlyFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        }
        return shortDateOnlyFormatter;
    }

    private static DateFormat mediumDateOnlyFormatter = null;

    /**
     * Medium date only, in the default locale's style, fixed at first use.
     */
    public static DateFormat sharedMediumDateOnlyFormatter() {
        if (mediumDateOnlyFormatter == null) {
            mediumDateOnlyFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        }
        return mediumDateOnlyFormatter;
    }

    private static DateFormatSymbols sharedMonthsSymbols = null;

    /**
     * month is 1-based: 1 gives the first short name and 12 the last. getShortMonths has a
     * thirteenth, empty entry, so 13 returns "", and 0 throws.
     */
    public static String getLocalizedMonthName(int month) {
        if (sharedMonthsSymbols == null) {
            sharedMonthsSymbols = new DateFormatSymbols(Locale.getDefault());
        }
        String[] monthNames = sharedMonthsSymbols.getShortMonths();
        // month - 1 converts the 1-based month to the array index.
        return monthNames[month - 1];
    }

    /**
     * Expects a yyyy-MM-dd string. It keeps the last two digits of the year, drops a leading zero
     * from the month and keeps the day as it is.
     */
    public String getShortDateString(String dateString) {
        // Example: with month "05" and day "09", "ja" and both "zh" tags give YY/5/09, "en-US"
        // gives 5/09/YY, and everything else gives 09/5/YY.
        String year = dateString.substring(2, 4);
        String month = dateString.substring(5, 7);
        if (month.substring(0, 1).equals("0")) {
            month = month.substring(1, 2);
        }
        String day = dateString.substring(8, 10);

        String shortenString;
        // Only the first two letters are checked for "ja", so "ja-JP" matches. The "zh" tags are
        // compared in full.
        if (acceptLanguage != null) {
            if (acceptLanguage.substring(0, 2).equals("ja")) {
                shortenString = String.format("%s/%s/%s", year, month, day);
            } else if (acceptLanguage.equals("zh-CN")) {
                shortenString = String.format("%s/%s/%s", year, month, day);
            } else if (acceptLanguage.equals("zh-TW")) {
                shortenString = String.format("%s/%s/%s", year, month, day);
            } else if (acceptLanguage.equals("en-US")) {
                shortenString = String.format("%s/%s/%s", month, day, year);
            } else {
                shortenString = String.format("%s/%s/%s", day, month, year);
            }
        } else {
            shortenString = String.format("%s/%s/%s", day, month, year);
        }
        return shortenString;
    }

    static PlanRequestModel _planRequestModel = null;

    /**
     * Created on first call with the application context and then shared through the static field.
     */
    public static PlanRequestModel planRequestModel()
    {
        if (_planRequestModel == null)
            _planRequestModel = new PlanRequestModel(application.getApplicationContext());
        return _planRequestModel;
    }

    /**
     * Returns a new list on each call, so callers may change it. The seven colours always come in
     * this order.
     */
    public static ArrayList<Integer> phaseColorArray() {


        int[] colors = new int[7];
        colors[0] = Color.rgb(151, 82, 195);
        colors[1] = Color.rgb(200, 115, 160);
        colors[2] = Color.rgb(221, 81, 81);
        colors[3] = Color.rgb(232, 104, 27);
        colors[4] = Color.rgb(237, 177, 34);
        colors[5] = Color.rgb(121, 189, 27);
        colors[6] = Color.rgb(27, 189, 149);


        ArrayList<Integer> resultList = new ArrayList<Integer>();
        for (int idx = 0; idx < colors.length; idx++) {
            resultList.add(colors[idx]);
        }
        return resultList;
    }

    /**
     * Finds the planned run whose yyyy-MM-dd string equals targetDate's. With no such run, and
     * with targetDate strictly between the first and the last planned dates, it builds a rest day
     * with menu "R" and no distance. Otherwise currentDayForRun stays null.
     */
    public void refreshCurrentDayForRun(Date targetDate) {
        currentDayForRun = null;

        String targetDayString = sharedDateFormatter().format(targetDate);

        // Without planned runs, currentDayForRun stays null.
        if (plan.plannedRuns != null) {
            boolean currentDayRenewed = false;
            for (MADay day : plan.plannedRuns) {
                String dayString = sharedDateFormatter().format(day.date);
                if (dayString.equals(targetDayString)) {
                    currentDayForRun = day;
                    currentDayRenewed = true;
                    break;
                }
            }
            // The bounds compare full timestamps. Planned dates parse to midnight, so a time later
            // on the last planned day is not strictly before it; that day itself is already
            // handled by the string match above.
            if (! currentDayRenewed) {
                if (plan.plannedRuns.size() > 1) {
                    MADay minDay = plan.plannedRuns.get(0);
                    MADay maxDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                    if (targetDate.getTime() - minDay.date.getTime() > 0 && targetDate.getTime() - maxDay.date.getTime() < 0) {
                        currentDayForRun = new MADay();
                        currentDayForRun.date = targetDate;
                        currentDayForRun.menuCode = "R";
                    }
                }
            }
        }
    }

    /**
     * Returns the planned run listed after the one dated targetDate. When targetDate is the last
     * entry or matches none, and it lies strictly inside the plan's span, it returns a rest day
     * with menu "R" dated targetDate itself, not the following day.
     */
    public MADay getNextMADayFrom(Date targetDate) {
        MADay nextDay = null;
        String targetDayString = sharedDateFormatter().format(targetDate);
        if (plan.plannedRuns != null) {
            for (int i = 0; i < plan.plannedRuns.size(); i++) {
                MADay day = plan.plannedRuns.get(i);
                String dayString = sharedDateFormatter().format(day.date);
                if (dayString.equals(targetDayString)) {
                    // A match on the last entry has no successor, so the loop goes on and nextDay
                    // stays null.
                    if (i + 1 < plan.plannedRuns.size()) {
                        nextDay = plan.plannedRuns.get(i + 1);
                        break;
                    }
                }
            }

            // Returns null when the plan has fewer than two runs or targetDate lies outside the
            // span.
            if (nextDay == null) {
                if (plan.plannedRuns.size() > 1) {
                    MADay minDay = plan.plannedRuns.get(0);
                    MADay maxDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                    if (targetDate.getTime() - minDay.date.getTime() > 0 && targetDate.getTime() - maxDay.date.getTime() < 0) {
                        nextDay = new MADay();
                        nextDay.date = targetDate;
                        nextDay.menuCode = "R";
                    }
                }
            }
        }
        return nextDay;
    }

    /**
     * True only when an active network exists and reports itself connected. getActiveNetworkInfo
     * requires the ACCESS_NETWORK_STATE permission.
     */
    public boolean getCurrentNetworkStatus() {

        ConnectivityManager conMgr = (ConnectivityManager)application.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Reads the state from the bound service, so the binding must have completed.
     */
    public TrackState getTrackState() {
        return locationService.trackState;
    }

    /**
     * A new MARun is created only while calibrating. In any other state the existing currentRun,
     * which may be null, is handed to the service.
     */
    public void startLogging() {

        // Because this check reads the service's state, startLogging has to run before the service
        // leaves kTrackState_Calibrating for a new run to be created.
        if (locationService.trackState == TrackState.kTrackState_Calibrating) {
            currentRun = new MARun();
        }
        locationService.startLogging(currentRun);
    }

    /**
     * Pass-through to the bound service.
     */
    public void pauseLogging() {
        locationService.pauseLogging();
    }

    public void resumeLogging() {
        locationService.resumeLogging();
    }

    public void stopLogging(boolean postImmediate) {
        // the service resets its ratio on stop; keep it for the bad-GPS alert
        noiseToSignalRatio = locationService.noiseToSignalRatio;
        locationService.stopLogging(postImmediate);
    }

    /**
     * Dismisses the run in the service, then broadcasts kNotification_UpdateSWR30.
     */
    public void dismissLogging() {
        locationService.dismissLogging();

        Intent intent = new Intent("kNotification_UpdateSWR30");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }



    /**
     * Rebroadcasts each location update with its signal strength, logging flag and pace quality.
     */
    @Override
    public void onLocationChange(ParcelableBDLocation latestLocation, int signalStrength, boolean isLogging, Integer paceQuality, HashMap<String, Object> debugData) {

        Intent intent = new Intent("kNotification_LocationUpdated");
        intent.putExtra("location", latestLocation);
        intent.putExtra("signalStrength", signalStrength);
        intent.putExtra("isLogging", isLogging);
        intent.putExtra("quality", paceQuality);
        // debugData must hold a Double under currentHorizontalAccuracy. A missing entry unboxes
        // null and throws.
        intent.putExtra("currentHorizontalAccuracy", (double)debugData.get("currentHorizontalAccuracy"));

        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * Rebroadcasts the elapsed run time unchanged.
     */
    @Override
    public void onTimerUpdated(double totalTimeOfRun) {
        Intent intent = new Intent("kNotification_TimerUpdated");
        intent.putExtra("totalTimeOfRun", totalTimeOfRun);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    @Override
    public void OnLocationProviderStatusChanged(boolean isLocationProviderAvailable) {
    }

    /**
     * Whole miles, truncated through hundredths; the divisor is a float literal. Example: 5000 m
     * is 3.1069 mi, giving 310 hundredths and then 3.
     */
    public static int getMileInt(double distanceInMeters) {
        double distMile = distanceInMeters / 1609.344f;
        int distMileNormInt = (int)(distMile * 100);
        return distMileNormInt / 100;
    }

    /**
     * Truncates to whole kilometres: 4999 m gives 4.
     */
    public static int getKmInt(double distanceInMeters) {

        int distanceInKm = (int)(distanceInMeters / 1000);
        return distanceInKm;
    }

    /**
     * Rounds to the nearest hundredth of a mile. Example: 5000 m is 3.10686 mi, 310.686 + 0.5
     * truncates to 311, and the result is "3.11" followed by the mi resource.
     */
    public String getMileOneDigit(double distanceInMeters) {
        double distMile = distanceInMeters / 1609.344f;
        int distMileNormInt = (int)(distMile * 100 + 0.5);
        String distanceString = String.format("%d.%02d%s", distMileNormInt / 100, distMileNormInt % 100, application.getResources().getString(R.string.mi));
        return distanceString;
    }

    /**
     * Truncates to 100 m rather than rounding. Example: 5999 m gives 5 km and 999 / 100 = 9, so
     * "5.9" followed by the km resource.
     */
    public String getKmOneDigit(double distanceInMeters) {
        int distInMInt = (int)distanceInMeters;
        int distanceInKm = distInMInt / 1000;
        int distanceIn100M = distInMInt % 1000;
        distanceIn100M = distanceIn100M / 100;
        String distanceString = String.format("%d.%d%s", distanceInKm, distanceIn100M, application.getResources().getString(R.string.km));
        return distanceString;
    }

    /**
     * Formats a distance in the current unit, truncated to hundredths of a mile or to tenths of a
     * km, with no decimals when the fractional part truncates to zero. In combined mode it writes
     * the fast part and the rest separated by '/', taking fastDistance from previewPlan or plan.
     */
    public String getDistanceString(double distanceInMeters, boolean isCombined, boolean isPreview) {
        StringBuilder distanceString = new StringBuilder();
        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            // Example in miles, not combined: 2000 m is 1.2427 mi, giving 124 hundredths and
            // "1.24". 1609.344 m gives 100 hundredths and "1".
            if (isCombined) {
                double fastDistanceInMeters;
                if (isPreview) {
                    fastDistanceInMeters = previewPlan.fastDistance;
                } else {
                    fastDistanceInMeters = plan.fastDistance;
                }
                double distMileFast = fastDistanceInMeters / 1609.344f;
                int distMileNormIntFast = (int)(distMileFast * 100);
                // A whole number of miles is printed without decimals.
                if (distMileNormIntFast % 100 == 0) {
                    distanceString.append(String.format("%d%s", distMileNormIntFast / 100, AMLocalizedString(application.getString(R.string.mi), "")));
                } else {
                    distanceString.append(String.format("%d.%02d%s", distMileNormIntFast / 100, distMileNormIntFast % 100, AMLocalizedString(application.getString(R.string.mi), "")));
                }

                double distMile = (distanceInMeters - fastDistanceInMeters) / 1609.344f;
                int distMileNormInt = (int)(distMile * 100);
                if (distMileNormInt % 100 == 0) {
                    distanceString.append(String.format("/%d%s", distMileNormInt / 100, AMLocalizedString(application.getString(R.string.mi), "")));
                } else {
                    distanceString.append(String.format("/%d.%02d%s", distMileNormInt / 100, distMileNormInt % 100, AMLocalizedString(application.getString(R.string.mi), "")));
                }
            } else {
                double distMile = distanceInMeters / 1609.344f;
                int distMileNormInt = (int)(distMile * 100);
                if (distMileNormInt % 100 == 0) {
                    distanceString.append(String.format("%d%s", distMileNormInt / 100, AMLocalizedString(application.getString(R.string.mi), "")));
                } else {
                    distanceString.append(String.format("%d.%02d%s", distMileNormInt / 100, distMileNormInt % 100, AMLocalizedString(application.getString(R.string.mi), "")));
                }
            }
        } else {
            // Example: a 10000 m total with 3000 m fast gives "3km/7km", and with 2500 m fast
            // "2.5km/7.5km", where km is the unit resource text.
            if (isCombined) {
                double fastDistanceInMeters;
                if (isPreview) {
                    fastDistanceInMeters = previewPlan.fastDistance;
                } else {
                    fastDistanceInMeters = plan.fastDistance;
                }
                int distInMIntFast = (int)fastDistanceInMeters;
                int distInKmFast = distInMIntFast / 1000;
                int distInMOnlyFast = distInMIntFast % 1000;
                int distIn100mFast = distInMOnlyFast / 100;
                if (distIn100mFast == 0) {
                    distanceString.append(String.format("%d%s", distInKmFast, AMLocalizedString(application.getString(R.string.km), "")));
                } else {
                    distanceString.append(String.format("%d.%d%s", distInKmFast, distIn100mFast, AMLocalizedString(application.getString(R.string.km), "")));
                }

                // The second part is the total minus the fast part. A fast distance longer than
                // the total makes this part negative.
                int distInMInt = (int)(distanceInMeters - fastDistanceInMeters);
                int distInKm = distInMInt / 1000;
                int distInMOnly = distInMInt % 1000;
                int distIn100m = distInMOnly / 100;
                if (distIn100m == 0) {
                    distanceString.append(String.format("/%d%s", distInKm, AMLocalizedString(application.getString(R.string.km), "")));
                } else {
                    distanceString.append(String.format("/%d.%d%s", distInKm, distIn100m, AMLocalizedString(application.getString(R.string.km), "")));
                }
            } else {
                int distInMInt = (int)distanceInMeters;
                int distInKm = distInMInt / 1000;
                int distInMOnly = distInMInt % 1000;
                int distIn100m = distInMOnly / 100;
                if (distIn100m == 0) {
                    distanceString.append(String.format("%d%s", distInKm, AMLocalizedString(application.getString(R.string.km), "")));
                } else {
                    distanceString.append(String.format("%d.%d%s", distInKm, distIn100m, AMLocalizedString(application.getString(R.string.km), "")));
                }
            }
        }
        return distanceString.toString();
    }

    /**
     * Formats a pace as minutes and zero-padded seconds. In miles, seconds per km are multiplied
     * by 1.609344 and rounded; in km they are only rounded.
     */
    public String getPaceString(double paceInSecondsPerKm, boolean withUnit) {
        String paceString;
        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            // Example: 300 s/km becomes 482.8 s/mi, rounds to 483, and prints "8:03". In km, 299.6
            // gives 300 and "5:00".
            int paceInSecondsPerMile = (int)((1609.344 / 1000) * paceInSecondsPerKm + 0.5);
            int paceInMin = paceInSecondsPerMile / 60;
            int paceInSec = paceInSecondsPerMile % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_mi), "");
            if (withUnit) {
                paceString = String.format("%d:%02d %s", paceInMin, paceInSec, unit);
            } else {
                paceString = String.format("%d:%02d", paceInMin, paceInSec);
            }
        } else {
            int paceInSecondsPerKmInt = (int)(paceInSecondsPerKm + 0.5);
            int paceInMin = paceInSecondsPerKmInt / 60;
            int paceInSec = paceInSecondsPerKmInt % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_km), "");
            if (withUnit) {
                paceString = String.format("%d:%02d %s", paceInMin, paceInSec, unit);
            } else {
                paceString = String.format("%d:%02d", paceInMin, paceInSec);
            }
        }
        return paceString;
    }

    /**
     * Time equals distance times pace divided by 1000, rounded to whole seconds. Under an hour it
     * prints mm:ss with two-digit minutes, otherwise h:mm:ss.
     */
    public String getTargetTimeString(double paceInSecondsPerKm, double distanceInMeters) {
        double targetTimeInSecond = distanceInMeters * paceInSecondsPerKm / 1000;
        int targetTimeInSecondInt = (int)(targetTimeInSecond + 0.5);
        String targetTimeString;
        // Example: 10000 m at 300 s/km is 3000 s, giving "50:00". 21097.5 m at 300 s/km is 6329 s,
        // giving "1:45:29".
        if (targetTimeInSecondInt / 3600 == 0) {
            targetTimeString = String.format("%02d:%02d", (targetTimeInSecondInt % 3600) / 60, targetTimeInSecondInt % 60);
        } else {
            targetTimeString = String.format("%d:%02d:%02d", targetTimeInSecondInt / 3600, (targetTimeInSecondInt % 3600) / 60, targetTimeInSecondInt % 60);
        }
        return targetTimeString;
    }

    /**
     * Prints the two paces in the order given and joined by '-', each converted and rounded as in
     * getPaceString.
     */
    public String getPaceStringFrom(double paceInSecondsPerKm0, double paceInSecondsPerKm1, boolean withUnit) {
        String paceString;
        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            int paceInSecondsPerMile0 = (int)((1609.344 / 1000) * paceInSecondsPerKm0 + 0.5);
            int paceInSecondsPerMile1 = (int)((1609.344 / 1000) * paceInSecondsPerKm1 + 0.5);
            int paceInMinute0 = paceInSecondsPerMile0 / 60;
            paceInSecondsPerMile0 = paceInSecondsPerMile0 % 60;
            int paceInMinute1 = paceInSecondsPerMile1 / 60;
            paceInSecondsPerMile1 = paceInSecondsPerMile1 % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_mi), "");
            if (withUnit) {
                paceString = String.format("%d:%02d-%d:%02d %s", paceInMinute0, paceInSecondsPerMile0, paceInMinute1, paceInSecondsPerMile1, unit);
            } else {
                paceString = String.format("%d:%02d-%d:%02d", paceInMinute0, paceInSecondsPerMile0, paceInMinute1, paceInSecondsPerMile1);
            }
        } else {
            int paceInSecondsPerKmInt0 = (int)(paceInSecondsPerKm0 + 0.5);
            int paceInSecondsPerKmInt1 = (int)(paceInSecondsPerKm1 + 0.5);
            int paceInMinute0 = paceInSecondsPerKmInt0 / 60;
            paceInSecondsPerKmInt0 = paceInSecondsPerKmInt0 % 60;
            int paceInMinute1 = paceInSecondsPerKmInt1 / 60;
            paceInSecondsPerKmInt1 = paceInSecondsPerKmInt1 % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_km), "");
            if (withUnit) {
                paceString = String.format("%d:%02d-%d:%02d %s", paceInMinute0, paceInSecondsPerKmInt0, paceInMinute1, paceInSecondsPerKmInt1, unit);
            } else {
                paceString = String.format("%d:%02d-%d:%02d", paceInMinute0, paceInSecondsPerKmInt0, paceInMinute1, paceInSecondsPerKmInt1);
            }
        }
        return paceString;
    }

    /**
     * Computes each time as getTargetTimeString does and joins the two with '-'.
     */
    public String getTargetTimeString(double paceInSecondsPerKm0, double paceInSecondsPerKm1, double distanceInMeters) {
        double targetTimeInSecond0 = distanceInMeters * paceInSecondsPerKm0 / 1000;
        int targetTimeInSecondInt0 = (int)(targetTimeInSecond0 + 0.5);
        double targetTimeInSecond1 = distanceInMeters * paceInSecondsPerKm1 / 1000;
        int targetTimeInSecondInt1 = (int)(targetTimeInSecond1 + 0.5);
        String firstString;
        if (targetTimeInSecondInt0 / 3600 == 0) {
            firstString = String.format("%02d:%02d", (targetTimeInSecondInt0 % 3600) / 60, targetTimeInSecondInt0 % 60);
        } else {
            firstString = String.format("%d:%02d:%02d", targetTimeInSecondInt0 / 3600, (targetTimeInSecondInt0 % 3600) / 60, targetTimeInSecondInt0 % 60);
        }
        String secondString;
        if (targetTimeInSecondInt1 / 3600 == 0) {
            secondString = String.format("%02d:%02d", (targetTimeInSecondInt1 % 3600) / 60, targetTimeInSecondInt1 % 60);
        } else {
            secondString = String.format("%d:%02d:%02d", targetTimeInSecondInt1 / 3600, (targetTimeInSecondInt1 % 3600) / 60, targetTimeInSecondInt1 % 60);
        }
        return String.format("%s-%s", firstString, secondString);
    }

    /**
     * Prints two pace bands separated by '/', each with its second entry first: index 1, then 0,
     * then 3, then 2. Example: paces [300, 280, 360, 340] in km give "4:40-5:00/5:40-6:00".
     */
    public String getPaceStringFrom(double paceInSecondsPerKm0, double paceInSecondsPerKm1, double paceInSecondsPerKm2, double paceInSecondsPerKm3, boolean withUnit) {
        String paceString;

        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            int paceInSecondsPerMile0 = (int)((1609.344 / 1000) * paceInSecondsPerKm0 + 0.5);
            int paceInSecondsPerMile1 = (int)((1609.344 / 1000) * paceInSecondsPerKm1 + 0.5);
            int paceInSecondsPerMile2 = (int)((1609.344 / 1000) * paceInSecondsPerKm2 + 0.5);
            int paceInSecondsPerMile3 = (int)((1609.344 / 1000) * paceInSecondsPerKm3 + 0.5);
            int paceInMinute0 = paceInSecondsPerMile0 / 60;
            paceInSecondsPerMile0 = paceInSecondsPerMile0 % 60;
            int paceInMinute1 = paceInSecondsPerMile1 / 60;
            paceInSecondsPerMile1 = paceInSecondsPerMile1 % 60;
            int paceInMinute2 = paceInSecondsPerMile2 / 60;
            paceInSecondsPerMile2 = paceInSecondsPerMile2 % 60;
            int paceInMinute3 = paceInSecondsPerMile3 / 60;
            paceInSecondsPerMile3 = paceInSecondsPerMile3 % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_mi), "");
            if (withUnit) {
                // Same swapped order in miles, after each value is converted and rounded.
                paceString = String.format("%d:%02d-%d:%02d/%d:%02d-%d:%02d %s", paceInMinute1, paceInSecondsPerMile1, paceInMinute0, paceInSecondsPerMile0, paceInMinute3, paceInSecondsPerMile3, paceInMinute2, paceInSecondsPerMile2, unit);
            } else {
                paceString = String.format("%d:%02d-%d:%02d/%d:%02d-%d:%02d", paceInMinute1, paceInSecondsPerMile1, paceInMinute0, paceInSecondsPerMile0, paceInMinute3, paceInSecondsPerMile3, paceInMinute2, paceInSecondsPerMile2);
            }
        } else {
            int paceInSecondsPerKmInt0 = (int)(paceInSecondsPerKm0 + 0.5);
            int paceInSecondsPerKmInt1 = (int)(paceInSecondsPerKm1 + 0.5);
            int paceInSecondsPerKmInt2 = (int)(paceInSecondsPerKm2 + 0.5);
            int paceInSecondsPerKmInt3 = (int)(paceInSecondsPerKm3 + 0.5);
            int paceInMinute0 = paceInSecondsPerKmInt0 / 60;
            paceInSecondsPerKmInt0 = paceInSecondsPerKmInt0 % 60;
            int paceInMinute1 = paceInSecondsPerKmInt1 / 60;
            paceInSecondsPerKmInt1 = paceInSecondsPerKmInt1 % 60;
            int paceInMinute2 = paceInSecondsPerKmInt2 / 60;
            paceInSecondsPerKmInt2 = paceInSecondsPerKmInt2 % 60;
            int paceInMinute3 = paceInSecondsPerKmInt3 / 60;
            paceInSecondsPerKmInt3 = paceInSecondsPerKmInt3 % 60;
            String unit = AMLocalizedString(application.getString(R.string.min_km), "");
            if (withUnit) {
                paceString = String.format("%d:%02d-%d:%02d/%d:%02d-%d:%02d %s", paceInMinute1, paceInSecondsPerKmInt1, paceInMinute0, paceInSecondsPerKmInt0, paceInMinute3, paceInSecondsPerKmInt3, paceInMinute2, paceInSecondsPerKmInt2, unit);
            } else {
                paceString = String.format("%d:%02d-%d:%02d/%d:%02d-%d:%02d", paceInMinute1, paceInSecondsPerKmInt1, paceInMinute0, paceInSecondsPerKmInt0, paceInMinute3, paceInSecondsPerKmInt3, paceInMinute2, paceInSecondsPerKmInt2);
            }
        }
        return paceString;
    }

    /**
     * Returns the planned-pace list of the run dated date, found by yyyy-MM-dd string. It returns
     * null when there is no plan, no planned runs or no matching day, and the day's own list
     * object is returned.
     */
    public ArrayList<Integer> getPlannedPacesFor(Date date) {
        MADay maDay = null;
        String targetDayString = sharedDateFormatter().format(date);

        if (plan != null && plan.plannedRuns != null) {
            for (MADay day : plan.plannedRuns) {
                String dayString = sharedDateFormatter().format(day.date);
                if (dayString.equals(targetDayString)) {
                    maDay = day;
                    break;
                }
            }
        }
        return (maDay == null) ? null : maDay.paces;
    }

    /**
     * Compares a pace with today's band from currentDayForRun, which must be non-null. The result
     * is negative when faster than the band, positive when slower, and 0 inside it.
     */
    public int getDiffToTargetPace(int paceInSecondsPerKm, int distanceInMeters) {

        int paceInSecondsPerKmSlower;
        int paceInSecondsPerKmFaster;
        int diffInSeconds = 0;

        // For lists other than 1, 2 or 4 entries, or a null list, the result stays 0.
        ArrayList<Integer> paces = currentDayForRun.paces;

        if (paces != null) {
            if (paces.size() == 1) {
                int targetPaceInSecondsPerKm = paces.get(0);
                paceInSecondsPerKmSlower = targetPaceInSecondsPerKm;
                paceInSecondsPerKmFaster = targetPaceInSecondsPerKm;

                // A single target acts as a band of width zero. Example: target 300 with pace 290
                // gives -10, and with pace 312 gives +12.
                if (paceInSecondsPerKm < paceInSecondsPerKmFaster) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmFaster;
                } else if (paceInSecondsPerKm > paceInSecondsPerKmSlower) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmSlower;
                } else {
                    diffInSeconds = 0;
                }

            } else if (paces.size() == 2) {
                paceInSecondsPerKmSlower = paces.get(0);
                paceInSecondsPerKmFaster = paces.get(1);

                if (paceInSecondsPerKm < paceInSecondsPerKmFaster) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmFaster;
                } else if (paceInSecondsPerKm > paceInSecondsPerKmSlower) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmSlower;
                } else {
                    diffInSeconds = 0;
                }
            } else if (paces.size() == 4) {
                int paceInSecondsPerKmFastSlower = paces.get(0);
                int paceInSecondsPerKmFastFaster = paces.get(1);
                int paceInSecondsPerKmComfortableSlower = paces.get(2);
                int paceInSecondsPerKmComfortableFaster = paces.get(3);

                int fastDistanceInMeters = (plan == null) ? 0 : plan.fastDistance;

                // Example: with fastDistance 3000, at 2500 m the fast band applies and from 3000 m
                // the comfortable one. A null plan counts as 0, so the comfortable band applies.
                if (fastDistanceInMeters > distanceInMeters) {
                    paceInSecondsPerKmSlower = paceInSecondsPerKmFastSlower;
                    paceInSecondsPerKmFaster = paceInSecondsPerKmFastFaster;
                } else {
                    paceInSecondsPerKmSlower = paceInSecondsPerKmComfortableSlower;
                    paceInSecondsPerKmFaster = paceInSecondsPerKmComfortableFaster;
                }
                if (paceInSecondsPerKm < paceInSecondsPerKmFaster) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmFaster;
                } else if (paceInSecondsPerKm > paceInSecondsPerKmSlower) {
                    diffInSeconds = paceInSecondsPerKm - paceInSecondsPerKmSlower;
                } else {
                    diffInSeconds = 0;
                }
            }
        }
        return diffInSeconds;
    }


    /**
     * Returns the key unchanged and ignores comment, so the callers show the resource string
     * itself.
     */
    public String AMLocalizedString(String key, String comment) {
        return key;
    }

    /**
     * Null gives false; otherwise the whole sequence must match Android's EMAIL_ADDRESS pattern.
     */
    public static boolean NSStringIsValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Saves through writeToDisk.
     */
    public void onDestroy() {
        writeToDisk();
    }

    /**
     * Writes preferences, the local run log and the selected gear. The plan cache changes only
     * through writePlanCache or its erase calls.
     */
    public void writeToDisk() {
        writePrefsFile();
        writeRunLogCache();
        writeGearCache();
    }

}
