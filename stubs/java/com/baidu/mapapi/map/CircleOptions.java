// Stand-in for the Baidu map SDK (a renderer: plain stand-in): builds a Circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    int fillColor = 0xff000000;
    LatLng center;
    Stroke stroke;
    int radius;

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions center(LatLng c) {
        center = c;
        return this;
    }

    public CircleOptions stroke(Stroke s) {
        stroke = s;
        return this;
    }

    public CircleOptions radius(int metres) {
        radius = metres;
        return this;
    }

    @Override
    Overlay create() {
        return new Circle(this);
    }
}
