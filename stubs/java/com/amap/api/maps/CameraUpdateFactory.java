// Stand-in for com.amap.api.maps.CameraUpdateFactory of the AMap 2D map SDK (not served by any
// registry).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

    /** Moves the centre to latLng, keeping the zoom. */
    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    /** Sets the zoom level, keeping the centre. */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
