/*
 * Defines the callbacks a billing client reports to: subclasses must handle setup, product-detail
 * queries and purchases, while consume, history, error, disconnect and failure events default to
 * doing nothing. The extended purchase callback forwards to the two-argument one, discarding
 * childId and order unless a subclass overrides it.
 */
package com.ixmevex.kiker.page.pay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public abstract class OnGoogleBillingListener {

    public String tag;

    public abstract void onSetupSuccess(boolean first);

    public abstract void onQuerySuccess(String key, List<SkuDetails> list, boolean first);

    public abstract void onPurchaseSuccess(Purchase purchase, boolean first);

    /**
     * Subclasses that need childId and order override this overload; otherwise only purchase and
     * first reach the handler.
     */
    public void onPurchaseSuccess(Purchase purchase, boolean first, int childId, int order) {
        onPurchaseSuccess(purchase, first);
    }

    public void onConsumeSuccess(String token, boolean first) {

    }

    public void onQueryHistory(PurchaseHistoryRecord purchaseHistoryRecord) {

    }

    public void onError(GoogleBillingUtil.GoogleBillingListenerTag tag, boolean first) {

    }

    public void onBillingServiceDisconnected() {

    }

    public void onFail(GoogleBillingUtil.GoogleBillingListenerTag tag, int responseCode, boolean first) {

    }
}
