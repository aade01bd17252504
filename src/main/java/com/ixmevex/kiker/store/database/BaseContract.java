package com.ixmevex.kiker.store.database;

import android.net.Uri;

public interface BaseContract {
    /**
     * Must equal the authority the content provider declares in the manifest, or these URIs
     * resolve to nothing.
     */
    String CONTENT_AUTHORITY = "com.ixmevex.kiker.contacts";
    Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
}
