// Stand-in for the Baidu map SDK (a renderer: plain stand-in): makes marker icons from drawables, decoded with the Context SDKInitializer keeps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        Context c = SDKInitializer.getContext();
        Bitmap b = null;
        if (c != null) {
            try {
                Drawable d = c.getResources().getDrawable(resId, null);
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 24;
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 24;
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(b));
            } catch (Exception e) {
                Log.w("BitmapDescriptorFactory", "no icon " + resId + ": " + e);
            }
        }
        return new BitmapDescriptor(b);
    }
}
