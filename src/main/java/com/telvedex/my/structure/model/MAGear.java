/*
 * Holds a gear item's name, link, nested product and selected flag, and moves them across Android
 * Parcels; writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MAGear implements Parcelable {

	public String name;
	public String link;
	public MAProduct product;
	public boolean selected;

	public MAGear() {
		this.name = null;
		this.link = null;
		this.product = null;
		this.selected = false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(link);
		// The product goes through MAProduct's own writer and comes back through its CREATOR,
		// found with MAProduct's class loader.
		dest.writeParcelable(product, flags);
		// The flag goes out as one byte, 1 or 0, and any nonzero byte reads back as true.
		dest.writeByte((byte) (selected ? 1 : 0));
	}

	private MAGear(Parcel in) {
		name = in.readString();
		link = in.readString();
		product = in.readParcelable(MAProduct.class.getClassLoader());
		selected = (in.readByte() != 0);
	}

	/**
	 * Android looks up this field by name to rebuild MAGear objects and arrays, as MARun does for
	 * its gear lists.
	 */
	public static final Parcelable.Creator<MAGear> CREATOR = new Parcelable.Creator<MAGear>() {
		@Override
		public MAGear createFromParcel(Parcel in) {
			return new MAGear(in);
		}

		@Override
		public MAGear[] newArray(int size) {
			return new MAGear[size];
		}
	};
}
