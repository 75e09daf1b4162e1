// Stand-in for com.amap.api.location.AMapLocation of the AMap location SDK (not served by any
// registry): an Android Location with the address found for it and an error state.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    private String address;
    private AMapLocException exception = new AMapLocException();

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public void setAMapException(AMapLocException exception) {
        this.exception = exception;
    }
}
