package com.android.billingclient.api;

/** Stand-in for Play Billing's ConsumeParams (not usable here): the purchase token to act on. */
public class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            params.purchaseToken = token;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
