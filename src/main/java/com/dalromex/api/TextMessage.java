/*
 * Text chat message: the parent parses the common fields, then "text" is read from its data
 * object; getTextJson wraps {"text": ...} with TAG and TYPE_TEXT.
 */
package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends CustomMessage {
    public static final String TAG = "TextMessage";

    private String text;

    public String getText() {
        return text;
    }

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        // No data object and no "text" key both give an empty string.
        text = data == null ? "" : data.optString("text");
    }

    public static String getTextJson(String text, Message.Options options) {
        try {
            return getFormatMessageJson(TAG, new JSONObject().put("text", text), TYPE_TEXT, options);
        } catch (JSONException e) {
            return null;
        }
    }
}
