package com.melmeza.echat.icbc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where the phone is (Robolectric's LocationManager has no fix and its Geocoder knows no
 * addresses): a network fix at one place, and as the device's Geocoder (a shadow, given with
 * {@code @Config(shadows = Whereabouts.class)}) that place's address.
 */
@Implements(Geocoder.class)
public class Whereabouts {

    /**
     * install() places the fix here, and getFromLocation answers only near this point.
     */
    public static final double LATITUDE = 39.9151;
    public static final double LONGITUDE = 116.4039;
    public static final String ADDRESS = "北京市东城区王府井大街";

    public static void install() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        // The fix is stamped with the current time, as a fresh fix would be.
        fix.setTime(System.currentTimeMillis());
        // Only the network provider gets a last known location; any other provider has none.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Implementation
    protected static boolean isPresent() {
        // This reports a geocoder as present, so callers that check availability go on to ask for
        // an address.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // The match window is 0.001 degrees, about 110 m of latitude. Anywhere else gets an empty
        // list, and maxResults is not used.
        if (Math.abs(latitude - LATITUDE) < 0.001 && Math.abs(longitude - LONGITUDE) < 0.001) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, ADDRESS);
            found.add(address);
        }
        return found;
    }
}
