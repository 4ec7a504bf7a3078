/* Stand-in for the Play Core in-app review API (an app-store service; Play Core 1.x is not served): see ReviewManager. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
