/*
 * Voice message built on the file message: after the parent parses, the duration is read from the
 * data object; getVoiceInfoJson packs path, duration and name under TAG and TYPE_VOICE.
 */
package com.dalromex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessage extends FileMessage {
    public static final String TAG = "VoiceMessage";

    private int duration;

    @Override
    public void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        JSONObject data = getJsonData();
        // Missing data, or a missing or non-numeric "duration", leaves 0.
        duration = data == null ? 0 : data.optInt("duration");
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public static String getVoiceInfoJson(String path, int duration, String name, Message.Options options) {
        try {
            JSONObject data = new JSONObject().put("path", path).put("duration", duration).put("name", name);
            return getFormatMessageJson(TAG, data, TYPE_VOICE, options);
        } catch (JSONException e) {
            return null;
        }
    }
}
