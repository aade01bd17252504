package com.android.billingclient.api;

/** Stand-in for Play Billing's purchase history entry (not usable here); the app only names the type. */
public class PurchaseHistoryRecord {
    private final String json;

    public PurchaseHistoryRecord(String json, String signature) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json;
    }
}
