/*
 * Bridges a native game engine to Google Play Games services for sign-in, achievements and cloud
 * saves through AppStateManager. One static instance and the current Activity hold all shared
 * state. onCreate sets both, and most static entry points read them afterwards. Engine calls are
 * posted to the UI thread, and results go back through the native methods. A successful sign-in
 * starts a cloud load. The load callback hands the engine either the data or a conflict, and the
 * engine answers a conflict through resolveCloudConflict.
 */
package com.telvavan.hengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;

public class GoogleDriver implements GameHelper.GameHelperListener
{
    static final int RC_UNUSED = 10033;
    /**
     * Shared by every static entry point; created by the first onCreate and cleared by onDestroy,
     * so the next onCreate builds a fresh instance with a new helper.
     */
    static private GoogleDriver mInst = null;
    /**
     * Used to build the helper and to post work to the UI thread; replaced on each onCreate.
     */
    static private Activity     mActivity = null;

    protected GameHelper mHelper;
    protected boolean mDebugLog = true;
    /**
     * OR of two client flags; the cloud save functions need the app-state client and the
     * achievement functions need the games client.
     */
    private int mRequestedClients = GameHelper.CLIENT_APPSTATE | GameHelper.CLIENT_GAMES;

    /**
     * Builds the helper lazily on the first call from whatever mActivity holds then, so mActivity
     * must already be set; later calls return that same helper even if the activity changed.
     */
    public GameHelper getGameHelper()
    {
        if (mHelper == null)
        {
            mHelper = new GameHelper(mActivity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    /**
     * Depends on mHelper being non-null, which getGameHelper or onCreate guarantees.
     */
    protected GoogleApiClient getApiClient()
    {
        return mHelper.getApiClient();
    }

    protected void showAlert(String message)
    {
        mHelper.makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message)
    {
        mHelper.makeSimpleDialog(title, message).show();
    }

    /**
     * The stored flag lets a helper created later pick it up in getGameHelper; an existing helper
     * is updated at once.
     */
    protected void enableDebugLog(boolean enabled)
    {
        mDebugLog = enabled;
        if (mHelper != null)
        {
            mHelper.enableDebugLog(enabled);
        }
    }

    /**
     * Order matters: instance, then activity, then helper, then setup with this instance as
     * listener so sign-in outcomes reach onSignInSucceeded and onSignInFailed. On a repeat
     * onCreate without onDestroy, the existing helper is kept.
     */
    public static void onCreate(Activity aActivity, Bundle savedInstanceState)
    {
        if (mInst == null)
        {
            mInst = new GoogleDriver();
        }
        mActivity = aActivity;

        if (mInst.mHelper == null)
        {
            mInst.getGameHelper();
        }

        mInst.mHelper.setup(mInst);
    }

    /**
     * Until the next onCreate, isSignedIn returns false and the calls guarded by mInst do nothing.
     */
    public static void onDestroy()
    {
        mActivity = null;
        mInst = null;
    }

    public static void onPause()
    {
    }

    public static void onResume()
    {
        
    }

    public static void onStart()
    {
        // Reads mInst with no null check, so onCreate must have run first; the same holds for
        // onStop and onActivityResult.
        mInst.mHelper.onStart(mActivity);
    }

    public static void onStop()
    {
        mInst.mHelper.onStop();
    }

    public static void onActivityResult(Activity aActivity, int request, int response, Intent data)
    {
        // Only the request, response and data reach the helper; aActivity is not passed on.
        mInst.mHelper.onActivityResult(request, response, data);
    }

    public static void onSaveInstanceState(Bundle aOutState) 
    {
    }


    public static boolean isShareDialogSupported()
    {
        // True exactly between onCreate and onDestroy.
        return (mActivity != null);
    }

    public static void presentShareDialog(String aLink, String aName, String aCaption, String aPictureURL)
    {
    }

    public static void signIn()
    {
        if (mInst != null)
        {
            // Posting to the UI thread means this returns before sign-in starts; the outcome
            // arrives later through the listener methods.
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.d("Games", "GoogleDriver::signIn()");
                    mInst.mHelper.beginUserInitiatedSignIn();
                }
            });
        }
    }

    public static void signOut()
    {
        if (mInst != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.d("Games", "GoogleDriver::signOut()");
                    mInst.mHelper.signOut();
                    // The engine is told of the sign-out directly here, right after the helper's
                    // signOut on the UI thread.
                    nativeOnSignedOut();
                }
            });
        }
    }

    public static boolean isSignedIn()
    {
        // False when there is no instance, so it is usable before onCreate or after onDestroy.
        return mInst == null ? false : mInst.mHelper.isSignedIn();
    }

    public static void loadUserInfo()
    {
    }
    public static void loadFriendsInfo(int aLimit, boolean aExisting)
    {
    }

    public static void showRequestDialog(String aMessage, String aInviteeId, boolean aExcludeExisting, int aTypeId, String aData)
    {
        // Invite a friend
    }
    public static void queryRequests(int aTypeId)
    {
        // Get list of invites
    }
    public static void clearRequests(int aTypeId)
    {
        // Clear list of invites
    }

    // GameHelperListener
    public void onSignInFailed()
    {
        Log.d("Games", "onSignInFailed: ");
        // A failed sign-in reaches the engine through the same call as a sign-out.
        nativeOnSignedOut();
    }

    public void onSignInSucceeded()
    {
        Log.d("Games", "onSignInSucceeded: ");
        // The engine is notified only once the current player lookup returns non-null; if that
        // lookup throws, the stack trace is printed and neither native callback is made.
        if (!isSignedIn())
        {
            Log.e("Games", "GamesClient not connected in onSignInSucceeded()!");
        }
        else
        {
            try
            {
                //Get the player
                Player player = Games.Players.getCurrentPlayer(getApiClient());
                if (player == null)
                {
                    Log.e("Games", "null player info");
                }
                else
                {
                    Log.d("Games", player.getPlayerId()+" = "+player.getDisplayName()+" is connected.");
                    nativeOnSignedIn();
                    // The saved data is loaded once the engine knows it is signed in.
                    loadFromCloud();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected String getInvitationId()
    {
        return mHelper.getInvitationId();
    }

    protected void reconnectClient()
    {
        mHelper.reconnectClient();
    }

    protected boolean hasSignInError()
    {
        return mHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError()
    {
        return mHelper.getSignInError();
    }

    /**********************************************************
     * 
     * Cloud Backup functions
     * 
     **********************************************************/
    public static void notifyCloudDataChanged(byte[] aData)
    {
        // The signed-in check happens when the runnable runs, so data sent while signed out is
        // dropped, not held for later.
        mActivity.runOnUiThread(new UpdateCloudDataRunnable(aData));
    }

    public static void resolveCloudConflict(byte[] aResolvedData)
    {
        // The resolution applies to the conflict last recorded by processStateConflict; if none is
        // held, the runnable does nothing.
        mActivity.runOnUiThread(new ResolveCloudDataRunnable(aResolvedData));
    }



    private static final boolean kWantCloudBackup = false;
    /**
     * A single app-state slot used by every load, update and resolve.
     */
    private static final int kStateKey = 0;
    private static final String kCloudBackupFileName = "settings.sav";

    public static native void nativeOnCloudDataUpdated(byte[] aData);
    public static native void nativeOnCloudConflict(byte[] aCloudData);
    public static native void nativeOnSignedIn();
    public static native void nativeOnSignedOut();

    /**
     * Holds only one conflict: a newer conflict replaces an older one, and a resolve clears it.
     */
    private AppStateManager.StateConflictResult mLastConflictResult;

    /**
     * Shared by loadFromCloud and by resolve, so a resolve result is handled like a load and may
     * bring data or a new conflict. When a result carries both, the loaded data wins; when it
     * carries neither, nothing happens.
     */
    private ResultCallback<AppStateManager.StateResult> mResultCallback = 
        new ResultCallback<AppStateManager.StateResult>()
    {
        @Override
        public void onResult(AppStateManager.StateResult result)
        {
            AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
            AppStateManager.StateLoadedResult   loadedResult = result.getLoadedResult();
            if (loadedResult != null)
            {
                processStateLoaded(loadedResult);
            }
            else if (conflictResult != null)
            {
                processStateConflict(conflictResult);
            }
        }
    };

    private void loadFromCloud()
    {
        PendingResult<AppStateManager.StateResult> pendingResult = 
                AppStateManager.load(getApiClient(), kStateKey);
        // The load is asynchronous; this returns at once, and the callback delivers the result
        // later.
        pendingResult.setResultCallback(mResultCallback);
    }

    private void saveToCloud(byte[] aData)
    {
        AppStateManager.update(getApiClient(), kStateKey, aData);
    }


    private void processStateConflict(
        AppStateManager.StateConflictResult result)
    {
        // hand the server data to the native side, which resolves the conflict
        byte[] serverData = result.getServerData();
        // Kept so that ResolveCloudDataRunnable can send the engine's resolution for it.
        mLastConflictResult = result;
        // The engine must answer through resolveCloudConflict for the stored conflict to be sent
        // back.
        nativeOnCloudConflict(serverData);
    }

    private void processStateLoaded(AppStateManager.StateLoadedResult result)
    {
        Log.d("Games", "processStateLoaded "+result.getStatus().getStatusCode());
        switch (result.getStatus().getStatusCode())
        {
            case 0: // OK
                // The local data is handed to the engine unchanged.
                nativeOnCloudDataUpdated(result.getLocalData());
                break;
            case 2: // client reconnect required
                // The load is not retried here.
                reconnectClient();
                break;
            default:
                break;
        }
    }

    private static class UpdateCloudDataRunnable implements Runnable
    {
        /**
         * A reference to the caller's array, read only when run executes on the UI thread, so
         * later writes by the caller before then are what get sent.
         */
        byte[] mData;
        public UpdateCloudDataRunnable(byte[] aData)
        {
            mData = aData;
        }
        public void run()
        {
            if (!isSignedIn())
            {
                Log.w("Games", "notifyCloudDataChanged ignored when not signed in");
            }
            else
            {
                try
                {
                    // No result callback is attached, so the engine hears nothing back from the
                    // update; only exceptions thrown by this call are caught.
                    AppStateManager.update(mInst.getApiClient(), kStateKey, mData);
                    Log.i("Games", "notifyCloudDataChanged sent "+mData.length+" bytes");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static class ResolveCloudDataRunnable implements Runnable
    {
        byte[] mData;
        public ResolveCloudDataRunnable(byte[] aData)
        {
            mData = aData;
        }
        public void run()
        {
            if (mInst.mLastConflictResult != null)
            {
                // Resolves against the stored conflict's key and version. Clearing it right after
                // means a second resolveCloudConflict for the same conflict is ignored.
                AppStateManager.resolve(mInst.getApiClient(), 
                    mInst.mLastConflictResult.getStateKey(),
                        mInst.mLastConflictResult.getResolvedVersion(),
                        mData).setResultCallback(mInst.mResultCallback);
                mInst.mLastConflictResult = null;
            }
        }
    }

    /**********************************************************
     * 
     * Achievements functions
     * 
     **********************************************************/

    public static void showAchievementsUI()
    {
        // Same pattern as the other achievement calls: mInst is checked on the caller's thread and
        // sign-in on the UI thread, so requests made while signed out are silently dropped.
        if (mInst != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The request code is not matched anywhere in this class; its result is passed
                    // on through onActivityResult to the helper. A disconnected client has no screen
                    // to give.
                    if (isSignedIn())
                    {
                        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mInst.getApiClient()), RC_UNUSED);
                    }
                }
            });
        }
    }

    public static void incrementAchievement(final String aAchievementId, final int aNumSteps)
    {
        if (mInst != null)
        {
            Log.d("Games", "GoogleDriver::incrementAchievment " + aAchievementId + aNumSteps);
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (isSignedIn())
                    {
                        // aNumSteps is passed as given; the incremental achievement's total is
                        // kept by the service.
                        Games.Achievements.increment(mInst.getApiClient(), aAchievementId, aNumSteps);
                    }
                }
            });
        }
    }

    public static void unlockAchievement(final String aAchievementId)
    {
        if (mInst != null)
        {
            Log.d("Games", "GoogleDriver::unlockAchievement " + aAchievementId);
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (isSignedIn())
                    {
                        Games.Achievements.unlock(mInst.getApiClient(), aAchievementId);
                    }
                }
            });
        }
    }
}
