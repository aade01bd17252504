package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** Stand-in for an AMap camera change (AMap SDK, not served here): applied to the current camera. */
public class CameraUpdate {
    private final CameraPosition position;
    private final boolean keepTiltAndBearing;

    CameraUpdate(CameraPosition position, boolean keepTiltAndBearing) {
        this.position = position;
        this.keepTiltAndBearing = keepTiltAndBearing;
    }

    CameraPosition applyTo(CameraPosition current) {
        return keepTiltAndBearing ? new CameraPosition(position.target, position.zoom, current.tilt, current.bearing) : position;
    }
}
