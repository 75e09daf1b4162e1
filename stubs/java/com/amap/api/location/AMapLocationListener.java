// Stand-in for com.amap.api.location.AMapLocationListener of the AMap location SDK (not served by
// any registry): an Android LocationListener that also gets AMapLocation fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
