// Stand-in for the Baidu map SDK (a renderer: plain stand-in): builds a Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    int width = 5;
    int color = 0xff000000;
    List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions width(int w) {
        width = w;
        return this;
    }

    public PolylineOptions color(int c) {
        color = c;
        return this;
    }

    /**
     * Lists under two points pass here; the SDK throws IllegalArgumentException.
     */
    public PolylineOptions points(List<LatLng> p) {
        points = new ArrayList<LatLng>(p);
        return this;
    }

    @Override
    Overlay create() {
        return new Polyline(this);
    }
}
