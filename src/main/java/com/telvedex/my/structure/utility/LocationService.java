/*
 * Runs a bound Android service that receives Baidu location fixes and turns them into the
 * distance, pace and point list of a running session. Each fix flows through onReceiveLocation,
 * which grades its accuracy into a signal strength, smooths it with a Kalman filter and checks its
 * speed against the run so far, then tells every registered LocationServiceListener whether the
 * point was logged. Clients bind, call startCalibrating to begin receiving fixes, then
 * startLogging, optionally pauseLogging and resumeLogging, and finish with stopLogging or
 * dismissLogging. A Timer thread updates the run's elapsed time every 200 ms while location
 * callbacks update its distance, and both read the shared trackState. An ongoing foreground
 * notification shows a chronometer that leaves out paused time.
 */
package com.telvedex.my.structure.utility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;

import com.telvedex.my.MAApplication;
import com.telvedex.my.R;
import com.telvedex.my.structure.activities.ActivityMain;
import com.telvedex.my.structure.model.HistoryTrackData;
import com.telvedex.my.structure.model.MALocation;
import com.telvedex.my.structure.model.MARun;
import com.telvedex.my.structure.model.ParcelableBDLocation;
import com.telvedex.my.structure.model.SharedWorker;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.baidu.trace.TraceLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Drives the tracking state machine (Calibrating, Logging, Pause) and also serves as the listener
 * that receives the Baidu location fixes.
 */
public class LocationService extends Service implements BDLocationListener, GpsStatus.Listener {

	public final static String LOG_TAG = LocationService.class.getSimpleName();

	/**
	 * Wall-clock start of the current run; the timer subtracts it from now to get the run time.
	 */
	public Date startTime;
	public Date lapStartTime;
	
	/**
	 * Set by pauseLogging and cleared by resumeLogging, so a resume needs an earlier pause.
	 */
	public Date pauseStartTime;
	/**
	 * Total paused seconds of the run, whole seconds only; the timer subtracts it from the elapsed
	 * time and getNotif adds it to the chronometer base.
	 */
	public double timeOfPause;
	public double timeOfPauseInLap;

	public MARun currentRun;

	/**
	 * Reset to zero by startLogging and grown by each logged point's distance.
	 */
	private float currentLapDistanceInMeters;

	private LocationClient mLocClient;

	public SharedWorker.TrackState trackState;


	/**
	 * Created by startLogging; stopLogging and dismissLogging cancel it and set it to null, so
	 * each of them needs a running timer.
	 */
	private Timer timer;

	/**
	 * A raw fix farther than this from the Kalman estimate is not logged.
	 */
	public static final int KFILTER_DELTA_THRESHOLD_IN_METERS = 30;
	
	private Trace mTrace;
	private final int mTraceType = 2;
	private String mTraceEntityName ;
	long mTraceServiceId = 109340;		
	private LBSTraceClient mTraceClient;

	// 百度api
	private static final int SCAN_SPAN = 1000;
	/**
	 * A point is only rejected for speed when its speed reaches this value and is at least 1 m/s
	 * above the run's average speed.
	 */
	private static final int MAXIMUM_METERS_PER_SECOND = 8;

    /**
     * Copy-on-write set, so the timer thread and the location callbacks can iterate over listeners
     * while others add or remove them; adding a listener twice keeps one entry.
     */
    public LocationService() {
        listeners = new CopyOnWriteArraySet<LocationServiceListener>();
	}
	public LocationClient getLocationClient(){
		return mLocClient;
	}
	
	/**
	 * Puts every counter, clock and location back to the calibrating defaults, builds the
	 * notification layout and wake lock, and reads the IMEI used as the trace entity name.
	 */
	@Override
	public void onCreate() {

		kalmanFilter = new KalmanLatLong(3);
		isLocationManagerUpdatingLocation = false;

		startTime = null;
		lapStartTime = null;
		pauseStartTime = null;
		timeOfPause = 0;
		timeOfPauseInLap = 0;
		trackState = SharedWorker.TrackState.kTrackState_Calibrating;

		signalCount                 = 0;
		lowSignalCount              = 0;
		noiseToSignalRatio          = 0.0;
		latestNoiseToSignalRatio    = 0.0;
		easingCount3km              = 0;
		easingCount1km              = 0;
		easingCount100m             = 0;
		easingCount10m              = 0;
		easingCountBestNav          = 0;
		currentHorizontalAccuracy   = 0;
		
		lastLoggedLocation = null;
		lastSensedLocation = null;

		remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_running);
		mContext = getApplicationContext();
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);      
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationWackLock");   
		// Not reference counted, so one release undoes any number of acquires.
		wl.setReferenceCounted(false);
		
		MAApplication app = (MAApplication) getApplication();
		mTraceEntityName = app.getImei();
	}



	/**
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);		
		return START_STICKY;
	}
	private final LocationServiceBinder binder = new LocationServiceBinder();
		

	/**
	 * Handed out by onBind so that clients in the same process can call the service's public
	 * methods directly.
	 */
	public class LocationServiceBinder extends Binder {
		public LocationService getService() {
			// Return this instance so clients can call public methods
			return LocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(LOG_TAG, "onRebind ");
	}
	
	/**
	 * Returning true makes the system call onRebind on the next bind; the location client is
	 * stopped here, so the next client must call startCalibrating again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(LOG_TAG, "onUnbind ");
		stopUpdatingLocation(); // will be connected upon next binding
		isLocationManagerUpdatingLocation = false;
		return true;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy ");
		stopUpdatingLocation(); // should have already been called in onUnbind, but just in case ...
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * When the app's task is swiped away, location updates stop, the run notification is cancelled
	 * and the service ends itself.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d(LOG_TAG, "onTaskRemoved ");

		if (isLocationManagerUpdatingLocation) {
			stopUpdatingLocation();
			isLocationManagerUpdatingLocation = false;
		}

		if (mgr != null) {
			mgr.cancel(R.drawable.ic_stat_run);
		}

		stopSelf();
	}

	/**
	 * 保存位置信息到本地文件
	 */
	private void saveToFile(boolean ifAppend, double lat,double lng,float radius,float speed){
		Calendar.getInstance();
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		
		String fileName = "mock_location";
		File file = new File(SDCardRoot.getAbsolutePath() + "/" + fileName);
		// With ifAppend true, appends one line "lat,lng,radius,speed" to the file mock_location at
		// the root of external storage; with false, deletes that file, which clears the recording.
		if(ifAppend){
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file,ifAppend);
				String loc = "" +lat + "," + lng + "," + radius + "," + speed + "\n";   
				fos.write(loc.getBytes());     
				fos.flush();    
				fos.close(); 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			
		}else{
			if(file.exists()){
				file.delete();
			}
		}
	}

	
	/**
	 * 从文件读缓存的位置信息
	 */
	public List<String> readCachedLocation(String fileName){
		// Returns one string per line of the file; a missing or unreadable file gives an empty or
		// partial list after the stack trace is printed.
		List<String> locationList = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
			String temp = null;
			while((temp = br.readLine()) != null){
				locationList.add(temp);
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return locationList;
	}
	
    PowerManager.WakeLock wl = null;
	
	
	/**
	 * Replays recorded lines as if they were live fixes; each run of the task consumes at most one
	 * line.
	 */
	private class MockLocationTask extends TimerTask{

		private List<String> locationList;

		public MockLocationTask(List<String> locationList){
			this.locationList = locationList;
		}
		@Override
		public void run() {
			// An empty list makes the task do nothing, so a scheduled task runs on harmlessly
			// after the recording is used up.
			if(locationList.size() > 0){
				Log.d("MockLocation","MockLocation: "+locationList.get(0));
				// each line holds lat,lng,radius,speed as written by saveToFile
				String[] arr = locationList.get(0).split(",");
				BDLocation bdLoc = new BDLocation();
				bdLoc.setLatitude(Double.valueOf(arr[0]));
				bdLoc.setLongitude(Double.valueOf(arr[1]));
				bdLoc.setRadius(Float.valueOf(arr[2]));
				bdLoc.setSpeed(Float.valueOf(arr[3]));
				onReceiveLocation(bdLoc);
				// The line is removed only after it is processed, so a malformed line throws
				// before removal and stays at the head of the list.
				locationList.remove(0);
			}
		}
		
	}
	int lowSignalIndex = 0;
	private String actionStr = "com.baidu.locSDK.test.timer1";
	/**
	 * Handles one fix. In Calibrating it only reports the point; in Logging it decides whether to
	 * add the point to currentRun; in Pause it reports nothing.
	 */
	@Override
	public void onReceiveLocation(BDLocation newLocation) {
		if (newLocation == null){
			Log.d("notifyLocationUpdated ", "null");
			return;
		}

		// A negative radius marks a fix with no usable accuracy, and such a fix is ignored
		// completely, without being counted or reported.
		if (!(newLocation.getRadius() < 0)){
			
			
			ParcelableBDLocation loc = new ParcelableBDLocation();
			
			
			currentHorizontalAccuracy = newLocation.getRadius();  // in meters
			lastSensedLocation = newLocation;
			signalCount++;
			//将原来的定位数据转化成ParcelableBDLocation形式
			loc.latitude = newLocation.getLatitude();
			// Only latitude and longitude are copied into the object that listeners receive.
			loc.longitude = newLocation.getLongitude();
			String manufacture = Build.MANUFACTURER;
			//将GPS精度转化为信号格数 通过信号格数来对GPS定位的质量进行控制
			if (currentHorizontalAccuracy < 8) {
				signalStrength = 5;
			} else if (currentHorizontalAccuracy >= 8 && currentHorizontalAccuracy < 16) {
				signalStrength = 4;
			} else if (currentHorizontalAccuracy >= 16 && currentHorizontalAccuracy < 25) {
				signalStrength = 3;
			} else if (currentHorizontalAccuracy >= 25 && currentHorizontalAccuracy < 40) {
				signalStrength = 2;
				lowSignalCount++;
			} else {
				signalStrength = 1;
				lowSignalCount++;
			}
			
			// Radius in meters maps to strength 5 (<8), 4 (<16), 3 (<25), 2 (<40) and 1 (the
			// rest), and strengths 1 and 2 count as low. For example, 3 low fixes out of 10 give a
			// ratio of 0.3, which later makes pace use 30 points.
			noiseToSignalRatio = (double)lowSignalCount / signalCount;
			latestNoiseToSignalRatio = noiseToSignalRatio;

			// Logging needs currentRun to be set, which startLogging does.
			if (trackState == SharedWorker.TrackState.kTrackState_Logging) {
				//在Running状态下
				boolean logThisLocation = true;
				if (signalStrength < 3) {
					logThisLocation = false;
				}
	            
				// True when the last stored point carries pauseFlag, that is, this is the first
				// accepted point since a resume. It is only checked for fixes of strength 3 or
				// more that follow an earlier logged point.
				boolean isLocationObtainedFisrtTimeAfterResume = false;
				
				if (logThisLocation && lastLoggedLocation != null) {
					if (currentRun != null && currentRun.locationList.size() > 0) {
						MALocation previousLocation = currentRun.locationList.get( currentRun.locationList.size()-1);
						if (previousLocation.pauseFlag) {
						isLocationObtainedFisrtTimeAfterResume = true;
						}

					}
				}
				
				LatLng thisLl = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
				
				// The first point after a resume adds no distance: the way covered during the pause
				// is not part of the run.
				float lastLoggedDistanceInMeters = 0;
				if (lastLoggedLocation != null && !isLocationObtainedFisrtTimeAfterResume) {  // lastloggedLocation is null when first starting run tracking (CALIBRATING -> RUNNING)
					LatLng lastLoggedLl = new LatLng(lastLoggedLocation.getLatitude(), lastLoggedLocation.getLongitude());
					lastLoggedDistanceInMeters = (float) DistanceUtil.getDistance(lastLoggedLl, thisLl);
				}
				
                // We need to calculate the current pace (in seconds per km) for the use of the Kalman filter
                HashMap<String, Object> returnVal = updatePaceArithLong();
                // A pace of 0 means updatePaceArith had too few points since the last pause.
                float pace = ((Double) returnVal.get("pace")).floatValue();
                
                // Set Q (process covariance) as a function of running pace
                float kQofPace;
                
                if (pace == 0) {
                    kQofPace = 3;   // This really means undefined (set to arbitrary high value)
                } else {
                    // For example, a pace of 300 s/km gives Q = 1000/300 ≈ 3.33, so a slower pace
                    // gives a smaller process noise.
                    kQofPace = 1000/pace;  // Empirical rule of thumb for determining Q
                }

				//调用Java版的卡尔曼滤波器滤波
				kalmanFilter.Process(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getRadius(), (long)(currentRun.timeInSeconds*1000), kQofPace);
				// The filter is fed the run time in milliseconds, so its time step follows the
				// timer rather than the arrival time of the fix.
				double latFiltered = kalmanFilter.get_lat();
				double lngFiltered = kalmanFilter.get_lng();
				LatLng thisKalmanFilterLocation = new LatLng(latFiltered, lngFiltered);
				
				
				// Distance between the raw fix and the filtered estimate, which measures how far
				// the fix jumps from the path the filter predicts.
				float deltaKFiltered = (float) DistanceUtil.getDistance(thisKalmanFilterLocation, thisLl);

				if (deltaKFiltered > KFILTER_DELTA_THRESHOLD_IN_METERS) {
					logThisLocation = false;
					kalmanFilter.consecutiveRejectCount++;

					// The counter is checked after it is incremented, so the fourth rejection in a
					// row replaces the filter with a new one that starts from the next fix.
					if (kalmanFilter.consecutiveRejectCount > 3) {
						kalmanFilter = new KalmanLatLong(3); // reset Kalman Filter if it rejects more than 3 times in a row
					}
				} else {
					kalmanFilter.consecutiveRejectCount = 0;
				}
				
				
				// 用于检查速度是否异常
				Date now = new Date();

				if (lastLoggedTime != null && logThisLocation) {
					// Whole seconds since the last logged point; fixes less than one second apart
					// give 0 and are not logged.
					long intervalInSecondsLong = (now.getTime() - lastLoggedTime.getTime())/1000;
					
					if (intervalInSecondsLong <= 0) {
						// this should only have a slight impact on the beginning of the run
						logThisLocation = false;
					} else {
						double speed = lastLoggedDistanceInMeters / intervalInSecondsLong; // meters per second

						// Run average in m/s; it is NaN when both distance and time are 0 and
						// infinite when only the time is 0.
						double averageSpeed = currentRun.distanceInMeters / currentRun.timeInSeconds;

						// an undefined (NaN) average speed also rejects the location
						if (!(speed < 1 + averageSpeed)) {
							// Reached when speed is at least 1 m/s above average, or when either
							// value is NaN. With an average of 3 m/s, a speed of 9 is rejected and
							// a speed of 5 is kept; with an average of 10, a speed of 9 is kept
							// because it is below 11.
							if (!(speed >= 1 + averageSpeed) || speed >= MAXIMUM_METERS_PER_SECOND) {  // reject runs that jump around the globe
								logThisLocation = false;
							}
						}
					}
				}
				
				// Distance, the point list and pace change only for accepted points, and
				// lastLoggedLocation and lastLoggedTime move only then, so a rejected fix is
				// measured against the last good one.
				if (logThisLocation) {
					currentRun.distanceInMeters += lastLoggedDistanceInMeters;
					currentLapDistanceInMeters += lastLoggedDistanceInMeters;

					MALocation malocation = new MALocation();
					malocation.location = newLocation;
					
					malocation.distance = lastLoggedDistanceInMeters;
					malocation.timeInSeconds = currentRun.timeInSeconds;
					currentRun.locationList.add(malocation);


					// Pace is worked out again now that the new point is in the list, and its
					// quality (0, 1 or 2) goes to the listeners.
					returnVal = updatePaceArithLong();
					Double paceDbl = (Double) returnVal.get("pace");
					Integer quality = (Integer)returnVal.get("quality");

					currentRun.paceInSecondsPerKm = paceDbl;
					notifyLocationUpdated (loc, true, quality, deltaKFiltered);
					
					lastLoggedLocation = newLocation;
					lastLoggedTime = new Date();
				} else {
					notifyLocationUpdated (loc, false, null, deltaKFiltered);
				}

			} else if (trackState == SharedWorker.TrackState.kTrackState_Calibrating) {
				// During calibration listeners receive every valid fix, marked as not logged, with
				// a filter delta of 0.
				notifyLocationUpdated(loc, false, null, 0);
			}
		}
	}


	Date lastLoggedTime;
	BDLocation lastLoggedLocation;

	Date abnormalSpeedTime;
	int signalCount;
	int lowSignalCount;
	int locationIndex = 0;
	public double noiseToSignalRatio    = 0.0;
	double latestNoiseToSignalRatio     = 0;
	int easingCount3km               = 0;
	int easingCount1km               = 0;
	int easingCount100m              = 0;
	int easingCount10m               = 0;

	int easingCountBestNav           = 0;
	double currentHorizontalAccuracy    = 0.0;
	
	BDLocation standStillLocation = null;
	int kMinimumIntervalInMeters = 3;

	/**
	 * Passes a map of debug values (currently only the horizontal accuracy) along with the fix and
	 * the current signal strength to every listener.
	 */
	private void notifyLocationUpdated(ParcelableBDLocation latestLocation, boolean isLocationUpForAssessment, Integer paceQuality,float deltaKFiltered) {
		if (latestLocation == null) {
			return;
		}

		//log the data we need to analyze
		HashMap<String,Object> debugInfoDic = new HashMap<String,Object>();

		debugInfoDic.put("currentHorizontalAccuracy",currentHorizontalAccuracy);

		for (LocationServiceListener lsl : listeners)
		{
			lsl.onLocationChange(latestLocation, signalStrength, isLocationUpForAssessment, paceQuality, debugInfoDic);
		}   
	}

	private void notifyLocationProviderStatusUpdated(boolean isLocationProviderAvailable) {
		for (LocationServiceListener lsl : listeners) {
			lsl.OnLocationProviderStatusChanged(isLocationProviderAvailable);
		}
	}

	// the age of a Baidu location is not computed
	@SuppressLint("NewApi")
	public long getLocationAge(BDLocation newLocation) {
		return 0;
	}

	boolean isLocationManagerUpdatingLocation;
	private int signalStrength = 0;         // 1 - 5, 5 being the best

	/**
	 * Location updates are started only when not already running, so calling this again only
	 * resets the state to Calibrating and rebuilds the broadcast PendingIntent.
	 */
	public void startCalibrating() {
		trackState = SharedWorker.TrackState.kTrackState_Calibrating;
		
		pi = PendingIntent.getBroadcast(mContext, 0, new Intent(actionStr),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (!isLocationManagerUpdatingLocation){ 		
			startUpdatingLocation();
			isLocationManagerUpdatingLocation = true;
		}
	}

	/**
	 * Leaves the state at Calibrating and stops the location client if it is running.
	 */
	public void stopCalibrating() {
		trackState = SharedWorker.TrackState.kTrackState_Calibrating;

		// also turn off location manager if necessary
		if (isLocationManagerUpdatingLocation) {
			stopUpdatingLocation();
			isLocationManagerUpdatingLocation = false;
		}
	}

	/**
	 * Always sets the state to Logging, resets the lap distance and zeroes the pause total.
	 */
	public void startLogging(MARun newRun) {
		trackState = SharedWorker.TrackState.kTrackState_Logging;

		currentLapDistanceInMeters = 0;
		timeOfPause = 0;

		// a run that already has time is not restarted
		if (!(newRun.timeInSeconds > 1)) {
			// Only a run with at most 1 second recorded is set up fresh. A run with more time
			// keeps the earlier currentRun, start time, timer and notification.
			startTime = new Date();
			resetCurrentLapTime();
			currentRun = newRun;
			currentRun.date = new Date();
	          
			// Timer sends the notification elapsed time to the delegate
			timer = new Timer();
			// Ticks every 200 ms on the Timer's own thread; see TimerCallback.
			timer.scheduleAtFixedRate(new TimerCallback(), 0, 200);

			goForeground();
		}

	}

	public void stopLogging(boolean wasSuccessful) {
		MAApplication app = (MAApplication) getApplication();
		SharedWorker sharedWorker = app.sharedWorker;

		trackState = SharedWorker.TrackState.kTrackState_Calibrating;

		lastLoggedLocation = null;
		lastLoggedTime = null;

		// A run started without a planned run takes its link, menu code and distance from the day
		// the shared worker picked, if any.
		if (currentRun.plannedRunLink == null && sharedWorker.currentDayForRun != null) {  // If logging run was started WITHOUT a planned run but auto-connection was made THEN ...
			currentRun.plannedRunLink           = sharedWorker.currentDayForRun.link;
			currentRun.plannedRunMenuCode       = sharedWorker.currentDayForRun.menuCode;
			currentRun.plannedRunDistanceInMetres   = sharedWorker.currentDayForRun.distanceInMeters;
		} 

		// Seconds per km over the whole run, for example 1500 s over 5000 m gives 300; a distance
		// of 0 gives an infinite or NaN pace by floating-point division.
		currentRun.paceInSecondsPerKm = currentRun.timeInSeconds * 1000 / currentRun.distanceInMeters;

		// Only a successful run is added to the local log, written to the run and gear caches, and
		// posted when the account has a token and login is done.
		if (wasSuccessful) {
			sharedWorker.runArrayLocal.add(currentRun);  // add the run to RunLog

			// save the run log and the gear log
			sharedWorker.writeRunLogCache();
			sharedWorker.writeGearCache();

			// and post the run online
			if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
				sharedWorker.postRun(currentRun);
			}
		}

		// Needs the timer that startLogging created.
		timer.cancel();
		timer = null;

		resetGPSControlParameters();
		
		removeForeground();

		if (mgr != null) {
			mgr.cancel(R.drawable.ic_stat_run);
		}
	}
	/**
	 * Ends logging like stopLogging but does not link, save or post currentRun.
	 */
	public void dismissLogging(){
		MAApplication app = (MAApplication) getApplication();
		SharedWorker sharedWorker = app.sharedWorker;

		trackState = SharedWorker.TrackState.kTrackState_Calibrating;

		lastLoggedLocation = null;
		lastLoggedTime = null;

		timer.cancel();
		timer = null;

		resetGPSControlParameters();
		
		removeForeground();

		if (mgr != null) {
			mgr.cancel(R.drawable.ic_stat_run);
		}
	}
	
	/**
	 * Resets the same signal and location values that onCreate sets; the Kalman filter, the clocks
	 * and currentRun are left as they are.
	 */
	private void resetGPSControlParameters(){
		signalCount                 = 0;
		lowSignalCount              = 0;
		noiseToSignalRatio          = 0.0;
		latestNoiseToSignalRatio    = 0.0;
		easingCount3km              = 0;
		easingCount1km              = 0;
		easingCount100m             = 0;
		easingCount10m              = 0;
		easingCountBestNav          = 0;
		currentHorizontalAccuracy   = 0;

		lastLoggedLocation = null;
		lastSensedLocation = null;
	}

	public void pauseLogging() {
		trackState = SharedWorker.TrackState.kTrackState_Pause;
		pauseStartTime = new Date();

		// Marking the last stored point splits the point list into segments: updatePaceArith reads
		// back only to the last flagged point, and the next accepted point adds no distance.
		if (currentRun != null && currentRun.locationList != null && currentRun.locationList.size() > 0) {
			MALocation malocation = currentRun.locationList.get(currentRun.locationList.size()-1);
			malocation.pauseFlag = true;
		}

		// A fresh filter keeps positions from before the pause from pulling the first fixes after
		// it.
		kalmanFilter = new KalmanLatLong(3); // reset Kalman Filter on pause
		// mgr is set only by goForeground, so a pause needs a run that startLogging has set up.
		mgr.notify(R.drawable.ic_stat_run,
				getNotif(R.drawable.ic_stat_run,this.getString(R.string.app_name),"Paused",false).build());

	}

	public void resumeLogging() {
		trackState = SharedWorker.TrackState.kTrackState_Logging;

		Date now = new Date();
		// Paused time is cut to whole seconds and added to both the run and lap pause totals, and
		// the timer then subtracts it from the run time.
		double timeOfSuspensionInSeconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - pauseStartTime.getTime());

		// adjust times for accumulating time-gaps from pauses
		timeOfPause += timeOfSuspensionInSeconds;
		timeOfPauseInLap += timeOfSuspensionInSeconds;
		pauseStartTime = null;
		
		mgr.notify(R.drawable.ic_stat_run,
				getNotif(R.drawable.ic_stat_run,this.getString(R.string.app_name),
						getString(R.string.Running),true).build());

	}

	public double currentLapTime() {
		Date now = new Date();
		// Needs lapStartTime, which resetCurrentLapTime sets; the result is in whole seconds minus
		// the lap's paused seconds.
		double elapsedTime = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lapStartTime.getTime());
		elapsedTime = elapsedTime - timeOfPauseInLap;

		return elapsedTime;
	}

	public void resetCurrentLapTime() {
		lapStartTime = new Date();
		timeOfPauseInLap = 0;
	}

	// Kalman filter
	KalmanLatLong kalmanFilter;
	/**
	 * Final and filled in the constructor, so it exists before any method can add to it.
	 */
	private final Set<LocationServiceListener> listeners;

	BDLocation lastSensedLocation;

	
	
	
	/**
	 * Makes a new client on each call, asks for GPS-first fixes in bd09ll coordinates every
	 * SCAN_SPAN ms, and sends them to onReceiveLocation.
	 */
	private void startUpdatingLocation() {
		MAApplication app = (MAApplication) getApplication();		
		
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(this); 
		LocationClientOption Option = new LocationClientOption();
		Option.setOpenGps(true);  
		Option.setCoorType("bd09ll");  
		Option.setScanSpan(SCAN_SPAN);  
		Option.setPriority(LocationClientOption.GpsFirst);
		mLocClient.setLocOption(Option);  
		// A failure to start is only logged, and the caller still records updates as running.
		try {
			mLocClient.start();
		} catch (Throwable ex) {
			Log.d(LOG_TAG, ex.getMessage());
		}
	}

	/**
	 * Setting the client to null makes a second call do nothing.
	 */
	private void stopUpdatingLocation(){
		if(mLocClient!=null){
			mLocClient.stop();
			mLocClient=null;
		}
	}

	/**
	 * The noisier the signal, the more points pace is averaged over: a ratio below 0.5 uses 30
	 * points, below 0.7 uses 40, and above that 50.
	 */
	private HashMap<String, Object> updatePaceArithLong() {
		int numberOfLocationsForPaceCalc;
		if (latestNoiseToSignalRatio < 0.5) {
			numberOfLocationsForPaceCalc = 30;
		} else if (latestNoiseToSignalRatio < 0.7){
			numberOfLocationsForPaceCalc = 40;
		} else {
			numberOfLocationsForPaceCalc = 50;
		}

		return updatePaceArith(numberOfLocationsForPaceCalc);
	}

	/**
	 * Returns a map with "pace" (Double, seconds per km) and "quality" (Integer): 0 means too few
	 * points, 1 means all points since the last pause were used, 2 means the full window was used.
	 */
	private HashMap<String, Object> updatePaceArith(int numberOfLocationsForPaceCalc){
		ArrayList<MALocation> locationList = new ArrayList<MALocation>();

		if(currentRun.locationList.size() > 0) {
			// Walks backward and stops at the first point with pauseFlag, without including it, so
			// only the segment since the last pause is used, kept in time order by inserting at
			// the front.
			for (int i = currentRun.locationList.size()-1 ; i >= 0; --i){
				MALocation location = currentRun.locationList.get(i);
				if (location.pauseFlag){
					break;
				}
				locationList.add(0, location);
			}
		}

		double pace;
		int quality;

		// Integer halving: with n = 30, fewer than 15 points give pace 0 and quality 0.
		if (locationList.size() < (numberOfLocationsForPaceCalc / 2)){
			pace = 0;
			quality = 0;
		} else {

			LatLng ll1, ll2;
			double timeDiff, distBetween;
			double timeAccumulator = 0;
			double distAccumulator = 0;
			int startingPosOfSlice;

			// With 40 points and n = 30, the last 30 are used (quality 2); with 20 points, all 20
			// are used (quality 1).
			if (locationList.size() > numberOfLocationsForPaceCalc){
				startingPosOfSlice = locationList.size() - numberOfLocationsForPaceCalc;
				quality = 2;
			} else {
				startingPosOfSlice = 0;
				quality = 1;
			}

			// Sums the distances and time gaps between neighbouring points, so n points give n-1
			// steps.
			for (int i = startingPosOfSlice; i < locationList.size()-1; ++i) {
				MALocation startLocation = locationList.get(i);
				MALocation endLocation = locationList.get(i+1);
				ll1 = new LatLng(startLocation.location.getLatitude(),startLocation.location.getLongitude());
				ll2 = new LatLng(endLocation.location.getLatitude(),endLocation.location.getLongitude());
				distBetween = DistanceUtil.getDistance(ll1, ll2);
				distAccumulator += distBetween;
				timeDiff = endLocation.timeInSeconds - startLocation.timeInSeconds;
				timeAccumulator += timeDiff;
			}

			// For example, 100 m covered over 30 s gives 1000 × 30 / 100 = 300 s/km; a total
			// distance of 0 gives pace 0.
			if (distAccumulator > 0){
				pace = (1000 * timeAccumulator / distAccumulator);  // in seconds per km
			} else {
				pace = 0;
			}
		}

		HashMap<String, Object> returnVal = new HashMap<String, Object>();

		returnVal.put("pace", new Double(pace));
		returnVal.put("quality", new Integer(quality));

		return returnVal;
	}

	/**
	 * Runs on the Timer thread and updates the run time only in Logging, so the time stops moving
	 * while paused.
	 */
	private class TimerCallback extends TimerTask {

		public void run() {

			if (trackState == SharedWorker.TrackState.kTrackState_Logging) {
				Date now = new Date();
				// Whole seconds since startTime; subtracting timeOfPause gives the active run
				// time.
				double timeOfRun = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - startTime.getTime());
				currentRun.timeInSeconds = timeOfRun - timeOfPause;

				for (LocationServiceListener lsl : listeners) {
					lsl.onTimerUpdated(currentRun.timeInSeconds);
				}
			}
		}
	}

	// Location manager event handlers

	@Override
	public void onGpsStatusChanged(int event) {
		// GPS status changes are not used
	}
	/**
	 * Listeners receive location, provider status and timer callbacks; a listener added twice is
	 * held once.
	 */
	public void addListener(LocationServiceListener listener) {
		listeners.add(listener);
	}
	public void removeListener(LocationServiceListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Base in the SystemClock.elapsedRealtime clock, set when the foreground notification starts.
	 */
	public long getChronoBase() {
		return chronoBase;
	}
	public void setChronoBase(long chronoBase) {
		this.chronoBase = chronoBase;
	}
	private long chronoBase;

	private PendingIntent pi = null;
	
	 

	private NotificationManager mgr;
	private Context mContext = null;
	
	RemoteViews remoteViews;
	/**
	 * Starts the run notification and moves the service to the foreground with the same id, so
	 * later mgr.notify and cancel calls with that id update or remove the same notification.
	 */
	private void goForeground(){
		Date now = new Date();
		long duration = now.getTime()-startTime.getTime();
		// The chronometer starts at zero when logging starts.
		setChronoBase(SystemClock.elapsedRealtime());


		TaskStackBuilder builder = TaskStackBuilder.create(getApplicationContext());

		//Initialize the notification
		mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		// Tapping the notification opens ActivityMain.
		Notification.Builder notifBuilder = getNotif(R.drawable.ic_notification, this.getString(R.string.app_name),
						this.getString(R.string.Running), true);

		Intent notificationIntent = new Intent(this,
				ActivityMain.class);
		PendingIntent retIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notifBuilder.setContentIntent(retIntent);

		//Build the notification object
		Notification notif = notifBuilder.build();
		mgr.notify(R.drawable.ic_stat_run, notif);

		startForeground(R.drawable.ic_stat_run, notif);

	}

	private void removeForeground(){
		stopForeground(true);
	}

	/**
	 * Reuses the single RemoteViews layout and returns an ongoing builder that the caller must
	 * build and post.
	 */
	private Notification.Builder getNotif(int iconId, CharSequence title, CharSequence text, Boolean chronometerStarted) 
	{
		// Shifting the base forward by paused milliseconds makes the displayed chronometer exclude
		// pauses; chronometerStarted false stops it during a pause.
		remoteViews.setChronometer (R.id.notif_chrono, getChronoBase() + (long) (timeOfPause*1000), null, chronometerStarted);
		remoteViews.setTextViewText(R.id.notif_top_text, title);
		remoteViews.setTextViewText(R.id.notif_bottom_text, text);


		return new Notification.Builder(this)
		.setSmallIcon(iconId)
		.setTicker(title)
		.setContentTitle(title)
		.setContentText(text)
		.setContent(remoteViews)
		.setOngoing(true);
	}
	
	/**
	 * Turns a history-track JSON reply into the list of points for the run given at construction,
	 * which may differ from the service's currentRun.
	 */
	private class TraceTrackListener extends  OnTrackListener {

		private MARun currentRun;
		public TraceTrackListener(MARun currentrun){
			super();
			currentRun = currentrun;
		}
		@Override
		public void onRequestFailedCallback(String arg0) {
			Log.d("trace","trace onRequestFailedCallback");
		}
		
		@Override
		public void onQueryHistoryTrackCallback(String arg0) {
			super.onQueryHistoryTrackCallback(arg0);
			
			// 轨迹点集合
			HistoryTrackData historyTrackData = GsonService.parseJson(arg0, HistoryTrackData.class);
			
			List<LatLng> latLngList = new ArrayList<LatLng>();
			LatLng previousLatLng = null;
			
			// Points are taken only when parsing worked and the status is 0; otherwise the run
			// gets an empty list.
			if (null != historyTrackData && historyTrackData.getStatus() == 0) {
				if (null != historyTrackData.getListPoints()) {
					latLngList.addAll(historyTrackData.getListPoints());
				}
				
			}
			
			// The summed length of the returned track is only written to the log.
			double distance =0.0;
			for (LatLng latLng : latLngList) {
				if (null != previousLatLng) {
					distance += DistanceUtil.getDistance(previousLatLng, latLng);
				}
				previousLatLng = latLng;
			}
			// Replaces any earlier processed list on the run, even with an empty one.
			currentRun.processedLocationList = latLngList;
			Log.d("trace","trace onQueryHistoryTrackCallback:" + latLngList.size() +"distance: "+ distance);

		}
		@Override
		public Map onTrackAttrCallback() {
			return super.onTrackAttrCallback();
		}
		
	}
	
	/**
	 * Trace entity callbacks that only write to the log.
	 */
	OnEntityListener mTraceEntityListener = new OnEntityListener() {
		
		@Override
		public void onRequestFailedCallback(String arg0) {
			Log.d("trace","trace onRequestFailedCallback");

		}
		
		@Override
		public void onAddEntityCallback(String arg0) {
			Log.d("trace","trace onAddEntityCallback"+arg0);
		}
		@Override
		// 查看查询结果
		public void onQueryEntityListCallback(String message){
			Log.d("trace","trace onQueryEntityListCallback "+ "points size " + message);

			}
		@Override
		public void onReceiveLocation(TraceLocation location){
			Log.d("location","location happenedtrace" + " : accuracy: " + location.getRadius() +"; "+ location.getLatitude() + ":" + location.getLongitude());
		}
	};

	



	
}
