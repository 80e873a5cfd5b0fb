// Stand-in for Google Analytics v3's EasyTracker: each hit is a field map, recorded in mSent as sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;

    public final List<Map<String, String>> mSent = new ArrayList<Map<String, String>>();

    /**
     * The context is ignored; the library uses it to load the tracker's settings from the app's
     * resources.
     */
    public static EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        send(MapBuilder.createAppView(activity.getClass().getName(), "start").build());
    }

    public void activityStop(Activity activity) {
        send(MapBuilder.createAppView(activity.getClass().getName(), "end").build());
    }

    public void send(Map<String, String> params) {
        mSent.add(params);
    }
}
