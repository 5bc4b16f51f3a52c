/*
 * Holds one run: date, distance, pace, time, laps, recorded locations, gear lists, planned-run
 * fields, rest details and a sync state. Runs order by date through compareTo and are equal only
 * by a nonempty localIndexing, with hashCode built from the same string. The no-argument
 * constructor makes every list empty, starts the run local and sets an empty localIndexing, so two
 * fresh runs are equal only when they are the same object. writeToParcel and the private reading
 * constructor must keep one field order, with laps, locations and gear written as typed lists and
 * rebuilt through their own CREATORs.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs sort by date; a run with a null date sorts before every dated run.
 */
public class MARun implements Comparable<MARun>, Parcelable {

	/**
	 * New runs start at kSyncState_Local; nothing in this class moves the state to another value.
	 */
	public enum SyncState {
		kSyncState_Local,
		kSyncState_Uploading,
		kSyncState_Online,
	}

	public String localIndexing;
	public Date date;
	public String dateString;
	public double distanceInMeters;
	public ArrayList<MALap> laps;
	public String link;
	public double paceInSecondsPerKm;
	public String plannedRunMenuCode;
	public String plannedRunLink;
	public double plannedRunDistanceInMetres;
	public String routeMapLink;
	public double timeInSeconds;

	public boolean isRest;
	public String restReason;
	/**
	 * This list is not written to the Parcel, so a run rebuilt from one has it null rather than
	 * empty.
	 */
	public List<LatLng> processedLocationList;
	public ArrayList<MALocation> locationList;
	public ArrayList<MAGear> gearLinkList;
	public ArrayList<MAGear> gearAttributeList;
	public SyncState syncState;

	public MARun() {
		this.processedLocationList = new ArrayList<LatLng>();
		this.laps = new ArrayList<MALap>();
		this.locationList = new ArrayList<MALocation>();
		this.gearLinkList = new ArrayList<MAGear>();
		this.gearAttributeList = new ArrayList<MAGear>();
		this.syncState = SyncState.kSyncState_Local;

		this.distanceInMeters = 0;
		this.paceInSecondsPerKm = 0;
		this.timeInSeconds = 0;

		this.isRest = false;
		this.restReason = null;
		this.localIndexing = "";
	}

	@Override
	public int compareTo(MARun that) {
		if (date != null && that.date != null) {
			return date.compareTo(that.date);
		}
		// Example: a dated run against an undated one gives 1, the reverse gives -1, and two
		// undated runs give 0.
		return date != null ? 1 : that.date != null ? -1 : 0;
	}

	// One run is one localIndexing, so a parcel copy equals the stored run it came from.
	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof MARun && localIndexing != null && localIndexing.length() > 0
				&& localIndexing.equals(((MARun) o).localIndexing);
	}

	@Override
	public int hashCode() {
		// An empty localIndexing hashes to 0, the same as null; this stays consistent with equals,
		// since runs that compare equal share the same string.
		return localIndexing == null ? 0 : localIndexing.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.localIndexing);
		// The date goes out as epoch milliseconds, for example 1000 for one second after the
		// epoch, and comes back as a new Date; a run with no date goes out as -1 and comes back
		// with none.
		dest.writeLong(this.date != null ? this.date.getTime() : -1);
		dest.writeString(this.dateString);
		dest.writeDouble(this.distanceInMeters);
		// writeTypedList puts the count before the items, and the reader fills its list from that
		// count.
		dest.writeTypedList(this.laps);
		dest.writeString(this.link);
		dest.writeDouble(this.paceInSecondsPerKm);
		dest.writeString(this.plannedRunMenuCode);
		dest.writeString(this.plannedRunLink);
		dest.writeDouble(this.plannedRunDistanceInMetres);
		dest.writeString(this.routeMapLink);
		dest.writeDouble(this.timeInSeconds);
		dest.writeTypedList(this.locationList);
		dest.writeTypedList(this.gearLinkList);
		dest.writeTypedList(this.gearAttributeList);
		dest.writeSerializable(this.syncState);
		dest.writeByte((byte) (isRest ? 1 : 0));
		dest.writeString(this.restReason);
	}

	private MARun(Parcel in) {
		this.localIndexing = in.readString();
		long time = in.readLong();
		this.date = time != -1 ? new Date(time) : null;
		this.dateString = in.readString();
		this.distanceInMeters = in.readDouble();

        // These lists must exist before readTypedList runs, because it fills the list it is given
        // and does not create one.
        this.laps = new ArrayList<MALap>();
        this.locationList = new ArrayList<MALocation>();
        this.gearLinkList = new ArrayList<MAGear>();
        this.gearAttributeList = new ArrayList<MAGear>();

		in.readTypedList(this.laps, MALap.CREATOR);
		this.link = in.readString();
		this.paceInSecondsPerKm = in.readDouble();
		this.plannedRunMenuCode = in.readString();
		this.plannedRunLink = in.readString();
		this.plannedRunDistanceInMetres = in.readDouble();
		this.routeMapLink = in.readString();
		this.timeInSeconds = in.readDouble();
		in.readTypedList(this.locationList, MALocation.CREATOR);
		in.readTypedList(this.gearLinkList, MAGear.CREATOR);
		in.readTypedList(this.gearAttributeList, MAGear.CREATOR);
		// The state comes back from its Serializable form by cast; reads from here on must keep
		// the order of the last three writes.
		this.syncState = (SyncState) in.readSerializable();
		// Any nonzero byte reads as a rest run; the writer puts 1 for true and 0 for false.
		isRest = (in.readByte() != 0);
		this.restReason = in.readString();
	}

	/**
	 * Android looks up this field by name to rebuild runs and run arrays from a Parcel.
	 */
	public static final Creator<MARun> CREATOR = new Creator<MARun>() {
		@Override
		public MARun createFromParcel(Parcel in) {
			return new MARun(in);
		}

		@Override
		public MARun[] newArray(int size) {
			return new MARun[size];
		}
	};
}
