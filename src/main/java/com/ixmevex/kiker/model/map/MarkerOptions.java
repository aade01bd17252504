package com.ixmevex.kiker.model.map;

/** Map-neutral marker options, written straight into the provider's options. */
public class MarkerOptions {
    private final MapFragmentHelper.MarkerOptionsHelper markerOpt = MapFragmentHelper.BuilderMarkerOptions();

    public MarkerOptions position(LatLng latLng) {
        markerOpt.position(latLng);
        return this;
    }

    /** The provider takes over the bitmap (AMap recycles the caller's copy). */
    public MarkerOptions icon(BitmapDescriptor icon) {
        markerOpt.icon(icon);
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        markerOpt.draggable(draggable);
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        markerOpt.visible(visible);
        return this;
    }

    public MapFragmentHelper.MarkerOptionsHelper getMarkerOpt() {
        return markerOpt;
    }
}
