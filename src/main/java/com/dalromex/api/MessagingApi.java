package com.dalromex.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.MessageFactory;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.model.chat.XmppConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import io.rong.imlib.RongIMClient;

/**
 * Entry point of the messaging layer: set-up, message body parsing, files and the local
 * broadcasts the chat screens listen to. The work is done by the IMessageConvertFactory
 * (MessageFactory: local store + IM connection).
 */
public class MessagingApi {
    /** Extra EXTRA_MESSAGE: the Message whose status changed. */
    public static final String EVENT_MESSAGE_STATUS_CHANGED = "com.dalromex.api.messageStatusChanged";
    /** Extra EXTRA_MESSAGE: the FileMessage whose transfer progressed (getFileCurSize). */
    public static final String EVENT_MESSAGE_PROGRESS_CHANGED = "com.dalromex.api.messageProgressChanged";
    /** Extra EXTRA_MESSAGE: a message just stored (sent or received). */
    public static final String EVENT_INCOMING_MESSAGE = "com.dalromex.api.incomingMessage";
    /** Extra EXTRA_CONVERSATION_ID: the group whose members changed. */
    public static final String EVENT_GROUP_MEMBER_CHANGED = "com.dalromex.api.groupMemberChanged";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";

    public static Context mContext;
    public static String DOWNLOAD_DIRECTORY;
    public static String UPLOAD_DIRECTORY;
    static IMessageConvertFactory factory;

    /** Sets up the local side only; the IM connection is made by LoginApi.login. */
    public static void init(Context context) {
        mContext = context;
        File root = new File(context.getFilesDir(), "im");
        DOWNLOAD_DIRECTORY = new File(root, "download").getPath();
        UPLOAD_DIRECTORY = new File(root, "upload").getPath();
        new File(DOWNLOAD_DIRECTORY).mkdirs();
        new File(UPLOAD_DIRECTORY).mkdirs();
        factory = new MessageFactory();
        factory.initSDK();
        XmppConnection.getInstance();
        LoginApi.currentAccount = LoginApi.restoreAccount();
        applyServerInfo();
        // marks messages left "sending" by the last run as failed
        factory.im_version();
    }

    /** The messaging back end, for the chat screens (conversations, messages, unread counts). */
    public static IMessageConvertFactory getFactory() {
        return factory;
    }

    /** Makes sure an account is there to send as, and points the IM client at the relay. */
    public static void checkLoginStatus() {
        if (LoginApi.currentAccount == null) {
            Account saved = LoginApi.restoreAccount();
            // a blank account reloads itself from the signed-in user (Account.getId)
            LoginApi.currentAccount = saved != null ? saved : new Account();
        }
        applyServerInfo();
    }

    public static boolean isLogin() {
        return factory != null && factory.isLogin();
    }

    /** The IM relay: ConfigApi (1, 2) if set, else the app's backend. Read at each connect. */
    static void applyServerInfo() {
        String url = ConfigApi.getConfig(1, 2);
        if (TextUtils.isEmpty(url)) {
            url = "http://" + Constants.SERVER_HOST + ":" + Constants.SERVER_PORT;
        }
        RongIMClient.setServerInfo(url, url);
    }

    /** Maps a message body to its class by the type code (or, without one, by messageType). */
    public static CustomMessage parseMessageInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            String tag = obj.optString("messageType");
            int type = obj.optInt("type", "TipsMessage".equals(tag) ? CustomMessage.TYPE_TIPS : -1);
            CustomMessage msg;
            switch (type) {
                case CustomMessage.TYPE_TEXT:
                    msg = new TextMessage();
                    break;
                case CustomMessage.TYPE_IMAGE:
                    msg = new ImageMessage();
                    break;
                case CustomMessage.TYPE_VOICE:
                    msg = new VoiceMessage();
                    break;
                case CustomMessage.TYPE_SHARE_LINK:
                    msg = new ShareLinkMessage();
                    break;
                case CustomMessage.TYPE_GIFT:
                    msg = new GiftMessage();
                    break;
                default:
                    msg = EventMessage.TAG.equals(tag) ? new EventMessage() : new CustomMessage();
            }
            msg.type = type;
            msg.parseData(obj);
            msg.setBody(json);
            return msg;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void sendMessageStatusChangeBroadcast(Message message) {
        broadcast(EVENT_MESSAGE_STATUS_CHANGED, message);
    }

    public static void sendMessageProgressChangeBroadcast(FileMessage message) {
        broadcast(EVENT_MESSAGE_PROGRESS_CHANGED, message);
    }

    public static void sendIncomingMsgBroadcast(Message message) {
        broadcast(EVENT_INCOMING_MESSAGE, message);
    }

    public static void sendGroupMemberBroadcast(String groupId) {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(EVENT_GROUP_MEMBER_CHANGED).putExtra(EXTRA_CONVERSATION_ID, groupId));
        }
    }

    private static void broadcast(String action, Message message) {
        if (mContext != null && message != null) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action).putExtra(EXTRA_MESSAGE, message));
        }
    }

    public static void reSendMsg(int conversationKeyId, int messageKeyId, boolean isVideo) {
        factory.reSendMsg(conversationKeyId, messageKeyId, isVideo);
    }

    public static boolean sizeCheck(File file) {
        return file != null && file.length() > 0 && file.length() <= Constants.MAX_FILE_SEND_LIMITED_SIZE;
    }

    /** Copies the file into UPLOAD_DIRECTORY under the same name; returns the source on failure. */
    public static File copyFile2UploadDirectory(File file) {
        File target = new File(UPLOAD_DIRECTORY, file.getName());
        if (target.getAbsolutePath().equals(file.getAbsolutePath())) {
            return file;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        }
    }

    /** Hex MD5 of the file, or null if it cannot be read. */
    public static String calculateMD54File(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void updateConversationInfo(String conversationId, String name, String iconUrl) {
        factory.updateConversationInfo(conversationId, name, iconUrl);
    }

    /**
     * Stores a local call log (type 14) in the conversation: action is "cancel_call",
     * "reject_call", "miss_call" or "hangup_call"; callType 1 is video.
     */
    public static void insertVoipCallLogMessage(String conversationId, String fromId, String toId, int seconds, int callType, String action, int chatType, boolean isGroup) {
        try {
            JSONObject data = new JSONObject().put("action", action).put("duration", seconds)
                    .put("callType", callType).put("from", fromId).put("to", toId);
            String json = CustomMessage.getFormatMessageJson("VoipCallMessage", data, CustomMessage.TYPE_CALL_LOG, null);
            factory.insertCustomMessage(conversationId, fromId, toId, json, isGroup ? 2 : chatType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The stored conversation with this peer, or a new unsaved one (stored by its first message). */
    public static Conversation getConversation(String userId) {
        Conversation conversation = ChatStoreHelper.getInstance().getConversationById(userId);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setContactNumber(userId);
        }
        return conversation;
    }
}
