package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap location client (AMap SDK, an outside service, not served here). It
 * hands on to Android's LocationManager: startLocation listens on the enabled providers (GPS and
 * network for high accuracy, network for battery saving, GPS for device sensors; passive when
 * none is on), and every fix goes to the listeners as an AMapLocation. Without location
 * permission it does not start and has no last location.
 */
public class AMapLocationClient {
    private final LocationManager locationManager;
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    private final LocationListener fixListener = location -> {
        AMapLocation fix = new AMapLocation(location);
        for (AMapLocationListener listener : new ArrayList<>(listeners)) listener.onLocationChanged(fix);
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    /** Applies at once to a started client. */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
        if (started) {
            stopLocation();
            startLocation();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** Listens on the mode's enabled providers, or passively on any fix when none of them is on. */
    public void startLocation() {
        if (started) return;
        try {
            for (String provider : providers()) {
                if (locationManager.isProviderEnabled(provider)) request(provider);
            }
            if (!started) request(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            locationManager.removeUpdates(fixListener);
            started = false;
        }
    }

    private void request(String provider) {
        locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, fixListener, Looper.getMainLooper());
        started = true;
    }

    public void stopLocation() {
        locationManager.removeUpdates(fixListener);
        started = false;
    }

    /** The newest last-known fix of the providers, or null. */
    public AMapLocation getLastKnownLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new AMapLocation(best);
    }

    private String[] providers() {
        switch (option.getLocationMode()) {
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }
}
