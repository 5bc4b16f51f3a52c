// Stand-in for the Baidu location SDK (a device): one fix, built from an android.location.Location.
package com.baidu.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the SDK's BDLocation, this one has no getSpeed and parcels only latitude, longitude,
 * radius and speed, leaving out fields such as time, address and location type.
 */
public class BDLocation implements Parcelable {
    private double latitude;
    private double longitude;
    private float radius;   // horizontal accuracy in metres
    private float speed;    // km/h

    public BDLocation() {
    }

    BDLocation(Location l) {
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        radius = l.hasAccuracy() ? l.getAccuracy() : 0f;  // a fix without accuracy counts as exact
        speed = l.hasSpeed() ? l.getSpeed() * 3.6f : 0f;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setLatitude(double lat) {
        latitude = lat;
    }

    public void setLongitude(double lng) {
        longitude = lng;
    }

    public void setRadius(float r) {
        radius = r;
    }

    public void setSpeed(float s) {
        speed = s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeFloat(speed);
    }

    public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
        public BDLocation createFromParcel(Parcel in) {
            BDLocation l = new BDLocation();
            l.latitude = in.readDouble();
            l.longitude = in.readDouble();
            l.radius = in.readFloat();
            l.speed = in.readFloat();
            return l;
        }

        public BDLocation[] newArray(int size) {
            return new BDLocation[size];
        }
    };
}
