// Stand-in for the Baidu map SDK (a renderer: plain stand-in): builds a Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    LatLng position;
    float anchorX = 0.5f;
    float anchorY = 1f;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    // The map here never rotates or tilts, so every marker lies flat.
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor d) {
        icon = d;
        return this;
    }

    @Override
    Overlay create() {
        return new Marker(this);
    }
}
