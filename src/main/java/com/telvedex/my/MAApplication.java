/*
 * Builds the process-wide state at startup: it initializes the map SDK and analytics, then creates
 * the SharedWorker that activities reach through getApplication(). Activities rely on that field
 * being set before they run. It also offers helpers that check whether the manifest declares a
 * permission and that read the telephony device id.
 */
package com.telvedex.my;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.telvedex.my.structure.model.SharedWorker;
import com.telvedex.my.structure.utility.LocationService;
import com.baidu.mapapi.SDKInitializer;
import com.umeng.analytics.MobclickAgent;

public class MAApplication extends Application {

	private static final String TAG = "MAApplication";
	public static final boolean DEBUG_MODE = false;
	public static final String PRIVATE_PREF = "MYASICSPrivatePref";
	public SharedWorker sharedWorker;

	@Override
	public void onCreate() {
		super.onCreate();

		// baidu map
		SDKInitializer.initialize(this);

		// umeng
		MobclickAgent.openActivityDurationTrack(false);

		// init shared worker
		sharedWorker = new SharedWorker(this);



	}

	// release location service
	@Override
	public void onTerminate() {
		super.onTerminate();

		// Guards against onCreate having failed before the worker was assigned.
		if(sharedWorker != null)
		{
			sharedWorker.locationService.stopService(new Intent(this, LocationService.class));
		}
	}

	// check permission
	public boolean hasPermission(String inPermission)
	{

		boolean result = false;
		try 
		{

			// GET_PERMISSIONS fills requestedPermissions with the permissions the manifest
			// declares, which does not mean they were granted. The array is null when none are
			// declared.
			PackageInfo requestedPackage = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS );

			if (requestedPackage.requestedPermissions != null)  {

				String[] permissions = requestedPackage.requestedPermissions;

				for (String permission : permissions) {
					if (permission.equals(inPermission)) {
						return true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any lookup failure falls through to false.
			e.printStackTrace();
		}

		return result;
	}

	public String getImei()
	{

		String mImei = null;
		// Any exception, such as a missing phone permission, is swallowed and leaves null as the
		// result.
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			mImei = telephonyManager.getDeviceId();

		}catch(Exception ex){}

		return mImei;
	}

}
