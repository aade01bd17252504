package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** Stand-in for the AMap image factory (AMap SDK, not served here). Copies the bitmap, so the caller may recycle its own. */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        return new BitmapDescriptor(bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false));
    }
}
