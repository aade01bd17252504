/*
 * Abstraction over one map provider, used by MapFragmentHelper as its single factory. It creates
 * the provider's map fragment, delivers the map for that fragment through getMapAsync, and builds
 * provider-side objects wrapped in MapFragmentHelper's helper types.
 */
package com.ixmevex.kiker.model.map;

import android.content.Context;

import androidx.fragment.app.Fragment;

/** One map provider: builds its map fragment and wraps its objects in the MapFragmentHelper types. */
public interface IMapFactory {
    MapFragmentHelper.MarkerOptionsHelper BuilderMarkerOptions();

    MapFragmentHelper.CameraPositonHelper BuilderCameraPosition(CameraPosition cameraPosition);

    /**
     * Builds a camera move to latLng at the given zoom level.
     */
    MapFragmentHelper.CameraUpdateHelper BuilderCameraUpdate(LatLng latLng, int zoom);

    MapFragmentHelper.CameraUpdateHelper BuilderNewCameraUpdate(CameraPosition cameraPosition);

    MapFragmentHelper.MapApiClientHelper BuilderMapApiClient(Context context, ConnectionCallbacks callback, OnConnectionFailedListener connectionFailedListener);

    Fragment newInstanceMapFragment();

    void getMapAsync(Fragment fragment, OnMapReadyCallback mapReadyCallback);

    MapFragmentHelper.LocationRequestHelper BuilderLocationRequest();
}
