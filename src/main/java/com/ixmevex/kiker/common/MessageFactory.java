/*
 * Implements the messaging API's IMessageConvertFactory by sending each call either to
 * ChatStoreHelper, the local store of conversations and messages, or to XmppConnection for network
 * sends, group actions, acks and pings, with CallModel taking call control. Store changes that
 * views must see are followed by MessagingApi status or progress broadcasts. Network work and some
 * store work is posted to one lazily created background HandlerThread, so those tasks run one at a
 * time in posting order, and disconnect() empties that queue before closing the connection. Static
 * fields shared by all instances hold the worker handler and the ping loop state: startPing()
 * reschedules itself every 10 seconds until setCancelPing(true) removes the pending task.
 * initSDK() sets up push and the RongIMClient SDK, while LoginXmpp() and relogin() log in with the
 * account's imToken and password.
 */
package com.ixmevex.kiker.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.ixmevex.kiker.common.download.MessageFileDownloadManager;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.model.chat.RongGiftMessage;
import com.ixmevex.kiker.model.chat.XmppConnection;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.Logger;
import com.dalromex.api.Account;
import com.dalromex.api.Conversation;
import com.dalromex.api.CustomMessage;
import com.dalromex.api.FileMessage;
import com.dalromex.api.GroupConversation;
import com.dalromex.api.GroupMember;
import com.dalromex.api.IMessageConvertFactory;
import com.dalromex.api.LoginApi;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.NetRtcXMPPCallbackImpl;
import com.dalromex.api.UploadProgressListener;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory implements IMessageConvertFactory {
    private static String TAG = "MessageFactory";

    @Override
    public void initSDK() {
        // The push config with FCM enabled is set on RongPushClient first, then the SDK is
        // initialised with the app context and a key chosen by ApiManager.isProduct().
        PushConfig config = new PushConfig.Builder().enableFCM(true).build();
        RongPushClient.setPushConfig(config);
        String key;
        if (ApiManager.isProduct()) {
            key = "YOUR_RONG_APP_KEY_PRODUCT";
        } else {
            key = "YOUR_RONG_APP_KEY_TEST";
        }
        RongIMClient.init(MessagingApi.mContext, key);
        try {
            // Registers the gift message type with RongIMClient; if the annotation is missing the
            // exception is only printed and initSDK still returns normally.
            RongIMClient.registerMessageType(RongGiftMessage.class);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String im_version() {
        // Besides returning the fixed version string, this schedules a pass 2 seconds later on the
        // worker thread that marks every message still in a sending state as failed; a
        // disconnect() within those 2 seconds removes it.
        getThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatStoreHelper.getInstance().markAllSendingMessagesToFailed();
            }
        }, 2000);
        return "0.0.1";
    }

    @Override
    public List<Conversation> searchConversations(String key) {
        return null;
    }

    @Override
    public List<Message> searchMessageListOfConversationByKeyword(Conversation conv, String keyword) {

        return null;
    }

    @Override
    public void deleteAllConversationMessages() {
        // Each stored conversation is deleted through deleteConversation, one call per
        // conversation, on the caller's thread.
        for (Conversation conv : ChatStoreHelper.getInstance().getAllConversations()) {
            ChatStoreHelper.getInstance().deleteConversation(conv.getConversationId());
        }
    }

    @Override
    public List<Conversation> getConversations(int start, int limit) {
        return ChatStoreHelper.getInstance().getAllConversations();
    }

    @Override
    public List<Conversation> getAllConversationsByType(int type) {
        List<Conversation> result = new ArrayList<Conversation>();

        // Type 2 selects group conversations and any other value selects the non-group ones, so
        // type 1 and type 0 give the same list.
        boolean isGroup = type == 2;

        List<Conversation> list = ChatStoreHelper.getInstance().getAllConversations(true);
        for (Conversation conv : list) {
            if (isGroup) {
                if (conv.isGroup()) {
                    result.add(conv);
                }
            } else {
                if (!conv.isGroup()) {
                    result.add(conv);
                }
            }
        }
        return result;
    }

    @Override
    public List<Conversation> getAllConversationsByFlag(int type, boolean isShow) {
        ArrayList<Conversation> result = new ArrayList<Conversation>();
        String flag = Conversation.getFlagStr(type);
        // An unknown flag type, for which getFlagStr is empty, yields an empty list.
        if (TextUtils.isEmpty(flag)) {
            Logger.i(TAG, "the props not exsit,type is " + type);
            return result;
        }
        return null;
    }

    @Override
    public List<Message> getMessages(int conversationId, int firstMessageId, int limit) {
        return ChatStoreHelper.getInstance().getMessages(conversationId, firstMessageId, limit);
    }

    @Override
    public List<Message> getMessagesByType(int conversationId, int type) {
        return ChatStoreHelper.getInstance().getMessagesByType(conversationId, type);
    }

    @Override
    public void deleteOneMessage(int conversationId, int messageId) {
        ChatStoreHelper.getInstance().deleteMsgs(conversationId, new int[]{messageId});
    }

    @Override
    public void reSendMsg(final int oldMsgId, final int msgId, boolean isVideo1) {
        // Runs on the worker thread: resendMsg(msgId) returns the stored message (null means
        // nothing happens), its status change is broadcast, and the conversation is then found
        // with oldMsgId as a key id; if none is found the work stops after the broadcast.
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Message resendMessage = ChatStoreHelper.getInstance().resendMsg(msgId);
                if (resendMessage != null) {
                    MessagingApi.sendMessageStatusChangeBroadcast(resendMessage);
                    Conversation conversation = ChatStoreHelper.getInstance().getConversationByKeyId(oldMsgId);
                    if (conversation == null) {
                        return;
                    }
                    // File messages go to the group ID for group conversations or the contact
                    // number otherwise, with the conversation type passed on so type 2 sends as a
                    // group message; other messages send their body straight through XMPP.
                    if (resendMessage instanceof FileMessage) {
                        FileMessage fileMessage = (FileMessage) resendMessage;
                        File file = new File(fileMessage.getFilePath(MessagingApi.mContext));
                        sendFileMsg(conversation.isGroup() ? ((GroupConversation) conversation).getGroupID() : conversation.getContactNumber(), fileMessage, file, conversation.conversationType);
                    } else {
                        XmppConnection.getInstance().sendCustomMessage(conversation.getContactNumber(), resendMessage.getGlobalMsgId(), resendMessage.getBody(), conversation.isGroup());
                    }
                }
            }
        });
    }

    @Override
    public Message getMessageById(int messageId, boolean isPaser) {
        return ChatStoreHelper.getInstance().getMessageByKeyId(messageId);
    }

    @Override
    public void deleteAllMessages(int conversationId) {
        ChatStoreHelper.getInstance().deleteAllMessages(conversationId);
    }

    @Override
    public void deleteMultipleMessages(int conversationId, int[] messageIdIntArray, int length) {
        ChatStoreHelper.getInstance().deleteMsgs(conversationId, messageIdIntArray);
    }

    @Override
    public void sendCustomBroadcast(final String conversationId, final String body, final int authorityLevel) {
        // Deferred to the worker thread, and dropped silently if MessagingApi reports no login
        // when the task runs, not when this method is called.
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (MessagingApi.isLogin()) {
                    XmppConnection.getInstance().sendBroadcast(conversationId, body, authorityLevel);
                }
            }
        });
    }

    @Override
    public Message updateMessageBody(int messageId, int conversationId, final String newBody) {
        Log.i(TAG, "updateMessageBody: " + newBody);
        // The store returns the updated message or null; on null nothing is broadcast and null is
        // returned.
        Message message = ChatStoreHelper.getInstance().updateMsgBody(messageId, newBody);
        if (message != null) {
            MessagingApi.sendMessageStatusChangeBroadcast(message);
        }
        return message;
    }

    @Override
    public Message updateMsgTranslate(int messageId, int conversationId, final String newBody) {
        Log.i(TAG, "updateMsgTranslate: " + newBody);
        // Same flow as updateMessageBody but writes the translation; a null result skips the
        // broadcast.
        Message message = ChatStoreHelper.getInstance().updateMsgTranslate(messageId, newBody);
        if (message != null) {
            MessagingApi.sendMessageStatusChangeBroadcast(message);
        }
        return message;
    }

    @Override
    public void uploadFile(File file, FileMessage fileMessage) {

    }

    @Override
    public void uploadThumbFile(File file, FileMessage fileMessage, UploadProgressListener uploadProgressListener) {

    }

    @Override
    public void flushLog() {

    }

    @Override
    public CustomMessage insertCustomMessage(String conversationId, String prop, String content, final String json, final int type) {
        //开始写入数据库
        MessagingApi.checkLoginStatus();
        // The message is created only locally and never sent: it is marked at once with status 3,
        // the value finish() in accept() also writes, and broadcast so views refresh.
        CustomMessage result = ChatStoreHelper.getInstance().createNewMsg(conversationId, prop, content, json, type, null);

        if (result != null) {
            ChatStoreHelper.getInstance().updateMsgStatus(result.getKeyId(), 3);
            result.setStatus(3);
            MessagingApi.sendMessageStatusChangeBroadcast(result);
        }
        return result;
    }

    @Override
    public CustomMessage sendCustomMessage(String conversationId, final String json, int type) {
        MessagingApi.checkLoginStatus();
        // The current account id and the conversation id fill the prop and content arguments that
        // insertCustomMessage takes from its caller.
        CustomMessage result = ChatStoreHelper.getInstance().createNewMsg(conversationId, LoginApi.currentAccount.getId(), conversationId, json, type, null);

        if (result != null) {
            // The message row exists before the network send, which is queued on the worker
            // thread, so the caller gets the result back before XMPP has sent it; type 2 marks a
            // group message.
            getThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    XmppConnection.getInstance().sendCustomMessage(conversationId, result.getGlobalMsgId(), json, type == 2);
                }
            });
        }
        return result;
    }

    @Override
    public CustomMessage sendCustomFileMessage(String conversationId, String json, int type, File jsonDetailFile, boolean deleteSourceFile) {
        MessagingApi.checkLoginStatus();
        // A null file, a zero-length file or one rejected by MessagingApi.sizeCheck each return
        // null before anything is stored.
        if (jsonDetailFile == null) {
            Logger.i(TAG, "file is null");
            return null;
        }
        long filesize = jsonDetailFile.length();
        if (filesize == 0) {
            Logger.i(TAG, "file length is  0");
            return null;
        }

        if (!MessagingApi.sizeCheck(jsonDetailFile)) {
            return null;
        }
        File uploadFile = null;

        // With deleteSourceFile true, the MD5 and the send use the copy placed in the upload
        // directory, not the caller's file.
        if (deleteSourceFile) {
            uploadFile = MessagingApi.copyFile2UploadDirectory(jsonDetailFile);
        } else {
            uploadFile = jsonDetailFile;
        }
        //计算djust后的文件的md5值

        String fileMD5 = MessagingApi.calculateMD54File(uploadFile);
        // fileMD5 is added to the JSON only when an MD5 was computed; if json does not parse, the
        // exception is printed and json is stored unchanged.
        if (!TextUtils.isEmpty(fileMD5)) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
                jsonObj.put("fileMD5", fileMD5);
                json = jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //开始写入数据库
        CustomMessage result = ChatStoreHelper.getInstance().createNewMsg(conversationId, LoginApi.currentAccount.getId(), conversationId, json, type, null);

        // The stored message is cast to FileMessage and handed to sendFileMsg, which sends its
        // body over XMPP.
        if (result != null) {
            sendFileMsg(conversationId, (FileMessage) result, uploadFile, type);
        }
        return result;
    }

    /**
     * 发送文件消息
     *
     * @param conversationId
     * @param result
     * @param uploadFile
     * @param type
     */
    private void sendFileMsg(String conversationId, FileMessage result, final File uploadFile, final int type) {
        // Checks the login state first; only the message body travels through XMPP, with type 2
        // marking a group send, and a null message sends nothing.
        MessagingApi.checkLoginStatus();
        if (result != null) {
            XmppConnection.getInstance().sendCustomMessage(conversationId, result.getGlobalMsgId(), result.getBody(), type == 2);
        } else {
            return;
        }
    }

    @Override
    public void setIMCallbackObject(Object msgFactory) {

    }

    @Override
    public void accept(final FileMessage fileMessage) {

        // The download directory is created before any check, so it exists even when the method
        // returns early.
        FileUtils.createFileDir(MessagingApi.DOWNLOAD_DIRECTORY);

        //根据需要把文件名加上尾缀
        final String fileName = fileMessage.getDownloadFileName(MessagingApi.mContext);
        if (fileName == null) {
            return;
        }
        //如果已经在下载了就忽略掉
        if (fileMessage.getStatus() == 15) {
            Logger.i(TAG, "the file is downloading now .....");
            return;
        }

        // Files this user sent are saved under UPLOAD_DIRECTORY and received ones under
        // DOWNLOAD_DIRECTORY, both with the name from getDownloadFileName.
        String downloadDirectory = fileMessage.isSender() ? MessagingApi.UPLOAD_DIRECTORY : MessagingApi.DOWNLOAD_DIRECTORY;
        // 开始下载
        MessageFileDownloadManager.getInstance().download(fileMessage, new File(downloadDirectory + File.separator + fileName), new MessageFileDownloadManager.FileMessageDownloadListener(fileMessage) {
            @Override
            public void update(long bytesWritten, long totalSize, boolean isFinished) {
                // Each progress callback updates the in-memory size; status 15 is written to the
                // store only on the first callback, while the status still differs, so later
                // chunks cause no database write, and every callback broadcasts progress.
                fileMessage.setFileCurSize((int) bytesWritten);
                if(fileMessage.getStatus() != 15){
                    fileMessage.setStatus(15);
                    ChatStoreHelper.getInstance().updateMsgStatus(fileMessage.getKeyId(), 15);
                }
                MessagingApi.sendMessageProgressChangeBroadcast(fileMessage);
            }

            @Override
            public void finish() {
                // On completion the current size is set to the total so progress reads full, and
                // status 3 is stored and broadcast.
                ChatStoreHelper.getInstance().updateMsgStatus(fileMessage.getKeyId(), 3);
                fileMessage.setFileCurSize(fileMessage.getTotalFileSize());
                fileMessage.setStatus(3);
                MessagingApi.sendMessageStatusChangeBroadcast(fileMessage);
            }

            @Override
            public void failed() {
                // On failure status 2 is stored and broadcast; since it is no longer 15, a later
                // accept() call starts the download again.
                ChatStoreHelper.getInstance().updateMsgStatus(fileMessage.getKeyId(), 2);
                fileMessage.setStatus(2);
                MessagingApi.sendMessageStatusChangeBroadcast(fileMessage);
            }
        });
    }

    @Override
    public void reject(FileMessage fileMessage) {

    }

    @Override
    public void cancel(FileMessage fileMessage) {

    }

    @Override
    public void exitGroup(int groupId, String xid) {
        // The room is left by its xid and the local conversation deleted by its numeric id, so
        // both arguments must name the same group.
        XmppConnection.getInstance().exitGroup(xid);
        ChatStoreHelper.getInstance().deleteConversation(groupId);
    }

    @Override
    public void createGroup(String data) {
        XmppConnection.getInstance().createRoom(data, null);
    }

    @Override
    public void deleteConversation(int id) {
        ChatStoreHelper.getInstance().deleteConversation(id);
    }

    @Override
    public void updateConversationInfo(String conversationId, String propName, String json) {
        ChatStoreHelper.getInstance().updateConversationInfo(conversationId, propName, json);
    }

    @Override
    public void checkGroupMember(String conversationId) {
        // A null or empty id returns without contacting the server.
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        //group sysn members
        XmppConnection.getInstance().checkGroupMember(conversationId);
    }

    @Override
    public int createCustomConversationById(String xid, int type, String owner, String notice, int memsize, Date created) {
        return ChatStoreHelper.getInstance().createCustomConversationById(xid, type, owner, notice, memsize, created);
    }

    @Override
    public int createConversation(String toCall, boolean groupType) {
        return ChatStoreHelper.getInstance().createConversationById(toCall, groupType);
    }

    @Override
    public int setConversationDraft(int conversationId, byte[] draft) {
        // Null and empty drafts are both saved as an empty string; other bytes are decoded with
        // the platform default charset.
        if (draft == null || draft.length == 0) {
            return ChatStoreHelper.getInstance().saveDraft(conversationId, "");
        } else {
            return ChatStoreHelper.getInstance().saveDraft(conversationId, new String(draft));
        }
    }

    @Override
    public void setConversationPriority(int conversationId, boolean priority) {
        ChatStoreHelper.getInstance().setConversationTop(conversationId, priority);
    }

    @Override
    public void setConversationMute(String conversationId, boolean isGroup, boolean isMute) {
        ChatStoreHelper.getInstance().setConversationMute(conversationId, isMute);
    }

    @Override
    public void setConversationBlock(String conversationId, boolean isGroup, boolean isBlock) {
    }

    @Override
    public void setConversationProperty(String conversationId, boolean isGroup, String jsonProperty) {
        // Store errors are printed and swallowed, so callers get no sign of failure.
        try {
            ChatStoreHelper.getInstance().updateConversationBody(conversationId, jsonProperty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getConversationProperties(String conversationId, boolean isGroup) {
        Conversation cov = ChatStoreHelper.getInstance().getConversationById(conversationId);
        try {
            // Returns the Properties entry of the conversation's json, or an empty string when the
            // entry is absent; an unknown id or unparsable json ends in the catch and returns
            // null.
            JSONObject bodyJsonObj = new JSONObject(cov.json);
            return bodyJsonObj.optString("Properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean getConversationIsBlock(String conversationId) {
        return false;
    }

    @Override
    public boolean getConversationIsMute(String conversationId) {
        Conversation cov = ChatStoreHelper.getInstance().getConversationById(conversationId);
        // An unknown conversation counts as not muted.
        if (cov == null) {
            return false;
        }
        return cov.isMute;
    }


    @Override
    public GroupConversation getConversationByGroupId(String groupId) {
        Conversation cov = ChatStoreHelper.getInstance().getConversationById(groupId);
        // A null lookup returns null; a stored conversation under this id must be a
        // GroupConversation for the cast to succeed.
        return (GroupConversation) cov;
    }


    @Override
    public List<Message> getMessagesByMessageId(int conversationId, int messageId, int limit, boolean isSortAsc, boolean isFirstSearch) {
        // Later pages ask the store for one more row than limit: limit 20 reads 20 rows on the
        // first search and 21 afterwards.
        int msglimit = isFirstSearch ? limit : (limit + 1);
        return ChatStoreHelper.getInstance().getMessages(conversationId, messageId, msglimit, isSortAsc);
    }

    @Override
    public void setConfig(String key, String value) {
        // IM_HOST and IM_PORT take the given value, a non-numeric IM_PORT throws
        // NumberFormatException from Integer.parseInt, and unknown keys are ignored.
        if ("IM_HOST".equals(key)) {
            XmppConnection.SERVER_HOST = value;
        } else if ("IM_PORT".equals(key)) {
            XmppConnection.SERVER_PORT = Integer.parseInt(value);
        } else if ("IM_DOMAIN".equals(key)) {
            XmppConnection.SERVER_NAME = "ul";
        } else if ("IM_ENCRYPT_FLAG".equals(key)) {
            XmppConnection.IM_ENCRYPT = "true".equals(value) ? true : true;
        }
    }

    /**
     * 创建
     *
     * @param callNumber
     * @param type
     */
    @Override
    public Conversation createConversationWithFlag(String callNumber, int type) {

        // A null contact logs an error and returns null.
        if (callNumber == null) {

            Logger.e(TAG, "you must have a contact id");
            return null;
        }
        String suffix = Conversation.getFlagStr(type);
        String convContact = callNumber;
        // The suffix from getFlagStr is appended to the contact, so each flag type gets its own
        // conversation key; an empty suffix keeps the plain contact.
        if (!TextUtils.isEmpty(suffix)) {
            convContact = convContact + suffix;
        }

        Logger.i(TAG, "get createConversationWithFlag type by contact : " + convContact);
        Conversation conv = ChatStoreHelper.getInstance().getConversationById(convContact);

        // When no conversation exists, type 0 returns an in-memory Conversation that is not
        // stored; other types create a non-group conversation and reload it, and if creation
        // returns a negative id the unstored object is returned.
        if (conv == null) {
            conv = new Conversation();
            conv.setContactNumber(convContact);

            if (type != 0) {
                int convId = this.createConversation(convContact, false);
                if (convId >= 0) {
                    conv = ChatStoreHelper.getInstance().getConversationById(convContact);
                } else {
                    Logger.i(TAG, " createConversationWithFlag type failed by contact : " + convContact);
                }
            }
        }
        return conv;
    }


    @Override
    public List<GroupMember> getGroupMemembers(String xid, String role) {
        return ChatStoreHelper.getInstance().getGroupMembersByConversationId(xid);
    }

    @Override
    public void inviteToGroup(String groupId, String buddyId) {
        XmppConnection.getInstance().inviteToGroup(groupId, buddyId);
    }

    @Override
    public void kickMember(String groupId, String buddyId) {
        XmppConnection.getInstance().kickGroup(groupId, buddyId);
    }

    @Override
    public int getAllPrivateUnreadMessageCounts(int countOfUnreadSystemMsg) {
        // Adds the caller-supplied system count to the store's unread count for conversation type
        // 1, the value getAllUnreadMessageCountsByConvType uses for non-group chats.
        return ChatStoreHelper.getInstance().getCountOfAllUnreadMsg(1, 1) + countOfUnreadSystemMsg;
    }

    @Override
    public int getAllUnreadMessageCounts() {
        return ChatStoreHelper.getInstance().getCountOfAllUnreadMsg(-1);
    }

    @Override
    public int getAllUnreadMessageCountsByConvType(boolean isGroup) {
        return ChatStoreHelper.getInstance().getCountOfAllUnreadMsg(isGroup ? 2 : 1);
    }

    @Override
    public int getConversationUnreadMessageCounts(int conversationId) {

        return ChatStoreHelper.getInstance().getConversationByKeyId(conversationId).getUnReadMsgCount();
    }

    @Override
    public void conversationRead(final int conversationId) {
        // Marking read runs on the worker thread, so the store may change only after this call
        // returns.
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ChatStoreHelper.getInstance().conversationRead(conversationId);
            }
        });
    }

    @Override
    public void messageRead(final int conversationId, final int messageId) {
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Stores the read mark, broadcasts the returned message and sends a read ack over
                // XMPP, in that order on the worker thread.
                Message msg = ChatStoreHelper.getInstance().messageRead(conversationId, messageId);
                MessagingApi.sendMessageStatusChangeBroadcast(msg);
                XmppConnection.getInstance().sendMessageAck(msg, "read");
            }
        });
    }

    @Override
    public Conversation getConversationById(int conversationId) {
        return ChatStoreHelper.getInstance().getConversationByKeyId(conversationId);
    }

    @Override
    public void JoinGroup(String groupId) {

    }

    @Override
    public void sendAppToken(String conversationId, String appToken) {
    }

    @Override
    public void modifyTitle(String conversationId, String title) {
    }

    @Override
    public void updateMsgStatus(int conversationId, final int messageId, final int status) {
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ChatStoreHelper.getInstance().updateMsgStatus(messageId, status);
                // The message is read back from the store after the update, so the broadcast
                // carries the stored state.
                MessagingApi.sendMessageStatusChangeBroadcast(ChatStoreHelper.getInstance().getMessageByKeyId(messageId));
            }
        });
    }

    @Override
    public NetRtcXMPPCallbackImpl getIMCallbackObject() {
        return null;
    }

    @Override
    public void FileUrlCallback(Message msg) {
    }

    @Override
    public void LoginXmpp(Account account) {
        // Login is started first, then all messages still sending are marked failed on a new
        // separate thread rather than the worker handler.
        xmppLogin(account, false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatStoreHelper.getInstance().markAllSendingMessagesToFailed();
            }
        }).start();
    }

    @Override
    public boolean isLogin() {
        return XmppConnection.getInstance().isAuthenticated();
    }

    /**
     * Ping state shared by every instance: pinging prevents overlapping schedules, cancelPing
     * suppresses pings, and pingTask holds the pending runnable so it can be removed.
     */
    private static boolean pinging = false;
    private static boolean cancelPing = false;
    private static Handler mWorkerHandler;
    private static  Runnable pingTask;

    private void xmppLogin(Account account, final boolean force_relogin) {
        Logger.i(TAG, "************** xmppLogin ********************");
        // Login uses the account's imToken together with its password.
        XmppConnection.getInstance().login(account.imToken, account.password);
    }

    /**
     * Setting true also removes the pending ping task; setting false only clears the flag and does
     * not restart pinging, so startPing() must be called again.
     */
    public static synchronized void setCancelPing(boolean flag) {
        cancelPing = flag;
        if (flag) {
            if (pingTask != null) {
                getThreadHandler().removeCallbacks(pingTask);
            }
        }
    }

    public static boolean isCancelPing() {
        return cancelPing;
    }

    public static synchronized void startPing() {
        // Returns early while a ping is scheduled or pings are cancelled, so at most one ping task
        // is pending.
        if (pinging || cancelPing) {
            Logger.i(TAG, "already pinging begin");
            return;
        }
        pinging = true;
        // Example: a call at time 0 schedules this task for 10 s and a second call before then
        // returns early; at 10 s the task pings, clears pinging and calls startPing(), which
        // schedules the next ping for 20 s unless cancelPing is set by then.
        getThreadHandler().postDelayed(pingTask = new Runnable() {
            @Override
            public void run() {

                if (!cancelPing) {
                    XmppConnection.getInstance().doPing();
                }
                pinging = false;
                startPing();
            }
        }, 10000);
    }


    @Override
    public int relogin(boolean forceKillSocket) {
        // Needs a current account with a non-empty id; the result is 0 whether or not a login was
        // attempted.
        if (!TextUtils.isEmpty(LoginApi.currentAccount.getId())) {
            xmppLogin(LoginApi.currentAccount, forceKillSocket);
        } else {
            Logger.i(TAG, "xmppLogin but the user is null");
        }
        return 0;
    }

    @Override
    public void disconnect() {
        // Clearing pinging and every pending worker task (pings, queued sends, the delayed
        // sending-to-failed pass) lets startPing() start again later; the close itself is then
        // posted to the worker thread.
        pinging = false;
        getThreadHandler().removeCallbacksAndMessages(null);
        getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                XmppConnection.getInstance().closeConnection(true);

            }
        });
    }

    private static Handler getThreadHandler() {
        // Created on first use: one HandlerThread whose looper serves every post in this class, so
        // posted tasks run one at a time in order.
        if (mWorkerHandler == null) {

            HandlerThread handlerThread = new HandlerThread("IMWorkerHandler");
            handlerThread.start();
            mWorkerHandler = new Handler(handlerThread.getLooper());
        }
        return mWorkerHandler;
    }

    @Override
    public void acceptCall() {
        // Call control is delegated to the CallModel singleton.
        CallModel.getInstance().acceptCall();
    }

    @Override
    public void hangupCall() {
        CallModel.getInstance().hangupCall();
    }

    @Override
    public void startCall(String toCall) {
        CallModel.getInstance().startCall(toCall);
    }
}
