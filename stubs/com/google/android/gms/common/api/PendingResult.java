// Stand-in for Google Play services' pending result: the answer is worked out and handed to the
// callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<R> {
    private final Callable<R> mAnswer;

    public PendingResult(Callable<R> answer) {
        mAnswer = answer;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    callback.onResult(mAnswer.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
