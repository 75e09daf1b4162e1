// Stand-in for com.amap.api.maps.model.Marker of the AMap 2D map SDK (not served by any registry):
// a point drawn on the map until destroyed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private final MarkerOptions options;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** Takes the marker off the map. */
    public void destroy() {
        map.removeMarker(this);
    }
}
