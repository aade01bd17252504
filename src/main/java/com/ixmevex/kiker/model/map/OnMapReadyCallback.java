/*
 * Callback that is handed a LocationMap through onMapReady.
 */
package com.ixmevex.kiker.model.map;

public interface OnMapReadyCallback {
    void onMapReady(LocationMap map);
}
