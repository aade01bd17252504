/*
 * Thin forwarder: each call goes unchanged to the provider's LocationMapHelper set through
 * setLocationMap.
 */
package com.ixmevex.kiker.model.map;

/** Map-neutral map handed to OnMapReadyCallback; forwards to the provider's map. */
public class LocationMap {
    /**
     * Null until setLocationMap runs; every other method dereferences it, so calling them first
     * throws NullPointerException.
     */
    private MapFragmentHelper.LocationMapHelper map;

    public void setLocationMap(MapFragmentHelper.LocationMapHelper map) {
        this.map = map;
    }

    public void clear() {
        map.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        map.setOnMarkerClickListener(listener);
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        map.setOnMarkerDragListener(listener);
    }

    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    /** 1 = normal map. */
    public void setMapType(int type) {
        map.setMapType(type);
    }

    /**
     * Returns whatever marker the provider helper builds from the map-neutral options.
     */
    public Marker addMarker(MarkerOptions options) {
        return map.addMarker(options);
    }

    public void animateCamera(CameraUpdate update) {
        map.animateCamera(update);
    }
}
