package com.dalromex.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** Address lookups through Android's Geocoder. */
public class LocationUtils {
    /**
     * Reverse-geocodes a point (blocking: call it off the main thread). Returns four entries:
     * 0 the full address line, 1 the city, 2 the state or region, 3 the country; an entry is ""
     * when unknown, all are when no address is found. Throws when the geocoder is unavailable.
     */
    public static String[] geocodeAddr(Context context, double latitude, double longitude) throws IOException {
        if (!Geocoder.isPresent()) throw new IOException("No geocoder on this device");
        List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
        String[] result = {"", "", "", ""};
        if (found == null || found.isEmpty()) return result;
        Address address = found.get(0);
        result[0] = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
        result[1] = address.getLocality();
        result[2] = address.getAdminArea();
        result[3] = address.getCountryName();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) result[i] = "";
        }
        return result;
    }
}
