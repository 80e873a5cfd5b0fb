package com.telvavan.hengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.telvavan.tabletennis.StartedGame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleDriverTest extends StartedGame
{
    /**
     * Each payload is one distinct byte, so every stage of the cloud save test can be told apart
     * by its contents.
     */
    private static final byte[] SAVED = {1};
    private static final byte[] CHANGED = {2};
    private static final byte[] FROM_OTHER_DEVICE = {3};
    private static final byte[] RESOLVED = {4};

    @Before
    public void setUp()
    {
        GoogleApiClient.ACCOUNT = new Player("p1", "Pat");
        AppStateManager.SLOTS.clear();
        Games.Achievements.mSteps.clear();
        Games.Achievements.mUnlocked.clear();
    }

    @Test
    public void signInAndOutTellTheEngine()
    {
        GoogleDriver.signIn();
        assertTrue(GoogleDriver.isSignedIn());
        // StartedGame clears the recorded calls before each test, so index 0 is the first call
        // this test causes.
        assertEquals("Google.signedIn", EngineShadows.CALLS.get(0));

        GoogleDriver.signOut();
        assertFalse(GoogleDriver.isSignedIn());
        assertEquals("Google.signedOut", EngineShadows.CALLS.get(1));
    }

    @Test
    public void failedSignInTellsTheEngineSignedOut()
    {
        GoogleApiClient.ACCOUNT = null;
        GoogleDriver.signIn();
        assertFalse(GoogleDriver.isSignedIn());
        // A failed sign-in must give exactly one call, signedOut, and never signedIn.
        assertEquals(Arrays.asList("Google.signedOut"), EngineShadows.CALLS);
    }

    @Test
    public void achievementsChangeOnlyWhileSignedIn()
    {
        // Before sign-in, no achievements activity is started.
        GoogleDriver.showAchievementsUI();
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

        GoogleDriver.signIn();
        GoogleDriver.showAchievementsUI();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Games.AchievementsApi.ACTION_VIEW_ACHIEVEMENTS, started.intent.getAction());
        // The achievements screen is started with RC_UNUSED as its request code.
        assertEquals(GoogleDriver.RC_UNUSED, started.requestCode);

        GoogleDriver.incrementAchievement("rally", 3);
        GoogleDriver.unlockAchievement("ace");
        GoogleDriver.signOut();
        // After sign-out these calls are dropped: rally stays at 3 steps and smash is never
        // unlocked.
        GoogleDriver.incrementAchievement("rally", 2);
        GoogleDriver.unlockAchievement("smash");
        assertEquals(Integer.valueOf(3), Games.Achievements.mSteps.get("rally"));
        assertEquals(Arrays.asList("ace"), Arrays.asList(Games.Achievements.mUnlocked.toArray()));
    }

    @Test
    public void cloudSaveLoadsUploadsAndResolvesAConflictOnce()
    {
        AppStateManager.Slot slot = new AppStateManager.Slot();
        slot.mLocalData = SAVED;
        slot.mServerData = SAVED;
        AppStateManager.SLOTS.put(0, slot);

        GoogleDriver.signIn();
        // Sign-in loads slot 0, and its answer reaches the engine only once the looper has been
        // idled.
        idle();
        assertArrayEquals(SAVED, (byte[]) EngineShadows.last("Google.cloudData"));

        GoogleDriver.notifyCloudDataChanged(CHANGED);
        // While signed in, new data reaches the server copy at once, without idling.
        assertArrayEquals(CHANGED, slot.mServerData);

        // The server copy now differs from the local one, so the reload after stop and start must
        // report a conflict that carries the server's data.
        slot.changeOnServer(FROM_OTHER_DEVICE);
        GoogleDriver.onStop();
        GoogleDriver.onStart();
        idle();
        assertArrayEquals(FROM_OTHER_DEVICE, (byte[]) EngineShadows.last("Google.cloudConflict"));

        GoogleDriver.resolveCloudConflict(RESOLVED);
        // The second resolution is expected to be ignored; only RESOLVED may reach the server.
        GoogleDriver.resolveCloudConflict(CHANGED);
        idle();
        assertArrayEquals(RESOLVED, slot.mServerData);
        assertArrayEquals(RESOLVED, (byte[]) EngineShadows.last("Google.cloudData"));

        GoogleDriver.signOut();
        // Once signed out, the change is not uploaded, and the server keeps RESOLVED.
        GoogleDriver.notifyCloudDataChanged(CHANGED);
        assertArrayEquals(RESOLVED, slot.mServerData);
    }

    @Test
    public void loadAnsweredWhileDisconnectedReconnects()
    {
        GoogleDriver.signIn();
        // Stopping right after sign-in leaves the pending load to be answered while disconnected.
        // The driver is then expected to reconnect, so signedIn is reported twice and the driver
        // stays signed in.
        GoogleDriver.onStop();
        idle();
        assertTrue(GoogleDriver.isSignedIn());
        assertEquals(Arrays.asList("Google.signedIn", "Google.signedIn"), EngineShadows.CALLS.subList(0, 2));
    }
}
