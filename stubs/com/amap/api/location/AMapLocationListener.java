package com.amap.api.location;

/** Stand-in for the AMap location listener (AMap SDK, not served here). */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
