/*
 * Callback for location changes, handed to MapApiClient.requestLocationUpdates and
 * removeLocationUpdates.
 */
package com.ixmevex.kiker.model.map;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
