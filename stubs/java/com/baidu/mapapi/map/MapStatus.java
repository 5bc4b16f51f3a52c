// Stand-in for the Baidu map SDK (a renderer: plain stand-in): where the map looks; what the Builder leaves unset stays as it is.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    final LatLng target;

    MapStatus(LatLng target) {
        this.target = target;
    }

    public static class Builder {
        private LatLng target;

        public Builder target(LatLng t) {
            target = t;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target);
        }
    }
}
