/*
 * An image message: parseData adds the thumbnail path to FileMessage's fields, and
 * getImageInfoJson writes a body that MessagingApi.parseMessageInfo maps back here by type code 3.
 */
package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessage extends FileMessage {
    public static final String TAG = "ImageMessage";

    private String thumbPath;

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        if (data != null) {
            thumbPath = data.optString("thumbPath", null);
        }
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /** Downloads the image (received images only show the thumbnail until then). */
    public void accept() {
        MessagingApi.factory.accept(this);
    }

    public static String getImageInfoJson(String url, String name, String path, int width, int height, String thumbPath, Message.Options options) {
        try {
            // A put with a null value drops the key, so Conversation.sendImageMessage, passing no
            // URL, makes a body without "url".
            JSONObject data = new JSONObject().put("url", url).put("name", name).put("path", path)
                    .put("width", width).put("height", height).put("thumbPath", thumbPath);
            return getFormatMessageJson(TAG, data, TYPE_IMAGE, options);
        } catch (JSONException e) {
            return null;
        }
    }
}
