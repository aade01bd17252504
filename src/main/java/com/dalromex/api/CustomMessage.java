package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message whose body is the app's JSON format:
 * {"messageType": tag, "type": code, "data": {...}, "options": {"cmd": ...}}.
 * MessagingApi.parseMessageInfo picks the subclass by the type code.
 */
public class CustomMessage extends Message {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_VOICE = 7;
    /** Local tips (group member changes); a body with messageType "TipsMessage" and no type. */
    public static final int TYPE_TIPS = 9;
    /** Local call logs (VoipCallMessage). */
    public static final int TYPE_CALL_LOG = 14;
    public static final int TYPE_SHARE_LINK = 15;
    public static final int TYPE_GIFT = 16;

    private JSONObject jsonData;

    public CustomMessage() {
    }

    public int getCustomMsgType() {
        return type;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void parseData(JSONObject json) throws JSONException {
        jsonData = json.optJSONObject("data");
    }

    /**
     * Builds a message body; returns null only if the data cannot be written.
     */
    public static String getFormatMessageJson(String tag, JSONObject data, int type, Message.Options options) {
        try {
            JSONObject json = new JSONObject();
            json.put("messageType", tag);
            json.put("type", type);
            json.put("data", data == null ? new JSONObject() : data);
            if (options != null && options.cmd != null) {
                json.put("options", new JSONObject().put("cmd", options.cmd));
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
