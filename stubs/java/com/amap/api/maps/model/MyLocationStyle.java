// Stand-in for com.amap.api.maps.model.MyLocationStyle of the AMap 2D map SDK (not served by any
// registry).
package com.amap.api.maps.model;

public class MyLocationStyle {
    private BitmapDescriptor myLocationIcon;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        // Never read in this stub; AMap draws this icon at the device's location.
        this.myLocationIcon = icon;
        return this;
    }
}
