// Stand-in for the Facebook SDK's session: the login grants at once, so openActiveSession opens the
// session; new permissions are granted (OPENED_TOKEN_UPDATED); closing gives CLOSED. Each state change
// calls the session's status callbacks.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The StatusCallback passed to openActiveSession is called at once from inside it.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        /**
         * The activity is ignored here; in the SDK it is the activity that shows the permission
         * prompt.
         */
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
        }
    }

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // allowLoginUI is ignored: the session opens even when it is false, whereas the SDK opens
        // without login UI only from a cached token.
        sActiveSession = new Session();
        sActiveSession.mCallbacks.add(callback);
        sActiveSession.setState(SessionState.OPENED);
        return sActiveSession;
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPermissions.addAll(request.mPermissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        mPermissions.clear();
        setState(SessionState.CLOSED);
    }
}
