/*
 * Stand-in for the Tapjoy offerwall SDK (an ad service, not served here): connect succeeds, a
 * placement's content request reports success and content ready, and showing it reports show, then
 * dismiss. Each call is logged under the tag "Tapjoy".
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    static final String TAG = "Tapjoy";
    private static boolean connected;

    public static void setDebugEnabled(boolean enabled) {
        Log.d(TAG, "setDebugEnabled " + enabled);
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "setUserID " + userId);
    }

    public static void setActivity(Activity activity) {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.d(TAG, "connect " + flags);
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
