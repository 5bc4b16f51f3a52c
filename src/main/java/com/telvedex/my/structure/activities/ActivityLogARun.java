/*
 * Hosts the screen for logging, editing or viewing one run. It takes the run, a trigger value and
 * a bad-GPS flag from the launching intent, and shows info, gear and route tabs as fragments in
 * one container. The gear list is fetched over HTTP on a background thread and handed to the main
 * thread through handler; the gear tab and the add and edit gear screens depend on it. Saving
 * copies the edited values from the LogRunTempModel singleton into the run and updates the local
 * and online run lists in the application-wide SharedWorker. It may then post the run and share a
 * text summary and screenshot to Weibo. Deleting removes a local run at once, or asks the server
 * and waits for a local broadcast before closing.
 */
package com.telvedex.my.structure.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.UIUtils;
import com.telvedex.my.structure.fragment.FragmentLogRunGear;
import com.telvedex.my.structure.fragment.FragmentLogRunInfo;
import com.telvedex.my.structure.fragment.FragmentLogRunRoute;
import com.telvedex.my.structure.fragment.FragmentRun;
import com.telvedex.my.structure.model.LogRunTempModel;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MAGear;
import com.telvedex.my.structure.model.MAProduct;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.Constants;
import com.telvedex.my.structure.utility.ShareUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also receives Weibo share callbacks through IWeiboHandler; onResponse closes the screen once a
 * share result comes back.
 */
public class ActivityLogARun extends FragmentActivity implements IWeiboHandler.Response, IWeiboHandler.Request {
    private IWeiboShareAPI mShareWeiboAPI;

    /**
     * Shown while an online delete is in progress and dismissed by deleteRunDidFinishReceiver when
     * the delete broadcast arrives.
     */
    ProgressDialog progressDialog;

    private static final int MSG_SHARE = 0;
    /**
     * Built in onCreate, registered only when an online delete starts, and unregistered by its own
     * onReceive on the first broadcast it gets.
     */
    public BroadcastReceiver deleteRunDidFinishReceiver;
    /**
     * Screenshot copied from the static FragmentRun.RunBitmap when a share is built.
     */
    private Bitmap bitmap;
    private MARun run;
    /**
     * Entry path that opened the screen; it picks the header title and the delete button, decides
     * how initRunAndDay sets the date, and decides whether a save adds a run or replaces one.
     */
    public Constants.LogARunTrigger trigger;

    private static final int TAB_INFO = 0;
    private static final int TAB_GEAR = 1;
    private static final int TAB_ROUTE = 2;
    /**
     * Starts at -1 so the first selectTab call, for any tab, passes the equality check and
     * attaches a page.
     */
    private int selectedTab = -1;

    /**
     * Application-wide state holding the account, the local and online run lists and the caches;
     * taken from MAApplication in onCreate.
     */
    private SharedWorker sharedWorker;

    private FragmentLogRunInfo fragmentLogRunInfo;
    private FragmentLogRunGear fragmentLogRunGear;
    private FragmentLogRunRoute fragmentLogRunRoute;
    /**
     * Created while the activity object is built on the main thread, so runnables that the
     * gear-loading thread posts to it run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Set true only on the main thread after a gear list has been parsed. Until then the gear
     * screens show a wait alert and postRunProcess leaves the run's gear lists as they are.
     */
    private boolean gearListLoaded = false;
    /**
     * Full gear list of the account. It is replaced as a whole, first by the loader and later by
     * results from the gear screens.
     */
    public ArrayList<MAGear> gearArray = new ArrayList<MAGear>();
    /**
     * Gear picked for this run; postRunProcess rebuilds the run's gear lists from it.
     */
    public ArrayList<MAGear> selectedGearArray = new ArrayList<MAGear>();

    /**
     * Snapshot of the gear already attached to the run when the list loaded; it is filled once and
     * not changed by this class.
     */
    public ArrayList<MAGear> initialSelectedGears = new ArrayList<MAGear>();
    private boolean shownAfterRealRun = false;
    /**
     * If either flag is set, leaving the screen asks whether to discard or save. runChanged starts
     * true for a run that was just recorded.
     */
    public boolean runChanged = false;
    public boolean gearsSelectionChanged = false;

    private boolean shouldShowBadGPSReceptionAlert = false;

    //保存界面上share图片时，先保存起来。
    private Timer shareTimer;
    //判断是否要截屏分享，如果要分享的话要截屏。
    private boolean weiboSendFlag = false;

    /**
     * Main-thread handler for MSG_SHARE, the only message sent to it; the timer task uses it to
     * report that a screenshot was found.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_SHARE:
                    break;
            }
            super.handleMessage(msg);

        }
    };

    // waits for the run screenshot, then notifies myHandler and stops the timer
    private TimerTask mShareTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread each time it fires. Once the static screenshot is present,
            // it is copied, the main-thread handler is told, and the timer is cancelled so polling
            // stops.
            if (FragmentRun.RunBitmap != null) {
                bitmap = FragmentRun.RunBitmap;
                myHandler.sendEmptyMessage(MSG_SHARE);
                shareTimer.cancel();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; it is paired with MobclickAgent.onPause in
        // onPause.
        MobclickAgent.onResume(this); //umeng add
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws. The action bar is
        // then hidden because the layout draws its own header.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_log_a_run);
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
        }
        // Extras are optional. Without them, run and trigger stay null and the bad-GPS flag stays
        // false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            run = (MARun) bundle.getParcelable("run");
            trigger = (Constants.LogARunTrigger) bundle.getSerializable("trigger");
            shouldShowBadGPSReceptionAlert = bundle.getBoolean("shouldShowBadGPSReceptionAlert");
        }
        // A run that was just recorded counts as unsaved, so Back asks before it is thrown away.
        if (trigger == Constants.LogARunTrigger.kLogARun_FromRun) {
            runChanged = true;
        }
        selectedGearArray = new ArrayList<MAGear>();
        // loadGearList does blocking network I/O, so it runs on its own thread; its results reach
        // the UI only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadGearList();
            }
        }).start();
        // The route tab is hidden when there is no run or no route map link, so attachRoutePage
        // can only be reached for runs that have a route.
        if (run == null
                || run.routeMapLink == null) {
            LinearLayout cover = (LinearLayout) findViewById(R.id.linearlayout_tab_route);
            cover.setVisibility(View.GONE);
        }
        // Title by trigger: log for a new entry, edit for an existing activity, and details for
        // anything else, including a null trigger.
        if (trigger == Constants.LogARunTrigger.kLogARun_FromActivity
                || trigger == Constants.LogARunTrigger.kLogARun_FromRun) {
            ((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Log_a_Run);
        } else if (trigger == Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
            ((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Edit_Activity);
        } else {
            ((TextView) findViewById(R.id.navigation_header_title)).setText(R.string.Run_Details);
        }
        // Only the edit path offers deleting the activity.
        if (trigger == Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
            ((FrameLayout) findViewById(R.id.framelayout_delete_activity)).setVisibility(View.VISIBLE);
        } else {
            ((FrameLayout) findViewById(R.id.framelayout_delete_activity)).setVisibility(View.GONE);
        }
        // Must run before selectTab(TAB_INFO), because attaching the info page for the first time
        // copies run.date into LogRunTempModel.
        this.initRunAndDay();
        this.selectTab(TAB_INFO);
        // 提示
        if (shouldShowBadGPSReceptionAlert) {
            // The bad-GPS alert is informational; its OK button only closes the dialog.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.During_your_runx_weve_detected_moments_of_low_quality_GPS_signal_xoften_duex_but_not_limited_tox_clo);
            builder1.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog badGPSReceptionDialog = builder1.create();
            badGPSReceptionDialog.show();
        }
        // receiver
        deleteRunDidFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Remove observer
                LocalBroadcastManager.getInstance(ActivityLogARun.this).unregisterReceiver(deleteRunDidFinishReceiver);
                // Notify Activities/Runs to reload
                Intent tempIntent = new Intent("kNotification_ActivityShouldReload");
                // Tells other screens that listen for this action to reload their run lists before
                // this screen closes.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(tempIntent);
                // 删除完成后，停止进度条
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Closes the screen once the server delete has been reported; the progress dialog
                // is dismissed first.
                discardAndClose();
            }
        };
        // 微博初始化
        mShareWeiboAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // The Weibo API is registered on every create, so that responses arriving through
        // onNewIntent or a recreated intent can be handled.
        mShareWeiboAPI.registerApp();
        // When the activity is re-created, its intent may carry a Weibo result, so that result is
        // dispatched to this activity's callbacks.
        if (savedInstanceState != null) {
            Log.d("test", "share exception");
            mShareWeiboAPI.handleWeiboResponse(getIntent(), this);
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // weiboSendFlag is set only by shareToWeibo, so coming back to the screen after a share
        // closes it even if onResponse has not run.
        if (weiboSendFlag) {
            discardAndClose();
        }
    }

    @Override
    public void onRequest(BaseRequest baseRequest) {
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // The Weibo error code is logged and reported as the value of an analytics event; any
        // code, success or failure, then closes the screen.
        Log.v(getClass().getName(), "ErrorCode: " + baseResponse.errCode);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", "onResponse");
        map.put("key", "ErrorCode");
        MobclickAgent.onEventValue(this, "Weibo", map,
                baseResponse.errCode);
        // The static screenshot is cleared so a later share cannot attach this run's image.
        FragmentRun.RunBitmap = null;
        discardAndClose();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns its result as a new intent to this activity, and handleWeiboResponse
        // routes it to onResponse or onRequest.
        mShareWeiboAPI.handleWeiboResponse(intent, this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); //umeng add
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("test", "onActivityResut" + resultCode);
        // Both gear screens are started with request code 0, so a successful result from either
        // one replaces gearArray with the list under "gears_back". selectedGearArray is left
        // untouched here.
        if (resultCode == RESULT_OK
                && requestCode == 0) {
            gearArray = (ArrayList<MAGear>) data.getSerializableExtra("gears_back");
            // The gear fragment exists only if its tab has been opened; otherwise attachGearPage
            // passes the new gearArray when the tab is first shown.
            if (fragmentLogRunGear != null) {
                fragmentLogRunGear.setMyGearsList(gearArray);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The view argument is not read, so onBackPressed passes null. Discard finishes the screen.
     * Save run goes through postRunProcess, which may show a validation alert and keep the screen
     * open.
     */
    public void onNavLeft(View view) {
        if (runChanged
                || gearsSelectionChanged) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.This_run_will_not_be_saved_to_your_logbook_);
            builder1.setTitle(R.string.Are_you_surex);
            builder1.setPositiveButton(R.string.Discard,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    });
            builder1.setNegativeButton(R.string.Save_run,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            postRunProcess();
                        }
                    });
            AlertDialog discardAlertDialog = builder1.create();
            discardAlertDialog.show();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the header's left button, including the unsaved-changes prompt.
        onNavLeft(null);
    }

    public MARun getRun() {
        return run;
    }

    public Constants.LogARunTrigger getTrigger() {
        return trigger;
    }

    /**
     * The date is set for every path except edit, where the run keeps its stored date. With a
     * planned day, the run takes that day's date only when it has none. Without a planned day, the
     * date becomes the current time.
     */
    private void initRunAndDay() {
        // from day
        if (trigger != Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
            MADay day = sharedWorker.currentDayForRun;
            if (day != null) {
                if (run.date == null) {
                    run.date = day.date;
                }
            } else {
                // from activity
                if (run != null) {
                    run.date = new Date();
                    // do not handle distance & time and avgPace here
                }
            }
        }
    }

    /**
     * Choosing the tab that is already selected does nothing. Any index other than info or gear
     * falls through to the route page. All three tab labels and indicators are reset before the
     * chosen one is marked.
     */
    private void selectTab(int tabIdx) {
        if (selectedTab != tabIdx) {
            selectedTab = tabIdx;
            ((TextView) findViewById(R.id.tab_info)).setSelected(false);
            ((TextView) findViewById(R.id.tab_gear)).setSelected(false);
            ((TextView) findViewById(R.id.tab_route)).setSelected(false);
            ((FrameLayout) findViewById(R.id.indicator_tab_info)).setVisibility(View.INVISIBLE);
            ((FrameLayout) findViewById(R.id.indicator_tab_gear)).setVisibility(View.INVISIBLE);
            ((FrameLayout) findViewById(R.id.indicator_tab_route)).setVisibility(View.INVISIBLE);

            if (tabIdx == TAB_INFO) {
                ((TextView) findViewById(R.id.tab_info)).setSelected(true);
                ((FrameLayout) findViewById(R.id.indicator_tab_info)).setVisibility(View.VISIBLE);
                attachInfoPage();
            } else if (tabIdx == TAB_GEAR) {
                ((TextView) findViewById(R.id.tab_gear)).setSelected(true);
                ((FrameLayout) findViewById(R.id.indicator_tab_gear)).setVisibility(View.VISIBLE);
                attachGearPage();
            } else {
                ((TextView) findViewById(R.id.tab_route)).setSelected(true);
                ((FrameLayout) findViewById(R.id.indicator_tab_route)).setVisibility(View.VISIBLE);
                attachRoutePage();
            }
        }
    }

    /**
     * The fragment instance is kept across tab switches. LogRunTempModel is seeded only when the
     * fragment is first made, so edits stay in place when the user switches tabs and comes back.
     */
    private void attachInfoPage() {
        if (fragmentLogRunInfo == null) {
            fragmentLogRunInfo = new FragmentLogRunInfo();
            initLogRunTempModel();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, fragmentLogRunInfo);
        transaction.commit();
    }

    /**
     * Selected and original values both start from the run; postRunProcess later reads only the
     * selected ones back. The time is cast to int before it is stored. If run is null, the
     * singleton keeps whatever it held before.
     */
    private void initLogRunTempModel() {

        if (run != null) {
            LogRunTempModel.sharedInstance().setSelectedDate(run.date);
            LogRunTempModel.sharedInstance().setSelectedTimeInSecond((int) (run.timeInSeconds));
            LogRunTempModel.sharedInstance().setOriginalTimeInSecond((int) (run.timeInSeconds));

            LogRunTempModel.sharedInstance().setSelectedDistanceInMeters(run.distanceInMeters);
            LogRunTempModel.sharedInstance().setOriginalDistanceInMeters(run.distanceInMeters);

            LogRunTempModel.sharedInstance().setSelectedPaceInSecondPerKm(run.paceInSecondsPerKm);
            LogRunTempModel.sharedInstance().setOriginalPaceInSecondPerKm(run.paceInSecondsPerKm);
        }
    }

    /**
     * If the gear list has already loaded, it is passed here. Otherwise the loader's main-thread
     * runnable passes it once it arrives.
     */
    private void attachGearPage() {
        if (fragmentLogRunGear == null) {
            fragmentLogRunGear = new FragmentLogRunGear();
            fragmentLogRunGear.setMyGearsList(gearArray);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, fragmentLogRunGear);
        transaction.commit();
    }

    /**
     * The route fragment receives the run reference itself.
     */
    private void attachRoutePage() {
        if (fragmentLogRunRoute == null) {
            fragmentLogRunRoute = new FragmentLogRunRoute();
            fragmentLogRunRoute.run = run;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_container, fragmentLogRunRoute);
        transaction.commit();
    }


    public void onTabInfo(View view) {
        selectTab(TAB_INFO);
    }

    public void onTabGear(View view) {
        selectTab(TAB_GEAR);
    }

    public void onTabRoute(View view) {
        selectTab(TAB_ROUTE);
    }


    /**
     * Splits output into 2000-character chunks by recursion. For example, 4500 characters produce
     * log lines of 2000, 2000 and 500.
     */
    public void logLargeString(String tag, String str) {
        if (str.length() > 2000) {
            Log.i(tag, str.substring(0, 2000));
            logLargeString(tag, str.substring(2000));
        } else {
            Log.i(tag, str);
        }
    }

    private void loadGearList() {
        // Without a gear link nothing is requested, and gearListLoaded stays false, so the gear
        // screens keep showing the wait alert.
        if (sharedWorker.account.gearLink != null) {
            String finalUrlString;
            // When no root URL is configured, a fixed default host is put in front of the
            // account's gear link.
            if (sharedWorker.myRootUrl == null) {
                finalUrlString = "https://api.runlog.example" + sharedWorker.account.gearLink;
            } else {
                finalUrlString = sharedWorker.myRootUrl + sharedWorker.account.gearLink;
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(finalUrlString);
            httpget.setHeader("Accept", "application/json");
            // The account token is sent as a bearer token, together with the account's
            // Accept-Language.
            httpget.setHeader("Authorization", String.format("Bearer %s", sharedWorker.account.authToken));
            httpget.setHeader("Accept-Language", sharedWorker.acceptLanguage);
            try {
                // Execute HTTP Get Request
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // Only a 200 response is parsed; the body is decoded as UTF-8 before tokenizing.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JSONObject jsonObject;
                    JSONTokener tokener = new JSONTokener(new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8"));
                    if (tokener != null) {
                        try {
                            jsonObject = (JSONObject) tokener.nextValue();
                            this.logLargeString("getGearList", "JSONObject = " + jsonObject.toString());

                            // Builds fresh lists and hands them over on the main thread, instead of
                            // mutating the lists the gear fragment and a save may be reading.
                            final ArrayList<MAGear> loadedGearArray = new ArrayList<MAGear>();
                            final ArrayList<MAGear> loadedSelectedGears = new ArrayList<MAGear>();
                            // A missing "gear" array, or a missing name or link, throws and is
                            // caught below. No lists are then handed over and gearListLoaded stays
                            // false.
                            JSONArray jsonArray = jsonObject.getJSONArray("gear");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject gearObject = jsonArray.getJSONObject(i);
                                if (gearObject != null) {
                                    String name = gearObject.getString("name");
                                    String link = gearObject.getString("link");

                                    MAGear myGear = new MAGear();
                                    myGear.name = name;
                                    myGear.link = link;
                                    myGear.selected = false;

                                    //some data ,dont have product
                                    JSONObject productObject = gearObject.optJSONObject("product");
                                    if (productObject != null) {
                                        String gender = productObject.getString("gender");
                                        String mlink = productObject.getString("link");
                                        String mname = productObject.getString("name");
                                        String mid = productObject.getString("id");//product id
                                        MAProduct maproduct = new MAProduct();
                                        maproduct.name = mname;
                                        maproduct.link = mlink;
                                        maproduct.gender = gender;
                                        maproduct.id = mid;

                                        // product url image
                                        JSONObject url_Obj = productObject.getJSONObject("image_urls");
                                        String icon_url = url_Obj.getString("icon");
                                        String small_url = url_Obj.getString("small");
                                        String medium_url = url_Obj.getString("medium");
                                        String large_url = url_Obj.getString("large");

                                        maproduct.imageIconUrlString = icon_url;
                                        maproduct.imageSmallUrlString = small_url;
                                        maproduct.imageLargeUrlString = large_url;
                                        maproduct.imageMediumUrlString = medium_url;

                                        myGear.product = maproduct;
                                    }

                                    // A gear item counts as already selected when its link equals
                                    // the link of a gear already attached to the run. The items
                                    // go to selectedGearArray and to initialSelectedGears on the
                                    // main thread.
                                    boolean selected = false;
                                    // Run links are compared by string equality with the gear's
                                    // link; a run with no link list marks nothing as selected.
                                    if (run.gearLinkList != null) {
                                        for (int idxForGear = 0; idxForGear < run.gearLinkList.size(); idxForGear++) {
                                            if (run.gearLinkList.get(idxForGear).link.equals(myGear.link)) {
                                                selected = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (selected) {
                                        loadedSelectedGears.add(myGear);
                                    }
                                    loadedGearArray.add(myGear);
                                }
                            }
                            // UI work goes back to the main thread through handler. A gear
                            // fragment made before the list came gets it, whichever tab shows;
                            // otherwise attachGearPage passes the list when the tab is opened.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    gearArray = loadedGearArray;
                                    // selectedGearArray and initialSelectedGears are appended to,
                                    // not replaced; onCreate created the first as a new empty
                                    // list.
                                    selectedGearArray.addAll(loadedSelectedGears);
                                    // Initial, use at displaying Selected Gear Indicators
                                    initialSelectedGears.addAll(loadedSelectedGears);
                                    gearListLoaded = true;
                                    if (fragmentLogRunGear != null) {
                                        fragmentLogRunGear.setMyGearsList(gearArray);
                                    }
                                }
                            });
                            // Logged on the loading thread, which may happen before the posted
                            // runnable has run.
                            Log.v("GEAR TOTALLY", loadedGearArray.size() + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // For other status codes, the status and body are read, no list is handed
                    // over, and gearListLoaded stays false.
                    HashMap<String, String> attributes = new HashMap<String, String>();
                    attributes.put("StatusCode", statusLine.getStatusCode() + "");
                    String responseString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
                    if (responseString != null) {
                        attributes.put("Response", responseString);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // When HttpClient instance is no longer needed,
                // shut down the connection manager to ensure
                // immediate deallocation of all system resources
                httpclient.getConnectionManager().shutdown();
            }
        }
    }


    /**
     * Fills the share template by replacing placeholders in order: distance DD, unit UU, pace AP,
     * pace unit PU, then hours HH, minutes MM and seconds SS. Values are truncated, not rounded.
     */
    private String getShareMessage() {

        // 1
        String str = this.getString(R.string.share_template);

        // 2
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {

            // 2.1
            double distanceInMile = run.distanceInMeters / 1609.344f;
            // For example, 5000 m / 1609.344 = 3.1069 mi; times 100 gives 310 after truncation,
            // which prints as "3.10".
            int distanceInMile_int = (int) (distanceInMile * 100);
            String distanceString = String.format("%d.%02d", distanceInMile_int / 100, distanceInMile_int % 100);
            str = str.replace("DD", distanceString);

            // 2.2
            str = str.replace("UU", this.getString(R.string.Mile));

            // 2.3
            int averagePaceInSecond = (int) (run.timeInSeconds / distanceInMile);
            // Pace is seconds per mile. For example, 1800 s / 3.1069 mi = 579.4, truncated to 579,
            // which gives "9:39".
            int averagePaceInSecond_m = averagePaceInSecond / 60;
            int averagePaceInSecond_s = averagePaceInSecond % 60;

            String avgPaceString = String.valueOf(averagePaceInSecond_m) + ":" + String.format("%02d", averagePaceInSecond_s);
            str = str.replace("AP", avgPaceString);

            // 2.4
            str = str.replace("PU", this.getString(R.string.MM) + "/" + this.getString(R.string.Mile));

        } else {

            // 2.1
            int distance_int = (int) (run.distanceInMeters);
            // For example, 5234 m gives 5 km with a remainder of 234 m; dividing by 10 gives 23,
            // which prints as "5.23".
            int d_km = distance_int / 1000;
            int d_100m = distance_int % 1000;
            d_100m = d_100m / 10;

            String distanceString = String.format("%d.%02d", d_km, d_100m);
            str = str.replace("DD", distanceString);

            // 2.2
            str = str.replace("UU", this.getString(R.string.Km));

            // 2.3
            int averagePaceInSecond = (int) (run.timeInSeconds / (run.distanceInMeters / 1000.0));
            // For example, 1800 s / 5.234 km = 343.9, truncated to 343 s, which gives "5:43".
            // postRunProcess only reaches a share with at least 100 m, so the divisor is not zero.
            int averagePaceInSecond_m = averagePaceInSecond / 60;
            int averagePaceInSecond_s = averagePaceInSecond % 60;

            String avgPaceString = String.valueOf(averagePaceInSecond_m) + ":" + String.format("%02d", averagePaceInSecond_s);
            str = str.replace("AP", avgPaceString);

            // 2.4
            str = str.replace("PU", this.getString(R.string.MM) + "/" + this.getString(R.string.Km));

        }

        // 3
        int hour_int = (int) (run.timeInSeconds / 3600);
        // For example, 3725 s gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725 % 60 = 5
        // seconds. String.valueOf adds no zero padding.
        int sec = (int) (run.timeInSeconds);
        int min = (sec - hour_int * 3600) / 60;
        sec = sec % 60;

        str = str.replace("HH", String.valueOf(hour_int));
        str = str.replace("MM", String.valueOf(min));
        str = str.replace("SS", String.valueOf(sec));

        return str;

    }

    /**
     * Sends the current gearArray. The result comes back to onActivityResult with request code 0.
     */
    public void openAddGearActivity() {

        if (!gearListLoaded) {
            UIUtils.showAlertWithOkButton(this, this.getString(R.string.Still_loading_gear_information__Please_try_again_a_few_seconds_later), null, null);
        } else {
            Intent addGearIntent = new Intent(this, ActivityAddGear.class);
            addGearIntent.putExtra("gears", gearArray);// pass data to next Activity

            startActivityForResult(addGearIntent, 0);// start activity waiting for result
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    public void openEditMyGearActivity() {

        // The same wait alert is shown until the background gear load has finished.
        if (!gearListLoaded) {
            UIUtils.showAlertWithOkButton(this, this.getString(R.string.Still_loading_gear_information__Please_try_again_a_few_seconds_later), null, null);
        } else {
            Intent editGearIntent = new Intent(this, ActivityEditMyGear.class);
            editGearIntent.putExtra("gears", gearArray);
            startActivityForResult(editGearIntent, 0);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Copies the selected date, distance, time and pace from LogRunTempModel into the run, then
     * validates them. The run is stored locally, posted or edited online when logged in, and the
     * screen closes on every path except the two validation alerts.
     */
    public void postRunProcess() {
        boolean filledDistance = true;
        boolean filledTime = true;
        boolean filledPace = true;
        run.distanceInMeters = LogRunTempModel.sharedInstance().getSelectedDistanceInMeters();
        run.timeInSeconds = LogRunTempModel.sharedInstance().getSelectedTimeInSecond();
        run.paceInSecondsPerKm = LogRunTempModel.sharedInstance().getSelectedPaceInSecondPerKm();
        run.date = LogRunTempModel.sharedInstance().getSelectedDate();
        // A zero counts as not filled in; distance, time and pace must all be nonzero to save.
        if (run.distanceInMeters == 0) {
            filledDistance = false;
        }
        if (run.timeInSeconds == 0) {
            filledTime = false;
        }
        if (run.paceInSecondsPerKm == 0) {
            filledPace = false;
        }
        if (filledDistance
                && filledTime
                && filledPace) {
            // 1 LOCAL
            // 1.1 
            if (run.distanceInMeters < 100) {
                // For example, a 50 m entry is rejected here, and the screen stays open with the
                // run unsaved.
                UIUtils.showAlertWithOkButton(this, this.getString(R.string.Sorryx_this_app_cannot_log_laps_under_100m_), this.getString(R.string.Incomplete_log), null);
            } else {
                
                // 1.2 篩選 gears, 未來只要把 run.gearLinkList, run.gearAttributeList 送到 server 就行了
                // Until the gear list has come, nothing is selected: the run keeps the gear it has.
                if (gearListLoaded) {
                    // Both run gear lists are rebuilt from selectedGearArray. Items with a link go
                    // to gearLinkList, and items without one go to gearAttributeList.
                    run.gearLinkList.clear();
                    run.gearAttributeList.clear();
                }

                // Each chosen gear item is also marked selected, and this change is seen through
                // gearArray, which holds the same objects.
                for (int i = 0; i < this.selectedGearArray.size(); i++) {
                    MAGear myGear = selectedGearArray.get(i);
                    myGear.selected = true;
                    if (myGear.link != null) { run.gearLinkList.add(myGear); }
                    else { run.gearAttributeList.add(myGear); }
                }
                // the gear cache (writeGearCache) keeps the gear chosen here
                sharedWorker.gearArray = selectedGearArray;

                // New logs are added to the local list and cache; an edited local run (a parcel
                // copy) replaces its entry. Online edits are handled in the online branch below.
                if (trigger != Constants.LogARunTrigger.kLogARun_FromActivityEdit) {

                    // A new run is linked to the planned day's link, menu code and planned
                    // distance. It is also stamped with the current time in milliseconds as its
                    // local index, then added to the local list, and both caches are written.
                    MADay day = sharedWorker.currentDayForRun;
                    if (day != null) {
                        // 1.3 local day
                        run.plannedRunLink = day.link;
                        run.plannedRunMenuCode = day.menuCode;
                        // 1.4 in case day is and edited version
                        run.plannedRunDistanceInMetres = day.distanceInMeters;
                    }
                    // 1.5 time stamp
                    
                    run.localIndexing = "" + (new Date()).getTime();
                    // 1.6 add run to sharedWorker.runArrayLocal
                    sharedWorker.runArrayLocal.add(run);
                    // 1.7
                    sharedWorker.writeRunLogCache();
                    sharedWorker.writeGearCache();
                } else if (sharedWorker.runArrayLocal.indexOf(run) > -1) {
                    // An edited run found in the local list is replaced at the same position, and
                    // the run cache is rewritten.
                    sharedWorker.runArrayLocal.set(sharedWorker.runArrayLocal.indexOf(run), run);
                    sharedWorker.writeRunLogCache();
                }

                // 2 ONLINE
                if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                    // Online work needs both a token and a finished login; otherwise the run stays
                    // local and the screen closes.
                    if (trigger == Constants.LogARunTrigger.kLogARun_FromActivityEdit) {

                        // An already-online run is matched by link and replaced in both the online
                        // and local lists before editRun. An edited run that was never online is
                        // posted instead.
                        if (run.syncState == MARun.SyncState.kSyncState_Online) {
                            int updateindex = -1;
                            if (sharedWorker.runArrayOnline != null) {
                                for (int i = 0; i < sharedWorker.runArrayOnline.size(); i++) {
                                    MARun myRun = sharedWorker.runArrayOnline.get(i);
                                    if (myRun.link.equals(run.link)) {
                                        updateindex = i;
                                        break;
                                    }
                                }
                                if (updateindex > -1) {
                                    sharedWorker.runArrayOnline.set(updateindex, run);
                                }
                            }

                            //local添加
                            int localindex = -1;
                            if (sharedWorker.runArrayLocal != null) {
                                for (int i = 0; i < sharedWorker.runArrayLocal.size(); i++) {
                                    MARun myRun = sharedWorker.runArrayLocal.get(i);
                                    if (run.link.equals(myRun.link)) {
                                        localindex = i;
                                        break;
                                    }
                                }
                                if (localindex > -1) {
                                    sharedWorker.runArrayLocal.set(localindex, run);
                                }
                            }
                            sharedWorker.editRun(run);

                        } else {
                            sharedWorker.postRun(run);
                        }
                        this.discardAndClose();

                    } else {
                        // A new run is posted only while the network is up. If it has recorded
                        // locations, the share opens and the screen closes later, through
                        // onResponse or onStart.
                        if (sharedWorker.getCurrentNetworkStatus()) {

                            // 2.2
                            sharedWorker.postRun(run);
                            if (run.locationList.size() > 0) {
                                shareToWeibo();
                            } else {
                                this.discardAndClose();
                            }
                        } else {
                            this.discardAndClose();
                        }
                    }
                } else {
                    this.discardAndClose();
                }
            }
        } else {
            UIUtils.showAlertWithOkButton(this, this.getString(R.string.Please_fill_in_both_Distance_and_Time_in_order_to_save_a_run_), this.getString(R.string.Incomplete_log), null);
        }
    }

    //分享文字和截屏图片 至微博平台
    private void shareToWeibo() {
        // The flag is set before the share app opens, so onStart closes this screen when the user
        // returns.
        weiboSendFlag = true;
        // 1. 初始化微博的分享消息
        TextObject textObject = new TextObject();
        String text = this.getShareMessage();
        textObject.text = text;
        //2
        ImageObject imageObject = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The text is always sent. The image is attached only when a run screenshot exists.
        if (FragmentRun.RunBitmap != null) {
            bitmap = FragmentRun.RunBitmap;
            imageObject = new ImageObject();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            imageObject.setImageObject(bitmap);
        }
        ShareUtil.sendWeiboMultiMessage(this, mShareWeiboAPI, textObject, imageObject, null);

    }

    private void discardAndClose() {
        // isDestroyed exists from API 17, where it prevents finishing an activity that is already
        // destroyed; older versions always call finish.
        if (Build.VERSION.SDK_INT >= 17) {
            if (!this.isDestroyed()) {
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    // ----- Delete Activity -----
    public void onActivityDelete(View view) {
        // Confirms before deleting. Cancel dismisses the dialog and does nothing else.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(R.string.Are_you_sure_to_delete_this_activity);
        builder1.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // A run that is not online is matched in the local list by equal distance,
                        // time and date. Only the first match is removed and the cache is
                        // rewritten. The screen closes and a reload broadcast is sent even when
                        // nothing matched.
                        if (run.syncState != MARun.SyncState.kSyncState_Online) {
                            int localindex = -1;
                            for (int i = 0; i < sharedWorker.runArrayLocal.size(); i++) {
                                MARun myRun = sharedWorker.runArrayLocal.get(i);
                                if (myRun.distanceInMeters == run.distanceInMeters
                                        && myRun.timeInSeconds == run.timeInSeconds
                                        && myRun.date.compareTo(run.date) == 0) {
                                    localindex = i;
                                    break;
                                }
                            }
                            if (localindex > -1) {

                                sharedWorker.runArrayLocal.remove(localindex);
                                sharedWorker.writeRunLogCache();
                            }
                            discardAndClose();
                            Intent tempIntent = new Intent("kNotification_ActivityShouldReload");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(tempIntent);
                            return;
                        }

                        // The receiver is registered before deleteRun, so the completion broadcast
                        // can be received. The progress dialog can be cancelled by the user.
                        // Without a login, an online run is not deleted and the screen stays open.
                        if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
                            // Add observer
                            LocalBroadcastManager.getInstance(ActivityLogARun.this).registerReceiver(deleteRunDidFinishReceiver, new IntentFilter("kNotification_RunDeleted"));
                            sharedWorker.deleteRun(run);

                            String progMsg = getResources().getString(R.string.Loading___);
                            progressDialog = ProgressDialog.show(ActivityLogARun.this, null, progMsg, false, true);
                        }
                    }
                });
        builder1.setNegativeButton(R.string.CANCEL,
                null);
        AlertDialog deleteAlertDialog = builder1.create();
        deleteAlertDialog.show();
    }


}
