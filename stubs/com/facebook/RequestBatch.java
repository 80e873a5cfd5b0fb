// Stand-in for the Facebook SDK's request batch: its requests are answered in order, in one go, on
// the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    private final List<Request> mRequests = new ArrayList<Request>();

    public boolean add(Request request) {
        return mRequests.add(request);
    }

    public int size() {
        return mRequests.size();
    }

    /**
     * Returns nothing, unlike the SDK's RequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : mRequests) {
                    request.complete();
                }
            }
        });
    }
}
