package com.ixmevex.kiker.model.map;

public interface OnMarkerClickListener {
    /** Returns true when the click is handled. */
    boolean onMarkerClick(Marker marker);
}
