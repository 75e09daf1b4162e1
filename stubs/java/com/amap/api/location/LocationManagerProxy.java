// Stand-in for com.amap.api.location.LocationManagerProxy of the AMap location SDK (not served by
// any registry). Location requests hand on to Android's LocationManager; each fix reaches the
// listener as an AMapLocation on the main thread, with the address Android's Geocoder finds for it.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The one proxy of the application, made anew after destroy.
     */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Asks the provider for fixes every minTime ms or minDistance m. The provider's last known fix,
     * if any, is sent at once. When the request is refused (no permission, no such provider) the
     * listener gets an AMapLocation whose exception carries a non-zero error code.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        removeUpdates(listener);
        LocationListener forwarder = new Forwarder(listener);
        listeners.put(listener, forwarder);
        try {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, forwarder, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                deliver(last, listener);
            }
        } catch (SecurityException e) {
            listeners.remove(listener);
            fail(provider, new AMapLocException(e.getMessage(), AMapLocException.ERROR_CODE_PERMISSION), listener);
        } catch (IllegalArgumentException e) {
            listeners.remove(listener);
            fail(provider, new AMapLocException(e.getMessage(), AMapLocException.ERROR_CODE_FAILURE_LOCATION), listener);
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }

    /**
     * Stops every request; the next getInstance makes a new proxy.
     */
    public void destroy() {
        for (LocationListener forwarder : listeners.values()) {
            locationManager.removeUpdates(forwarder);
        }
        listeners.clear();
        synchronized (LocationManagerProxy.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void fail(String provider, AMapLocException exception, final AMapLocationListener listener) {
        final AMapLocation location = new AMapLocation(provider);
        location.setAMapException(exception);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(location);
            }
        });
    }

    /**
     * Looks the address up off the main thread, then hands the fix to the listener if it is still
     * registered.
     */
    private void deliver(Location fix, final AMapLocationListener listener) {
        final AMapLocation location = new AMapLocation(fix);
        new Thread(new Runnable() {
            @Override
            public void run() {
                location.setAddress(findAddress(location.getLatitude(), location.getLongitude()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.containsKey(listener)) {
                            listener.onLocationChanged(location);
                        }
                    }
                });
            }
        }).start();
    }

    private String findAddress(double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private class Forwarder implements LocationListener {
        private final AMapLocationListener listener;

        Forwarder(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location, listener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
