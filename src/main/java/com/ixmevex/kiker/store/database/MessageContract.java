/*
 * Describes the message table for the content layer: its content URI and list and item MIME types
 * under the base URI, its table name, and the column list used to create it. MessageColumn gives
 * each column name, so the SQL and the code that reads or writes rows share one spelling.
 */
package com.ixmevex.kiker.store.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface MessageContract extends BaseContract {
    String PATH_MESSAGE = "message";
    Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGE).build();

    String CONTENT_TYPE = "vnd.android.cursor.dir/com.ixmevex.kiker.contacts/" + PATH_MESSAGE;
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.ixmevex.kiker.contacts/" + PATH_MESSAGE;
    String TABLE_NAME = PATH_MESSAGE;
    /**
     * A column list in parentheses that ends in a semicolon, so it completes a statement placed
     * after the table name. message_id must be present and unique. type and conversation_keyid
     * default to -1 and message_read to 0. server_date may not be null and takes the device's
     * local time when an insert leaves it out.
     */
    String TABLE_COLUMNS = " ( "
            + MessageColumn._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + MessageColumn.columnMessageId + " TEXT UNIQUE NOT NULL , "
            + MessageColumn.columnConversationId + " TEXT , "
            + MessageColumn.columnSenderId + " TEXT ,"
            + MessageColumn.columnReceiverId + " TEXT ,"
            + MessageColumn.columnContent + " TEXT , "
            + MessageColumn.columnMessageType + " integer default -1, "
            + MessageColumn.columnConversationType + " TEXT , "
            + MessageColumn.columnStatus + " TEXT , "
            + MessageColumn.columnSendStatus + " TEXT , "
            + MessageColumn.columnJsonData + " TEXT , "
            + MessageColumn.columnTranslateData + " TEXT ,"
            + MessageColumn.columnIsRead + " integer default 0, "
            + MessageColumn.columnDate + " TimeStamp, "
            + MessageColumn.columnConversationKeyId + " integer default -1, "
            + MessageColumn.columnServerDate + " TimeStamp not null default (datetime('now', 'localtime')), "
            + MessageColumn.columnErrorInfo + " TEXT );";

    /**
     * Column names used by TABLE_COLUMNS and by code that reads or writes message rows; _ID comes
     * from BaseColumns and is the autoincrement key.
     */
    interface MessageColumn extends BaseColumns {
        String columnMessageId = "message_id";               // 消息主键
        String columnConversationId = "conversation_id";     // 会话Id
        String columnConversationKeyId = "conversation_keyid";

        String columnSenderId = "sender_id";                 // 发送者Id
        String columnReceiverId = "receiver_id";             // 接收者Id
        String columnConversationType = "conversation_type"; // 会话类型
        String columnStatus = "status";                      // 消息状态
        String columnSendStatus = "send_status";             // 消息发送状态
        String columnIsRead = "message_read";                // 0：未读 1：已读
        String columnJsonData = "json_data";                 // 消息结构体json串(包含所有)
        String columnTranslateData = "to_language";          // 消息翻译的数据json串
        String columnErrorInfo = "error_info";              //消息发送错误原因，0-手动删除
        String columnDate = "local_date";               // 本地时间
        String columnServerDate = "server_date";                   // 消息入库时间

        String columnMessageType = "type";                   // 消息类型
        String columnContent = "content";                 // kiker 消息,消息展示用
    }
}
