// Stand-in for com.amap.api.maps.LocationSource of the AMap 2D map SDK (not served by any
// registry): what supplies the map's my-location layer with fixes.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    /** The map wants fixes, to be handed to listener. */
    void activate(OnLocationChangedListener listener);

    /** The map wants no more fixes. */
    void deactivate();
}
