/*
 * Callback that receives the map coordinates of a tap.
 */
package com.ixmevex.kiker.model.map;

public interface OnMapClickListener {
    void onMapClick(LatLng latLng);
}
