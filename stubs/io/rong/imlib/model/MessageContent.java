package io.rong.imlib.model;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RongCloud IM SDK (not served here): the payload of a message. A type carries
 * io.rong.imlib.MessageTag, encode()s itself to JSON bytes and has a (byte[]) constructor that
 * decodes them. The sender's UserInfo travels as "user": {"id", "name", "portrait"}.
 */
public abstract class MessageContent {
    private UserInfo userInfo;

    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The "user" object for encode(), or null without a UserInfo. */
    public JSONObject getJSONUserInfo() {
        if (userInfo == null) {
            return null;
        }
        try {
            JSONObject user = new JSONObject();
            user.put("id", userInfo.getUserId());
            user.put("name", userInfo.getName());
            if (userInfo.getPortraitUri() != null) {
                user.put("portrait", userInfo.getPortraitUri().toString());
            }
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads the "user" object written by getJSONUserInfo. */
    public UserInfo parseJsonToUserInfo(JSONObject user) {
        if (user == null) {
            return null;
        }
        String portrait = user.optString("portrait");
        return new UserInfo(user.optString("id", null), user.optString("name", null), TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
    }
}
