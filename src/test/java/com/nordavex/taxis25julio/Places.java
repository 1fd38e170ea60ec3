/*
 * Replaces Geocoder for tests that register it as a shadow. Lookups read static fields that each
 * test fills in beforehand, so neither the network nor a device geocoder is involved.
 */
package com.nordavex.taxis25julio;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder in the host: the addresses that a test sets, by name and for the current place. */
@Implements(Geocoder.class)
public class Places {
    static final Map<String, List<Address>> byName = new HashMap<>();
    static List<Address> here = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The coordinates and maxResults are ignored; the same list comes back for every place
        // asked.
        return here;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // An unknown name gives a new empty list, never null.
        return byName.getOrDefault(locationName, new ArrayList<>());
    }

    /**
     * Lines go to indices 0, 1 and so on in the order given; the locale is fixed to US.
     */
    static Address address(double lat, double lon, String... lines) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lon);
        for (int i = 0; i < lines.length; i++) {
            a.setAddressLine(i, lines[i]);
        }
        return a;
    }
}
