package com.android.billingclient.api;

/** Stand-in for Play Billing's connection listener (not usable here). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
