package com.dalromex.api;

import java.io.Serializable;

/**
 * One stored chat message: the row of the local "message" table (ChatStoreHelper fills it) with
 * its JSON body. Subclasses (CustomMessage and below) read the body.
 */
public class Message implements Serializable {

    /** Extra settings written into a message body by CustomMessage.getFormatMessageJson. */
    public static class Options implements Serializable {
        /** A command carried with the body, e.g. the "liked you" extra of a system text. */
        public String cmd;
    }

    /** Profile of the peer of a message or conversation; nothing is stored in it yet. */
    public static class PeerInfo implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /** The conversation flag, as a string (see Conversation.conversationFlag). */
    public String secret;

    private int keyId = -1;
    private int conversationId = -1;
    private String globalMsgId;
    private String globalMsgTime;
    private String body;
    private String toLanguage;
    private int chatType = 1;
    private String sender;
    private String receiver;
    private int status;
    private String errorInfo;
    private boolean isSender;
    private boolean isRead;
    private PeerInfo peerInfo;
    protected int type = -1;

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    /** The local key id (_id) of the conversation this message belongs to. */
    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    /** The local UUID until the server accepts the message, then the server's uid. */
    public String getGlobalMsgId() {
        return globalMsgId;
    }

    public void setGlobalMsgId(String globalMsgId) {
        this.globalMsgId = globalMsgId;
    }

    /** "yyyy-MM-dd HH:mm:ss", local time. */
    public String getGlobalMsgTime() {
        return globalMsgTime;
    }

    public void setGlobalMsgTime(String globalMsgTime) {
        this.globalMsgTime = globalMsgTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setToLanguage(String toLanguage) {
        this.toLanguage = toLanguage;
    }

    /** 1 private, 2 group. */
    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /** 15 sending or downloading, 3 done, 2 failed, 12 read. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public PeerInfo getPeerInfo() {
        return peerInfo;
    }

    /** The message type code of the body (see CustomMessage); -1 for an empty message. */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Message{keyId=" + keyId + ", conversationId=" + conversationId + ", globalMsgId='" + globalMsgId
                + "', type=" + type + ", status=" + status + ", sender='" + sender + "', body=" + body + "}";
    }
}
