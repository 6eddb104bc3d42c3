package com.ixrovio;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder, which Robolectric lacks (its own waits out a timeout and finds nothing):
 * every address name is found, at a point in Israel derived from the name, so that another city
 * gives other coordinates.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        Address address = new Address(Locale.getDefault());
        int hash = name.trim().toLowerCase(Locale.ROOT).hashCode() & 0xffff;
        address.setLatitude(29.5 + (hash % 300) / 100.0);
        address.setLongitude(34.3 + (hash / 300 % 150) / 100.0);
        address.setAddressLine(0, name);
        return Collections.singletonList(address);
    }
}
