// Stand-in for com.amap.api.maps.CameraUpdate of the AMap 2D map SDK (not served by any registry):
// a change of the map's centre and/or zoom.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
