// Stand-in for Amazon Insights' handler of a pending answer: the callback gets it on the main looper.
package com.amazon.insights;

import android.os.Handler;
import android.os.Looper;

public class InsightsHandler<T> {
    private final T mResult;

    InsightsHandler(T result) {
        mResult = result;
    }

    public void setCallback(final InsightsCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onComplete(mResult);
            }
        });
    }
}
