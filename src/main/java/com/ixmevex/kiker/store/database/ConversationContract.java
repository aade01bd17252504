/*
 * Describes the conversation table for both SQLite and a content provider: its name, content URI,
 * MIME types, column DDL and column-name constants. TABLE_COLUMNS starts with an opening
 * parenthesis and ends with ");", so it is meant to follow a CREATE TABLE name. ConversationColumn
 * repeats each name used in that DDL, so a column change needs edits in both places.
 */
package com.ixmevex.kiker.store.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ConversationContract extends BaseContract {

    String PATH_CONVERSATION = "conversation";
    String TABLE_NAME = "conversation";

    Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_CONVERSATION)
            .build();
    /**
     * Following Android's cursor MIME convention, the dir type names a set of rows and the item
     * type a single row.
     */
    String CONTENT_TYPE = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/conversation";
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/conversation";
    /**
     * Because conversation_id is UNIQUE, a second insert with the same id violates the constraint
     * unless the caller picks a conflict strategy. local_date is filled with local time at insert,
     * and the counters, mute and set_top default to 0.
     */
    String TABLE_COLUMNS = " ( " +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "conversation_id TEXT UNIQUE NOT NULL , " +
            "title TEXT , " +
            "content TEXT , " +
            "message_id TEXT , " +
            "conversation_type integer default -1, " +
            "status TEXT, " +
            "json_data TEXT, " +
            "icon_url TEXT, " +
            "unread_message_count integer default 0, " +
            "message_count integer default 0, " +
            "mute integer default 0, " +
            "set_top integer default 0, " + // 置顶标记
            "set_top_time TimeStamp, " + // 置顶时间
            "local_date TimeStamp not null default (datetime('now', 'localtime')), " +
            "error_info TEXT " +
            ");";

    /**
     * Extending BaseColumns supplies _id, matching the autoincrement key in TABLE_COLUMNS.
     */
    interface ConversationColumn extends BaseColumns {
        String columnConversationId = "conversation_id";
        String columnTitle = "title";
        String columnContent = "content";
        String columnMessageId = "message_id";
        String columnConversationType = "conversation_type";
        String columnStatus = "status";
        String columnJsonData = "json_data";
        String columnIconUrl = "icon_url";
        String columnUnreadMessageCount = "unread_message_count";
        String columnMessageCount = "message_count";
        String columnMute = "mute";
        String columnSetTop = "set_top";
        String columnSetTopTime = "set_top_time";
        String columnDate = "local_date";
        String columnErrorInfo = "error_info";
    }
}
