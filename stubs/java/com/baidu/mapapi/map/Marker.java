// Stand-in for the Baidu map SDK (a renderer: plain stand-in): an icon at a point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

/**
 * Only icon and position can change after creation here, while the SDK's Marker has more setters,
 * such as setAnchor and setRotate.
 */
public class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorX;
    private final float anchorY;

    Marker(MarkerOptions o) {
        position = o.position;
        icon = o.icon;
        anchorX = o.anchorX;
        anchorY = o.anchorY;
    }

    public void setIcon(BitmapDescriptor d) {
        icon = d;
        changed();
    }

    public void setPosition(LatLng p) {
        position = p;
        changed();
    }

    @Override
    LatLng where() {
        return position;
    }

    @Override
    void draw(Canvas c, MapView v, Paint p) {
        if (position == null) {
            return;
        }
        float[] xy = v.toScreen(position);
        if (icon != null && icon.bitmap != null) {
            c.drawBitmap(icon.bitmap, xy[0] - anchorX * icon.bitmap.getWidth(),
                    xy[1] - anchorY * icon.bitmap.getHeight(), null);
        } else {   // no icon: a plain dot
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xff2a7ae2);
            c.drawCircle(xy[0], xy[1], 8, p);
        }
    }
}
