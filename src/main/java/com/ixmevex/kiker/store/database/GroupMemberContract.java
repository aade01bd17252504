/*
 * Describes the group_member table the same way as the conversation contract: name, content URI,
 * MIME types, column DDL and column-name constants. Each row ties a user_id to a conversation_id.
 */
package com.ixmevex.kiker.store.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface GroupMemberContract extends BaseContract {
    String PATH_GROUP_MEMBER = "group_member";
    String TABLE_NAME = "group_member";

    Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_GROUP_MEMBER)
            .build();
    String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/group_member";
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/group_member";

    /**
     * Unlike in the conversation table, conversation_id here is not UNIQUE, so one conversation
     * can hold many member rows; is_owner defaults to 0.
     */
    String TABLE_COLUMNS = " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "conversation_id TEXT NOT NULL , " +
            "user_id TEXT , " +
            "is_owner integer default 0 ," +
            "json_data TEXT ," +
            "local_date TimeStamp not null default (datetime('now', 'localtime')) " +
            ");";

    /**
     * _id comes from BaseColumns, and the other names must match TABLE_COLUMNS.
     */
    interface GroupMemberColumn extends BaseColumns {
        String columnConversationId = "conversation_id";
        String columnUserId = "user_id";
        String columnIsOwner = "is_owner";
        String columnJsonData = "json_data";
        String columnDate = "local_date";

    }
}
