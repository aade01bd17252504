package com.amap.api.location;

import android.location.Location;

/** Stand-in for the AMap location result (AMap SDK, an outside service, not served here): an Android fix. */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }

    /** 0 for a good fix; the stand-in hands on only the fixes Android delivers, so it never fails one. */
    public int getErrorCode() {
        return 0;
    }
}
