// Stand-in for com.amap.api.maps.model.BitmapDescriptorFactory of the AMap 2D map SDK (not served
// by any registry).
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
