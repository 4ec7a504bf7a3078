/*
 * Holds the app-wide billing client, so every screen that asks for it gets the same object.
 */
package com.dorvavan.onitsuyo;

import android.app.Application;

import com.dorvavan.onitsuyo.billing.BillingClientLifecycle;

public class MainApplication extends Application {
    private BillingClientLifecycle billingClientLifecycle;

    /**
     * The app's one billing client, made on first use.
     */
    public BillingClientLifecycle getBillingClientLifecycle() {
        // Built lazily, because the constructor reads the product price list from resources.
        if (billingClientLifecycle == null) {
            billingClientLifecycle = new BillingClientLifecycle(this);
        }
        return billingClientLifecycle;
    }
}
