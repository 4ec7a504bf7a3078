/* Stand-in for Google Play Billing (not reachable here): answers unpaid; see BillingClient. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
