/*
 * Location client facade: Builder asks MapFragmentHelper's factory for the provider's client with
 * the connection callbacks, and every method forwards to it unchanged.
 */
package com.ixmevex.kiker.model.map;

import android.content.Context;
import android.location.Location;

/** Map-neutral location client over the provider's location service. */
public class MapApiClient {
    private final MapFragmentHelper.MapApiClientHelper client;

    /**
     * Private, so instances come only from Builder, which always supplies a provider client.
     */
    private MapApiClient(MapFragmentHelper.MapApiClientHelper client) {
        this.client = client;
    }

    public static MapApiClient Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        return new MapApiClient(MapFragmentHelper.BuilderMapApiClient(context, callbacks, failedListener));
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public Location getLastLocation() {
        return client.getLastLocation();
    }

    public void setLocationRequest(LocationRequest request) {
        // The map-neutral LocationRequest is passed whole, because MapApiClientHelper's methods
        // take that type rather than the provider helper.
        client.setLocationRequest(request);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        client.requestLocationUpdates(request, listener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        client.removeLocationUpdates(listener);
    }
}
