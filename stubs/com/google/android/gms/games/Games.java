// Stand-in for Google Play Games: the current player is the account while the client is connected,
// and achievements keep their steps and unlocks in memory, changed only while connected; asking a
// disconnected client for the achievements screen throws, as Play services does.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? GoogleApiClient.ACCOUNT : null;
        }
    }

    public static class AchievementsApi {
        public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

        public final Map<String, Integer> mSteps = new HashMap<String, Integer>();
        public final Set<String> mUnlocked = new HashSet<String>();

        public Intent getAchievementsIntent(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }

        /**
         * Steps grow without limit and never unlock the achievement. In Play Games, reaching the
         * total steps unlocks it.
         */
        public void increment(GoogleApiClient client, String id, int numSteps) {
            if (client.isConnected()) {
                mSteps.put(id, (mSteps.containsKey(id) ? mSteps.get(id) : 0) + numSteps);
            }
        }

        public void unlock(GoogleApiClient client, String id) {
            if (client.isConnected()) {
                mUnlocked.add(id);
            }
        }
    }
}
