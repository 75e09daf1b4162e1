/*
 * Adapts GpsStatus.Listener to GpsController: each event reads the current GpsStatus from the
 * controller's LocationManager and passes both to onGpsStatus.
 */
package com.amap.api.location;

import android.location.GpsStatus;

class GpsStatusHandler implements GpsStatus.Listener {
    final GpsController owner;

    GpsStatusHandler(GpsController controller) {
        owner = controller;
    }

    @Override
    public void onGpsStatusChanged(int event){
        GpsStatus status = owner.locationManager.getGpsStatus(null);
        owner.onGpsStatus(event, status);
    }

}
