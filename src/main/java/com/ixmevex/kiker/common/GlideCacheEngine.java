/*
 * Gives the picture-selector library a local file path for a remote image by having Glide download
 * the image into its cache. An empty path is returned when that fails. getCacheFileTo4x waits on
 * Glide's future, so it blocks the calling thread until the download ends. The constructor is
 * private, so the single shared instance comes from createCacheEngine.
 */
package com.ixmevex.kiker.common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.CacheResourcesEngine;

import java.io.File;

public class GlideCacheEngine implements CacheResourcesEngine {
    private static GlideCacheEngine instance;

    @Override
    public String onCachePath(Context context, String url) {
        File cacheFile = getCacheFileTo4x(context, url);
        // A null file means the download threw, so the caller receives an empty string instead of
        // null.
        if (cacheFile != null) {
            return cacheFile.getAbsolutePath();
        }
        return "";
    }

    /**
     * Returns the file Glide 4.x caches for the url, or null if it can't be loaded.
     */
    public static File getCacheFileTo4x(Context context, String url) {
        try {
            return Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit()
                    .get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private GlideCacheEngine() {
    }

    public static GlideCacheEngine createCacheEngine() {
        // The lock is taken only while instance is still null; the second check inside it stops
        // two threads that both saw null from creating two instances.
        if (null == instance) {
            synchronized (GlideCacheEngine.class) {
                if (null == instance) {
                    instance = new GlideCacheEngine();
                }
            }
        }
        return instance;
    }
}
