// Stand-in for com.amap.api.maps.AMap of the AMap 2D map SDK (not served by any registry): the
// state of one MapView (centre, zoom, markers, my-location layer). There are no map tiles; the
// view draws the markers at their place relative to the centre.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    /** Locate once: the first fix of the my-location layer becomes the map's centre. */
    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    LatLng target;
    float zoom = 10;
    final List<Marker> markers = new ArrayList<Marker>();

    private LocationSource locationSource;
    private boolean myLocationEnabled = false;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private boolean located = false;

    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null || !myLocationEnabled) {
                return;
            }
            // Fixes only centre the map once, and no position mark is drawn. This differs from the
            // AMap SDK, whose my-location layer shows the position on the map.
            if (myLocationType == LOCATION_TYPE_LOCATE && !located) {
                located = true;
                moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled) {
            activateLocation();
        }
    }

    /**
     * Turning the my-location layer on makes the map activate its location source; turning it off
     * deactivates it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            located = false;
            activateLocation();
        } else if (locationSource != null) {
            locationSource.deactivate();
        }
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
        located = false;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        mapView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    /** Called by Marker.destroy. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.invalidate();
    }

    /** The view is shown again: an enabled my-location layer asks its source for fixes again. */
    void onResume() {
        if (myLocationEnabled) {
            activateLocation();
        }
    }

    void onDestroy() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        markers.clear();
    }

    private void activateLocation() {
        if (locationSource != null) {
            locationSource.activate(myLocationListener);
        }
    }
}
