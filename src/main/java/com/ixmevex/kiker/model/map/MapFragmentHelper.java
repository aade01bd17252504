/*
 * Front door of the map layer. A single static factory, AMap's, serves every instance and every
 * static builder, so the provider is chosen by that one field. Each instance owns one map fragment
 * made by the factory when the instance is built. Callers add getSupportMapFragment to their
 * layout and call getMapAsync for the map, while LocationRequest, MapApiClient and marker code
 * reach the provider through the package-private builders. The nested interfaces are the contract
 * a provider wraps its own objects in.
 */
package com.ixmevex.kiker.model.map;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.Fragment;

/**
 * Entry to the map layer: holds the map provider's factory (AMap) and one map fragment. The
 * nested helper interfaces are what a provider implements around its own objects.
 */
public class MapFragmentHelper {
    private static final IMapFactory FACTORY = new AMapFactory();
    /**
     * Created in the field initializer, so newInstance always yields a fresh fragment, which
     * getSupportMapFragment returns unchanged.
     */
    private final Fragment mapFragment = FACTORY.newInstanceMapFragment();

    public static MapFragmentHelper newInstance() {
        return new MapFragmentHelper();
    }

    public Fragment getSupportMapFragment() {
        return mapFragment;
    }

    /** Calls back when the map is ready; a callback that also listens for map clicks gets them. */
    public void getMapAsync(OnMapReadyCallback callback) {
        FACTORY.getMapAsync(mapFragment, callback);
        // Click forwarding only works with AMapFragment; with any other fragment, a callback that
        // also implements OnMapClickListener gets no clicks.
        if (callback instanceof OnMapClickListener && mapFragment instanceof AMapFragment) {
            ((AMapFragment) mapFragment).setOnMapClickListener((OnMapClickListener) callback);
        }
    }

    public static CameraUpdateHelper BuilderCameraUpdate(LatLng latLng, int zoom) {
        return FACTORY.BuilderCameraUpdate(latLng, zoom);
    }

    public static CameraUpdateHelper BuilderNewCameraUpdate(CameraPosition position) {
        return FACTORY.BuilderNewCameraUpdate(position);
    }

    public static CameraPositonHelper BuilderCameraPosition(CameraPosition position) {
        return FACTORY.BuilderCameraPosition(position);
    }

    /**
     * Package-private: only map-layer classes in this package build these provider objects.
     */
    static MarkerOptionsHelper BuilderMarkerOptions() {
        return FACTORY.BuilderMarkerOptions();
    }

    static LocationRequestHelper BuilderLocationRequest() {
        return FACTORY.BuilderLocationRequest();
    }

    static MapApiClientHelper BuilderMapApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        return FACTORY.BuilderMapApiClient(context, callbacks, failedListener);
    }

    public interface CameraPositonHelper {
        /**
         * Returns the provider's own camera position object untyped, so the caller must know the
         * provider type to cast it.
         */
        Object getObj();
    }

    public interface CameraUpdateHelper {
        Object getObj();
    }

    public interface MarkerOptionsHelper {
        void icon(BitmapDescriptor icon);

        void position(LatLng latLng);

        void draggable(boolean draggable);

        void visible(boolean visible);

        Object MarkerOptionObj();
    }

    public interface MarkerHelper {
        Object getTag();

        void setTag(Object tag);

        void hideInfoWindow();

        void showInfoWindow();

        void remove();

        LatLng getPosition();
    }

    public interface LocationRequestHelper {
        Object getObj();

        void setInterval(int millis);

        void setFastestInterval(int millis);

        void setPriority(int priority);
    }

    public interface LocationMapHelper {
        void clear();

        void setOnMarkerClickListener(OnMarkerClickListener listener);

        void setMyLocationEnabled(boolean enabled);

        void setMapType(int type);

        Marker addMarker(MarkerOptions markerOptions);

        void setOnMarkerDragListener(OnMarkerDragListener listener);

        void animateCamera(CameraUpdate cameraUpdate);
    }

    public interface MapApiClientHelper {
        boolean isConnected();

        void connect();

        void disconnect();

        Location getLastLocation();

        void removeLocationUpdates(LocationListener listener);

        /**
         * Takes the map-neutral request; LocationRequest.getLocationRequest gives the provider
         * helper when it is needed.
         */
        void requestLocationUpdates(LocationRequest request, LocationListener listener);

        void setLocationRequest(LocationRequest request);
    }
}
