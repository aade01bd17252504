package com.ixmevex.kiker.model.map;

/** Map-neutral coordinate; each map factory converts it to its own type. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
