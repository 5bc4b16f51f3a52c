// Stand-in for the Baidu map SDK (a renderer: plain stand-in): a plain View that draws its map's overlays on a light background (Web Mercator, no tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class MapView extends View {
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;   // metres at the equator
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double worldSize;   // pixels around the world at the current zoom
    private double originX;     // world pixel at the view's left/top edge
    private double originY;

    public MapView(Context c) {
        super(c);
    }

    public MapView(Context c, AttributeSet a) {
        super(c, a);
    }

    public BaiduMap getMap() {
        return map;
    }

    // No zoom controls are drawn here.
    public void showZoomControls(boolean show) {
    }

    public void onDestroy() {
        map.overlays.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        drawMap(c, getWidth(), getHeight());
    }

    void drawMap(Canvas c, int w, int h) {
        c.drawColor(0xfff2efe9);
        LatLng centre = map.centre();
        if (centre == null) {
            return;
        }
        worldSize = 256 * Math.pow(2, map.zoom);
        originX = worldX(centre.longitude) - w / 2.0;
        originY = worldY(centre.latitude) - h / 2.0;
        for (Overlay o : new ArrayList<Overlay>(map.overlays)) {
            o.draw(c, this, paint);
        }
    }

    float[] toScreen(LatLng p) {
        return new float[] {(float) (worldX(p.longitude) - originX), (float) (worldY(p.latitude) - originY)};
    }

    float toPixels(double metres, double latitude) {
        return (float) (metres * worldSize / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))));
    }

    private double worldX(double lng) {
        return (lng + 180) / 360 * worldSize;
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }
}
