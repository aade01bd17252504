/*
 * Defines the table name, MIME types and content URI for stranger records, built by appending the
 * stranger path to the base URI; its columns come from BasePeopleColumns.
 */
package com.ixmevex.kiker.store.database;

import android.net.Uri;

public interface StrangerContract extends BaseContract {
    String PATH_STRANGER = "stranger";
    String TABLE_NAME = PATH_STRANGER;
    String CONTENT_TYPE = "vnd.android.cursor.dir/com.ixmevex.kiker.contacts/stranger";
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ixmevex.kiker.contacts/stranger";
    Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STRANGER).build();

    interface StrangerColumn extends BasePeopleColumns {
    }
}
