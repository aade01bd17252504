package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Facebook Graph API request (not served here). Only the "me" request exists: it
 * is answered on the main thread from the stand-in account (id and, for the current profile,
 * name); no network call is made. While setOffline(true) is in force (test code), it fails as
 * without a network does: the callback gets no object and a response carrying the error.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static boolean offline;
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public static void setOffline(boolean value) {
        offline = value;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (offline) {
                if (callback != null) callback.onCompleted(null, new GraphResponse(null, "No network connection"));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                me.put("id", token.getUserId());
                Profile profile = Profile.getCurrentProfile();
                if (profile != null && token.getUserId().equals(profile.getId())) me.put("name", profile.getName());
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            if (callback != null) callback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
