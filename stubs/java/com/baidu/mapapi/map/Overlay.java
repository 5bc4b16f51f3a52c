// Stand-in for the Baidu map SDK (a renderer: plain stand-in): something drawn on a BaiduMap.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.mapapi.model.LatLng;

public abstract class Overlay {
    BaiduMap map;

    // Takes the overlay off its map; later changes to it are kept but not drawn.
    public void remove() {
        if (map != null) {
            BaiduMap m = map;
            map = null;
            m.remove(this);
        }
    }

    void changed() {
        if (map != null) {
            map.changed();
        }
    }

    // The point the map centres on while no target is set; null if none.
    abstract LatLng where();

    abstract void draw(Canvas c, MapView v, Paint p);
}
