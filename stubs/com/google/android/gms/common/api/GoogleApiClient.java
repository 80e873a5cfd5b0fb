// Stand-in for Google Play services' API client: it connects only when the device has an account,
// which a test or a run puts in ACCOUNT as the player who signs in.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient {
    public static Player ACCOUNT = null;

    private boolean mConnected = false;

    /**
     * Synchronous here. The SDK's connect is asynchronous.
     */
    public boolean connect() {
        mConnected = ACCOUNT != null;
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
