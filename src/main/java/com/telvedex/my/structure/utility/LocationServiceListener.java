package com.telvedex.my.structure.utility;

import com.telvedex.my.structure.model.ParcelableBDLocation;

import java.util.HashMap;

/**
 * Receives what LocationService senses: fixes, run time ticks and provider status.
 */
public interface LocationServiceListener {

	/**
	 * paceQuality is an Integer rather than an int, so implementations must allow null.
	 */
	void onLocationChange(ParcelableBDLocation latestLocation, int signalStrength, boolean isLogging, Integer paceQuality, HashMap<String, Object> debugData);

	void onTimerUpdated(double totalTimeOfRun);

	void OnLocationProviderStatusChanged(boolean isLocationProviderAvailable);
}
