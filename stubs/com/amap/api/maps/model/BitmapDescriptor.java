package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** Stand-in for the AMap marker image (AMap SDK, not served here): its own copy of the bitmap. */
public class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
