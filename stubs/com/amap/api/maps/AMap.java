package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap map controller (AMap SDK, not served here). It keeps the markers, the
 * camera, the map type, the my-location switch and the listeners. With no renderer there are no
 * touches on the map itself: performMapClick, performMarkerClick and performMarkerDrag deliver a
 * user's tap or drag to the listeners, as the renderer would.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnMapClickListener mapClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Markers on the map, in the order added. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** Called by Marker.remove(). */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public void clear() {
        for (Marker marker : getMapScreenMarkers()) marker.remove();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** A tap on the map at latLng (not on a marker). */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    /**
     * A tap on a marker shown on this map. Returns the listener's answer (true = handled); false
     * when the marker is not on the map or hidden, or there is no listener. As in AMap, an
     * unhandled tap shows the marker's info window.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return false;
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled && markers.contains(marker)) marker.showInfoWindow();
        return handled;
    }

    /**
     * A drag of a draggable marker on this map to `to`: drag start, a drag step at the new
     * position, drag end. Returns false (and does nothing) when the marker can't be dragged.
     */
    public boolean performMarkerDrag(Marker marker, LatLng to) {
        if (!markers.contains(marker) || !marker.isVisible() || !marker.isDraggable()) return false;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
        return true;
    }
}
