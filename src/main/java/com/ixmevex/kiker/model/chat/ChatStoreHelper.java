/*
 * Stores chat conversations, messages and group members in the SQLite tables "conversation",
 * "message" and "group_member", and turns their rows back into Conversation, GroupConversation,
 * CustomMessage and GroupMember objects. Reads follow one path: a cursor row is copied into
 * ContentValues, then valueMapping or valueMappingConversation copies those onto the model object.
 * Writes build ContentValues and run insert, update or delete on the write database from
 * SqliteUtils. Each message and conversation has two ids: the row _id, called the key id, and a
 * string id kept in message_id or conversation_id. A message row points at its conversation
 * through conversation_keyid, and a conversation row points at its last message through
 * message_id.
 */
package com.ixmevex.kiker.model.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.store.database.SqliteUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.Conversation;
import com.dalromex.api.CustomMessage;
import com.dalromex.api.GroupConversation;
import com.dalromex.api.GroupMember;
import com.dalromex.api.LoginApi;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStoreHelper {

    /**
     * Created when the class loads and handed out by getInstance. Code inside the class also
     * reaches other methods through this instance, for example to look up a conversation's last
     * message.
     */
    private static ChatStoreHelper chatStoreHelper = new ChatStoreHelper();

    private static String TAG = "ChatStoreHelper";


    public static ChatStoreHelper getInstance() {
        return chatStoreHelper;
    }

    /**
     * A second lock, taken inside methods that are already synchronized on the instance. Those
     * methods therefore hold both the instance monitor and this object. The update and delete
     * methods that are not synchronized take neither lock.
     */
    Object locker = new Object();
    /**
     * Values for the send_status column. createNewMsg writes CREATE for the current account's own
     * messages, except tips and call logs, and writes DONE for every other message.
     */
    private static final String MESSAGE_SEND_STATUS_CREATE = "create";
    private static final String MESSAGE_SEND_STATUS_SENDING = "sending";
    private static final String MESSAGE_SEND_STATUS_UPLOADING = "uploading";
    private static final String MESSAGE_SEND_STATUS_DONE = "done";

    /**
     * Copies a message row's columns from ContentValues onto a message. Both createNewMsg, before
     * its insert, and parseMessageFromCuror, after a query, call it, so each must supply every key
     * read here.
     */
    private static void valueMapping(Message msg, ContentValues values) {
        msg.setToLanguage(values.getAsString("to_language"));
        msg.setBody(values.getAsString("json_data"));
        msg.setGlobalMsgId(values.getAsString("message_id"));
        msg.setChatType(values.getAsInteger("conversation_type"));
        msg.setSender(values.getAsString("sender_id"));
        msg.setKeyId(values.getAsInteger("_id"));
        msg.setConversationId(values.getAsInteger("conversation_keyid"));
        msg.setGlobalMsgTime(values.getAsString("local_date"));
        msg.setReceiver(values.getAsString("receiver_id"));
        msg.setStatus(values.getAsInteger("status"));
        msg.setErrorInfo(values.getAsString("error_info"));

        // isSender is worked out here rather than stored. The sender is compared with the
        // logged-in account's id, ignoring case, so both the sender and LoginApi.currentAccount
        // must be set.
        msg.setIsSender(msg.getSender().equalsIgnoreCase(LoginApi.currentAccount.getId()));
        // getAsInteger returns an Integer, and comparing it with 1 unboxes it. A missing
        // message_read key therefore throws NullPointerException. Any stored value other than 1
        // counts as unread.
        msg.setIsRead(values.getAsInteger("message_read")==1);
    }

    /**
     * Stores the chairman inside the conversation's json_data rather than in a column of its own.
     * The method reads the conversation by its string id, parses its JSON, sets "chairman", and
     * writes the whole JSON back. It returns the number of rows updated. It returns -1 when no
     * conversation has that id, when the database is null, or when an exception escapes.
     */
    public synchronized int updateConversationChairManById(String conversationId, String chairman) {
        Conversation conversation=getConversationById(conversationId);
        if (conversation != null ) {
            JSONObject jsonObject = new JSONObject();
            // With empty json_data, the method starts from an empty JSON object. If parsing fails,
            // the empty object is also kept, and writing it back leaves "chairman" as the only key
            // in json_data.
            if(!TextUtils.isEmpty(conversation.json)){
                try {
                    jsonObject=new JSONObject(conversation.json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            long res = -1;
            try {
                jsonObject.put("chairman",chairman);
                SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
                if (db != null) {
                    // setTransactionSuccessful runs even when the update threw and was caught.
                    // endTransaction therefore commits whatever was done, and res stays -1 in that
                    // case.
                    db.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("json_data",jsonObject.toString());
                    try {
                        res = db.update("conversation", values, "conversation_id=?", new String[]{"" + conversationId});
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } else {
                    Logger.i(TAG, "updateConversationChairManById db is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return (int) res;
        }
        return -1;
    }

    /**
     * Builds a conversation from its row values. It also pulls in the last message by looking up
     * the row's message_id string in the message table. The fields chairman and convProperties
     * come from the "chairman" and "Properties" keys of json_data.
     */
    private static void valueMappingConversation(Conversation conv, ContentValues values) {
        conv.setConversationId(values.getAsInteger("_id"));
        String json_data = values.getAsString("json_data");
        conv.json=json_data;
        if(!TextUtils.isEmpty(json_data)){
            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(json_data);
                // optString returns an empty string for a missing key. A JSON object without
                // "chairman" or "Properties" still sets both fields.
                conv.setChairMan(jsonObject.optString("chairman"));
                conv.setConvProperties(jsonObject.optString("Properties"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        conv.setTime(values.getAsString("local_date"));
        conv.setTopTime = values.getAsString("set_top_time");
        conv.setDraft(values.getAsString("content"));

        Message lastMsg = null;
        String msgUUID = values.getAsString("message_id");
        // The last message is found by its string message_id, not by its key id. That is why
        // updateMsgGlobalId and deleteMsgs rewrite conversation.message_id whenever the message it
        // names changes.
        if (!TextUtils.isEmpty(msgUUID)) {
            lastMsg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, msgUUID);
        }
        // When the row names no message, or the named message no longer exists, an empty
        // CustomMessage takes its place. Conversations built here therefore never have a null last
        // message.
        if (lastMsg == null) {
            lastMsg = new CustomMessage();
        }
        conv.setLastMessage(lastMsg);
        if (lastMsg != null) {
            conv.peerInfo = lastMsg.getPeerInfo();
        }
        conv.setMsgCount(values.getAsInteger("message_count"));

        // Unboxes the stored type, so the conversation_type key must be present. Type 2 is the
        // value parseConversationFromCuror uses to choose GroupConversation.
        int chattype = values.getAsInteger("conversation_type");
        String timelineId = values.getAsString("conversation_id");

        conv.setContactNumber(timelineId);
        conv.conversationType = chattype;
        // type 2 is a group conversation
        conv.setGroup(chattype == 2);
        String conversationTitle=values.getAsString("title");
        if (conv.isGroup()) {
            // This cast holds only because parseConversationFromCuror created a GroupConversation
            // for the same conversation_type value 2. A Conversation built any other way with type
            // 2 would throw ClassCastException here.
            GroupConversation groupConversation = (GroupConversation) conv;
            groupConversation.setGroupTopic(conversationTitle);
            groupConversation.setGroupID(timelineId);

        } else {
            // For one-to-one chats, the contact name is the stored title. When SPUtil.isAssistant
            // accepts the conversation id, the name is a fixed string resource instead.
            conv.setContactName(SPUtil.isAssistant(timelineId)?MessagingApi.mContext.getString(R.string.hoo_support):conversationTitle);
        }
        conv.setIconUrl(values.getAsString("icon_url"));
        // mute and set_top are stored as 0 or 1, and only 1 counts as true. Like the other
        // getAsInteger calls here, a missing key throws on unboxing.
        conv.isMute = values.getAsInteger("mute") == 1;
        conv.isTopUp = values.getAsInteger("set_top") == 1;
        conv.setUnreadCount(values.getAsInteger("unread_message_count"));
    }

    /**
     * Output format shared with dateFormat and parseDate. It formats in the device's default time
     * zone, so strings it produces are local times, accurate to the second.
     */
    static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Converts a UTC ISO-8601 timestamp with milliseconds and a trailing Z into the local
     * "yyyy-MM-dd HH:mm:ss" form stored in local_date. For example, on a device set to UTC+8, a
     * time part of 08:30:00.000Z comes out as 16:30:00.
     */
    public static String parseTimeStamp(String date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date gmtFormat = null;
        try {
            gmtFormat = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.i(TAG, "parse date error:" + date + ";==" + e.getLocalizedMessage());
            gmtFormat = new Date(System.currentTimeMillis());
        }
        String foramtstr = sf.format(gmtFormat);
        System.out.println(gmtFormat);

        return foramtstr;
    }

    /**
     * Local time, accurate to the second. Several messages created in the same second therefore
     * get the same local_date, which is why getMessages also sorts by _id.
     */
    private static String dateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Reverses dateFormat, giving epoch milliseconds. A string that cannot be parsed yields the
     * current time, so callers that sort by the result put such values last as the newest.
     */
    private static long parseDate(String dateValue) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0L;
        try {
            time = format.parse(dateValue).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            time = System.currentTimeMillis();
        }
        return time;
    }


    /**
     * Same as the full overload, with no message id, so a random UUID becomes the message's string
     * id.
     */
    public CustomMessage createNewMsg(String conversationId, String senderId, String receiverId, String body, int chattype, String error_info) {
        return createNewMsg(conversationId, senderId, receiverId, null, body, chattype, error_info);
    }

    /**
     * Records one message. The method parses the body into a message, builds the row, finds or
     * creates the conversation, inserts the row, updates the conversation's counters and last
     * message id, and broadcasts the message. It returns the message with its new key id. It
     * returns null when any step throws, for example when the body cannot be parsed.
     */
    public synchronized CustomMessage createNewMsg(String conversationId, String senderId, String receiverId, String messageID, String body, int chattype, String errorInfo) {

        try {
            // The concrete message type comes from parsing the body. message.getType() below then
            // decides the type column and whether the message counts as unread.
            CustomMessage message = MessagingApi.parseMessageInfo(body);
            message.setBody(body);

            boolean increaseConversation = true;
            ContentValues values = new ContentValues();
            values.put("conversation_type", "" + chattype);
            values.put("json_data", body);
            values.put("to_language", "");
            values.put("sender_id", senderId);
            // An empty or null messageID makes a random UUID the string id. Callers that pass a
            // server id keep it, so the row can later be found by that id.
            if (TextUtils.isEmpty(messageID)) {
                values.put("message_id", UUID.randomUUID().toString());
            } else {
                values.put("message_id", messageID);
            }
            // A placeholder so that valueMapping can unbox _id. It is removed before the insert,
            // so SQLite assigns the real row id.
            values.put("_id", -1);
            values.put("type", message.getType());
            values.put("local_date", dateFormat(new Date()));

            // strip the private marker from the receiver
            if (receiverId.endsWith("[private]")) {
                receiverId = receiverId.replace("[private]", "");
            }

            values.put("receiver_id", receiverId);
            values.put("error_info", errorInfo);
            // Branches on who sent the message. The current account's own messages, other than
            // tips and call logs, are stored as read with status 15 and send_status CREATE, and do
            // not raise the unread count. All other messages, including the account's own tips and
            // call logs, are stored unread with status 3 and DONE, and raise the unread count by
            // one.
            if (senderId.equals(LoginApi.currentAccount.getId())&&message.getType()!=CustomMessage.TYPE_TIPS&&message.getType()!=CustomMessage.TYPE_CALL_LOG) {
                values.put("message_read", 1);
                values.put("status", 15);
                values.put("send_status", MESSAGE_SEND_STATUS_CREATE);
                increaseConversation = false;
            } else {
                values.put("message_read", 0);
                values.put("status", 3);
                values.put("send_status", MESSAGE_SEND_STATUS_DONE);
            }
            values.put("conversation_id", conversationId);

            // Finds the conversation by its string id, or creates it. chattype 2 creates a group
            // conversation. If creation also fails, conversation stays null: the next line throws,
            // the catch below returns null, and no message row is written.
            Conversation conversation = getConversationById(conversationId);
            if (conversation == null) {
                int id = createConversationById(conversationId, chattype == 2);
                if (id > -1) {
                    conversation = getConversationById(conversationId);
                }
            }
            // Links the message row to the conversation's row _id. Queries and counters keyed by
            // conversation_keyid depend on this value.
            values.put("conversation_keyid", conversation.getConversationId());


            // Maps the values onto the message before the insert, so the message gets its sender,
            // read flag, status and isSender. Its key id is -1 until the insert result is set
            // below.
            ChatStoreHelper.valueMapping(message, values);
            values.remove("_id");

            // insertMsg returns -1 on failure. The message then keeps key id -1 and the
            // conversation is left unchanged, but the broadcast below still goes out.
            long messageId = insertMsg(values);
            message.setKeyId((int) messageId);
            if (messageId > -1) {
                increaseConversation(message, increaseConversation);
            }

            // Copies the conversation's flag, as text, onto the message before it is broadcast.
            message.secret = conversation.conversationFlag + "";

            MessagingApi.sendIncomingMsgBroadcast(message);

            return message;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, body + " insert custem new message error:" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Adds one membership row with the current local time. It returns the new row id, or -1 when
     * the database is null or the insert throws. Nothing here checks for an existing row for the
     * same conversation and user.
     */
    public synchronized long insertGroupMember(String conversationId, String userId) {
        synchronized (locker) {
            long id = -1;
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("conversation_id", conversationId);
                values.put("local_date", dateFormat(new Date()));
                values.put("user_id", userId);

                try {
                    // insertOrThrow raises SQLException instead of returning -1. The exception is
                    // caught, so id stays -1, and the transaction is still marked successful and
                    // ended.
                    id = db.insertOrThrow("group_member", null, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                Logger.i(TAG, "insertGroupMember db is null");
            }
            return id;
        }
    }

    /**
     * Inserts a prepared message row and returns its row id, or -1. It holds both locks, so two
     * calls through the same instance do not interleave.
     */
    private synchronized long insertMsg(ContentValues values) {
        synchronized (locker) {
            long id = -1;
            Logger.i(TAG, "insertMsg: " + values.toString());
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                db.beginTransaction();
                try {
                    id = db.insertOrThrow("message", null, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                Logger.i(TAG, "insertMsg db is null");
            }
            return id;
        }
    }

    /**
     * Looks up a conversation by its row _id. The int is concatenated into the SQL, so only digits
     * and a sign can reach the query. It returns the first matching row, or null when there is
     * none or the database is null.
     */
    public Conversation getConversationByKeyId(int conversationKeyId) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM conversation" + " where _id = '" + conversationKeyId + "'", null);
            // Each early return closes the cursor before leaving, so no path leaves it open.
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getConversationByKeyId cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }
            Logger.i(TAG, "getConversationByKeyId cursor   " + cursor.getCount());
            Conversation conversation = null;
            if (cursor.moveToFirst()) {
                conversation = parseConversationFromCuror(cursor);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return conversation;
        } else {
            Logger.i(TAG, "getConversationByKeyId db is null");
        }
        return null;
    }

    /**
     * Looks up a conversation by its string conversation_id, passed as a bound argument. It
     * returns the parsed first row, or null when there is none or the database is null.
     */
    public Conversation getConversationById(String conversionId) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM conversation where conversation_id = ?", new String[]{"" + conversionId});
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getConversationById cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }
            Conversation conversation = null;
            if (cursor.moveToFirst()) {
                conversation = parseConversationFromCuror(cursor);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return conversation;
        } else {
            Logger.i(TAG, "getConversationById db is null");
        }
        return null;
    }

    /**
     * Picks the object type from conversation_type: 2 gives a GroupConversation, anything else a
     * plain Conversation. Then it copies the columns valueMappingConversation needs into
     * ContentValues and lets that method fill the object.
     */
    private static Conversation parseConversationFromCuror(Cursor cursor) {
        Conversation conversation = new Conversation();
        ContentValues values = new ContentValues();
        int conversationType = cursor.getInt(cursor.getColumnIndex("conversation_type"));
        if (conversationType == 2) {
            conversation = new GroupConversation();
        }

        values.put("conversation_type", conversationType);
        values.put("json_data", cursor.getString(cursor.getColumnIndex("json_data")));
        values.put("title", cursor.getString(cursor.getColumnIndex("title")));
        values.put("icon_url", cursor.getString(cursor.getColumnIndex("icon_url")));

        // Only the last message's string id is read here. valueMappingConversation then runs a
        // second query to load that message.
        values.put("message_id", cursor.getString(cursor.getColumnIndex("message_id")));
        values.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));

        values.put("content", cursor.getString(cursor.getColumnIndex("content")));
        values.put("mute", cursor.getInt(cursor.getColumnIndex("mute")));

        values.put("local_date", cursor.getString(cursor.getColumnIndex("local_date")));
        values.put("set_top", cursor.getInt(cursor.getColumnIndex("set_top")));
        values.put("set_top_time", cursor.getString(cursor.getColumnIndex("set_top_time")));

        values.put("status", cursor.getInt(cursor.getColumnIndex("status")));
        values.put("error_info", cursor.getInt(cursor.getColumnIndex("error_info")));
        values.put("message_count", cursor.getInt(cursor.getColumnIndex("message_count")));
        values.put("conversation_id", cursor.getString(cursor.getColumnIndex("conversation_id")));
        values.put("unread_message_count", cursor.getInt(cursor.getColumnIndex("unread_message_count")));

        ChatStoreHelper.valueMappingConversation(conversation, values);

        return conversation;
    }

    /**
     * Keeps only the conversation id and the user id from a membership row.
     */
    private static GroupMember parseGroupMemberFromCuror(Cursor cursor) throws Exception {
        cursor.getString(cursor.getColumnIndex("json_data"));
        GroupMember member = new GroupMember();
        member.setGroupId(cursor.getString(cursor.getColumnIndex("conversation_id")));
        member.setMemberId(cursor.getString(cursor.getColumnIndex("user_id")));
        return member;
    }

    /**
     * The message object is created from the stored json_data, so its concrete type matches the
     * body. The row's columns are then copied into ContentValues, and valueMapping sets the stored
     * fields over it. It throws when the body cannot be parsed, and callers catch that.
     */
    private static CustomMessage parseMessageFromCuror(Cursor cursor) throws Exception {
        String jsonData = cursor.getString(cursor.getColumnIndex("json_data"));
        CustomMessage message = MessagingApi.parseMessageInfo(jsonData);

        ContentValues values = new ContentValues();
        values.put("conversation_type", cursor.getInt(cursor.getColumnIndex("conversation_type")));
        values.put("json_data", cursor.getString(cursor.getColumnIndex("json_data")));
        values.put("to_language", cursor.getString(cursor.getColumnIndex("to_language")));

        values.put("sender_id", cursor.getString(cursor.getColumnIndex("sender_id")));
        values.put("message_id", cursor.getString(cursor.getColumnIndex("message_id")));

        values.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
        values.put("content", cursor.getString(cursor.getColumnIndex("content")));
        values.put("type", cursor.getInt(cursor.getColumnIndex("type")));

        values.put("local_date", cursor.getString(cursor.getColumnIndex("local_date")));
        values.put("server_date", cursor.getString(cursor.getColumnIndex("server_date")));

        values.put("receiver_id", cursor.getString(cursor.getColumnIndex("receiver_id")));

        values.put("status", cursor.getInt(cursor.getColumnIndex("status")));
        values.put("error_info", cursor.getString(cursor.getColumnIndex("error_info")));
        values.put("message_read", cursor.getInt(cursor.getColumnIndex("message_read")));
        values.put("conversation_id", cursor.getString(cursor.getColumnIndex("conversation_id")));
        // conversation_keyid is the row _id of the owning conversation, which valueMapping stores
        // as the message's conversation id.
        values.put("conversation_keyid", cursor.getInt(cursor.getColumnIndex("conversation_keyid")));

        ChatStoreHelper.valueMapping(message, values);

        return message;
    }

    /**
     * Same as the three-argument form, with no title.
     */
    public int createConversationById(String conversationId, boolean isGroup) {
        return createConversationById(conversationId, isGroup, null);
    }

    /**
     * Returns the row _id of the conversation with this string id, creating the row when there is
     * none. It returns -1 for an empty id, a null database or a failed insert. The lookup and the
     * insert both run under both locks, so two calls on the same instance cannot both insert the
     * same id.
     */
    public synchronized int createConversationById(String conversationId, boolean isGroup, String conversationTitle) {
        synchronized (locker) {
            if (TextUtils.isEmpty(conversationId)) {
                return -1;
            }

            Conversation conversation = getConversationById(conversationId);
            if (conversation != null) {
                return conversation.getConversationId();
            }

            long id = -1;
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                db.beginTransaction();
                ContentValues values = new ContentValues();

                // A title is stored only for group conversations (type 2); one-to-one
                // conversations get type 1 and no title here. local_date is set to now, which
                // places a new conversation first in date order.
                if (isGroup) {
                    if (!TextUtils.isEmpty(conversationTitle)) {
                        values.put("title", conversationTitle);
                    }
                    values.put("conversation_type", 2);
                } else {
                    values.put("conversation_type", 1);
                }
                values.put("local_date", dateFormat(new Date()));
                values.put("conversation_id", conversationId);


                try {
                    id = db.insertOrThrow("conversation", null, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                db.setTransactionSuccessful();
                db.endTransaction();

            } else {
                Logger.i(TAG, "createConversationById db is null");
            }
            return (int) id;
        }
    }

    /**
     * Creates or refreshes a conversation from supplied data. An existing row gets its type,
     * unread count, json_data and local_date overwritten, matched by row _id, and its _id is
     * returned. A missing row is inserted with the title when one is given, and the new row id, or
     * -1, is returned. An empty id returns -1.
     */
    public synchronized int createCustomConversationById(String conversationId, int conversationType, String conversationTitle, String body, int unReadMssageCount, Date date) {
        synchronized (locker) {
            if (TextUtils.isEmpty(conversationId)) {
                return -1;
            }

            Conversation conversation = getConversationById(conversationId);
            if (conversation != null) {
                SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
                if (db != null) {
                    ContentValues values = new ContentValues();
                    // The type is stored as text, as in createNewMsg. valueMappingConversation
                    // reads it back through getAsInteger, which converts it to a number.
                    values.put("conversation_type", "" + conversationType);
                    values.put("unread_message_count", unReadMssageCount);
                    values.put("json_data", body);
                    values.put("local_date", dateFormat(date));


                    // Both branches after the update return the existing conversation's _id. The
                    // caller gets the same value whether or not the update changed a row.
                    int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + conversation.getConversationId()});
                    if (updateRows > -1) {
                        return conversation.getConversationId();
                    } else {
                        Logger.e(TAG, "createCustomConversationById failed not found,chatId=" + conversationId);
                    }
                } else {
                    Logger.i(TAG, "createCustomConversationById db is null,chatId=" + conversationId);
                }
                return conversation.getConversationId();
            }

            long id = -1;
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                if (!TextUtils.isEmpty(conversationTitle)) {
                    values.put("title", conversationTitle);
                }
                values.put("conversation_type", "" + conversationType);
                values.put("unread_message_count", unReadMssageCount);
                values.put("json_data", body);
                values.put("local_date", dateFormat(date));
                values.put("conversation_id", conversationId);


                try {
                    id = db.insertOrThrow("conversation", null, values);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                db.setTransactionSuccessful();
                db.endTransaction();

            } else {
                Logger.i(TAG, "createConversationById db is null");
            }
            return (int) id;
        }
    }

    /**
     * Sets error_info on a message row. It returns the message loaded before the update, with the
     * new error info set on it. It returns null when no message has this key id or the database is
     * null.
     */
    public Message updateMsgErrorInfo(int msgKeyId, String errorInfo) {

        Message msg = getMessageByKeyId(msgKeyId);
        if (msg != null) {
            msg.setErrorInfo(errorInfo);
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("error_info", errorInfo);
                int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
                if (updateRows > -1) {
                    return msg;
                } else {
                    Logger.e(TAG, "updateMsgErrorInfo failed not found,msgKeyId=" + msgKeyId);
                }
            } else {
                Logger.i(TAG, "updateMsgErrorInfo db is null,msgKeyId=" + msgKeyId);
            }
        }
        return null;
    }

    /**
     * Replaces a message's string id, for example after the server assigns one, and returns the
     * updated message object. The conversation's message_id is rewritten as well when the
     * conversation still names this message, so valueMappingConversation can still find it.
     */
    public Message updateMsgGlobalId(int msgKeyId, String globalMsgId) {

        Message msg = getMessageByKeyId(msgKeyId);
        if (msg != null) {
            // The conversation follows the new id only while this is still its last message (a
            // newer one may have come while this was sent).
            Conversation conv = getConversationByKeyId(msg.getConversationId());
            // When the conversation row cannot be found, the message is treated as the last one.
            // The follow-up update then matches no row.
            boolean last = conv == null || conv.getLastMessage().getKeyId() == msgKeyId;
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("message_id", globalMsgId);
                int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
                if (updateRows > -1) {
                    msg.setGlobalMsgId(globalMsgId);
                    if (last) {
                        updateConversationMsgId(msg);
                    }
                    return msg;
                } else {
                    Logger.e(TAG, "updateMsgGlobalId failed not found,msgKeyId=" + msgKeyId);
                }
            } else {
                Logger.i(TAG, "updateMsgGlobalId db is null,msgKeyId=" + msgKeyId);
            }
        }
        return null;
    }

    /**
     * Replaces the stored body. It returns a fresh read of the row, so the new body is parsed
     * again by parseMessageInfo and the returned object's type follows the new body.
     */
    public Message updateMsgBody(int msgKeyId, String body) {

        Message msg = getMessageByKeyId(msgKeyId);
        if (msg != null) {
            Log.i(TAG, "updateMsgBody: " + msg.getBody());
            msg.setBody(body);
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("json_data", body);
                int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
                if (updateRows > -1) {
                    return getMessageByKeyId(msgKeyId);
                } else {
                    Logger.e(TAG, "updateMsgBody failed not found,msgKeyId=" + msgKeyId);
                }
            } else {
                Logger.i(TAG, "updateMsgBody db is null,msgKeyId=" + msgKeyId);
            }
        }
        return null;
    }

    /**
     * Stores a translation in the to_language column and returns the row as read back after the
     * update.
     */
    public Message updateMsgTranslate(int msgKeyId, String trans) {

        Message msg = getMessageByKeyId(msgKeyId);
        if (msg != null) {
            Log.i(TAG, "updateMsgTranslate: " + trans);
            msg.setToLanguage(trans);
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("to_language", trans);
                int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
                if (updateRows > -1) {
                    return getMessageByKeyId(msgKeyId);
                } else {
                    Logger.e(TAG, "updateMsgTranslate failed not found,msgKeyId=" + msgKeyId);
                }
            } else {
                Logger.i(TAG, "updateMsgTranslate db is null,msgKeyId=" + msgKeyId);
            }
        }
        return null;
    }

    /**
     * Despite its name, convKeyId is matched against the string conversation_id, not the row _id.
     * The body is stored under "Properties" in json_data, keeping the other keys, and
     * valueMappingConversation reads it back as convProperties. Unlike the chairman update,
     * invalid stored JSON throws to the caller here.
     */
    public Conversation updateConversationBody(String convKeyId, String body) throws Exception {

        Conversation conversation = getConversationById(convKeyId);
        if (conversation != null) {
            Log.i(TAG, "updateConversationBody: " + body);
            JSONObject cvObj = new JSONObject();
            if (!TextUtils.isEmpty(conversation.json)) {
                cvObj = new JSONObject(conversation.json);
            }
            cvObj.put("Properties", body);
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("json_data", cvObj.toString());
                int updateRows = db.update("conversation", values, "conversation_id=?", new String[]{"" + convKeyId});
                if (updateRows > -1) {
                    return getConversationById(convKeyId);
                } else {
                    Logger.e(TAG, "updateConversationBody failed not found,convKeyId=" + convKeyId);
                }
            } else {
                Logger.i(TAG, "updateConversationBody db is null,convKeyId=" + convKeyId);
            }
        }
        return null;
    }

    /**
     * Points the conversation row, found by the message's conversation key id, at the message's
     * string id. From then on valueMappingConversation loads this message as the last message.
     */
    private void updateConversationMsgId(Message msg) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("message_id", msg.getGlobalMsgId());
            int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + msg.getConversationId()});
            if (updateRows <= -1) {
                Logger.e(TAG, "updateConversationMsgId failed not found,msgKeyId=" + msg.getKeyId());
            }
        } else {
            Logger.i(TAG, "updateConversationMsgId db is null,msgKeyId=" + msg.getKeyId());
        }
    }

    /**
     * Lowers the conversation's unread count by one and never lets it go below zero. For example,
     * 3 becomes 2, while 0 returns early and stays 0. The conversation row must exist, because
     * conv is used without a null check.
     */
    private void markReadMsgCountConversation(Message msg) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();

            Conversation conv = ChatStoreHelper.getInstance().getConversationByKeyId(msg.getConversationId());
            if(conv.getUnReadMsgCount()<=0){
                return;
            }
            values.put("unread_message_count", conv.getUnReadMsgCount() - 1);

            int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + msg.getConversationId()});
            if (updateRows <= -1) {
                Logger.e(TAG, "markReadMsgCountConversation failed not found,msgKeyId=" + msg.getKeyId());
            }
        } else {
            Logger.i(TAG, "markReadMsgCountConversation db is null,msgKeyId=" + msg.getKeyId());
        }
    }

    /**
     * Makes a newly inserted message the conversation's latest. It copies the message's local_date
     * and string id onto the row, adds one to message_count, and, when updateCount is set, adds
     * one to unread_message_count. For example, counts of 4 and 1 become 5 and 2 for an incoming
     * message, and 5 and 1 for an own message.
     */
    private synchronized void increaseConversation(CustomMessage msg, boolean updateCount) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();

            values.put("local_date", msg.getGlobalMsgTime());
            values.put("message_id", msg.getGlobalMsgId());

            // The counts are read and then written back in separate steps. This method is
            // synchronized, but other unsynchronized writers of the same row do not share its
            // lock.
            Conversation conv = ChatStoreHelper.getInstance().getConversationByKeyId(msg.getConversationId());
            values.put("message_count", conv.getMsgCount() + 1);
            if (updateCount) {
                values.put("unread_message_count", conv.getUnReadMsgCount() + 1);
            }

            int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + msg.getConversationId()});
            if (updateRows <= -1) {
                Logger.e(TAG, "increaseConversation failed not found,msgKeyId=" + msg.getKeyId());
            }
        } else {
            Logger.i(TAG, "increaseConversation db is null,msgKeyId=" + msg.getKeyId());
        }
    }

    /**
     * Moves every message with status 15, in all conversations, to status 2, and broadcasts a
     * change for each one. It returns the affected messages, already showing status 2.
     */
    public List<Message> markAllSendingMessagesToFailed() {

        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        // The list must be read before the update. Once the bulk update has run, no rows would
        // still match status 15.
        List<Message> sendingList = getMessagesByStatus(-1, 15);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("status", 2);
            int updateRows = db.update("message", values, "status=?", new String[]{"15"});
            if (updateRows > -1) {
                // update returns the number of rows changed, never a negative number. The loop
                // therefore runs whenever the database is available, even if the update changed
                // nothing.
                for (int i = 0; i < sendingList.size(); i++) {
                    sendingList.get(i).setStatus(2);
                    MessagingApi.sendMessageStatusChangeBroadcast(sendingList.get(i));
                }
            } else {
                Logger.e(TAG, "markAllSendingMessagesToFailed failed not found");
            }
        } else {
            Logger.i(TAG, "markAllSendingMessagesToFailed db is null");
        }
        return sendingList;
    }

    /**
     * Finds the messages in msg's conversation that have the same sender as msg and status 5 or 3.
     * Those inserted before msg are set to status 12. Statuses 5 and 3 are handled in two separate
     * passes through markFilterRead.
     */
    public void markAllSendingMessagesToRead(Message msg) throws Exception {

        List<Message> messages;
        messages = getMessagesBySent(msg.getConversationId(), 5, msg.getSender());
        markFilterRead(msg, messages);
        messages = getMessagesBySent(msg.getConversationId(), 3, msg.getSender());
        markFilterRead(msg, messages);
    }

    /**
     * Row key ids grow with each insert, so a smaller key id means an earlier message. For
     * example, with msg at key id 40, messages 38 and 41 in the list lead to only 38 being set to
     * status 12, stored and broadcast.
     */
    private void markFilterRead(Message msg, List<Message> messages) {

        if (messages != null) {

            for (int i = 0; i < messages.size(); i++) {
                Message msgTmp = messages.get(i);
                if (msgTmp.getKeyId() < msg.getKeyId()) {
                    msgTmp.setStatus(12);
                    updateMsgStatus(msgTmp.getKeyId(), 12);
                    MessagingApi.sendMessageStatusChangeBroadcast(msgTmp);
                }
            }

        } else {
            Logger.i(TAG, "markAllSendingMessagesToRead db is null");
        }
    }

    /**
     * Returns the membership row for one user in one conversation, or null when there is none.
     * When several rows match, deleteGroupMember runs once for each extra row. Its where clause
     * matches every row for that conversation and user, so all matching rows are deleted, while
     * the member parsed from the first row is still returned.
     */
    public GroupMember getGroupMembersByUserId(String conversationId, String userId) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        if (db != null) {
            GroupMember member = null;
            Cursor cursor = db.rawQuery("SELECT * FROM group_member WHERE conversation_id=? and user_id=?", new String[]{"" + conversationId, userId});
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getGroupMembersByUserId cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }
            int size = cursor.getCount();
            Logger.i(TAG, "getGroupMembersByUserId cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    member = ChatStoreHelper.parseGroupMemberFromCuror(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (size > 1) {
                    if (cursor.moveToNext()) {
                        do {
                            deleteGroupMember(conversationId, userId);
                        } while (cursor.moveToNext());
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return member;
        } else {
            Logger.i(TAG, "getGroupMembersByUserId db is null");
        }
        return null;
    }

    /**
     * Returns every member of a conversation as a list, which is never null and is empty when
     * nothing matches or the database is null. If a row fails to parse, the loop stops and the
     * members parsed so far are kept.
     */
    public List<GroupMember> getGroupMembersByConversationId(String conversationId) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<GroupMember> members = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM group_member WHERE conversation_id=?", new String[]{"" + conversationId});
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "geGroupMembersByConversationId cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return members;
            }

            if (cursor.moveToFirst()) {
                try {
                    do {
                        members.add(ChatStoreHelper.parseGroupMemberFromCuror(cursor));
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } else {
            Logger.i(TAG, "geGroupMembersByConversationId db is null");
        }
        return members;
    }


    /**
     * Messages of one conversation with the given status and sender, newest local_date first. The
     * list is never null; it is empty when nothing matches or the database is null.
     */
    public List<Message> getMessagesBySent(int keyConversationId, int status, String senderId) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<Message> messages = new ArrayList<Message>();

        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM message WHERE status=? AND conversation_keyid=? AND sender_id=? order by local_date desc", new String[]{"" + status, "" + keyConversationId, "" + senderId});
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessagesByStatus cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return messages;
            }
            Logger.i(TAG, "getMessagesByStatus cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        messages.add(ChatStoreHelper.parseMessageFromCuror(cursor));
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } else {
            Logger.i(TAG, "getMessagesByStatus db is null,status=" + status);
        }
        return messages;
    }

    /**
     * keyConversationId -1 means every conversation, with no ORDER BY, so the row order is
     * whatever SQLite returns. Any other value restricts the query to that conversation, sorted
     * newest local_date first.
     */
    public List<Message> getMessagesByStatus(int keyConversationId, int status) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<Message> messages = new ArrayList<>();

        if (db != null) {
            Cursor cursor;
            if (keyConversationId == -1) {
                cursor = db.rawQuery("SELECT * FROM message WHERE status=?", new String[]{"" + status});
            } else {
                cursor = db.rawQuery("SELECT * FROM message WHERE status=? AND conversation_keyid=? order by local_date desc", new String[]{"" + status, "" + keyConversationId});
            }

            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessagesByStatus cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return messages;
            }
            Logger.i(TAG, "getMessagesByStatus cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        messages.add(ChatStoreHelper.parseMessageFromCuror(cursor));
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } else {
            Logger.i(TAG, "getMessagesByStatus db is null,status=" + status);
        }
        return messages;
    }

    /**
     * Messages of one conversation with the given type column value, newest first. It returns an
     * empty list when nothing matches or on a null database.
     */
    public List<Message> getMessagesByType(int keyConversationId, int msgType) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<Message> messages = new ArrayList<Message>();

        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM message WHERE type=? and conversation_keyid=? order by local_date desc", new String[]{"" + msgType, "" + keyConversationId});
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessagesByType cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return messages;
            }
            Logger.i(TAG, "getMessagesByType cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        messages.add(ChatStoreHelper.parseMessageFromCuror(cursor));
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } else {
            Logger.i(TAG, "getMessagesByType db is msgType,status=" + msgType);
        }
        return messages;
    }


    /**
     * Sets only the row's message_read flag. The conversation's unread count is not changed here;
     * messageRead lowers it before calling this method.
     */
    public void markMsgRead(int msgKeyId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("message_read", 1);
            int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
            if (updateRows <= -1) {
                Logger.e(TAG, "markMsgRead failed not found,msgKeyId=" + msgKeyId);
            }
        } else {
            Logger.i(TAG, "markMsgRead db is null,msgKeyId=" + msgKeyId);
        }
    }

    /**
     * Changes only the status; both dates stay as they are.
     */
    public void updateMsgStatus(int msgKeyId, int status) {
        updateMsgStatus(msgKeyId, status, null, -1);
    }

    /**
     * Sets the status and can also move the message in time. A non-empty serverDate takes
     * precedence: it is converted from UTC ISO form to the local format. Otherwise a positive
     * localDate in epoch milliseconds is formatted. Either value is written to both local_date and
     * server_date, which changes where the message sorts in getMessages.
     */
    public void updateMsgStatus(int msgKeyId, int status, String serverDate, long localDate) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            if (!TextUtils.isEmpty(serverDate)) {
                String formatedDate = parseTimeStamp(serverDate);
                values.put("local_date", formatedDate);
                values.put("server_date", formatedDate);
            } else if (localDate > 0) {
                String formatedDate = dateFormat(new Date(localDate));
                values.put("local_date", formatedDate);
                values.put("server_date", formatedDate);
            }
            int updateRows = db.update("message", values, "_id=?", new String[]{"" + msgKeyId});
            if (updateRows <= -1) {
                Logger.e(TAG, "updateMsgStatus failed not found,msgKeyId=" + msgKeyId);
            }
        } else {
            Logger.i(TAG, "updateMsgStatus db is null,msgKeyId=" + msgKeyId);
        }
    }

    /**
     * Sets the message's status back to 15 and returns it. The returned object was loaded before
     * the update, so its status field still holds the old value.
     */
    public Message resendMsg(int msgKeyId) {
        Message msg = getMessageByKeyId(msgKeyId);
        if (msg != null) {
            updateMsgStatus(msgKeyId, 15);
        }
        return msg;
    }

    /**
     * Deletes the given messages by row _id, whatever conversation they belong to. It then points
     * the conversation at its newest remaining message. When no message remains, the
     * conversation's message_id is left unchanged.
     */
    public void deleteMsgs(int conversationKeyId, int[] msgKeyIds) {
        for (int i = 0; i < msgKeyIds.length; i++) {
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                db.delete("message", "_id = '" + msgKeyIds[i] + "'", null);
            } else {
                Logger.i(TAG, "deleteMsgs db is null");
            }
        }
        // The four-argument getMessages with key id -1 and limit 1 returns just the newest message
        // of the conversation.
        List<Message> lastMessages = getMessages(conversationKeyId, -1, 1, false);
        if (lastMessages != null && !lastMessages.isEmpty()) {
            updateConversationMsgId(lastMessages.get(0));
        }
    }

    public void deleteGroupMembers(String conversationId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.delete("group_member", "conversation_id = ?", new String[]{"" + conversationId});
        } else {
            Logger.i(TAG, "deleteGroupMember db is null");
        }
    }

    /**
     * Deletes every row for this conversation and user, however many there are.
     */
    public void deleteGroupMember(String conversationId, String userId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.delete("group_member", "conversation_id = ? and user_id = ?", new String[]{"" + conversationId, "" + userId});
        } else {
            Logger.i(TAG, "deleteGroupMember db is null");
        }
    }


    /**
     * Removes the message rows only. The conversation's message_count, unread count and message_id
     * are left as they were.
     */
    public void deleteAllMessages(int keyConversationId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.delete("message", "conversation_keyid = '" + keyConversationId + "'", null);
        } else {
            Logger.i(TAG, "deleteAllMessages db is null");
        }
    }

    public Message getMessageByKeyId(int msgKeyId) {
        return getMessageByKeyIdOrUUId(msgKeyId, null);
    }

    /**
     * Same as the two-argument form with flag 0.
     */
    public int getCountOfAllUnreadMsg(int restrict) {
        return getCountOfAllUnreadMsg(restrict, 0);

    }

    /**
     * Sums unread counts over the conversations returned by getAllConversations(). restrict -1
     * counts all of them, 2 counts only groups, and any other value counts one-to-one
     * conversations whose conversationFlag equals flag. For example, groups with 2 and 3 unread
     * and a one-to-one chat with 4 and flag 0 give 9 for -1, 5 for 2, and 4 for restrict 1 with
     * flag 0.
     */
    public int getCountOfAllUnreadMsg(int restrict, int flag) {
        int msgCount = 0;
        boolean restrictFlag = false;

        List<Conversation> conversations = getAllConversations();
        if (restrict == -1) {
            int size = conversations.size();
            for (int i = 0; i < size; i++) {
                Conversation con = conversations.get(i);
                msgCount = msgCount + con.getUnReadMsgCount();
            }
        } else {

            if (restrict == 2)
                restrictFlag = true;
            int size = conversations.size();
            for (int i = 0; i < size; i++) {
                Conversation con = conversations.get(i);

                if (con.isGroup() & restrictFlag) {
                    msgCount = msgCount + con.getUnReadMsgCount();
                } else if ((!con.isGroup() & !restrictFlag) && flag == con.conversationFlag) {

                    msgCount = msgCount + con.getUnReadMsgCount();
                }
            }
        }

        return msgCount;
    }

    /**
     * Loads one message. A non-empty msgUUID is used first and matched against message_id;
     * otherwise msgKeyId is matched against _id, and -1 returns null without running a query. Only
     * the first matching row is parsed. It returns null when nothing matches, the body cannot be
     * parsed, or the database is null.
     */
    public Message getMessageByKeyIdOrUUId(int msgKeyId, String msgUUID) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();

        if (db != null) {
            Cursor cursor;

            if (!TextUtils.isEmpty(msgUUID)) {
                cursor = db.rawQuery("SELECT * FROM message WHERE message_id=?", new String[]{"" + msgUUID});
            } else {
                if (msgKeyId == -1) {
                    return null;
                }
                cursor = db.rawQuery("SELECT * FROM message WHERE _id=?", new String[]{"" + msgKeyId});
            }

            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessageByKeyIdOrUUId cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }

            Message message = null;
            if (cursor.moveToFirst()) {
                try {
                    message = ChatStoreHelper.parseMessageFromCuror(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return message;
        } else {
            Logger.i(TAG, "getMessageByKeyIdOrUUId db is null,msgKeyId=" + msgKeyId + ",msgUUID=" + msgUUID);
        }
        return null;
    }

    /**
     * Returns up to the 100 newest messages of the conversation, ordered oldest first. It returns
     * an empty list when there are none, and null when the database is null.
     */
    public List<Message> getMessages(int conversationId, int msgKeyId, int nextOrPrevious) {
        Logger.e(TAG, "getMessages not call this method!!!");
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<Message> messages = new ArrayList<>();

        if (db != null) {

            Cursor cursor = db.rawQuery("SELECT * FROM message WHERE conversation_keyid=? order by local_date desc limit 100", new String[]{"" + conversationId});

            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessages cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return messages;
            }
            Logger.i(TAG, "getMessages cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        // The query returns rows newest first. Inserting each one at index 0
                        // reverses that, so the list ends oldest first.
                        messages.add(0, ChatStoreHelper.parseMessageFromCuror(cursor));
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return messages;

        } else {
            Logger.i(TAG, "getMessages db is null,conversationId=" + conversationId);
        }
        return null;
    }

    /**
     * Pages through a conversation. Without an anchor (msgKeyId -1), it returns the limit newest
     * messages, oldest first. With an anchor, hasRead true selects rows at or before the anchor
     * and false selects rows at or after it. The inner query keeps the limit highest (local_date,
     * _id) rows of that range, and the outer query sorts them ascending. The anchor row is part of
     * the range but is dropped in Java. With limit 20 and hasRead true, for example, the query
     * returns 20 rows including the anchor, and 19 are returned.
     */
    public List<Message> getMessages(int conversationId, int msgKeyId, int limit, boolean hasRead) {
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();
        List<Message> myMessages = new ArrayList<>();

        if (db != null) {
            Cursor cursor;
            if (msgKeyId != -1) {
                getMessageByKeyId(msgKeyId);

                // Times are kept to the second: within the anchor's second, _id tells the rows on
                // the anchor's side from those already shown.
                String sql = "select * from(select * from message where conversation_keyid = '" + conversationId + "' and local_date " + (hasRead ? "<=" : ">=") + " (select local_date from message where _id = '" + msgKeyId + "')" +
                        " and (local_date <> (select local_date from message where _id = ?) or _id " + (hasRead ? "<=" : ">=") + " ?) order by local_date" +
                        " desc, _id desc limit " + limit + ") order by local_date, _id";
                // Both ? placeholders take the anchor's key id: one for its local_date and one for
                // the _id tie-break. The conversation id and the limit are concatenated into the
                // SQL as numbers.
                cursor = db.rawQuery(sql, new String[]{"" + msgKeyId, "" + msgKeyId});
            } else {
                cursor = db.rawQuery("SELECT * FROM message WHERE conversation_keyid=? order by local_date desc, _id desc limit " + limit, new String[]{"" + conversationId});
            }


            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getMessages cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return myMessages;
            }
            Logger.i(TAG, "getMessages cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        Message msg = ChatStoreHelper.parseMessageFromCuror(cursor);
                        // Anchored results come back from SQL already in ascending order, so they
                        // are appended as read. Unanchored results come back newest first and are
                        // inserted at index 0 to reverse them.
                        if (msgKeyId != -1) {
                            if (msg != null) {
                                if (msg.getKeyId() != msgKeyId) {
                                    myMessages.add(msg);
                                }
                            }
                        } else {
                            myMessages.add(0, msg);
                        }
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } else {
            Logger.i(TAG, "getMessages db is null,conversationId=" + conversationId);
        }
        return myMessages;
    }


    /**
     * Leaves out conversations that have no message, no draft and type other than 3.
     */
    public List<Conversation> getAllConversations() {
        return getAllConversations(false);
    }

    /**
     * Loads every conversation row, newest local_date first, optionally leaving out empty ones. It
     * then moves pinned conversations to the front. It returns an empty list, not null, when
     * nothing is stored or the database is null.
     */
    public List<Conversation> getAllConversations(boolean fetchEmpty) {
        List<Conversation> conversations = new ArrayList<>();
        final SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getReadDb();

        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT * FROM conversation order by local_date desc", null);
            if (cursor == null || cursor.getCount() == 0) {
                Logger.i(TAG, "getAllConversations cursor is null");
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return conversations;
            }
            Logger.i(TAG, "getAllConversations cursor   " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Conversation conv = ChatStoreHelper.parseConversationFromCuror(cursor);

                    if (fetchEmpty) {
                        conversations.add(conv);
                    } else {
                        // A conversation is kept when its last message has a real key id, when its
                        // type is 3, or when it has a non-empty draft saved by saveDraft.
                        if ((conv.getLastMessage() != null && conv.getLastMessage().getKeyId() != -1) || conv.conversationType == 3|| !TextUtils.isEmpty(conv.getDraft())) {
                            conversations.add(conv);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } else {
            Logger.i(TAG, "getAllConversations db is null");
        }

        // Collections.sort is stable, and the comparator returns 0 whenever neither side is
        // pinned. Unpinned conversations therefore keep the local_date order from the query.
        Collections.sort(conversations, new Comparator<Conversation>() {

            @Override
            public int compare(Conversation conversation, Conversation conversation2) {
                if (conversation.isTopUp || conversation2.isTopUp) {
                    if (conversation.isTopUp) {
                        // A pinned conversation goes before an unpinned one that has no
                        // set_top_time. Once both have a set_top_time, the order follows that time
                        // alone, whichever side is pinned; setConversationTop also writes
                        // set_top_time when unpinning.
                        if (TextUtils.isEmpty(conversation2.setTopTime)) {
                            return -1;
                        }
                    } else {
                        if (TextUtils.isEmpty(conversation.setTopTime)) {
                            return 1;
                        }
                    }
                    // Passing conversation2's time first makes the order descending. For example,
                    // a pin set at 11:00 sorts before one set at 10:00, because the comparison
                    // gives a positive result and moves the earlier one back.
                    int dif = Long.compare(parseDate(conversation2.setTopTime), parseDate(conversation.setTopTime));

                    if (dif > 0) {
                        return 1;
                    } else if (dif < 0) {
                        return -1;
                    }
                    return dif;
                }
                return 0;
            }
        });
        return conversations;
    }

    /**
     * Deletes the conversation row by _id and then its messages by conversation_keyid. Membership
     * rows, which are keyed by the string conversation_id, are left for deleteGroupMembers.
     */
    public void deleteConversation(int conversationId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.delete("conversation", "_id = " + conversationId, null);
            deleteAllMessages(conversationId);
        } else {
            Logger.i(TAG, "deleteConversation db is null");
        }
    }


    /**
     * Pinning stamps set_top_time with the current time. Unpinning writes the conversation's own
     * local_date there instead, read back through parseDate, so an unreadable date becomes now.
     * The conversation row must exist when unpinning.
     */
    public void setConversationTop(int convKeyId, boolean top) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            if (top) {
                values.put("set_top_time", dateFormat(new Date()));
            } else {
                // conv is used without a null check, so unpinning a key id that has no row throws
                // NullPointerException.
                Conversation conv = getConversationByKeyId(convKeyId);
                values.put("set_top_time", dateFormat(new Date(parseDate(conv.getTime()))));
            }
            values.put("set_top", top ? 1 : 0);
            int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + convKeyId});
            if (updateRows <= -1) {
                Logger.e(TAG, "setConversationTop failed not found,conversationId=" + convKeyId);
            }
        } else {
            Logger.i(TAG, "setConversationTop db is null,conversationId=" + convKeyId);
        }
    }

    /**
     * Matched by the string conversation id, unlike setConversationTop, which uses the row _id.
     */
    public void setConversationMute(String chatId, boolean mute) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("mute", mute ? 1 : 0);
            int updateRows = db.update("conversation", values, "conversation_id=?", new String[]{"" + chatId});
            if (updateRows <= -1) {
                Logger.e(TAG, "setConversationMute failed not found,conversationId=" + chatId);
            }
        } else {
            Logger.i(TAG, "setConversationMute db is null,conversationId=" + chatId);
        }
    }

    /**
     * Clears the conversation's unread count, then sets message_read on each of its unread
     * messages. update returns a count that is never negative, so the second update runs whenever
     * the database is available.
     */
    public void conversationRead(int convKeyId) {
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("unread_message_count", 0);
            int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + convKeyId});
            if (updateRows > -1) {
                ContentValues values2 = new ContentValues();
                values2.put("message_read", 1);
                db.update("message", values2, "conversation_keyid=? and message_read=?", new String[]{"" + convKeyId, "0"});
            } else {
                Logger.e(TAG, "conversationRead failed not found,conversationId=" + convKeyId);
            }
        } else {
            Logger.i(TAG, "conversationRead db is null,conversationId=" + convKeyId);
        }
    }

    /**
     * Marks one message as read. The unread count is lowered only when the message exists and was
     * not yet read. This check uses the object loaded before markMsgRead sets the flag, so calling
     * this twice for the same message lowers the count only once. Status 12 is written even when
     * the message is missing, and then matches no row.
     */
    public Message messageRead(int convKeyId, int msgKeyId) {
        Message message = getMessageByKeyId(msgKeyId);
        if (message != null && !message.isRead()) {
            markReadMsgCountConversation(message);
        }

        updateMsgStatus(msgKeyId, 12);
        markMsgRead(msgKeyId);

        if (message != null) {
            message.setStatus(12);
        }
        return message;
    }

    /**
     * Stores draft text in the content column. A non-empty draft keeps the conversation in
     * getAllConversations even when it has no messages. It returns the number of rows updated,
     * which is 0 when no row has this key id, or -1 when the database is null.
     */
    public synchronized int saveDraft(int convKeyId, String text) {
        synchronized (locker) {
            SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("content", text);
                int updateRows = db.update("conversation", values, "_id=?", new String[]{"" + convKeyId});
                if (updateRows > -1) {
                    return updateRows;
                } else {
                    Logger.e(TAG, "saveDraft failed not found,conversationId=" + convKeyId);
                }
            } else {
                Logger.i(TAG, "saveDraft db is null,conversationId=" + convKeyId);
            }
            return -1;
        }
    }

    /**
     * Ensures a conversation row exists, then sets its title and icon. When the update does not
     * return -1, a local broadcast is sent carrying chatId under Constants.DATA_KEY, so listeners
     * can refresh. It returns the number of rows updated, or -1.
     */
    public synchronized int updateConversationInfo(String chatId, String conversationTile, String iconUrl) {

        // Creates the row as a one-to-one conversation when it is missing. That path stores no
        // title, so the title comes only from the update below; an existing group row keeps its
        // type.
        createConversationById(chatId, false, conversationTile);

        long id = -1;
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("title", conversationTile);
            values.put("icon_url", iconUrl);
            try {
                id = db.update("conversation", values, "conversation_id=?", new String[]{"" + chatId});
            } catch (SQLException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            if (id > -1) {
                Intent intent = new Intent("com.ultralinked.voip.convInfochanged");
                Bundle bundle = new Bundle();
                bundle.putString(Constants.DATA_KEY, chatId);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(intent);
            }
        } else {
            Logger.i(TAG, "updateConversationTopicById db is null");
        }

        return (int) id;
    }

    /**
     * Sets the title and resets local_date to now. The conversation therefore moves to the front
     * of getAllConversations' date order, below pinned ones.
     */
    public synchronized int updateConversationTopicById(String chatId, String conversationTile) {
        long id = -1;
        SQLiteDatabase db = SqliteUtils.getInstance(MessagingApi.mContext).getWriteDb();
        if (db != null) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("title", conversationTile);
            values.put("local_date", dateFormat(new Date()));
            try {
                id = db.update("conversation", values, "conversation_id=?", new String[]{"" + chatId});
            } catch (SQLException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            Logger.i(TAG, "updateConversationTopicById db is null");
        }

        return (int) id;
    }

    /**
     * Sends again each message stored with status 15 that the current account sent, newest first,
     * through MessagingApi.reSendMsg.
     */
    public void reSendAllFailedMsg() {

        List<Message> sendFailedList = getMessagesByStatus(-1, 15);

        if (sendFailedList != null && !sendFailedList.isEmpty()) {
            Collections.sort(sendFailedList, new Comparator<Message>() {
                @Override
                public int compare(Message message, Message message2) {
                    String message1Time = message.getGlobalMsgTime();
                    String message2Time = message2.getGlobalMsgTime();
                    if (!TextUtils.isEmpty(message1Time)
                            && !TextUtils.isEmpty(message2Time)) {
                        // local_date strings have a fixed width and zero padding, so comparing
                        // them as text gives the same result as comparing them in time order. A
                        // pair where either time is empty compares as equal.
                        return message1Time.compareTo(message2Time);
                    }
                    return 0;
                }
            });
            if (!sendFailedList.isEmpty()) {
                // The list is sorted oldest first, so walking it backwards sends the newest
                // message first.
                for (int i = sendFailedList.size() - 1; i >= 0; i--) {
                    Message message = sendFailedList.get(i);
                    if (message.isSender()) {
                        MessagingApi.reSendMsg(message.getConversationId(), message.getKeyId(),true);
                    }
                }
            }
        }
    }

}
