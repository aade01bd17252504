/*
 * The messaging back end that MessagingApi drives: local conversation and message store, IM
 * connection and calls. MessagingApi.init creates a MessageFactory, calls initSDK and later
 * im_version, and keeps it in MessagingApi.factory, through which Conversation, ImageMessage and
 * LoginApi reach it.
 */
package com.dalromex.api;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The messaging back end behind MessagingApi: local store, IM connection and calls.
 * Implemented by com.ixmevex.kiker.common.MessageFactory.
 */
public interface IMessageConvertFactory {
    /**
     * MessagingApi.init calls this right after creating the factory, before restoring the account
     * and calling im_version.
     */
    void initSDK();
    /**
     * MessagingApi.init calls this at start-up for its side effect: messages the last run left
     * sending (status 15) are marked failed.
     */
    String im_version();
    List<Conversation> searchConversations(String key);
    List<Message> searchMessageListOfConversationByKeyword(Conversation conv, String keyword);
    void deleteAllConversationMessages();
    List<Conversation> getConversations(int start, int limit);
    List<Conversation> getAllConversationsByType(int type);
    List<Conversation> getAllConversationsByFlag(int type, boolean isShow);
    List<Message> getMessages(int conversationId, int firstMessageId, int limit);
    List<Message> getMessagesByType(int conversationId, int type);
    void deleteOneMessage(int conversationId, int messageId);
    /**
     * MessagingApi.reSendMsg passes the conversation's key id first and the message's key id
     * second.
     */
    void reSendMsg(int oldMsgId, int msgId, boolean isVideo1);
    Message getMessageById(int messageId, boolean isPaser);
    void deleteAllMessages(int conversationId);
    void deleteMultipleMessages(int conversationId, int[] messageIdIntArray, int length);
    void sendCustomBroadcast(String conversationId, String body, int authorityLevel);
    Message updateMessageBody(int messageId, int conversationId, String newBody);
    Message updateMsgTranslate(int messageId, int conversationId, String newBody);
    void uploadFile(File file, FileMessage fileMessage);
    void uploadThumbFile(File file, FileMessage fileMessage, UploadProgressListener uploadProgressListener);
    void flushLog();
    /**
     * Stores a message without sending it; insertVoipCallLogMessage passes the caller id as prop,
     * the callee id as content and 2 as type for a group.
     */
    CustomMessage insertCustomMessage(String conversationId, String prop, String content, String json, int type);
    /**
     * type is the chat type, 1 private or 2 group; Conversation.send treats null as not stored,
     * else adopts the message's conversation id while its own is still -1.
     */
    CustomMessage sendCustomMessage(String conversationId, String json, int type);
    /**
     * Conversation.send uses this for pictures, passing the picture file and true for
     * deleteSourceFile.
     */
    CustomMessage sendCustomFileMessage(String conversationId, String json, int type, File jsonDetailFile, boolean deleteSourceFile);
    void setIMCallbackObject(Object msgFactory);
    /**
     * ImageMessage.accept calls this to download a received image.
     */
    void accept(FileMessage fileMessage);
    void reject(FileMessage fileMessage);
    void cancel(FileMessage fileMessage);
    void exitGroup(int groupId, String xid);
    void createGroup(String data);
    void deleteConversation(int id);
    /**
     * MessagingApi.updateConversationInfo passes the contact name as propName and the icon URL as
     * json.
     */
    void updateConversationInfo(String conversationId, String propName, String json);
    void checkGroupMember(String conversationId);
    int createCustomConversationById(String xid, int type, String owner, String notice, int memsize, Date created);
    int createConversation(String toCall, boolean groupType);
    int setConversationDraft(int conversationId, byte[] draft);
    void setConversationPriority(int conversationId, boolean priority);
    void setConversationMute(String conversationId, boolean isGroup, boolean isMute);
    void setConversationBlock(String conversationId, boolean isGroup, boolean isBlock);
    void setConversationProperty(String conversationId, boolean isGroup, String jsonProperty);
    String getConversationProperties(String conversationId, boolean isGroup);
    boolean getConversationIsBlock(String conversationId);
    boolean getConversationIsMute(String conversationId);
    GroupConversation getConversationByGroupId(String groupId);
    List<Message> getMessagesByMessageId(int conversationId, int messageId, int limit, boolean isSortAsc, boolean isFirstSearch);
    void setConfig(String key, String value);
    Conversation createConversationWithFlag(String callNumber, int type);
    List<GroupMember> getGroupMemembers(String xid, String role);
    void inviteToGroup(String groupId, String buddyId);
    void kickMember(String groupId, String buddyId);
    int getAllPrivateUnreadMessageCounts(int countOfUnreadSystemMsg);
    int getAllUnreadMessageCounts();
    int getAllUnreadMessageCountsByConvType(boolean isGroup);
    int getConversationUnreadMessageCounts(int conversationId);
    void conversationRead(int conversationId);
    void messageRead(int conversationId, int messageId);
    Conversation getConversationById(int conversationId);
    void JoinGroup(String groupId);
    void sendAppToken(String conversationId, String appToken);
    void modifyTitle(String conversationId, String title);
    void updateMsgStatus(int conversationId, int messageId, int status);
    NetRtcXMPPCallbackImpl getIMCallbackObject();
    void FileUrlCallback(Message msg);
    /**
     * LoginApi.login calls this after saving the account and calling MessagingApi.applyServerInfo.
     */
    void LoginXmpp(Account account);
    /**
     * LoginApi.login reads this through MessagingApi.isLogin to set isConnecting.
     */
    boolean isLogin();
    int relogin(boolean forceKillSocket);
    void disconnect();
    void acceptCall();
    void hangupCall();
    void startCall(String toCall);
}
