package com.android.billingclient.api;

/** Stand-in for Play Billing's acknowledge listener (not usable here). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
