// Stand-in for the Baidu map SDK (a renderer: plain stand-in): a line through points.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
    private List<LatLng> points;
    private final int width;
    private final int color;

    Polyline(PolylineOptions o) {
        points = o.points;
        width = o.width;
        color = o.color;
    }

    // A copy: the caller may add to it and hand it back through setPoints.
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    /**
     * A list of fewer than two points is kept here and simply draws nothing, while the SDK's
     * setPoints throws IllegalArgumentException for it.
     */
    public void setPoints(List<LatLng> p) {
        points = new ArrayList<LatLng>(p);
        changed();
    }

    @Override
    LatLng where() {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    @Override
    void draw(Canvas c, MapView v, Paint p) {
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] xy = v.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(xy[0], xy[1]);
            } else {
                path.lineTo(xy[0], xy[1]);
            }
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        c.drawPath(path, p);
    }
}
