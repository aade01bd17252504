/*
 * Builds and reads gift messages whose payload is a JSON object holding one content string.
 * getGiftInfoJson wraps text in the shared message format for sending, and parseData pulls the
 * text back out after the parent has parsed the message.
 */
package com.dalromex.api;

import com.ixmevex.kiker.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftMessage extends CustomMessage {
    public static final String TAG = "GiftMessage";

    private String content;

    public GiftMessage() {

    }

    public static String getGiftInfoJson(String message, Message.Options options) {
        String giftJson = null;
        try {
            JSONObject data = new JSONObject();
            // A null options falls back to a default instance, so the formatter is never passed
            // null.
            if (options == null) {
                options = new Message.Options();
            }
            data.put("content", message);
            giftJson = getFormatMessageJson(TAG, data, TYPE_GIFT, options);
        } catch (Exception e) {
            Logger.i(TAG, "getGiftInfoJson error e:" + e.getMessage());
        }
        return giftJson;
    }

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject giftData = getJsonData();
        // An empty string, not null, when the data or its "content" is absent.
        content = giftData == null ? "" : giftData.optString("content");

    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
