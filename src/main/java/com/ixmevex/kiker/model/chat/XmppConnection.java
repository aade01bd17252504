/*
 * Connects the app's chat layer to the RongIM client through one singleton created when the class
 * loads. Outgoing JSON messages are parsed into local message objects, turned into Rong text,
 * gift, voice or image content and sent. The local message id rides in the Rong extra field, so
 * send callbacks can update the stored record's status, global id or upload progress. Incoming
 * Rong messages arrive through a listener registered in the constructor, are turned back into the
 * app's JSON form, stored once per global id, and used to fill in conversation names and icons.
 * Connection status changes drive logout, forced reconnect or call-model setup, and sends only go
 * through once Rong reports CONNECTED.
 */
package com.ixmevex.kiker.model.chat;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.common.MessageFactory;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.Conversation;
import com.dalromex.api.CustomMessage;
import com.dalromex.api.FileMessage;
import com.dalromex.api.GiftMessage;
import com.dalromex.api.GroupConversation;
import com.dalromex.api.LoginApi;
import com.dalromex.api.MessagingApi;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * xmpp 连接处理类
 */
public class XmppConnection {

    // 聊天服务的地址
    public static String SERVER_HOST = "203.0.113.10";
    public static String SERVER_NAME = "ul";

    /**
     * Prepended to every target id sent to Rong and to the sender's own id in attached user info;
     * incoming target and sender ids have it removed again.
     */
    public static final String IM_PRFEX = "JSB_AFF_";

    // 端口号
    public static int SERVER_PORT = 5221;

    public static boolean IM_ENCRYPT = false;

    private static String TAG = "XmppConnection";

    /**
     * Built during class initialisation, so the constructor's Rong listeners are registered once,
     * the first time this class is used.
     */
    private static XmppConnection xmppConnection = new XmppConnection();

    /**
     * Created lazily by getThreadHandler; stays null until that method first runs.
     */
    private Handler mWorkerHandler;

    public static String SystemTag = "system";

    private static String getUserIdFromGroupJid(String groupOwnerJid) {
        int index = groupOwnerJid.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        String jid = groupOwnerJid.substring(index + 1);
        if (jid.startsWith("phone") || jid.startsWith("call")) {
            return getUserIdFromGroupJid(groupOwnerJid.substring(0, index));
        } else {
            // The order of the replacements matters: "_uc_call" must go before "_call", or
            // "123_uc_call" would end up as "123_uc".
            jid = jid.replace("_uc_call", "");
            jid = jid.replace("_call", "");
            jid = jid.replace("_uc@ul", "");
            return jid;
        }
    }

    private static String getGroupId(String groupOwnerJid) {
        int index = groupOwnerJid.lastIndexOf("@conference." + SERVER_NAME);
        if (index == -1) {
            return null;
        }
        return groupOwnerJid.substring(0, index);
    }

    /**
     * Cuts a trailing "_uc@" + SERVER_NAME by length alone, without checking that it is present:
     * "123_uc@ul" gives "123". An input shorter than the suffix makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String getId(String groupOwnerJid) {
        String end = "_uc@" + SERVER_NAME;
        return groupOwnerJid.substring(0, groupOwnerJid.length() - end.length());
    }

    private static String getJid(String id) {
        return id + "_uc";
    }

    /**
     * "123" becomes "123_uc@ul"; the catch returns null if building the string throws.
     */
    private static String getJidWithDomain(String id) {
        try {
            return getJid(id) + "@" + SERVER_NAME;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getGroupJidWithDomain(String groupId) {
        return getGroupId(groupId) + "/" + currentUserId() + "_uc_call";
    }

    private static String getGroupJid(String groupId) {
        return groupId + "@conference." + SERVER_NAME;
    }

    /**
     * Reads LoginApi.currentAccount, so a logged-in account object must exist; a null account
     * throws NullPointerException.
     */
    private static String currentUserId() {
        return LoginApi.currentAccount.getId();
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Creates one HandlerThread named "IMConnectHandler" on the first call and reuses its Handler
     * afterwards. The null check is not synchronized, so the first call must come from a single
     * thread.
     */
    private Handler getThreadHandler() {
        if (mWorkerHandler == null) {
            HandlerThread ht = new HandlerThread("IMConnectHandler");
            ht.start();
            mWorkerHandler = new Handler(ht.getLooper());
        }
        return mWorkerHandler;
    }

    private XmppConnection() {
        // Rong reports connection changes here. A blocked user, a wrong token and a kick by
        // another client all log out with a reason code: 9 for blocked, 5 for a wrong token, and
        // the default 3 for the kick.
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
                Logger.i(TAG, "Rong IM login status onChanged =" + connectionStatus.getMessage());
                if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED ||
                        connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT ||
                        connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
                    int type = 3;
                    if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED) {
                        type = 9;
                    } else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT) {
                        type = 5;
                    }
                    App.getInstance().logout(App.getInstance(), type);
                } else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.TIMEOUT) {
                    // A timeout forces a new connect with the stored token. The force flag skips
                    // login's early return for an already-authenticated client.
                    login(LoginApi.currentAccount.imToken, LoginApi.currentAccount.password, true);
                } else if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    // Call setup runs on every change to CONNECTED, including after a reconnect.
                    CallModel.getInstance().init();
                }
            }
        });
        RongIMClient.getInstance();
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(io.rong.imlib.model.Message message, int left, boolean hasPackage, boolean offline) {
                Logger.i(TAG, " Rong new message onReceived:" + message.toString());
                // Every received message, offline ones included, goes to insertNewLocalMsg; left,
                // hasPackage and offline are not read.
                insertNewLocalMsg(message);
                return true;
            }
        });
    }

    private HashMap<String, String> newRoomIds = new HashMap<>();

    /**
     * Stores a new "private-chat-<random UUID>" key mapped to userId in newRoomIds; the generated
     * id is not returned.
     */
    public void createRoom(String userId, String roomId) {
        String newRoomId = "private-chat-" + UUID.randomUUID().toString();
        newRoomIds.put(newRoomId, userId);
    }

    /**
     * Group sends take the same path as single sends, with isGroup set to true.
     */
    public void sendGroupMessage(String groupId, String id, String msg) {
        sendCustomMessage(groupId, id, msg, true);
    }

    /**
     * Returns early for a null message or chat type 2. Otherwise it looks up the conversation by
     * the message's conversation key and strips a "[private]" marker from its contact id. A
     * missing conversation makes getContactId throw NullPointerException.
     */
    public void sendMessageAck(com.dalromex.api.Message msg, String extra) {
        if (msg == null) {
            return;
        }
        if (msg.getChatType() == 2) {
            return;
        }
        String jid = ChatStoreHelper.getInstance().getConversationByKeyId(msg.getConversationId()).getContactId();
        if (jid.endsWith("[private]")) {
            jid = jid.replace("[private]", "");
        }
    }

    public void sendSingleMessage(String jid, String id, String msg) {
        sendCustomMessage(jid, id, msg, false);
    }

    /**
     * 发送消息
     *
     * @param jid
     * @param id  消息ID
     * @param msg
     */
    public void sendCustomMessage(String jid, String id, String msg, boolean isGroup) {
        // 如果尚未认证过
        if (!isAuthenticated()) {
            // When Rong is not CONNECTED, the message is marked failed at once rather than queued.
            // A login starts only if LoginApi.isConnecting is false, so repeated sends during a
            // pending connect do not start extra logins.
            Log.i(TAG, "uesr not login yet.");
            markFailedMsg(id);
            if (!LoginApi.isConnecting) {
                login(LoginApi.currentAccount.imToken, LoginApi.currentAccount.password);
            }
            return;
        }
        try {
            // The msg argument is the message's JSON body. parseMessageInfo chooses the
            // CustomMessage subclass that the casts below depend on, so TYPE_TEXT must yield a
            // TextMessage.
            CustomMessage localMsg = MessagingApi.parseMessageInfo(msg);
            localMsg.setBody(msg);
            localMsg.setIsSender(true);
            // Every branch addresses the Rong message as a PRIVATE conversation to IM_PRFEX + jid,
            // so jid "42" is sent to "JSB_AFF_42".
            io.rong.imlib.model.Conversation.ConversationType conversationType = io.rong.imlib.model.Conversation.ConversationType.PRIVATE;
            io.rong.imlib.model.Message rongMessage = null;
            if (localMsg.getCustomMsgType() == CustomMessage.TYPE_TEXT) {
                rongMessage = io.rong.imlib.model.Message.obtain(IM_PRFEX + jid, conversationType, TextMessage.obtain(((com.dalromex.api.TextMessage)localMsg).getText()));
            } else if (localMsg.getCustomMsgType() == CustomMessage.TYPE_GIFT) {
                rongMessage = io.rong.imlib.model.Message.obtain(IM_PRFEX + jid, conversationType, RongGiftMessage.obtain(((GiftMessage)localMsg).getContent()));
            } else if (localMsg.getCustomMsgType() == CustomMessage.TYPE_VOICE) {
                com.dalromex.api.VoiceMessage voiceMessage = (com.dalromex.api.VoiceMessage) localMsg;
                rongMessage = io.rong.imlib.model.Message.obtain(IM_PRFEX + jid, conversationType, io.rong.message.VoiceMessage.obtain(Uri.parse("file://" + voiceMessage.getFilePath(MessagingApi.mContext)), voiceMessage.getDuration()));
            } else if (localMsg.getCustomMsgType() == CustomMessage.TYPE_IMAGE) {
                com.dalromex.api.ImageMessage imageMessage = (com.dalromex.api.ImageMessage) localMsg;
                Uri thumb = Uri.parse("file://" + imageMessage.getThumbPath());
                Uri local = Uri.parse("file://" + imageMessage.getFilePath(MessagingApi.mContext));
                rongMessage = io.rong.imlib.model.Message.obtain(IM_PRFEX + jid, conversationType, ImageMessage.obtain(thumb, local));
            }
            // Types other than text, gift, voice and image return here and leave the stored status
            // unchanged.
            if (rongMessage == null) {
                Logger.i(TAG, "can not match msg type.");
                return;
            }
            // Any exception in this block, including a null user from SPUtil, is printed in the
            // catch below, which marks the message failed.
            com.ixmevex.kiker.entity.UserInfo lastUserInfo = SPUtil.getUserInfo();
            Uri icon = null;
            if (lastUserInfo.getIcon_url() != null) {
                icon = Uri.parse(lastUserInfo.getIcon_url());
            }
            UserInfo userInfo = new UserInfo(IM_PRFEX  + lastUserInfo.getId(), lastUserInfo.getNickname(), icon);
            rongMessage.getContent().setUserInfo(userInfo);
            // Every callback below reads this id back with getExtra to find the stored record.
            rongMessage.setExtra(id);
            // Images go through sendMediaMessage, which reports upload progress; voice uses plain
            // sendMessage. A FileMessage that is neither image nor voice reaches no send call.
            if (localMsg instanceof FileMessage) {
                if (localMsg instanceof com.dalromex.api.ImageMessage) {
                    RongIMClient.getInstance().sendMediaMessage(rongMessage, null, null, new IRongCallback.ISendMediaMessageCallback() {
                        @Override
                        public void onProgress(io.rong.imlib.model.Message message, int progress) {
                            String extra = message.getExtra();
                            // Progress is a percentage, which updateLocalMsgProgress turns into a
                            // byte count.
                            updateLocalMsgProgress(extra, progress);
                        }

                        @Override
                        public void onCanceled(io.rong.imlib.model.Message message) {
                            Logger.i(TAG, "RONG send custom message onCanceled ;message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }

                        @Override
                        public void onAttached(io.rong.imlib.model.Message message) {
                            Logger.i(TAG, "RONG send image message onAttached" + message.toString());
                        }

                        @Override
                        public void onSuccess(io.rong.imlib.model.Message message) {
                            Logger.i(TAG, "RONG send image message onSuccess " + message.toString());
                            String extra = message.getExtra();
                            // On success the stored row takes Rong's UId as its global id.
                            updateLocalMsgStatus(extra, message.getUId());
                        }

                        @Override
                        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                            Logger.i(TAG, "RONG send custom message onError " + errorCode.getMessage() + ";message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }
                    });
                } else if (localMsg instanceof com.dalromex.api.VoiceMessage) {
                    RongIMClient.getInstance().sendMessage(rongMessage, null, null, new IRongCallback.ISendMessageCallback() {
                        @Override
                        public void onAttached(io.rong.imlib.model.Message message) {
                            Logger.i(TAG, "RONG send custom message onAttached" + message.toString());
                        }

                        @Override
                        public void onSuccess(io.rong.imlib.model.Message message) {
                            Logger.i(TAG, "RONG send custom message onSuccess " + message.toString());
                            String extra = message.getExtra();
                            updateLocalMsgStatus(extra, message.getUId());
                        }

                        @Override
                        public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                            Logger.i(TAG, "RONG send custom message onError " + errorCode.getMessage() + ";message=" + message.toString());
                            markFailedMsg(message.getExtra());
                        }
                    });
                }

            } else {
                RongIMClient.getInstance().sendMessage(rongMessage, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(io.rong.imlib.model.Message message) {
                        Logger.i(TAG, "RONG send custom message onAttached" + message.toString());
                    }

                    @Override
                    public void onSuccess(io.rong.imlib.model.Message message) {
                        Logger.i(TAG, "RONG send custom message onSuccess " + message.toString());
                        String extra = message.getExtra();
                        updateLocalMsgStatus(extra, message.getUId());
                    }

                    @Override
                    public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                        Logger.i(TAG, "RONG send custom message onError " + errorCode.getMessage() + ";message=" + message.toString());
                        markFailedMsg(message.getExtra());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            markFailedMsg(id);
        }
    }

    /**
     * Marks a file message as fully transferred by setting its current size to its total, then
     * broadcasts a status change; a missing row is only logged. The cast assumes the stored row is
     * a FileMessage.
     */
    private void updateLocalFileMsgDone(String id) {
        AsyncTaskUtils.doAsync((() -> {
            FileMessage msg = (FileMessage) ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, id);
            if (msg != null) {
                msg.setFileCurSize(msg.getTotalFileSize());
                MessagingApi.sendMessageStatusChangeBroadcast(msg);
            } else {
                Logger.i(TAG, "can not find the file message for update progres:" + id);
            }
            return msg;
        }), (msg) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "updateLocalFileMsgDone:" + Log.getStackTraceString(error));
        });
    }

    /**
     * Turns a percentage into a size: a total of 2000 at 45 percent gives 2000 * 45 * 1.0 / 100 =
     * 900. The 1.f makes the division floating point before the int cast, but the total * process
     * product is still computed in int first.
     */
    private void updateLocalMsgProgress(String id, int process) {
        AsyncTaskUtils.doAsync((() -> {
            FileMessage msg = (FileMessage) ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, id);
            if (msg != null) {
                msg.setFileCurSize((int)(msg.getTotalFileSize() * process * 1.f / 100));
                MessagingApi.sendMessageProgressChangeBroadcast(msg);
            } else {
                Logger.i(TAG, "can not find the file message for update progres:" + id);
            }
            return msg;
        }), (msg) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "updateLocalMsgProgress:" + Log.getStackTraceString(error));
        });
    }

    /**
     * Finds the stored message by the local id from the extra field. Status 12 is left as it is,
     * and any other status becomes 3. The global id is saved in the store and on the object before
     * the broadcast, so listeners see the new id. If no row matches, the null dereference reaches
     * the error callback and is only logged.
     */
    private void updateLocalMsgStatus(String id, String globalId) {
        AsyncTaskUtils.doAsync((() -> {
            com.dalromex.api.Message msg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, id);
            if (msg.getStatus() != 12) {
                ChatStoreHelper.getInstance().updateMsgStatus(msg.getKeyId(), 3);
                msg.setStatus(3);
            }
            ChatStoreHelper.getInstance().updateMsgGlobalId(msg.getKeyId(), globalId);
            msg.setGlobalMsgId(globalId);
            MessagingApi.sendMessageStatusChangeBroadcast(msg);
            return msg;
        }), (msg) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "updateMsgError:" + Log.getStackTraceString(error));
        });
    }

    /**
     * Sets status 2 in the store and on the object, then broadcasts 500 ms later through a
     * MessageStatusTask on a new Timer instead of at once. As in updateLocalMsgStatus, a missing
     * row ends in the logged error path.
     */
    private void markFailedMsg(String id) {
        AsyncTaskUtils.doAsync((() -> {
            com.dalromex.api.Message msg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, id);
            ChatStoreHelper.getInstance().updateMsgStatus(msg.getKeyId(), 2);
            msg.setStatus(2);
            java.util.Timer timer = new java.util.Timer();
            timer.schedule(new MessageStatusTask(this, msg), 500);
            return msg;
        }), (msg) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "markFailedMsg:" + Log.getStackTraceString(error));
        });
    }

    private String getUUId() {
        return UUID.randomUUID().toString();
    }

    public void sendBroadcast(String broadMsg, String time, int chatType) {
    }

    /**
     * Only logs, and only when MessageFactory's cancel-ping flag is set.
     */
    public void doPing() {
        if (MessageFactory.isCancelPing()) {
            Log.i(TAG, "ping Manager is isCancelPing true.");
        }
    }

    /**
     * 关闭连接
     */
    public void closeConnection() {
        closeConnection(false);
    }

    /**
     * Always sets the cancel-ping flag that doPing checks. The Rong logout runs only when
     * clearVcard is true, so the no-argument overload leaves the Rong session in place.
     */
    public void closeConnection(boolean clearVcard) {
        MessageFactory.setCancelPing(true);
        if (clearVcard) {
            RongIMClient.getInstance().logout();
        }
        Log.i("XmppConnection", "关闭连接");
    }

    public boolean checkConnection() {
        return true;
    }

    /**
     * Only an exact CONNECTED status counts; CONNECTING and every other state return false.
     */
    public boolean isAuthenticated() {
        return RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    public void login(String account, String password) {
        login(account, password, false);
    }

    /**
     * The account argument goes to RongIMClient.connect as the token, and callers in this class
     * pass currentAccount.imToken. An existing connection ends the call unless force is set, and a
     * connect already in progress always does. Broadcast code 1 goes out before connecting, 2 on
     * success, and 8 on error or when this method throws.
     */
    public void login(String account, String password, boolean force) {
        try {
            Log.i(TAG, "call xmpp login");
            if (isAuthenticated()) {
                // The empty forced branch falls through to the CONNECTING check and a new connect.
                if (force) {

                } else {
                    Logger.i(TAG, "the connect already isAuthenticated");
                    return;
                }
            }
            if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING) {
                Logger.i(TAG, "the connect is connecting return");
                return;
            }
            LoginApi.sendLoginStatusBroadcast(1);
            Logger.i(TAG, "call im login======>" + account);
            RongIMClient.connect(account, new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String userid) {
                    Logger.i(TAG, "Rong IM login sucssess =" + userid);
                    // Both connect callbacks clear LoginApi.isConnecting, so sendCustomMessage can
                    // start a login again.
                    LoginApi.isConnecting = false;
                    LoginApi.sendLoginStatusBroadcast(2);
                }

                @Override
                public void onError(RongIMClient.ConnectionErrorCode e) {
                    Logger.i(TAG, "Rong IM login onError =" + e.name());
                    LoginApi.isConnecting = false;
                    LoginApi.sendLoginStatusBroadcast(8);
                }

                @Override
                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus status) {
                    Logger.i(TAG, "Rong IM login onDatabaseOpened =" + status.name());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "**************login error ********************" + e.getLocalizedMessage());
            LoginApi.isConnecting = false;
            LoginApi.sendLoginStatusBroadcast(8);
        }
    }

    private void sendPresence() {
    }

    public void registerGroup(String groupId) {
    }

    public void inviteToGroup(String jid, String groupId) {
    }

    public void exitGroup(String groupId) {
    }

    public void kickGroup(String groupId, String userId) {
    }

    public void checkGroupMember(String groupId) {
    }

    /**
     * Reads the whole file with a single read call into a buffer sized from file.length(). If that
     * call returns fewer bytes, say 4096 of 10000, it throws IOException rather than reading
     * again. The stream is closed in finally on both paths.
     */
    private byte[] getFileBytes(File file) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            int bytes = (int) file.length();
            byte[] buffer = new byte[bytes];
            int readBytes = bis.read(buffer);
            if (readBytes != buffer.length) {
                throw new IOException("Entire file not read");
            }
            return buffer;
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
    }

    /**
     * Turns an incoming Rong message into the app's JSON body, stores it once, and updates the
     * conversation's display name and icon.
     */
    private void insertNewLocalMsg(io.rong.imlib.model.Message message) {
        AsyncTaskUtils.doAsync((() -> {
            // replace removes every occurrence of the prefix, so "JSB_AFF_42" becomes "42". The
            // stripped target id is the key used for the conversation below.
            String session = message.getTargetId().replace(IM_PRFEX, "");
            String sendId = message.getSenderUserId().replace(IM_PRFEX, "");
            String uid = LoginApi.currentAccount.getId();
            String globalId = message.getUId();
            long time = message.getSentTime();
            io.rong.imlib.model.MessageContent content = message.getContent();
            String msg = null;
            if (content instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) content;
                String extra = textMessage.getExtra();
                com.dalromex.api.Message.Options options = new com.dalromex.api.Message.Options();
                // The whole extra string is kept as options.cmd only when the extra is JSON whose
                // "cmd" is "GOLIVE_userlike_send". Invalid JSON is logged, and the text is still
                // stored without it.
                if (!TextUtils.isEmpty(extra)) {
                    Logger.i(TAG, "extra msg info:" + extra);
                    try {
                        JSONObject extraJson = new JSONObject(extra);
                        if ("GOLIVE_userlike_send".equals(extraJson.optString("cmd"))) {
                            options.cmd = extra;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e(TAG, "parseExtraMsgError:" + Log.getStackTraceString(e));
                    }
                }
                msg = com.dalromex.api.TextMessage.getTextJson(textMessage.getContent(), options);
            } else if (content instanceof RongGiftMessage) {
                RongGiftMessage giftMessage = (RongGiftMessage) content;
                com.dalromex.api.Message.Options options = new com.dalromex.api.Message.Options();
                msg = GiftMessage.getGiftInfoJson(giftMessage.getContent(), options);
            } else if (content instanceof io.rong.message.VoiceMessage) {
                io.rong.message.VoiceMessage voiceMessage = (io.rong.message.VoiceMessage)content;
                // The Rong voice URI's path is stored as the file path, together with a newly
                // generated voice file name.
                Uri uri = voiceMessage.getUri();
                int duration = voiceMessage.getDuration();
                String path = uri.getPath();
                String name = FileUtils.getVoiceFileName();
                msg = com.dalromex.api.VoiceMessage.getVoiceInfoJson(path, duration, name, null);
            } else if (content instanceof ImageMessage) {
                ImageMessage imageMessage = (ImageMessage) content;
                // The file path falls back to the thumbnail URI when Rong has no local copy, and a
                // missing name falls back to a generated photo file name. Width and height come
                // from BitmapUtils.getImgInfo, and optInt gives 0 when a key is absent.
                Uri uri = imageMessage.getLocalPath();
                if (uri == null) {
                    uri = imageMessage.getThumUri();
                }
                String path = uri.getPath();
                String name = imageMessage.getName();
                if (name == null) {
                    name = FileUtils.getPhotoFileName();
                }
                JSONObject json = BitmapUtils.getImgInfo(path);
                msg = com.dalromex.api.ImageMessage.getImageInfoJson(imageMessage.getMediaUrl().toString(), name, path, json.optInt("w"), json.optInt("h"), imageMessage.getThumUri().getPath(), null);
            }
            // The lookup by global id comes first, so a redelivered message with the same UId is
            // not stored twice; new rows are created with type 1.
            com.dalromex.api.Message localMsg = ChatStoreHelper.getInstance().getMessageByKeyIdOrUUId(-1, globalId);
            if (localMsg == null) {
                localMsg = ChatStoreHelper.getInstance().createNewMsg(session, sendId, uid, globalId, msg, 1, null);
            }
            if (localMsg != null) {
                // New and existing rows both get status 3 and the sender's sent time, and images
                // are then accepted.
                ChatStoreHelper.getInstance().updateMsgStatus(localMsg.getKeyId(), 3, null, time);
                if (localMsg instanceof com.dalromex.api.ImageMessage) {
                    ((com.dalromex.api.ImageMessage) localMsg).accept();
                }
            }
            Conversation conversation =  ChatStoreHelper.getInstance().getConversationById(session);
            // Assistant sessions get the localized support name only while the stored name is
            // empty; their icon is left null.
            if (SPUtil.isAssistant(session)) {
                if (TextUtils.isEmpty(conversation.getContactName())) {
                    updateConversation(session, MessagingApi.mContext.getString(R.string.hoo_support), null);
                }
            } else {
                if (TextUtils.isEmpty(conversation.getContactName())) {
                    io.rong.imlib.model.UserInfo userInfo = content.getUserInfo();
                    String name = null;
                    String icon = null;
                    boolean handled = false;
                    // Sender info carried in the content is used only when both name and icon are
                    // non-empty. Otherwise the profile is fetched from the server and applied in
                    // its callback, which skips the update when the call fails.
                    if (userInfo != null) {
                        name = userInfo.getName();
                        if (userInfo.getPortraitUri() != null) {
                            icon = userInfo.getPortraitUri().toString();
                        }
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(icon)) {
                            handled = true;
                            updateConversation(session, name, icon);
                        }
                    }
                    if (!handled){
                        ApiManager.getInstance().viewUserProfile(MessagingApi.mContext, sendId, (callback) -> {
                            if (callback.success) {
                                Gson gson = new Gson();
                                com.ixmevex.kiker.entity.UserInfo profile = gson.fromJson(callback.data.toString(), com.ixmevex.kiker.entity.UserInfo.class);
                                updateConversation(session, profile.getNickname(), profile.getIcon_url());
                            }
                        });
                    }
                } else {
                    io.rong.imlib.model.UserInfo userInfo = content.getUserInfo();
                    if (userInfo != null) {
                        String name = userInfo.getName();
                        String icon = null;
                        if (userInfo.getPortraitUri() != null){
                            icon = userInfo.getPortraitUri().toString();
                        }
                        // When a name is already stored, an update happens if the incoming name
                        // differs (a null name counts as different) or if a non-empty icon differs
                        // from the stored one. An empty incoming icon never causes an update on
                        // its own.
                        if (!conversation.getContactName().equals(name) || (!TextUtils.isEmpty(icon) && !icon.equals(conversation.getIconUrl()))) {
                            updateConversation(session, name, icon);
                        }
                    }
                }
            }
            // The result callback ignores this value, and any exception in the block, such as a
            // null conversation, goes to the error callback.
            return localMsg;
        }),(msg) -> {
        }, (error) -> {
            error.printStackTrace();
            Logger.e(TAG, "insertNewLocalMsgError:" + Log.getStackTraceString(error));
        });
    }

    private void updateConversation(String session, String name, String icon) {
        ChatStoreHelper.getInstance().updateConversationInfo(session, name, icon);
    }

    /**
     * Records a group membership event as a type 2 tips message whose JSON looks like {"action":
     * type, "data": {"inviter": opCode, "members": [{"name": member}]}, "messageType":
     * "TipsMessage"}. The inviter key is left out when opCode is empty.
     */
    private void chatGroupTipsMessage(String groupId, String groupName, String member, String opCode, String type) {
        // For a member already known, a tip is stored only when the conversation is created here,
        // or when the topic changes on a conversation with no messages. An unchanged or empty
        // group name produces no update and no broadcast.
        if (ChatStoreHelper.getInstance().getGroupMembersByUserId(groupId, member) != null) {
            Conversation conversation = ChatStoreHelper.getInstance().getConversationById(groupId);
            if (conversation == null) {
                ChatStoreHelper.getInstance().createConversationById(groupId, true, groupName);
                JSONObject json = new JSONObject();

                try {
                    json.put("action", type);
                    JSONObject data = new JSONObject();
                    if (!TextUtils.isEmpty(opCode)) {
                        data.put("inviter", opCode);
                    }

                    JSONArray array = new JSONArray();
                    JSONObject obj = new JSONObject();
                    obj.put("name", member);
                    array.put(obj);
                    data.put("members", array);
                    json.put("data", data);
                    json.put("messageType", "TipsMessage");
                } catch (JSONException e) {
                    // On a JSONException the keys added so far remain, and that partial JSON is
                    // still stored.
                    e.printStackTrace();
                }
                ChatStoreHelper.getInstance().createNewMsg(groupId, opCode, member, null, json.toString(), 2, null);
                MessagingApi.sendGroupMemberBroadcast(groupId);
            } else if (!TextUtils.isEmpty(groupName) && !groupName.equals(((GroupConversation) conversation).getGroupTopic())) {
                ChatStoreHelper.getInstance().updateConversationTopicById(groupId, groupName);
                if (conversation.getMsgCount() == 0) {
                    JSONObject newMsg = new JSONObject();

                    try {
                        newMsg.put("action", type);
                        JSONObject data = new JSONObject();
                        if (!TextUtils.isEmpty(opCode)) {
                            data.put("inviter", opCode);
                        }

                        JSONArray array = new JSONArray();
                        JSONObject obj = new JSONObject();
                        obj.put("name", member);
                        array.put(obj);
                        data.put("members", array);
                        newMsg.put("data", data);
                        newMsg.put("messageType", "TipsMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ChatStoreHelper.getInstance().createNewMsg(groupId, opCode, member, null, newMsg.toString(), 2, null);
                }

                MessagingApi.sendGroupMemberBroadcast(groupId);
            }
        } else {
            // For an unknown member, the member is inserted and the conversation is created or its
            // topic refreshed. A tip and a broadcast always follow.
            ChatStoreHelper.getInstance().insertGroupMember(groupId, member);
            Conversation conversation = ChatStoreHelper.getInstance().getConversationById(groupId);
            if (conversation == null) {
                ChatStoreHelper.getInstance().createConversationById(groupId, true, groupName);
            } else if (!TextUtils.isEmpty(groupName) && !groupName.equals(((GroupConversation)conversation).getGroupTopic())) {
                ChatStoreHelper.getInstance().updateConversationTopicById(groupId, groupName);
            }

            JSONObject newMsg = new JSONObject();

            try {
                newMsg.put("action", type);
                JSONObject data = new JSONObject();
                if (!TextUtils.isEmpty(opCode)) {
                    data.put("inviter", opCode);
                }

                JSONArray array = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("name", member);
                array.put(obj);
                data.put("members", array);
                newMsg.put("data", data);
                newMsg.put("messageType", "TipsMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ChatStoreHelper.getInstance().createNewMsg(groupId, opCode, member, null, newMsg.toString(), 2, null);
            MessagingApi.sendGroupMemberBroadcast(groupId);
        }
    }

    /**
     * Checks certificates against the platform's default trust store.
     */
    final static class MyTrustManager implements X509TrustManager {
        /**
         * Builds a TrustManagerFactory with the platform default algorithm and a null KeyStore,
         * which selects the system's default certificates, and returns the first X509TrustManager
         * it offers. Setup errors are rethrown as CertificateException, so callers see one
         * exception type.
         */
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        /**
         * The Socket and SSLEngine overloads share X509ExtendedTrustManager's signatures, but this
         * class implements only X509TrustManager, so here they are plain methods. Each prints a
         * trace and passes to the default manager's two-argument check, without using the socket
         * or engine.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            System.out.println("MyTrustManager: checkClientTrusted");
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            System.out.println("MyTrustManager: checkClientTrusted");
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Each check builds a new default trust manager, so the factory lookup runs on every
            // call.
            System.out.println("MyTrustManager: checkClientTrusted");
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("MyTrustManager: checkServerTrusted");
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, so no issuers are advertised, even though the checks defer
            // to the default manager.
            System.out.println("MyTrustManager: getAcceptedIssuers");
            return new X509Certificate[0];
        }
    }

    /**
     * Logs the host and returns whatever HttpsURLConnection's default verifier decides for it.
     */
    final static class NullHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Returns the instance built at class initialisation, with no lazy creation or locking.
     */
    public static XmppConnection getInstance() {
        return xmppConnection;
    }

}
