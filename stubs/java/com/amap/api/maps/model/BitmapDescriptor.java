// Stand-in for com.amap.api.maps.model.BitmapDescriptor of the AMap 2D map SDK (not served by any
// registry): an icon given by a drawable resource, drawn by com.amap.api.maps.MapView.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
