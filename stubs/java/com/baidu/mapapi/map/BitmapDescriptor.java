// Stand-in for the Baidu map SDK (a renderer: plain stand-in): a marker icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;   // null when it could not be decoded

    BitmapDescriptor(Bitmap b) {
        bitmap = b;
    }
}
