// Stand-in for the Baidu location SDK (a device): the options a LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
    public static final int GpsFirst = 1;

    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    // Fixes are passed on as the device gives them (WGS-84), the system the map stand-in draws in.
    public void setCoorType(String type) {
    }

    public void setScanSpan(int ms) {
        scanSpan = ms;
    }

    // GPS is the only source when openGps is set, so GPS always comes first.
    public void setPriority(int p) {
    }
}
