// Stand-in for the Facebook SDK's UI lifecycle helper: it tracks a presented dialog call and
// completes it when the activity result for that call arrives, keeping it in COMPLETED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {
    public static final List<FacebookDialog.PendingCall> COMPLETED = new ArrayList<FacebookDialog.PendingCall>();

    private FacebookDialog.PendingCall mPendingCall;

    /**
     * Both arguments are ignored, so this callback never hears of session changes; the SDK's
     * helper registers it on the active session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (mPendingCall != null && mPendingCall.getRequestCode() == requestCode) {
            FacebookDialog.PendingCall call = mPendingCall;
            mPendingCall = null;
            COMPLETED.add(call);
            Bundle results = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
            if (resultCode == Activity.RESULT_OK) {
                callback.onComplete(call, results);
            } else {
                callback.onError(call, new FacebookException("Share dialog ended with result " + resultCode), results);
            }
        }
    }
}
