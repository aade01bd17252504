/*
 * Callback that reports a failed connection with its ConnectionResult.
 */
package com.ixmevex.kiker.model.map;

public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
