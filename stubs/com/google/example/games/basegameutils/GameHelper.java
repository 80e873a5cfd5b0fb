// Stand-in for BaseGameUtils' GameHelper: sign-in connects the client (it fails when the device has
// no account), a user who signed in is connected again on onStart, and sign-out and onStop disconnect.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x04;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    public static class SignInFailureReason {
        private final String mReason;

        SignInFailureReason(String reason) {
            mReason = reason;
        }

        @Override
        public String toString() {
            return mReason;
        }
    }

    private final Activity mActivity;
    private final GoogleApiClient mClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private boolean mUserSignedIn;
    private SignInFailureReason mSignInError;

    /**
     * clientsToUse is ignored here, while the real helper builds only the APIs its flags name.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void onStart(Activity activity) {
        // Only a user who signed in before is connected here; the real helper tries to connect on
        // start by default.
        if (mUserSignedIn) {
            connect();
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    /**
     * Empty here, whereas the real helper uses this result to finish a sign-in resolution flow.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public void beginUserInitiatedSignIn() {
        mUserSignedIn = true;
        connect();
    }

    private void connect() {
        if (mClient.connect()) {
            mSignInError = null;
            mListener.onSignInSucceeded();
        } else {
            mUserSignedIn = false;
            mSignInError = new SignInFailureReason("No account to sign in with");
            mListener.onSignInFailed();
        }
    }

    public void reconnectClient() {
        if (mDebugLog) {
            Log.d("GameHelper", "Reconnecting client.");
        }
        mClient.disconnect();
        connect();
    }

    public void signOut() {
        mUserSignedIn = false;
        mClient.disconnect();
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public String getInvitationId() {
        // No multiplayer invitation ever reaches this stand-in.
        return null;
    }

    public boolean hasSignInError() {
        return mSignInError != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInError;
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
