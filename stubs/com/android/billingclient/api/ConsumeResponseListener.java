package com.android.billingclient.api;

/** Stand-in for Play Billing's consume listener (not usable here). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
