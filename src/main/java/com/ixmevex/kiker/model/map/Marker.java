/*
 * Wraps a provider marker helper so callers can read its position, tag it, toggle its info window
 * and remove it; every method forwards to the wrapped helper, and the only way to make one is
 * covertFromMarker.
 */
package com.ixmevex.kiker.model.map;

/** Map-neutral marker over the provider's marker. */
public class Marker {
    private final MapFragmentHelper.MarkerHelper marker;

    private Marker(MapFragmentHelper.MarkerHelper marker) {
        this.marker = marker;
    }

    /**
     * Each call builds a new wrapper, so two wrappers of one helper are distinct objects acting on
     * the same marker.
     */
    public static Marker covertFromMarker(MapFragmentHelper.MarkerHelper marker) {
        return new Marker(marker);
    }

    public LatLng getPosition() {
        return marker.getPosition();
    }

    public Object getTag() {
        return marker.getTag();
    }

    public void setTag(Object tag) {
        marker.setTag(tag);
    }

    public void showInfoWindow() {
        marker.showInfoWindow();
    }

    public void hideInfoWindow() {
        marker.hideInfoWindow();
    }

    public void remove() {
        marker.remove();
    }
}
