/* Stand-in for the Tapjoy offerwall SDK (an ad service, not served here): see Tapjoy. */
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        Log.d(Tapjoy.TAG, "requestContent " + name);
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public void showContent() {
        Log.d(Tapjoy.TAG, "showContent " + name);
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
