// Stand-in for the Baidu map SDK (a renderer: plain stand-in): a circle of a radius in metres.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

/**
 * Radius, fill and stroke are fixed at creation here, while the SDK's Circle also has setters for
 * them.
 */
public class Circle extends Overlay {
    private LatLng center;
    private final int fillColor;
    private final Stroke stroke;
    private final int radius;

    Circle(CircleOptions o) {
        center = o.center;
        fillColor = o.fillColor;
        stroke = o.stroke;
        radius = o.radius;
    }

    public void setCenter(LatLng c) {
        center = c;
        changed();
    }

    @Override
    LatLng where() {
        return center;
    }

    @Override
    void draw(Canvas c, MapView v, Paint p) {
        if (center == null) {
            return;
        }
        float[] xy = v.toScreen(center);
        float r = v.toPixels(radius, center.latitude);
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        c.drawCircle(xy[0], xy[1], r, p);
        if (stroke != null) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke.strokeWidth);
            p.setColor(stroke.color);
            c.drawCircle(xy[0], xy[1], r, p);
        }
    }
}
