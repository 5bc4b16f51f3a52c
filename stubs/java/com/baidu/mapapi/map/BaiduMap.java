// Stand-in for the Baidu map SDK (a renderer: plain stand-in): the overlays and status of one MapView.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    final List<Overlay> overlays = new ArrayList<Overlay>();
    LatLng target;
    float zoom = 12f;

    BaiduMap(MapView view) {
        this.view = view;
    }

    // Gives back the Circle, Marker or Polyline the options make.
    public Overlay addOverlay(OverlayOptions o) {
        Overlay overlay = o.create();
        overlay.map = this;
        overlays.add(overlay);
        changed();
        return overlay;
    }

    // No animation here: the status is set at once.
    public void animateMapStatus(MapStatusUpdate u) {
        setMapStatus(u);
    }

    public void setMapStatus(MapStatusUpdate u) {
        if (u.target != null) {
            target = u.target;
        }
        if (u.zoom != null) {
            zoom = u.zoom;
        }
        changed();
    }

    // Calls back later on the main thread with the map drawn into a Bitmap (480x480 while the view has no size).
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean sized = view.getWidth() > 0 && view.getHeight() > 0;
                int w = sized ? view.getWidth() : 480;
                int h = sized ? view.getHeight() : 480;
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                if (sized) {
                    view.draw(c);
                } else {
                    view.drawMap(c, w, h);
                }
                callback.onSnapshotReady(b);
            }
        });
    }

    // The centre: the target set, else the point of the first overlay that has one.
    LatLng centre() {
        if (target != null) {
            return target;
        }
        for (Overlay o : overlays) {
            if (o.where() != null) {
                return o.where();
            }
        }
        return null;
    }

    void remove(Overlay o) {
        overlays.remove(o);
        changed();
    }

    void changed() {
        view.invalidate();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }
}
