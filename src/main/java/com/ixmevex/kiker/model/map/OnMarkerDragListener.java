/*
 * Callback for the start, each move and the end of a marker drag.
 */
package com.ixmevex.kiker.model.map;

public interface OnMarkerDragListener {
    void onMarkerDragStart(Marker marker);

    void onMarkerDrag(Marker marker);

    void onMarkerDragEnd(Marker marker);
}
