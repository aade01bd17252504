/*
 * Models the connection as a ready flag and test-bought purchases as one static per-type store
 * shared by every client; purchase, acknowledge and consume all check that flag and act on that
 * store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play Billing client (an outside service, not usable here). It connects
 * and answers product queries with the ids asked for (no prices: there is no store catalogue),
 * but it takes no payment: launchBillingFlow answers BILLING_UNAVAILABLE and the purchase queries
 * find nothing. Callbacks arrive on the main thread, as with the library.
 * Test hook: only tests call {@link #setTestPurchaser}; with a purchaser set, a purchase flow asks
 * it whether the user pays, and a paid purchase is kept (until consumed) like an owned product.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
                SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp", SUBS = "subs";
    }

    /** Test-only: decides whether the user pays for a product (true) or cancels (false). */
    public interface TestPurchaser {
        boolean pay(String sku, String skuType);
    }

    private static TestPurchaser testPurchaser;
    /** Products owned through the test purchaser, per product type. */
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();

    /** Test-only switch to "paid" (null switches back to unpaid); either way owned products are forgotten. */
    public static void setTestPurchaser(TestPurchaser purchaser) {
        testPurchaser = purchaser;
        OWNED.clear();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the library's build() rejects a builder on which this was not called,
         * while this stub's build() checks only the listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Succeeds at once with no service behind it, so onBillingServiceDisconnected is never called
     * here, unlike the library.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            main.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        TestPurchaser purchaser = testPurchaser;
        if (purchaser == null) return BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "No payment method is available.");
        SkuDetails details = params.getSkuDetails();
        for (Purchase owned : owned(details.getType())) {
            if (owned.getSkus().contains(details.getSku())) return BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        }
        main.post(() -> {
            if (!purchaser.pay(details.getSku(), details.getType())) {
                listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(new JSONObject().put("orderId", "TEST." + UUID.randomUUID())
                        .put("packageName", context.getPackageName()).put("productId", details.getSku())
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1)
                        .put("autoRenewing", SkuType.SUBS.equals(details.getType())).put("acknowledged", false).toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned(details.getType()).add(purchase);
            listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK, ""), new ArrayList<>(owned(skuType)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = act(params.getPurchaseToken(), false);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = act(params.getPurchaseToken(), true);
        main.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    /** Consumes (forgets) or acknowledges the owned purchase with this token. */
    private BillingResult act(String token, boolean consume) {
        // The search runs over every product type's list, so the first purchase whose token
        // matches is acted on.
        if (!ready) return disconnected();
        for (List<Purchase> list : OWNED.values()) {
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                if (!purchase.getPurchaseToken().equals(token)) continue;
                if (consume) {
                    list.remove(i);
                } else {
                    try {
                        list.set(i, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return BillingResult.of(BillingResponseCode.OK, "");
            }
        }
        return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> list = OWNED.get(skuType);
        if (list == null) OWNED.put(skuType, list = new ArrayList<>());
        return list;
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }
}
