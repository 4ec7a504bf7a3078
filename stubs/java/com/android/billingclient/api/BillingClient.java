/*
 * Stand-in for Google Play Billing's client (billing is a service that can't be reached here). It answers
 * unpaid: it offers no products, and a billing flow ends with the user cancelling, unless a test's own
 * call (offerForTest, purchaseNextFlowForTest) says otherwise. Results arrive on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> offered = new LinkedHashMap<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store offers these products from now on, and no others. */
    public static void offerForTest(SkuDetails... products) {
        offered.clear();
        for (SkuDetails details : products) {
            offered.put(details.getSku(), details);
        }
    }

    /** For tests only: the next billing flow ends in this purchase instead of a cancel. */
    public static void purchaseNextFlowForTest(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and always reports OK, whereas the real client binds to the Play billing
     * service and can report a setup failure or a later disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (offered.containsKey(sku)) {
                found.add(offered.get(sku));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.getSkuDetails() == null || !offered.containsKey(params.getSkuDetails().getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such product");
        }
        final Purchase purchase = nextPurchase;
        nextPurchase = null;
        main.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
            } else {
                listener.onPurchasesUpdated(result(), Collections.singletonList(purchase));
            }
        });
        return result();
    }

    /**
     * Reports OK for any token while ready, whereas the real client asks the store to consume that
     * purchase and can fail.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(result(), params.getPurchaseToken()));
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, unlike the real builder, which throws when no listener was set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
