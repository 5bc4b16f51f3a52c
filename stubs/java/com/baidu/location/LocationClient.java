// Stand-in for the Baidu location SDK (a device): fed from android.location.LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's client also offers unRegisterLocationListener and requestLocation, which this stub
 * lacks.
 */
public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener feed = new LocationListener() {
        public void onLocationChanged(Location l) {
            if (!started) {
                return;
            }
            if (option.scanSpan < 1000) {   // a span under 1 s asks for one fix only
                stop();
            }
            BDLocation fix = new BDLocation(l);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public void registerLocationListener(BDLocationListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void setLocOption(LocationClientOption o) {
        if (o != null) {
            option = o;
        }
    }

    public boolean isStarted() {
        return started;
    }

    // Never throws: without permission or provider no fixes arrive.
    public void start() {
        started = true;
        LocationManager lm = manager();
        if (lm == null) {
            return;
        }
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            lm.removeUpdates(feed);
            lm.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0f, feed, Looper.getMainLooper());
        } catch (Exception e) {   // SecurityException, IllegalArgumentException (no such provider)
            Log.w("LocationClient", "no location updates: " + e);
        }
    }

    public void stop() {
        started = false;
        LocationManager lm = manager();
        if (lm != null) {
            try {
                lm.removeUpdates(feed);
            } catch (Exception e) {
                Log.w("LocationClient", "removeUpdates: " + e);
            }
        }
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
