/*
 * Holds one lap's id, distance, pace, time, heart rate and order, and carries them through an
 * Android Parcel with a matched writer and private reading constructor.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MALap implements Parcelable {

	public int lapId;
	public double distanceInMeters;
	public double paceInSecondsPerKm;
	public double timeInSeconds;
	public int heartRate;
	public int order;

	/**
	 * Only the id and the three measures are set here; heartRate and order also start at 0 as int
	 * fields, so a new lap reads all zero.
	 */
	public MALap() {
		this.lapId = 0;
		this.distanceInMeters = 0;
		this.timeInSeconds = 0;
		this.paceInSecondsPerKm = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is lapId, heartRate, order, distance, time, pace; the reader must match it
		// exactly, since a swap reads doubles as the wrong fields.
		dest.writeInt(lapId);
		dest.writeInt(heartRate);
		dest.writeInt(order);

		dest.writeDouble(distanceInMeters);
		dest.writeDouble(timeInSeconds);
		dest.writeDouble(paceInSecondsPerKm);
	}

	private MALap(Parcel in) {
		lapId = in.readInt();
		heartRate = in.readInt();
		order = in.readInt();

		distanceInMeters = in.readDouble();
		timeInSeconds = in.readDouble();
		paceInSecondsPerKm = in.readDouble();
	}

	/**
	 * MARun's reading constructor passes this CREATOR to readTypedList to rebuild each entry of
	 * its laps list.
	 */
	public static final Creator<MALap> CREATOR = new Creator<MALap>() {
		@Override
		public MALap createFromParcel(Parcel in) {
			return new MALap(in);
		}

		@Override
		public MALap[] newArray(int size) {
			return new MALap[size];
		}
	};
}
