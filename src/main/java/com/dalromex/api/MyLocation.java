package com.dalromex.api;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * One-shot current location through Android's LocationManager: the first fix from the GPS or
 * network provider, or, after 20 s or when neither is on, the newest last-known fix. The answer
 * (possibly null, e.g. without location permission) comes once, on the main thread.
 */
public class MyLocation {
    private static final long TIMEOUT_MS = 20000;

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener listener = this::deliver;
    private LocationManager locationManager;
    private LocationResult result;
    private boolean done;

    /** With lastKnownOnly the newest last-known fix is answered at once instead of waiting for a new one. */
    public void getLocation(Activity activity, LocationResult locationResult, boolean lastKnownOnly) {
        result = locationResult;
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean listening = false;
            if (!lastKnownOnly) {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (!locationManager.isProviderEnabled(provider)) continue;
                    locationManager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
                    listening = true;
                }
            }
            if (listening) {
                handler.postDelayed(() -> deliver(lastKnown()), TIMEOUT_MS);
            } else {
                handler.post(() -> deliver(lastKnown()));
            }
        } catch (SecurityException e) {
            handler.post(() -> deliver(null));
        }
    }

    private Location lastKnown() {
        Location best = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void deliver(Location location) {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(listener);
        result.gotLocation(location);
    }
}
