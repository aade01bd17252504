package com.dalromex.api;

import android.text.TextUtils;

import com.ixmevex.kiker.model.chat.ChatStoreHelper;

import java.io.File;
import java.io.Serializable;

/**
 * One chat: a row of the local "conversation" table (ChatStoreHelper fills it), or one made for a
 * peer before any message exists (contact number = the peer's user id).
 */
public class Conversation implements Serializable {
    /** Flag of a "private" conversation, whose contact carries PRIVATE_SUFFIX. */
    private static final int FLAG_PRIVATE = 1;
    private static final String PRIVATE_SUFFIX = "[private]";

    public String json;
    public String setTopTime;
    public boolean isTopUp;
    public boolean isMute;
    public Message.PeerInfo peerInfo;
    /** 1 private, 2 group. */
    public int conversationType = 1;
    /** FLAG_PRIVATE when the contact carries the "[private]" suffix, else 0. */
    public int conversationFlag;

    private int conversationId = -1;
    private String chairMan;
    private String convProperties;
    private String time;
    private String draft;
    private Message lastMessage;
    private int msgCount;
    private String contactNumber;
    private boolean group;
    private String contactName;
    private String iconUrl;
    private int unreadCount;

    /** The suffix a conversation of the given flag has; "" for a plain one. */
    public static String getFlagStr(int type) {
        return type == FLAG_PRIVATE ? PRIVATE_SUFFIX : "";
    }

    /** The local key id (_id); -1 until stored. */
    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public void setChairMan(String chairMan) {
        this.chairMan = chairMan;
    }

    public void setConvProperties(String convProperties) {
        this.convProperties = convProperties;
    }

    /** Time of the last activity, "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    /** The peer's user id (or group id), as stored in conversation_id. */
    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
        conversationFlag = contactNumber != null && contactNumber.endsWith(PRIVATE_SUFFIX) ? FLAG_PRIVATE : 0;
    }

    public String getContactId() {
        return contactNumber;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getUnReadMsgCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Message sendTextMessage(String text) {
        return send(TextMessage.getTextJson(text, null), null);
    }

    public Message sendGiftMessage(String giftImageUrl) {
        return send(GiftMessage.getGiftInfoJson(giftImageUrl, null), null);
    }

    /** Sends a picture; the thumbnail is optional (the IM layer makes one when it is missing). */
    public Message sendImageMessage(String path, int width, int height, String thumbPath) {
        File file = new File(path);
        return send(ImageMessage.getImageInfoJson(null, file.getName(), path, width, height, thumbPath, null), file);
    }

    /**
     * Stores the message (status 15) and sends it in the background; returns it, or null if it
     * could not be stored. The peer's name and icon known here are saved with the conversation.
     */
    private Message send(String json, File file) {
        if (TextUtils.isEmpty(contactNumber) || json == null) {
            return null;
        }
        MessagingApi.checkLoginStatus();
        if (!TextUtils.isEmpty(contactName)) {
            Conversation stored = ChatStoreHelper.getInstance().getConversationById(contactNumber);
            String storedIcon = stored == null ? null : stored.getIconUrl();
            String icon = TextUtils.isEmpty(iconUrl) ? storedIcon : iconUrl;
            if (stored == null || !contactName.equals(stored.getContactName()) || !TextUtils.equals(icon, storedIcon)) {
                MessagingApi.updateConversationInfo(contactNumber, contactName, icon);
            }
        }
        int chatType = group ? 2 : 1;
        CustomMessage msg = file == null ? MessagingApi.factory.sendCustomMessage(contactNumber, json, chatType)
                : MessagingApi.factory.sendCustomFileMessage(contactNumber, json, chatType, file, true);
        if (msg != null && conversationId < 0) {
            conversationId = msg.getConversationId();
        }
        return msg;
    }
}
