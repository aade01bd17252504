package com.ixmevex.kiker.model.map;

import android.os.Bundle;

/**
 * In this package onConnected always receives null as connectionHint, so implementations must not
 * rely on extras being present.
 */
public interface ConnectionCallbacks {

    /**
     * Cause code used when {@link #onConnectionSuspended(int)} was called due
     * to the service disconnecting.
     */
    int CAUSE_SERVICE_DISCONNECTED = 1;

    /**
     * Cause code used when {@link #onConnectionSuspended(int)} was called due
     * to the connection with the service being lost because of network reasons.
     */
    int CAUSE_NETWORK_LOST = 2;


    /**
     * Called when the client is connected.
     * @param connectionHint Any extras data provided by the service.
     */
    void onConnected(Bundle connectionHint);

    /**
     * Called when the client is temporarily disconnected.
     * @param cause The reason for the disconnection.
     */
    void onConnectionSuspended(int cause);
}
