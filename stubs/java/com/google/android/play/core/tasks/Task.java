/* Stand-in for the Play Core in-app review API (an app-store service; Play Core 1.x is not served): see ReviewManager. */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that has succeeded with its result; listeners run on the main thread. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }
}
