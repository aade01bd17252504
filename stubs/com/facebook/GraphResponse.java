package com.facebook;

import org.json.JSONObject;

/** Stand-in for a Facebook Graph API response (not served here). */
public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + object + ", error: null}";
    }
}
