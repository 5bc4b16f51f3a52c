/*
 * Holds a product's id, name, link, gender and four image URL strings, and carries them through
 * Android Parcels; MAGear writes one nested inside its own parcel. writeToParcel and the private
 * reading constructor must keep the same string order.
 */
package com.telvedex.my.structure.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MAProduct implements Parcelable {

	public String id;
	public String name;
	public String link;

	public String imageIconUrlString;
	public String imageSmallUrlString;
	public String imageMediumUrlString;
	public String imageLargeUrlString;

	public String gender;

	/**
	 * No field is set, so every string starts null until a caller assigns it.
	 */
	public MAProduct() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id is declared first but written last, and the reading constructor reads it last as
		// well, so any reorder has to change both sides together.
		dest.writeString(name);
		dest.writeString(link);

		// The four URLs go out and come back in the same order, icon, small, medium, large, each
		// as its own string.
		dest.writeString(imageIconUrlString);
		dest.writeString(imageSmallUrlString);
		dest.writeString(imageMediumUrlString);
		dest.writeString(imageLargeUrlString);

		dest.writeString(gender);
		dest.writeString(id);
	}

	private MAProduct(Parcel in) {
		name = in.readString();
		link = in.readString();

		imageIconUrlString = in.readString();
		imageSmallUrlString = in.readString();
		imageMediumUrlString = in.readString();
		imageLargeUrlString = in.readString();

		gender = in.readString();
		id = in.readString();
	}

	public static final Creator<MAProduct> CREATOR = new Creator<MAProduct>() {
		@Override
		public MAProduct createFromParcel(Parcel in) {
			return new MAProduct(in);
		}

		@Override
		public MAProduct[] newArray(int size) {
			return new MAProduct[size];
		}
	};
}
