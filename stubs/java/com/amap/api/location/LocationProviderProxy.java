// Stand-in for com.amap.api.location.LocationProviderProxy of the AMap location SDK (not served by
// any registry): the provider names LocationManagerProxy accepts.
package com.amap.api.location;

import android.location.LocationManager;

public class LocationProviderProxy {
    /** Network (cell and Wi-Fi) location, handed on to Android's network provider. */
    public static final String AMapNetwork = LocationManager.NETWORK_PROVIDER;
}
