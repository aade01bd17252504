/*
 * Wraps one Play Billing client in a process-wide singleton whose static settings (product ids,
 * debug logging, auto-consume) are read when it connects and when a purchase completes. build
 * connects and then broadcasts setup and product-detail results. A purchase reuses cached product
 * details or looks the product up, connecting first when needed, and the purchase callback then
 * consumes or acknowledges each paid purchase. Results and failures are broadcast over a copy of
 * the listener list, so a listener may remove itself during a callback. The client and cached
 * details are released when the last registered screen calls onDestroy.
 */
package com.ixmevex.kiker.page.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one Play Billing client, shared by the VIP and coin screens. Set the product ids
 * (setSkus) before build(). Each screen registers a listener, tagged with its activity's class
 * name, and removes it in onDestroy. Every callback goes to every listener; its boolean says
 * whether the event belongs to the screen that registered that listener. A paid in-app product
 * is consumed when auto-consume is on, a subscription is acknowledged.
 */
public class GoogleBillingUtil {
    private static final String TAG = "GoogleBillingUtil";
    private static boolean debug;
    /**
     * Product ids queried after every successful connection; an empty array skips the query for
     * that type.
     */
    private static String[] inAppSkus = new String[0];
    private static String[] subsSkus = new String[0];
    /**
     * When false, paid in-app products are acknowledged instead of consumed.
     */
    private static boolean autoConsume = true;
    private static final GoogleBillingUtil INSTANCE = new GoogleBillingUtil();

    public enum GoogleBillingListenerTag { SETUP, QUERY, PURCHASE, ACKNOWLEDGE, CONSUME }

    /**
     * Listeners of all registered screens, each carrying the tag set when it was added.
     */
    private final List<OnGoogleBillingListener> listeners = new ArrayList<>();
    /**
     * Details by product id, filled by every successful query; needed to launch a flow and to tell
     * subscriptions from in-app products.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Created lazily by build and nulled when the last listener leaves; a purchase made while it
     * is null reports SERVICE_DISCONNECTED.
     */
    private BillingClient billingClient;
    /** Tag of the screen whose purchase flow ran last; purchase results are reported for it. */
    private String purchaseTag = "";

    public static void isDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setSkus(String[] inApp, String[] subs) {
        // A null array becomes empty so the length check in querySkus never meets null.
        inAppSkus = inApp == null ? new String[0] : inApp;
        subsSkus = subs == null ? new String[0] : subs;
    }

    public static void setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        autoConsume = isAutoConsumeAsync;
    }

    public static GoogleBillingUtil getInstance() {
        return INSTANCE;
    }

    public GoogleBillingUtil addOnGoogleBillingListener(Activity activity, OnGoogleBillingListener listener) {
        // The tag is overwritten on every add, so a listener instance added again from another
        // activity moves to that screen; contains keeps a single entry per instance.
        listener.tag = tagOf(activity);
        if (!listeners.contains(listener)) listeners.add(listener);
        return this;
    }

    /** Connects on first use; once connected it reports setup and queries the products set by setSkus. */
    public GoogleBillingUtil build(Activity activity) {
        if (billingClient == null) {
            // Every purchase result of this client arrives through onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        }
        String tag = tagOf(activity);
        if (billingClient.isReady()) {
            // Posted: the screen keeps build()'s result and its onSetupSuccess uses it.
            new Handler(Looper.getMainLooper()).post(() -> onConnected(tag));
        } else {
            connect(tag, null);
        }
        return this;
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.INAPP);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(activity, sku, BillingClient.SkuType.SUBS);
    }

    /** Number of owned subscriptions, or -1 when the client is not connected or the query fails. */
    public int getPurchasesSizeSubs(Activity activity) {
        // queryPurchases reads the Play Store's local cache synchronously, so this returns without
        // waiting on the network.
        if (billingClient == null || !billingClient.isReady()) return -1;
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || result.getPurchasesList() == null) return -1;
        return result.getPurchasesList().size();
    }

    /** Drops the screen's listeners; the connection ends with the last one. */
    public void onDestroy(Activity activity) {
        String tag = tagOf(activity);
        // Iterates backwards so removing by index does not skip the next entry.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (tag.equals(listeners.get(i).tag)) listeners.remove(i);
        }
        // After this, a new build creates a fresh client and queries the products again.
        if (listeners.isEmpty() && billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
            skuDetails.clear();
        }
    }

    private static String tagOf(Activity activity) {
        return activity.getClass().getName();
    }

    private void log(String message) {
        if (debug) Log.d(TAG, message);
    }

    private void connect(String tag, Runnable then) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    fail(GoogleBillingListenerTag.SETUP, result.getResponseCode(), tag);
                    return;
                }
                onConnected(tag);
                // The follow-up runs only after a successful setup; on failure a pending purchase
                // is dropped and only the SETUP failure is reported.
                if (then != null) then.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("billing service disconnected");
                // Disconnects go to every listener with no ownership flag; nothing reconnects
                // here, the next build or purchase does.
                for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onBillingServiceDisconnected();
            }
        });
    }

    private void onConnected(String tag) {
        log("billing setup finished");
        // Only listeners of the screen that triggered the connection get true; if screen A builds
        // while screen B is registered, A's listener gets true and B's gets false.
        for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onSetupSuccess(tag.equals(l.tag));
        // The two queries run independently, and each type reports its own success or failure.
        querySkus(tag, BillingClient.SkuType.INAPP, inAppSkus);
        querySkus(tag, BillingClient.SkuType.SUBS, subsSkus);
    }

    private void querySkus(String tag, String type, String[] skus) {
        // The client can be null here if the last screen left while a connection was in progress.
        if (skus.length == 0 || billingClient == null) return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                fail(GoogleBillingListenerTag.QUERY, result.getResponseCode(), tag);
                return;
            }
            // Cached before the listeners are told, so a purchase started from onQuerySuccess
            // finds the details without another lookup.
            for (SkuDetails details : list) skuDetails.put(details.getSku(), details);
            for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onQuerySuccess(type, list, tag.equals(l.tag));
        });
    }

    /** Launches the flow for a product; connects and looks the product up first where needed. */
    private void purchase(Activity activity, String sku, String type) {
        String tag = tagOf(activity);
        if (billingClient == null) {
            fail(GoogleBillingListenerTag.PURCHASE, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, tag);
            return;
        }
        Runnable start = () -> {
            SkuDetails details = skuDetails.get(sku);
            if (details != null) {
                launch(activity, details, tag);
                return;
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(sku)).setType(type).build();
            billingClient.querySkuDetailsAsync(params, (result, list) -> {
                // An OK reply with an empty list means the id is unknown for that type, and it is
                // reported as ITEM_UNAVAILABLE.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                    skuDetails.put(sku, list.get(0));
                    launch(activity, list.get(0), tag);
                } else {
                    fail(GoogleBillingListenerTag.PURCHASE, result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : result.getResponseCode(), tag);
                }
            });
        };
        if (billingClient.isReady()) {
            start.run();
        } else {
            connect(tag, start);
        }
    }

    private void launch(Activity activity, SkuDetails details, String tag) {
        if (billingClient == null) return;
        // Stored before launching because the later purchase callback carries no activity; the
        // result is reported for whichever screen launched last.
        purchaseTag = tag;
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        // A launch refused at once, for example because the item is already owned, is reported
        // without any purchase callback.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), tag);
        }
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        String tag = purchaseTag;
        // A user cancel also arrives as a non-OK code and is reported as a PURCHASE failure.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), tag);
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is not paid yet; it comes back through here once it is.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            log("purchased: " + purchase.getSkus());
            for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onPurchaseSuccess(purchase, tag.equals(l.tag));
            // A purchase counts as a subscription if any of its products is cached with the SUBS
            // type; a product with no cached details counts as in-app.
            boolean subs = false;
            for (String sku : purchase.getSkus()) {
                SkuDetails details = skuDetails.get(sku);
                subs |= details != null && BillingClient.SkuType.SUBS.equals(details.getType());
            }
            // Consuming an in-app product lets it be bought again; subscriptions, and in-app
            // products when auto-consume is off, are acknowledged once and skipped if already
            // acknowledged.
            if (!subs && autoConsume) {
                consume(purchase, tag);
            } else if (!purchase.isAcknowledged()) {
                acknowledge(purchase, tag);
            }
        }
    }

    private void consume(Purchase purchase, String tag) {
        if (billingClient == null) return;
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fail(GoogleBillingListenerTag.CONSUME, result.getResponseCode(), tag);
                return;
            }
            // Success hands each listener the consumed purchase token.
            for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onConsumeSuccess(token, tag.equals(l.tag));
        });
    }

    private void acknowledge(Purchase purchase, String tag) {
        if (billingClient == null) return;
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // A successful acknowledgement is not announced; only failures reach the
                // listeners.
                fail(GoogleBillingListenerTag.ACKNOWLEDGE, result.getResponseCode(), tag);
            }
        });
    }

    private void fail(GoogleBillingListenerTag step, int responseCode, String tag) {
        log(step + " failed: " + responseCode);
        // Every listener hears the failure, and the flag tells which one belongs to the screen
        // whose call failed.
        for (OnGoogleBillingListener l : new ArrayList<>(listeners)) l.onFail(step, responseCode, tag.equals(l.tag));
    }
}
