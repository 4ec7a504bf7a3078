/* Stand-in for the Adjust attribution SDK (an ad service, not served here): see Adjust. */
package com.adjust.sdk;

public class AdjustEvent {
    final String token;
    Double revenue;
    String currency;
    String orderId;

    public AdjustEvent(String eventToken) {
        token = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
