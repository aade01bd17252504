/*
 * Wraps an Android Bitmap without copying it; fromBitmap stores the bitmap and getBitmap returns
 * that same instance.
 */
package com.ixmevex.kiker.model.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private Bitmap mBitmap;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        BitmapDescriptor bitmapDescriptor = new BitmapDescriptor();
        bitmapDescriptor.mBitmap = bitmap;
        return bitmapDescriptor;
    }

}
