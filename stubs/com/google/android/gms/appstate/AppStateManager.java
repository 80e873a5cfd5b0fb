// Stand-in for Google Play services' app state storage: each state key keeps this device's copy and
// the server's, with their versions, in memory. A load answers status 2 while the client is not
// connected, a conflict while the server copy is newer (Slot.changeOnServer stands for another
// device's upload), else status 0 with the data. Answers come on the main looper.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class AppStateManager {
    public static class Slot {
        public byte[] mLocalData;
        public byte[] mServerData;
        int mLocalVersion;
        int mServerVersion;

        public void changeOnServer(byte[] data) {
            mServerData = data;
            mServerVersion++;
        }
    }

    /**
     * Slots are kept only in memory and are shared whichever account is signed in, whereas Play
     * services keeps each player's state on the device and on the server.
     */
    public static final Map<Integer, Slot> SLOTS = new HashMap<Integer, Slot>();

    public static class StateResult {
        private final StateConflictResult mConflictResult;
        private final StateLoadedResult mLoadedResult;

        StateResult(StateConflictResult conflictResult, StateLoadedResult loadedResult) {
            mConflictResult = conflictResult;
            mLoadedResult = loadedResult;
        }

        public StateConflictResult getConflictResult() { return mConflictResult; }
        public StateLoadedResult getLoadedResult() { return mLoadedResult; }
    }

    public static class StateLoadedResult {
        private final Status mStatus;
        private final byte[] mLocalData;

        StateLoadedResult(int statusCode, byte[] localData) {
            mStatus = new Status(statusCode);
            mLocalData = localData;
        }

        public Status getStatus() { return mStatus; }
        public byte[] getLocalData() { return mLocalData; }
    }

    public static class StateConflictResult {
        private final int mStateKey;
        private final String mResolvedVersion;
        private final byte[] mServerData;

        StateConflictResult(int stateKey, String resolvedVersion, byte[] serverData) {
            mStateKey = stateKey;
            mResolvedVersion = resolvedVersion;
            mServerData = serverData;
        }

        public int getStateKey() { return mStateKey; }
        public String getResolvedVersion() { return mResolvedVersion; }
        public byte[] getServerData() { return mServerData; }
    }

    /**
     * Any int key gets a slot on first use, negative or large; Play services accepts only keys
     * from 0 to getMaxNumKeys() - 1.
     */
    private static Slot slot(int stateKey) {
        if (!SLOTS.containsKey(stateKey)) {
            SLOTS.put(stateKey, new Slot());
        }
        return SLOTS.get(stateKey);
    }

    private static PendingResult<StateResult> answer(final GoogleApiClient client, final int stateKey) {
        return new PendingResult<StateResult>(new Callable<StateResult>() {
            public StateResult call() {
                Slot slot = slot(stateKey);
                if (!client.isConnected()) {
                    return new StateResult(null, new StateLoadedResult(2, null));
                }
                if (slot.mLocalVersion != slot.mServerVersion) {
                    return new StateResult(new StateConflictResult(stateKey, String.valueOf(slot.mServerVersion),
                                                                   slot.mServerData), null);
                }
                return new StateResult(null, new StateLoadedResult(0, slot.mLocalData));
            }
        });
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        return answer(client, stateKey);
    }

    public static void update(GoogleApiClient client, int stateKey, byte[] data) {
        Slot slot = slot(stateKey);
        if (client.isConnected()) {
            slot.mLocalData = data;
            // Uploaded only while this device's copy is not behind the server's.
            if (slot.mLocalVersion == slot.mServerVersion) {
                slot.mServerData = data;
                slot.mLocalVersion = ++slot.mServerVersion;
            }
        }
    }

    public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion,
                                                     byte[] resolvedData) {
        Slot slot = slot(stateKey);
        if (client.isConnected() && resolvedVersion.equals(String.valueOf(slot.mServerVersion))) {
            slot.mLocalData = resolvedData;
            slot.mServerData = resolvedData;
            slot.mLocalVersion = ++slot.mServerVersion;
        }
        return answer(client, stateKey);
    }
}
