package com.facebook;

import org.json.JSONObject;

/** Stand-in for a Facebook Graph API response (not served here). */
public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : -1) + ", graphObject: " + object + ", error: " + error + "}";
    }
}
