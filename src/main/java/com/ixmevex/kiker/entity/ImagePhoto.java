package com.ixmevex.kiker.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An uploaded (or uploading) photo. The backend sends id and location; place (the picked file),
 * compressedPath, position and uploading are client side. Two photos are equal when their
 * locations are.
 */
public class ImagePhoto implements Serializable {
    public String id;
    public String location;
    public String place;
    public String compressedPath;
    public int position;
    public boolean uploading;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImagePhoto && TextUtils.equals(location, ((ImagePhoto) o).location);
    }

    @Override
    public int hashCode() {
        return location == null ? 0 : location.hashCode();
    }
}
