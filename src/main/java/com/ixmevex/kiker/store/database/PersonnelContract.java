/*
 * Names the personnel table and gives its content URI and its list and item MIME types.
 * PersonnelColumn adds nothing to BasePeopleColumns.
 */
package com.ixmevex.kiker.store.database;

import android.net.Uri;

/**
 * 联系人表。
 */

public interface PersonnelContract extends BaseContract {

    String PATH_PERSONNEL = "personnel";
    Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERSONNEL).build();

    String CONTENT_TYPE = "vnd.android.cursor.dir/com.ixmevex.kiker.contacts/" + PATH_PERSONNEL;
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ixmevex.kiker.contacts/" + PATH_PERSONNEL;
    String TABLE_NAME = PATH_PERSONNEL;

    interface PersonnelColumn extends BasePeopleColumns {
    }
}
