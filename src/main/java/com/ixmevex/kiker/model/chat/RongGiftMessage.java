/*
 * Gift message content for the Rong IM client, sent as UTF-8 JSON with the gift image URL under
 * "content" and the sender's user info under "user". obtain builds an outgoing message, encode
 * serialises it, and the byte[] constructor rebuilds one from those bytes.
 */
package com.ixmevex.kiker.model.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * The app's own IM content type for a gift; content is the gift image URL. Registered with
 * RongIMClient.registerMessageType in MessageFactory.initSDK.
 */
@MessageTag("App:GiftMsg")
public class RongGiftMessage extends MessageContent {
    private String content;

    /**
     * Used only by obtain; the byte[] constructor is the decoding path.
     */
    private RongGiftMessage() {
    }

    public RongGiftMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            content = json.optString("content");
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
        } catch (JSONException e) {
            // Malformed JSON gives an empty content instead of throwing.
            content = "";
        }
    }

    public static RongGiftMessage obtain(String content) {
        RongGiftMessage message = new RongGiftMessage();
        message.content = content;
        return message;
    }

    public String getContent() {
        return content;
    }

    @Override
    public byte[] encode() {
        try {
            // Android's JSONObject drops a key put with null, so a null content or user info is
            // left out rather than written as null.
            return new JSONObject().put("content", content).put("user", getJSONUserInfo()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }
}
