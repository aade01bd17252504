/*
 * Copies position, icon and flags from the options; draggability and visibility stay fixed after
 * creation, unlike AMap's Marker, which has setters for both, and the info window is only a flag.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/** Stand-in for an AMap marker (AMap SDK, not served here): a marker kept by its AMap until removed. */
public class Marker {
    private final AMap map;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable, visible;
    private Object object;
    private boolean infoWindowShown;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        draggable = options.isDraggable();
        visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        map.removeMarker(this);
    }
}
