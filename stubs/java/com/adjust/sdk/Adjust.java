/*
 * Stand-in for the Adjust attribution SDK (an ad service, not served here): tracking an event logs its
 * token, revenue, currency and order id under the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent token=" + event.token + " revenue=" + event.revenue
                + " currency=" + event.currency + " orderId=" + event.orderId);
    }
}
