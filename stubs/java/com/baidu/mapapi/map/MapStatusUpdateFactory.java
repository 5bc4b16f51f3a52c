// Stand-in for the Baidu map SDK (a renderer: plain stand-in): makes MapStatusUpdates.
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, zoom);
    }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate(s.target, null);
    }
}
