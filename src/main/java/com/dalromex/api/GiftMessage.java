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
        String timMessage = null;
        try {
            JSONObject timData = new JSONObject();
            // A null options is replaced with defaults so the formatter always receives an
            // instance.
            if (options == null) {
                options = new Message.Options();
            }
            timData.put("content", message);
            timMessage = getFormatMessageJson(TAG, timData, TYPE_GIFT, options);
        } catch (Exception e) {
            Logger.i(TAG, "getGiftInfoJson error e:" + e.getMessage());
        }
        return timMessage;
    }

    @Override
    public void parseData(JSONObject recMessage) throws JSONException {
        super.parseData(recMessage);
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
