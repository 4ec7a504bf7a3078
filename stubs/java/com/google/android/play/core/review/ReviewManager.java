/*
 * Stand-in for the Play Core in-app review API (an app-store service; Play Core 1.x is not served):
 * requesting a review flow succeeds with a ReviewInfo, and launching it completes; results arrive on
 * the main thread.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.d("ReviewManager", "review flow launched");
        return new Task<>(null);
    }
}
