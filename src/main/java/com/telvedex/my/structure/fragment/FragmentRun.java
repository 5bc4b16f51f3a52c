/*
 * Drives the run-tracking screen: a map with the runner's position and path, a header with elapsed
 * time, distance and pace, a plan panel with today's targets, and start, pause, resume and stop
 * controls. Local broadcasts bring in timer ticks, location fixes and login completion. The
 * receivers registered in onCreateView format these into the text views, move the position marker,
 * extend the path polyline and set the five-bar GPS gauge. Button taps slide panels in and out
 * with paired animators and call SharedWorker to start, pause, resume, stop or dismiss logging,
 * and SharedWorker's track state decides which panels show. onAttach must run first, since it sets
 * the context, SharedWorker and screen size that view setup and the slide animations read.
 */
package com.telvedex.my.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.MADay;
import com.telvedex.my.structure.model.MALocation;
import com.telvedex.my.structure.model.ParcelableBDLocation;
import com.telvedex.my.structure.model.SharedWorker;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

/**
 * The host activity must implement both listener interfaces declared at the bottom of the class;
 * onAttach enforces this with casts.
 */
public class FragmentRun extends Fragment {
    private static final String TAG = "RunFragment";
    private static final String ARG_PARAM1 = "param1";

    /**
     * Static so the map snapshot taken when a saved run stops can be read without a reference to
     * this fragment; SnapShotCallBack sets it.
     */
    public static Bitmap RunBitmap;

    //map
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private RelativeLayout mapLayout;

    private View debugPanel;

    //header
    private LinearLayout chronoLayout;
    private TextView distanceTextView;
    private TextView timeTextView;
    private TextView paceTextView;
    private TextView distanceTargetTextView;
    private TextView timeTargetTextView;
    private TextView paceTargetTextView;

    public ImageButton pauseButton;
    public ImageButton startButton;
    public ImageButton stopButton;

    private LinearLayout pauseAndStopButtonPanel;
    private LinearLayout resumeAndStopButtonPanel;

    private Button resumeButton;
    private Button anotherStopButton;

    private LinearLayout planLayout;
    private TextView planTitleTextView;
    private TextView planDescriptionTextView;
    private TextView planTargetPaceTextView;
    private TextView planTargetTimeTextView;
    private ImageButton planInfoButton;
    private LinearLayout planDetailLayout;
    private TextView planNextTitleTextView;
    private View planNextLayout;
    private View planDetailAndNextScheduleLayout;

    private View gpsIndicatorPanel;
    private ImageView gpsIndicator0;
    private ImageView gpsIndicator1;
    private ImageView gpsIndicator2;
    private ImageView gpsIndicator3;
    private ImageView gpsIndicator4;

    private TextView accuracyTextView;
    private TextView latestLatitude;
    private TextView latestLongitude;
    private TextView averageSpeed;
    private TextView currentSpeed;

    //for map path drawing.
    private ArrayList<Polyline> polylines;
    private PolylineOptions polylineOptions;
    private BitmapDescriptor blueMarkerImageDescriptor;
    private BitmapDescriptor greenMarkerImageDescriptor;
    /**
     * Position marker: blue while idle and green while a run is logging. It is created on the
     * first location fix that reaches the map.
     */
    private Marker markerCore;
    /**
     * Translucent white circle of radius 1400 drawn around the position, created together with the
     * marker on the first fix.
     */
    private Circle markerOuter;
    /**
     * Single overlay for the current run's path, built once the run has two stored locations and
     * then extended point by point in addPolyline.
     */
    private Polyline runningPathPolyline;
    private int polylineWidth = BASE_POLYLINE_WIDTH;

    //for moving animations
    private static final int kDuration = 300;
    private View planTargetPaceAndTimeLayout;
    public BroadcastReceiver timerUpdateReceiver;
    public BroadcastReceiver locationUpdateReceiver;
    public BroadcastReceiver loginDidFinishReceiver;

    //for UI control
    private Handler handlerOnUIThread;
    /**
     * Display size in pixels, read in onAttach. screenHeight is the translationY used to park
     * panels and the start button below the screen.
     */
    private int screenWidth;
    private int screenHeight;

    private static final int BASE_SCREEN_WIDTH = 1440;
    private static final int BASE_POLYLINE_WIDTH = 10;

    private View mRunView;
    /**
     * Both listener fields hold the host activity, cast in onAttach.
     */
    private RunFragmentInteractionListener runFragmentInteractionListener;
    private RunFragmentRenderFinishListener runFragmentRenderFinishListener;
    private RunFragmentClickListener runFragmentClickListener;
    private String mParam1;
    private Context context;
    private SharedWorker sharedWorker;

    /**
     * False until the first location fix after onCreateView zooms the map to level 17; reset in
     * onCreateView so each new view zooms once.
     */
    boolean didInitialZoom;
    boolean isZooming;
    boolean isBlockingAutoZoom;
    Timer zoomBlockingTimer;

    /**
     * Reused across warnings so a new message replaces the visible one instead of queuing another
     * toast.
     */
    Toast toast;

    /**
     * Stores param1 in the arguments bundle so it survives fragment recreation; onCreate reads it
     * back into mParam1.
     */
    public static FragmentRun newInstance(String param1) {
        FragmentRun fragment = new FragmentRun();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with the full slide duration; backToPreviousPage swaps in a zero-duration
        // instance.
        runFragmentClickListener = new RunFragmentClickListener(kDuration);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Shows a short toast near the top of the screen, pushed down by three fifths of the display
     * height, for example 1440 px on a display 2400 px tall. While toast is still null, getView
     * throws and the catch builds the toast; later calls keep the same Toast and change only its
     * text.
     */
    public void showAToast(String st) {
        try {
            toast.getView().isShown();     // true if visible
            toast.setText(st);
        } catch (Exception e) {         // invisible if exception
            toast = Toast.makeText(getActivity(), st, Toast.LENGTH_SHORT);
            Resources res = getActivity().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int height = dm.heightPixels;
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, height * 3 / 5);
        }
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View runMainView = inflater.inflate(R.layout.fragment_run, container, false);

        // setUpMap reads sharedWorker.locationService, which onAttach has already set by the time
        // this runs.
        setUpMap(runMainView);
        mRunView = runMainView;

        chronoLayout = (LinearLayout) runMainView.findViewById(R.id.chrono_layout);

        distanceTextView = (TextView) runMainView.findViewById(R.id.run_distance_value);
        timeTextView = (TextView) runMainView.findViewById(R.id.run_time_value);
        paceTextView = (TextView) runMainView.findViewById(R.id.run_pace_value);

        distanceTargetTextView = (TextView) runMainView.findViewById(R.id.run_distance_target_value);
        timeTargetTextView = (TextView) runMainView.findViewById(R.id.run_time_target_value);
        paceTargetTextView = (TextView) runMainView.findViewById(R.id.run_pace_target_value);
        // Placeholders until the first timer tick or logged location arrives.
        distanceTextView.setText("-.--");
        timeTextView.setText("--:--:--");
        paceTextView.setText("-:--");

        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        // The target distance starts as a dash with the unit; updatePlanInfoOnChronometer at the
        // end of this method replaces it with the plan's distance on a training day.
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            distanceTargetTextView.setText("-" + getString(R.string.mi));
        } else {
            distanceTargetTextView.setText("-" + getString(R.string.km));
        }
        timeTargetTextView.setText("--:--");
        paceTargetTextView.setText("--:-- - --:--");

        planLayout = (LinearLayout) runMainView.findViewById(R.id.run_plan_layout);

        planTitleTextView = (TextView) runMainView.findViewById(R.id.run_plan_title_text);
        planDescriptionTextView = (TextView) runMainView.findViewById(R.id.run_plan_description);
        planTargetPaceTextView = (TextView) runMainView.findViewById(R.id.run_plan_target_pace_value);
        planTargetTimeTextView = (TextView) runMainView.findViewById(R.id.run_plan_target_time_value);
        planInfoButton = (ImageButton) runMainView.findViewById(R.id.run_plan_info_button);

        // Default title, overwritten by updatePlanInfo at the end of this method.
        planTitleTextView.setText(R.string.Rest_day);

        planTargetPaceAndTimeLayout = runMainView.findViewById(R.id.run_plan_target_pace_and_time_layout);
        planDetailLayout = (LinearLayout) runMainView.findViewById(R.id.run_plan_detail_layout);
        planDetailAndNextScheduleLayout = runMainView.findViewById(R.id.run_plan_detail_and_next_schedule_layout);
        planNextTitleTextView = (TextView) runMainView.findViewById(R.id.run_next_plan_content_text);
        planNextLayout = runMainView.findViewById(R.id.run_next_plan_info_layout);

        debugPanel = (LinearLayout) runMainView.findViewById(R.id.debug_panel);
        accuracyTextView = (TextView) runMainView.findViewById(R.id.accuracy);
        latestLatitude = (TextView) runMainView.findViewById(R.id.latitude);
        latestLongitude = (TextView) runMainView.findViewById(R.id.longitude);
        averageSpeed = (TextView) runMainView.findViewById(R.id.average_speed);
        currentSpeed = (TextView) runMainView.findViewById(R.id.current_speed);

        // Turns the elapsed seconds in the broadcast into a clock string, rounded to the nearest
        // second. Example: 3725.6 s rounds to 3726, which gives 1 h, 2 min and 6 s and the text
        // 1:02:06. 125.4 s gives 0 h and the shorter 02:05, since the hour is dropped when it is
        // zero. A missing extra reads as 0 and shows 00:00.
        timerUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double totalTimeOfRun = intent.getDoubleExtra("totalTimeOfRun", 0);
                int totalTimeOfRunInt = (int) (0.5 + totalTimeOfRun);

                int hour = totalTimeOfRunInt / 3600;
                totalTimeOfRunInt %= 3600;
                int minute = totalTimeOfRunInt / 60;
                int second = totalTimeOfRunInt % 60;

                String hrText = String.format("%01d", hour);
                String minText = String.format("%02d", minute);
                String secText = String.format("%02d", second);
                if (hour == 0) {
                    timeTextView.setText(minText + ":" + secText);
                } else {
                    timeTextView.setText(hrText + ":" + minText + ":" + secText);
                }
            }
        };
        // Registered for each created view and removed in onDestroy together with the other two
        // receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timerUpdateReceiver, new IntentFilter("kNotification_TimerUpdated"));

        // Handles each location broadcast. Warnings, distance, pace and path run only while
        // SharedWorker is logging. The map marker and GPS gauge update on every broadcast, so they
        // also move during calibration before a run starts.
        locationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FragmentActivity activity = getActivity();
                LocationManager service = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

                ParcelableBDLocation newLocation = intent.getParcelableExtra("location");
                double currentHorizontalAccuracy = intent.getDoubleExtra("currentHorizontalAccuracy", 0);
                int signalStrength = intent.getIntExtra("signalStrength", 0);
                boolean isLogging = intent.getBooleanExtra("isLogging", false);
                int quality = intent.getIntExtra("quality", 0);

                if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Logging) {
                    // warn about weak GPS or network
                    if (getActivity() != null) {
                        // Strength runs from 0 to 5, as in updateGPSGauge, and values 0 to 2 count
                        // as weak. Both warnings share one Toast, so when both fire the network
                        // message replaces the GPS one.
                        if (signalStrength < 3) {
                            showAToast(getString(R.string.WEAK_GPS));
                        }
                        // This is the same application-level SharedWorker held in the sharedWorker
                        // field, since both come from MAApplication.
                        boolean isNetworkAvailable = ((MAApplication) getActivity().getApplicationContext()).sharedWorker.getCurrentNetworkStatus();
                        if (!isNetworkAvailable) {
                            showAToast(getString(R.string.WEAK_NETWORK));
                        }
                    }

                    // collect locations
                    if (isLogging) {
                        // The isLogging extra gates data collection separately from the track
                        // state. Distance and pace come from SharedWorker's currentRun, not from
                        // the broadcast, and pace is passed in seconds per km for both units.
                        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                            updateDistanceInMile(sharedWorker.currentRun.distanceInMeters);
                            updatePaceInMile(sharedWorker.currentRun.paceInSecondsPerKm, quality);
                        } else {
                            updateDistanceInKm(sharedWorker.currentRun.distanceInMeters);
                            updatePaceInKm(sharedWorker.currentRun.paceInSecondsPerKm, quality);
                        }
                        // Extends the drawn path with this fix; addPolyline reads the locations
                        // already stored in currentRun to decide how.
                        addPolyline(newLocation);
                    }
                }

                // update map
                zoomMapToCurrentPosition(newLocation);
                // Runs on every broadcast, logging or not, after the marker has moved.
                updateGPSGauge(signalStrength);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdateReceiver, new IntentFilter("kNotification_LocationUpdated"));

        // Rebuilds the plan panel and the header targets from SharedWorker when login completes.
        loginDidFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updatePlanInfo();
                updatePlanInfoOnChronometer();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishReceiver, new IntentFilter("kNotification_LoginDidFinish"));

        startButton = (ImageButton) runMainView.findViewById(R.id.start_button);
        pauseButton = (ImageButton) runMainView.findViewById(R.id.pause_button);
        stopButton = (ImageButton) runMainView.findViewById(R.id.stop_button);

        pauseAndStopButtonPanel = (LinearLayout) runMainView.findViewById(R.id.pause_stop_panel);
        resumeAndStopButtonPanel = (LinearLayout) runMainView.findViewById(R.id.resume_stop_panel);
        resumeButton = (Button) runMainView.findViewById(R.id.resume_button);
        anotherStopButton = (Button) runMainView.findViewById(R.id.another_stop_button);

        // Before layout the view's top is 0, so setY(screenHeight) sets translationY to
        // screenHeight. That is the same below-screen value the slide animators start from or end
        // at, so the panels can be made visible while still out of view.
        pauseAndStopButtonPanel.setY(screenHeight);
        pauseAndStopButtonPanel.setVisibility(View.VISIBLE);

        resumeAndStopButtonPanel.setY(screenHeight);
        resumeAndStopButtonPanel.setVisibility(View.VISIBLE);

        // The header's height is known only after layout, so hiding it is deferred to the first
        // global layout pass.
        ViewTreeObserver vto = chronoLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the header is parked only on the first layout, not on later
                // passes that would undo a slide-in.
                chronoLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = chronoLayout.getMeasuredWidth();
                int height = chronoLayout.getMeasuredHeight();
                // Moves the header up by its own height so it sits off the top edge until the
                // start button slides it in.
                chronoLayout.setY(-height);
                chronoLayout.setVisibility(View.VISIBLE);
            }
        });

        // The start button and both stop buttons share one listener that switches on the view id.
        startButton.setOnClickListener(runFragmentClickListener);

        // Swaps the pause/stop panel for the resume/stop panel: the first slides down off screen,
        // then the second slides up, 300 ms each. Logging is paused right away, without waiting
        // for the animation.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator slideOut = ObjectAnimator.ofFloat(pauseAndStopButtonPanel, "translationY", 0f, screenHeight);
                slideOut.setDuration(kDuration);
                slideOut.setInterpolator(new AccelerateInterpolator());

                ObjectAnimator slideIn = ObjectAnimator.ofFloat(resumeAndStopButtonPanel, "translationY", screenHeight, 0f);
                slideIn.setDuration(kDuration);
                slideIn.setInterpolator(new DecelerateInterpolator());

                AnimatorSet slideOutAndIn = new AnimatorSet();
                // before() makes slideIn start only after slideOut has ended.
                slideOutAndIn.play(slideOut).before(slideIn);
                slideOutAndIn.play(slideIn);
                slideOutAndIn.start();

                sharedWorker.pauseLogging();
            }
        });

        stopButton.setOnClickListener(runFragmentClickListener);

        // Mirror of the pause handler: the resume/stop panel leaves, the pause/stop panel returns,
        // and logging resumes immediately.
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator slideOut = ObjectAnimator.ofFloat(resumeAndStopButtonPanel, "translationY", 0f, screenHeight);
                slideOut.setDuration(kDuration);
                slideOut.setInterpolator(new AccelerateInterpolator());

                ObjectAnimator slideIn = ObjectAnimator.ofFloat(pauseAndStopButtonPanel, "translationY", screenHeight, 0f);
                slideIn.setDuration(kDuration);
                slideIn.setInterpolator(new DecelerateInterpolator());

                AnimatorSet slideOutAndIn = new AnimatorSet();
                slideOutAndIn.play(slideOut).before(slideIn);
                slideOutAndIn.play(slideIn);
                slideOutAndIn.start();

                sharedWorker.resumeLogging();
            }
        });

        anotherStopButton.setOnClickListener(runFragmentClickListener);

        // Toggles the plan detail section, with the button's selected state meaning the section is
        // open. Both directions move the GPS panel in step by the detail layout's height, over 100
        // ms.
        planInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (planInfoButton.isSelected()) {
                    // Collapse slides the detail and next-schedule block up by the detail height.
                    // It clears the selection only when the slide ends, so a second tap within
                    // those 100 ms takes this branch again.
                    planDetailAndNextScheduleLayout.animate().translationY(-(planDetailLayout.getHeight())).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            planInfoButton.setSelected(false);
                        }
                    });
                    gpsIndicatorPanel.animate().translationY(0).setDuration(100);
                }
                else {
                    // Expand sets the selection at once, then returns the block to its laid-out
                    // position.
                    planInfoButton.setSelected(true);
                    planDetailAndNextScheduleLayout.animate().translationY(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                    planDetailLayout.setVisibility(View.VISIBLE);
                    // A layout that was GONE still reports height 0 just after becoming visible.
                    // In that case the GPS panel move is retried 10 ms later, giving a layout pass
                    // time to measure it.
                    int height = planDetailLayout.getHeight();
                    if (height > 0) {
                        gpsIndicatorPanel.animate().translationY(planDetailLayout.getHeight()).setDuration(100);
                    }
                    else {
                        Handler handler = new Handler();
                        final Runnable r = new Runnable()
                        {
                            public void run() {
                                gpsIndicatorPanel.animate().translationY(planDetailLayout.getHeight()).setDuration(100);
                            }
                        };
                        handler.postDelayed(r, 10);
                    }
                }
            }
        });

        // Zoom state is reset with each new view so the first fix zooms the map again.
        zoomBlockingTimer = null;
        didInitialZoom = false;

        // gpsIndicatorPanel must be found before updatePlanInfo runs below, because that method
        // sets its top margin.
        gpsIndicatorPanel = runMainView.findViewById(R.id.run_gps_indicator);
        gpsIndicator0 = (ImageView) runMainView.findViewById(R.id.run_gps_indicator_0);
        gpsIndicator1 = (ImageView) runMainView.findViewById(R.id.run_gps_indicator_1);
        gpsIndicator2 = (ImageView) runMainView.findViewById(R.id.run_gps_indicator_2);
        gpsIndicator3 = (ImageView) runMainView.findViewById(R.id.run_gps_indicator_3);
        gpsIndicator4 = (ImageView) runMainView.findViewById(R.id.run_gps_indicator_4);

        // All five bars start off; updateGPSGauge lights them from the first location broadcast.
        gpsIndicator0.setEnabled(false);
        gpsIndicator1.setEnabled(false);
        gpsIndicator2.setEnabled(false);
        gpsIndicator3.setEnabled(false);
        gpsIndicator4.setEnabled(false);

        updatePlanInfo();
        updatePlanInfoOnChronometer();

        return runMainView;
    }

    /**
     * While calibrating, the location client runs only while the fragment is started, and onStop
     * stops it again in the same state. In any other track state both callbacks leave the client
     * as it is.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Calibrating) {
            if (!sharedWorker.locationService.getLocationClient().isStarted()) {
                sharedWorker.locationService.getLocationClient().start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Logging) {
        }
    }

    /**
     * Replays the start-button branch of the click listener with zero-length animations. The
     * panels jump straight to their running positions and logging starts.
     */
    public void backToPreviousPage(int duration) {
        runFragmentClickListener = new RunFragmentClickListener(0);
        runFragmentClickListener.onClick(startButton);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Calibrating) {
            if (sharedWorker.locationService.getLocationClient().isStarted()) {
                sharedWorker.locationService.getLocationClient().stop();
            }
        }
    }

    /**
     * Ends the run from either stop button. It restores the navigation bar and sliding, swaps the
     * visible control panel for the start button, and swaps the header back for the plan panel. It
     * then either throws the run away (finishAnyway true) or stops it, snapshots the map and opens
     * the log page for it.
     */
    private void stopButtonAction(boolean finishAnyway) {

        ActivityMain mainActivity = (ActivityMain)getActivity();
        mainActivity.showNavigationBar();
        mainActivity.enableSliding();

        // A paused run is stopped from the resume panel, so that panel is the one slid out.
        View shownPanel = sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Pause ? resumeAndStopButtonPanel : pauseAndStopButtonPanel;
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(shownPanel, "translationY", 0f, screenHeight);
        slideOut.setDuration(kDuration);
        slideOut.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator slideIn = ObjectAnimator.ofFloat(startButton, "translationY", screenHeight, 0f);
        slideIn.setDuration(kDuration);
        slideIn.setInterpolator(new DecelerateInterpolator());

        AnimatorSet slideOutAndIn = new AnimatorSet();
        slideOutAndIn.play(slideOut).before(slideIn);
        slideOutAndIn.play(slideIn);
        slideOutAndIn.start();

        // The header leaves upward first, then the plan panel slides down from one plan-height
        // above its place, 300 ms each.
        ObjectAnimator slideOutPanel = ObjectAnimator.ofFloat(chronoLayout, "translationY", 0f, -chronoLayout.getHeight());
        slideOutPanel.setDuration(kDuration);
        slideOutPanel.setInterpolator(new AccelerateInterpolator());

        // updatePlanInfo hides planLayout outside calibration, so it is shown again here before it
        // slides in.
        planLayout.setVisibility(View.VISIBLE);
        ObjectAnimator slideInPanel = ObjectAnimator.ofFloat(planLayout, "translationY", -planLayout.getHeight(), 0f);
        slideInPanel.setDuration(kDuration);
        slideInPanel.setInterpolator(new DecelerateInterpolator());

        AnimatorSet slideOutAndInPanel = new AnimatorSet();
        slideOutAndInPanel.play(slideOutPanel).before(slideInPanel);
        slideOutAndInPanel.play(slideInPanel);
        slideOutAndInPanel.start();

        if (finishAnyway) {
            // A short run is discarded, so its path is cleared immediately and no snapshot or log
            // page follows.
            sharedWorker.dismissLogging();
            clearPolyline();
        } else {
            sharedWorker.stopLogging(false);
            // The snapshot arrives asynchronously with the path still drawn. SnapShotCallBack
            // clears the path only after storing the bitmap, so the saved image includes the
            // route.
            mBaiduMap.snapshot(new SnapShotCallBack());

            //don't call this when dismiss logging
            mainActivity.openLogRunPageFromRun(sharedWorker.currentRun);
        }

        // The marker returns to the idle blue; it is green only while logging.
        if (markerCore != null && blueMarkerImageDescriptor != null) {
            markerCore.setIcon(blueMarkerImageDescriptor);
        }

        // Waits 100 ms so planLayout, just made visible, has a measured height, then places the
        // GPS panel 20 px below it.
        Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run() {
                if (gpsIndicatorPanel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) gpsIndicatorPanel.getLayoutParams();
                    p.setMargins(p.leftMargin, planLayout.getHeight() + 20, p.rightMargin, p.bottomMargin);
                    gpsIndicatorPanel.requestLayout();
                }
            }
        };
        handler.postDelayed(r, 100);
    }

    /**
     * Fills the plan panel from SharedWorker's current day: title, description, target pace and
     * time, and the title of the next planned day. It then places the GPS panel under the plan
     * panel. This method shows the plan panel only while calibrating, before a run starts.
     */
    private void updatePlanInfo() {
        if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Calibrating) {
            planLayout.setVisibility(View.VISIBLE);
        } else {
            planLayout.setVisibility(View.GONE);
        }

        String planTitle = sharedWorker.getRunTitle(sharedWorker.currentDayForRun, true);
        String planDescription = sharedWorker.getPlanDescriptionForToday();
        planTitleTextView.setText(planTitle);
        planDescriptionTextView.setText(planDescription);
        // The info button is hidden when there is no description to expand; INVISIBLE keeps its
        // space in the row.
        if (planDescription == null) {
            planInfoButton.setVisibility(View.INVISIBLE);
        } else {
            planInfoButton.setVisibility(View.VISIBLE);
        }

        MADay day = sharedWorker.currentDayForRun;
        boolean isRest = false;
        // A day counts as rest when it is missing, has no phase or the phase none, or has no menu
        // or the menu R. Rest days hide the target rows. Example: menuCode R with any phase gives
        // a rest day.
        if ((day == null) || (day.phaseCode == null) || day.phaseCode.equals("none") || (day.menuCode == null) || day.menuCode.equals("R")) {
            isRest = true;
        }

        if (isRest) {
            planTargetPaceAndTimeLayout.setVisibility(View.GONE);
        }
        else {
            planTargetPaceAndTimeLayout.setVisibility(View.VISIBLE);

            if ("F/C".equals(day.menuCode)) {
            }

            // The number of paces picks the format. One pace gives that pace and the time for the
            // day's distance, and two give a range and its time. Four show only the first pair,
            // with the time for the plan's fastDistance. Any other count, or a null list, leaves
            // whatever the two texts already held.
            ArrayList<Integer> paces = day.paces;
            if (paces != null) {
                double paceInSecondPerKm, paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3;
                String targetPacesString, targetTimeString;
                if (paces.size() == 1) {
                    paceInSecondPerKm = paces.get(0);
                    targetPacesString = sharedWorker.getPaceString(paceInSecondPerKm, true);

                    targetTimeString = sharedWorker.getTargetTimeString(paceInSecondPerKm, day.distanceInMeters);
                    planTargetPaceTextView.setText(targetPacesString);
                    planTargetTimeTextView.setText(targetTimeString);
                } else if (paces.size() == 2) {
                    paceInSecondPerKm0 = paces.get(0);
                    paceInSecondPerKm1 = paces.get(1);
                    targetPacesString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);

                    targetTimeString = sharedWorker.getTargetTimeString(paceInSecondPerKm0, paceInSecondPerKm1, day.distanceInMeters);
                    planTargetPaceTextView.setText(targetPacesString);
                    planTargetTimeTextView.setText(targetTimeString);
                } else if (paces.size() == 4) {
                    paceInSecondPerKm0 = paces.get(0);
                    paceInSecondPerKm1 = paces.get(1);
                    paceInSecondPerKm2 = paces.get(2);
                    paceInSecondPerKm3 = paces.get(3);
                    String targetPacesString0 = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, true);
                    targetPacesString0 = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);
                    String targetPacesString1 = sharedWorker.getPaceStringFrom(paceInSecondPerKm2, paceInSecondPerKm3, true);

                    String timeString = sharedWorker.getTargetTimeString(paceInSecondPerKm0, paceInSecondPerKm1, sharedWorker.plan.fastDistance);
                    String timeString1 = sharedWorker.getTargetTimeString(paceInSecondPerKm2, paceInSecondPerKm3, day.distanceInMeters - sharedWorker.plan.fastDistance);
                    planTargetPaceTextView.setText(targetPacesString0);
                    planTargetTimeTextView.setText(timeString);
                }
            }
        }

        MADay nextDay = null;
        String nextDayPlanTitle = null;
        // With a current day, the next day comes straight from SharedWorker; without one, the
        // first planned run decides.
        if (day != null) {
            nextDay = sharedWorker.getNextMADayFrom(day.date);
        }
        else {
            ArrayList<MADay> plannedRuns = sharedWorker.plan.plannedRuns;
            if (plannedRuns != null && plannedRuns.size() != 0) {
                // only the first planned run is considered
                for (MADay plannedDay : plannedRuns) {
                    // The clock is moved back 8 hours before comparing, so in the early hours the
                    // comparison still uses the previous date. Example: at 05:00 the shifted time
                    // is 21:00 the day before. If the first planned run falls on that date, the
                    // day after it is shown; otherwise that planned run itself is shown.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR_OF_DAY, -8);
                    int compareResult = DateUtility.compareDateInDays(calendar.getTime(), plannedDay.date);
                    if (compareResult == 0) {
                        nextDay = sharedWorker.getNextMADayFrom(plannedDay.date);
                    }
                    else {
                        nextDay = plannedDay;
                    }
                    // Leaves after the first element, whichever branch ran.
                    break;
                }
            }
        }
        // No next day, or no title for it, hides the next-schedule row.
        if (nextDay != null) {
            nextDayPlanTitle = sharedWorker.getRunTitle(nextDay, true);
        }
        if (nextDayPlanTitle != null) {
            planNextTitleTextView.setText(nextDayPlanTitle);
            planNextLayout.setVisibility(View.VISIBLE);
        }
        else {
            planNextLayout.setVisibility(View.GONE);
        }

        // Places the GPS panel 20 px below the plan panel, as stopButtonAction does. While the
        // plan panel has not been measured yet, the placement is retried after 10 ms.
        int height = planLayout.getHeight();
        if (height > 0) {
            if (gpsIndicatorPanel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) gpsIndicatorPanel.getLayoutParams();
                p.setMargins(p.leftMargin, height + 20, p.rightMargin, p.bottomMargin);
                gpsIndicatorPanel.requestLayout();
            }
        }
        else {
            Handler handler = new Handler();
            final Runnable r = new Runnable()
            {
                public void run() {
                    if (gpsIndicatorPanel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) gpsIndicatorPanel.getLayoutParams();
                        p.setMargins(p.leftMargin, planLayout.getHeight() + 20, p.rightMargin, p.bottomMargin);
                        gpsIndicatorPanel.requestLayout();
                    }
                }
            };
            handler.postDelayed(r, 10);
        }
    }

    /**
     * Fills the target labels in the header by the same rules as updatePlanInfo. Rest days hide
     * all three targets. Otherwise the distance is shown in the user's unit, and pace and time
     * follow the pace count of 1, 2 or 4.
     */
    private void updatePlanInfoOnChronometer() {
        if (sharedWorker.getTrackState() == SharedWorker.TrackState.kTrackState_Calibrating) {
            planLayout.setVisibility(View.VISIBLE);
        } else {
            planLayout.setVisibility(View.GONE);
        }

        MADay day = sharedWorker.currentDayForRun;
        boolean isRest = false;
        if ((day == null) || (day.phaseCode == null) || day.phaseCode.equals("none") || (day.menuCode == null) || day.menuCode.equals("R")) {
            isRest = true;
        }

        if (isRest) {
            distanceTargetTextView.setVisibility(View.GONE);
            timeTargetTextView.setVisibility(View.GONE);
            paceTargetTextView.setVisibility(View.GONE);
        }
        else {
            distanceTargetTextView.setVisibility(View.VISIBLE);
            timeTargetTextView.setVisibility(View.VISIBLE);
            paceTargetTextView.setVisibility(View.VISIBLE);

            if ("F/C".equals(day.menuCode)) {
            }

            ArrayList<Integer> paces = day.paces;

            String distString;
            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                // getMileOneDigit or getKmOneDigit is chosen by SharedWorker's distance unit.
                distString = sharedWorker.getMileOneDigit(day.distanceInMeters);
            }
            else {
                distString = sharedWorker.getKmOneDigit(day.distanceInMeters);
            }
            distanceTargetTextView.setText(distString);

            if (paces != null) {
                double paceInSecondPerKm, paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3;
                String targetPacesString, targetTimeString;
                if (paces.size() == 1) {
                    paceInSecondPerKm = paces.get(0);
                    targetPacesString = sharedWorker.getPaceString(paceInSecondPerKm, true);

                    targetTimeString = sharedWorker.getTargetTimeString(paceInSecondPerKm, day.distanceInMeters);
                    paceTargetTextView.setText(targetPacesString);
                    timeTargetTextView.setText(targetTimeString);
                } else if (paces.size() == 2) {
                    paceInSecondPerKm0 = paces.get(0);
                    paceInSecondPerKm1 = paces.get(1);
                    targetPacesString = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);

                    targetTimeString = sharedWorker.getTargetTimeString(paceInSecondPerKm0, paceInSecondPerKm1, day.distanceInMeters);
                    paceTargetTextView.setText(targetPacesString);
                    timeTargetTextView.setText(targetTimeString);
                } else if (paces.size() == 4) {
                    paceInSecondPerKm0 = paces.get(0);
                    paceInSecondPerKm1 = paces.get(1);
                    paceInSecondPerKm2 = paces.get(2);
                    paceInSecondPerKm3 = paces.get(3);
                    String targetPacesString0 = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, paceInSecondPerKm2, paceInSecondPerKm3, true);
                    targetPacesString0 = sharedWorker.getPaceStringFrom(paceInSecondPerKm0, paceInSecondPerKm1, true);
                    String targetPacesString1 = sharedWorker.getPaceStringFrom(paceInSecondPerKm2, paceInSecondPerKm3, true);

                    String timeString = sharedWorker.getTargetTimeString(paceInSecondPerKm0, paceInSecondPerKm1, sharedWorker.plan.fastDistance);
                    String timeString1 = sharedWorker.getTargetTimeString(paceInSecondPerKm2, paceInSecondPerKm3, day.distanceInMeters - sharedWorker.plan.fastDistance);
                    paceTargetTextView.setText(targetPacesString0);
                    timeTargetTextView.setText(timeString);
                }
            }
        }
    }

    /**
     * Returns a plan distance in the user's unit, using the same SharedWorker formatters as the
     * header target.
     */
    private String composePlanDistanceString(double distanceInMeters) {
        String distString = "";
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            distString = sharedWorker.getMileOneDigit(distanceInMeters);
        }
        else {
            distString = sharedWorker.getKmOneDigit(distanceInMeters);
        }
        return distString;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before onCreateView and sets everything view setup depends on: the context, the
     * application's SharedWorker, both listener casts, and the display size used for off-screen
     * offsets. A host that lacks either interface fails with a ClassCastException whose message
     * names RunFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            context = activity;
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }
            runFragmentInteractionListener = (RunFragmentInteractionListener) activity;
            runFragmentRenderFinishListener = (RunFragmentRenderFinishListener) activity;

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Drops the interaction listener reference set in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        runFragmentInteractionListener = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Destroys the map view and clears both map fields, so later calls to zoomMapToCurrentPosition
     * or addPolyline skip their map work. The three receivers registered in onCreateView are
     * unregistered so broadcasts stop reaching this fragment.
     */
    @Override
    public void onDestroy() {
        // release resources
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
            mBaiduMap = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timerUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishReceiver);
    }

    /**
     * Binds the map view with its zoom buttons hidden, tells the location service to begin
     * calibrating, and loads the two marker icons: blue for idle and green for logging.
     */
    private void setUpMap(View runMainView) {
        mMapView = (MapView) runMainView.findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        sharedWorker.locationService.startCalibrating();

        blueMarkerImageDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_my_position_marker_core_blue);
        greenMarkerImageDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_my_position_marker_core_green);

        polylines = new ArrayList<Polyline>();
    }

    /**
     * Converts meters to miles and truncates to hundredths. Example: 5000 m is about 3.107 mi;
     * times 100 that is 310.7, cast to 310 and shown as 3.10.
     */
    private void updateDistanceInMile(double distanceInMeters) {
        double distMile = distanceInMeters / 1609.343994140625;
        int distMileNormInt = (int)(100 * distMile);
        distanceTextView.setText(String.format("%d.%02d", distMileNormInt / 100, distMileNormInt % 100));
    }

    /**
     * Truncates to whole meters, then to tens of meters for two decimals. Example: 5432.9 m
     * becomes 5432, which is 5 km and 432 m; 432 / 10 = 43, shown as 5.43. Anything under 10 m
     * shows as 0.00.
     */
    private void updateDistanceInKm(double distanceInMeters) {
        int distInMInt = (int)distanceInMeters;
        int distKm = distInMInt / 1000;
        int dist100M = distInMInt % 1000;
        dist100M /= 10;
        distanceTextView.setText(String.format("%d.%02d", distKm, dist100M));
    }

    /**
     * Lights as many bars from the left as the strength value, so 3 enables bars 0 to 2 and leaves
     * 3 and 4 off. Any value outside 1 to 5, such as 0 or 7, turns all five off.
     */
    private void updateGPSGauge(int strength) {
        if (strength == 5) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(true);
            gpsIndicator4.setEnabled(true);
        }
        else if (strength == 4) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(true);
            gpsIndicator4.setEnabled(false);
        }
        else if (strength == 3) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        }
        else if (strength == 2) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        }
        else if (strength == 1) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(false);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        }
        else {
            gpsIndicator0.setEnabled(false);
            gpsIndicator1.setEnabled(false);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        }
    }

    /**
     * Shows the debug panel with the fix's horizontal accuracy to one decimal and its latitude and
     * longitude. The intent must carry a location extra, since its coordinates are read directly.
     */
    private void updateDebugInfo(Intent intent) {
        ParcelableBDLocation newLocation = intent.getParcelableExtra("location");
        debugPanel.setVisibility(View.VISIBLE);
        double currentHorizontalAccuracy = intent.getDoubleExtra("currentHorizontalAccuracy", 0);
        accuracyTextView.setText(String.format("accrcy:%.1fm", currentHorizontalAccuracy));
        latestLatitude.setText(String.format("Latitude#:%f", newLocation.latitude));
        latestLongitude.setText(String.format("Longitude#:%f", newLocation.longitude));
    }

    /**
     * Converts seconds per km to seconds per mile and rounds to the nearest second. Example: 300
     * s/km times 1.609344 is 482.8; plus 0.5 is 483.3, cast to 483 and shown as 8:03. A quality
     * under 2 shows -:-- instead.
     */
    private void updatePaceInMile(double paceInSecondsPerKm, int quality) {
        int paceInSecondsPerMile = (int) (1.609344 * paceInSecondsPerKm + 0.5);
        int paceMin = paceInSecondsPerMile / 60;
        int paceSec = paceInSecondsPerMile % 60;
        String paceString;
        if (quality < 2) {
            paceString = "-:--";
        }
        else {
            paceString = String.format("%d:%02d", paceMin, paceSec);
        }
        paceTextView.setText(paceString);
    }

    /**
     * Rounds the pace to whole seconds and splits it into minutes and seconds. Example: 330.4 s/km
     * becomes 330, shown as 5:30. Quality 0 or 1 shows -:-- whatever the pace.
     */
    private void updatePaceInKm(double paceInSecondsPerKm, int quality) {
        int paceInSecondsPerKmInt = (int) (0.5 + paceInSecondsPerKm);
        int paceMin = paceInSecondsPerKmInt / 60;
        int paceSec = paceInSecondsPerKmInt % 60;
        String paceString;
        if (quality < 2) {
            paceString = "-:--";
        }
        else {
            paceString = String.format("%d:%02d", paceMin, paceSec);
        }
        paceTextView.setText(paceString);
    }

    /**
     * Puts the position marker and its surrounding circle at the new fix, creating both overlays
     * on the first call and moving them afterwards. The map is recentered only once the marker
     * already exists, from the next call on. The first call instead starts the one-time zoom to
     * level 17.
     */
    private void zoomMapToCurrentPosition(ParcelableBDLocation location) {
        LatLng latLng = null;
        if (location != null) {
            latLng = new LatLng(location.latitude, location.longitude);
        }

        // Skipped entirely once onDestroy has cleared the map.
        if (mBaiduMap != null) {
            if (!didInitialZoom) {
                MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17f);
                mBaiduMap.animateMapStatus(u);
                didInitialZoom = true;
            }

            if (!isBlockingAutoZoom) {
                isZooming = true;
            }

            // 构建Marker图标
            if (markerOuter == null) {
                OverlayOptions ooCircle = new CircleOptions().fillColor(Color.argb(126, 255, 255, 255))
                        .center(latLng).stroke(new Stroke(5, Color.argb(126, 255, 255, 255)))
                        .radius(1400);
                markerOuter = (Circle) mBaiduMap.addOverlay(ooCircle);
            } else {
                markerOuter.setCenter(latLng);
            }

            // 构建MarkerOption，用于在地图上添加Marker
            if (markerCore == null) {
                MarkerOptions moMarker = new MarkerOptions().position(latLng).flat(true).anchor(0.5f, 0.5f).icon(blueMarkerImageDescriptor);
                markerCore = (Marker) mBaiduMap.addOverlay(moMarker);
            } else {
                markerCore.setPosition(latLng);
                // center the map on the current position
                MapStatus mMapStatus = new MapStatus.Builder().target(latLng).build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                mBaiduMap.setMapStatus(mMapStatusUpdate);

                // Reveals the map view if it is invisible, once a fix has recentered it.
                if (mMapView != null && mMapView.getVisibility() == View.INVISIBLE) {
                    mMapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Draws the run path from the locations stored in currentRun. With exactly two, it creates a
     * new two-point polyline from the first stored location to this fix. With more, it appends
     * this fix to the existing polyline, or rebuilds the whole path from the stored list if none
     * exists yet. With zero or one stored location nothing is drawn.
     */
    private void addPolyline(ParcelableBDLocation location) {
        ArrayList<MALocation> locationList = sharedWorker.currentRun.locationList;
        // Two stored locations mark the start of a run's path, so a fresh polyline is assigned to
        // the field here even if an earlier run's overlay is still referenced.
        if (locationList.size() == 2) {
            MALocation srcMaLocation = locationList.get(0);
            BDLocation srcLocation = srcMaLocation.location;
            LatLng src = new LatLng(srcLocation.getLatitude(), srcLocation.getLongitude());
            LatLng dest = new LatLng(location.latitude, location.longitude);
            List<LatLng> points = new ArrayList<LatLng>();
            points.add(src);
            points.add(dest);

            OverlayOptions ooPolyline = new PolylineOptions().width(polylineWidth).color(0xff12295c).points(points);
            if (mBaiduMap != null) {
                runningPathPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);
            }
        }
        else if (locationList.size() > 2) {
            LatLng dest = new LatLng(location.latitude, location.longitude);
            List<LatLng> points;

            if (runningPathPolyline == null) { // build the path from all collected locations
                points = new ArrayList<LatLng>();
                for (MALocation l : locationList) {
                    BDLocation srcLocation = l.location;
                    LatLng p = new LatLng(srcLocation.getLatitude(), srcLocation.getLongitude());
                    points.add(p);
                }

                OverlayOptions ooPolyline = new PolylineOptions().width(polylineWidth).color(0xff12295c).points(points);
                if (mBaiduMap != null) {
                    runningPathPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);
                }
            } else {
                // The overlay's point list is fetched, extended with the fix and set back, so the
                // map draws the longer line.
                points = runningPathPolyline.getPoints();
                points.add(dest);
                runningPathPolyline.setPoints(points);
            }
        }
    }

    /**
     * Removes the path overlay from the map if one was ever added. The field keeps its reference
     * until addPolyline assigns a new one.
     */
    private void clearPolyline() {
        if (runningPathPolyline != null) {
            runningPathPolyline.remove();
        }
    }

    /**
     * Receives the map image requested in stopButtonAction and publishes it through the static
     * RunBitmap. Only then does it remove the path, so the image still shows the route.
     */
    private class SnapShotCallBack implements BaiduMap.SnapshotReadyCallback {

        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            RunBitmap = bitmap;
            clearPolyline();
        }
    }

    /**
     * Handles the start button and both stop buttons by view id. Its own kDuration hides the
     * fragment's constant, so the instance from onCreate animates over 300 ms and the one from
     * backToPreviousPage over 0 ms.
     */
    private class RunFragmentClickListener implements View.OnClickListener {

        private int kDuration;

        public RunFragmentClickListener(int duration) {
            kDuration = duration;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Start hides the navigation bar and sliding, slides the start button down and the
                // pause/stop panel up, and swaps the plan panel out for the header. It then starts
                // logging, turns the marker green and removes any earlier path.
                case R.id.start_button: {

                    ActivityMain act = (ActivityMain) getActivity();
                    act.hideNavigationBar();
                    ((ActivityMain)getActivity()).disableSliding();

                    ObjectAnimator slideOut = ObjectAnimator.ofFloat(startButton, "translationY", 0f, screenHeight);
                    slideOut.setDuration(kDuration);
                    slideOut.setInterpolator(new AccelerateInterpolator());

                    ObjectAnimator slideIn = ObjectAnimator.ofFloat(pauseAndStopButtonPanel, "translationY", screenHeight, 0f);
                    slideIn.setDuration(kDuration);
                    slideIn.setInterpolator(new DecelerateInterpolator());

                    AnimatorSet slideOutAndIn = new AnimatorSet();
                    slideOutAndIn.play(slideOut).before(slideIn);
                    slideOutAndIn.play(slideIn);
                    slideOutAndIn.start();

                    ObjectAnimator slideOutPanel = ObjectAnimator.ofFloat(planLayout, "translationY", 0f, -planLayout.getHeight());
                    slideOutPanel.setDuration(kDuration);
                    slideOutPanel.setInterpolator(new AccelerateInterpolator());

                    ObjectAnimator slideInPanel = ObjectAnimator.ofFloat(chronoLayout, "translationY", -chronoLayout.getHeight(), 0f);
                    slideInPanel.setDuration(kDuration);
                    slideInPanel.setInterpolator(new DecelerateInterpolator());

                    AnimatorSet slideOutAndInPanel = new AnimatorSet();
                    slideOutAndInPanel.play(slideOutPanel).before(slideInPanel);
                    slideOutAndInPanel.play(slideInPanel);
                    slideOutAndInPanel.start();

                    sharedWorker.startLogging();

                    if (markerCore != null && greenMarkerImageDescriptor != null) {
                        markerCore.setIcon(greenMarkerImageDescriptor);
                    }

                    // Clears the previous run's path so the new run is drawn from scratch.
                    clearPolyline();

                    // With the header now replacing the plan panel at the top, the GPS panel's top
                    // margin becomes the header height plus 20 px.
                    int height = chronoLayout.getHeight();
                    if (gpsIndicatorPanel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) gpsIndicatorPanel.getLayoutParams();
                        p.setMargins(p.leftMargin, height + 20, p.rightMargin, p.bottomMargin);
                        gpsIndicatorPanel.requestLayout();
                    }
                    break;
                }
                case R.id.stop_button:
                case R.id.another_stop_button: {
                    // Runs of at least 100 m ask for confirmation and are saved through
                    // stopButtonAction(false). Shorter runs warn that they will not be saved and
                    // are discarded through stopButtonAction(true). Example: 99.9 m takes the
                    // short-run path. Cancel in either dialog does nothing and logging goes on.
                    if (sharedWorker.currentRun.distanceInMeters >= 100) {
                        String alertMessage = getActivity().getResources().getString(R.string.Please_confirm_that_youd_like_to_end_your_run_);
                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setMessage(alertMessage);
                        dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dlg.setPositiveButton(getResources().getString(R.string.Finish), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopButtonAction(false);
                            }
                        });
                        dlg.show();
                    } else {
                        String alertMessage;

                        Resources res = getActivity().getResources();
                        // The unit only chooses the wording of the warning; the threshold stays
                        // 100 m.
                        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                            alertMessage = res.getString(R.string.Short_runs_under_100yd_will_not_be_saved_);
                        } else {
                            alertMessage = res.getString(R.string.Short_runs_under_100m_will_not_be_saved_);
                        }

                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setMessage(alertMessage);
                        dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dlg.setPositiveButton(getResources().getString(R.string.Finish_Anyway), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopButtonAction(true);
                            }
                        });
                        dlg.show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Implemented by the host activity and required by the cast in onAttach.
     */
    public interface RunFragmentRenderFinishListener {
        void onRenderFinish(MapView mapView);
    }

    /**
     * Implemented by the host activity; onAttach casts to it and onDetach clears the reference.
     */
    public interface RunFragmentInteractionListener {
        void onRunFragmentInteraction(String data);
    }

}
