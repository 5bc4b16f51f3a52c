package com.telvedex.my.structure.utility;

/**
 * A one-dimensional Kalman filter on latitude and longitude. Variance is in square metres,
 * Q (process noise) in metres per second and timestamps in milliseconds.
 */
public class KalmanLatLong {

	public int consecutiveRejectCount;

	private float qMetresPerSecond;
	private long timeStampMs;
	private double lat;
	private double lng;
	private double variance = -1; // negative: no fix taken yet

	public KalmanLatLong(float qMetresPerSecond) {
		this.qMetresPerSecond = qMetresPerSecond;
	}

	public double get_lat() {
		return lat;
	}

	public double get_lng() {
		return lng;
	}

	public void Process(double latMeasurement, double lngMeasurement, float accuracy, long timeStampMs, float qMetresPerSecond) {
		this.qMetresPerSecond = qMetresPerSecond;
		// Raising accuracy to at least 1 m keeps the first variance at 1 or more and the gain's
		// denominator above zero.
		if (accuracy < 1) {
			accuracy = 1;
		}
		if (variance < 0) {
			// the first fix after a reset is taken as it is
			this.timeStampMs = timeStampMs;
			lat = latMeasurement;
			lng = lngMeasurement;
			variance = accuracy * accuracy;
			return;
		}
		// A fix with an older or equal timestamp adds no process noise and leaves the stored time
		// unchanged.
		long dt = timeStampMs - this.timeStampMs;
		if (dt > 0) {
			// uncertainty grows with the time since the last fix
			variance += dt * this.qMetresPerSecond * this.qMetresPerSecond / 1000.0;
			this.timeStampMs = timeStampMs;
		}
		// The gain lies in 0..1. Variance 16 with accuracy 4 gives k = 16 / 32 = 0.5, which moves
		// halfway to the measurement.
		double k = variance / (variance + accuracy * accuracy);
		lat += k * (latMeasurement - lat);
		lng += k * (lngMeasurement - lng);
		variance = (1 - k) * variance;
	}
}
