package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Play Billing's product details (not usable here), backed by its JSON as in the library. */
public class SkuDetails {
    private final String json;
    private final JSONObject object;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.object = new JSONObject(json);
    }

    public String getSku() {
        return object.optString("productId");
    }

    public String getType() {
        return object.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
