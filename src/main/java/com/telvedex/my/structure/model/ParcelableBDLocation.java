/*
 * A latitude and longitude pair that can travel in an Intent or Bundle: writeToParcel writes the
 * two doubles, and CREATOR reads them back in the same order into a new instance.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position (bd09ll) as LocationService hands it to the screens.
 */
public class ParcelableBDLocation implements Parcelable {

	public double latitude;
	public double longitude;

	public ParcelableBDLocation() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Latitude first, then longitude; createFromParcel must read them in this order.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Creator<ParcelableBDLocation> CREATOR = new Creator<ParcelableBDLocation>() {
		@Override
		public ParcelableBDLocation createFromParcel(Parcel in) {
			ParcelableBDLocation l = new ParcelableBDLocation();
			l.latitude = in.readDouble();
			l.longitude = in.readDouble();
			return l;
		}

		@Override
		public ParcelableBDLocation[] newArray(int size) {
			return new ParcelableBDLocation[size];
		}
	};
}
