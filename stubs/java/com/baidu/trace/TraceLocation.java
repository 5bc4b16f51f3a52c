// Stand-in for the Baidu trace SDK (plain stand-in): a position reported by the trace service.
package com.baidu.trace;

public class TraceLocation {
    /**
     * Nothing here sets these, so every getter returns 0.
     */
    private double latitude;
    private double longitude;
    private float radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
