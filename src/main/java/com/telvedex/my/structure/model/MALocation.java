/*
 * Wraps a Baidu location fix with an elapsed time, a distance, a sync state and a pause flag, and
 * moves them across Android Parcels. The three is and set pairs read and write the single syncFlag
 * field, so at most one of isOffline, isOnline and isDirty is true at a time. New points start
 * offline and unpaused. MARun keeps these in its locationList and parcels them through this
 * CREATOR.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.location.BDLocation;

public class MALocation implements Parcelable {

	public enum SyncFlag {
		OFFLINE,
		ONLINE,
		DIRTY
	}

	public BDLocation location;
	public double timeInSeconds;
	public float distance;
	public SyncFlag syncFlag;

	public boolean pauseFlag;

	public MALocation() {
		this.syncFlag = SyncFlag.OFFLINE;
		this.pauseFlag = false;
	}

	public boolean isOffline() {
		return (this.syncFlag == SyncFlag.OFFLINE);
	}

	public boolean isOnline() {
		return (this.syncFlag == SyncFlag.ONLINE);
	}

	public boolean isDirty() {
		return (this.syncFlag == SyncFlag.DIRTY);
	}

	public void setOffline() {
		this.syncFlag = SyncFlag.OFFLINE;
	}

	public void setOnline() {
		this.syncFlag = SyncFlag.ONLINE;
	}

	public void setDirty() {
		this.syncFlag = SyncFlag.DIRTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(location, flags);
		dest.writeDouble(timeInSeconds);
		dest.writeFloat(distance);
		// The enum constant goes out in Serializable form, and the reading constructor casts it
		// back to SyncFlag.
		dest.writeSerializable(syncFlag);
		dest.writeByte((byte) (pauseFlag ? 1 : 0));
	}

	private MALocation(Parcel in) {
		// BDLocation's class loader is passed so the Parcel can find that type's CREATOR.
		location = in.readParcelable(BDLocation.class.getClassLoader());
		timeInSeconds = in.readDouble();
		distance = in.readFloat();
		syncFlag = (SyncFlag)in.readSerializable();
		// Any nonzero byte means paused; the writer puts 1 for true and 0 for false.
		pauseFlag = (in.readByte() == 0) ? false : true;
	}

	public static final Creator<MALocation> CREATOR = new Creator<MALocation>() {
		@Override
		public MALocation createFromParcel(Parcel in) {
			return new MALocation(in);
		}

		@Override
		public MALocation[] newArray(int size) {
			return new MALocation[size];
		}
	};
}
