/* Stand-in for the Play Core in-app review API (an app-store service; Play Core 1.x is not served): see ReviewManager. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
