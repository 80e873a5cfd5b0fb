package com.telvavan.tabletennis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvavan.hengine.EngineShadows;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android does before each test, so the drivers are joined as the start activity
 * joins them, and ends it after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedGame
{
    protected ActivityController<TableTennisActivity> mController;
    protected TableTennisActivity mActivity;

    @Before
    public void startGame()
    {
        // setup takes the activity through create, start and resume, as Android starts it.
        mController = Robolectric.buildActivity(TableTennisActivity.class).setup();
        mActivity = mController.get();
        // Each test sees only what its own calls hand the engine and log.
        EngineShadows.clear();
        // Log and engine calls from setup itself are cleared, so assertions see only this test's
        // own calls.
        ShadowLog.clear();
    }

    @After
    public void endGame()
    {
        // Ends the lifecycle this test began, so the next test starts a fresh activity.
        mController.pause().stop().destroy();
    }

    /**
     * Runs what is posted to the main looper, such as stubbed answers; assertions on those answers
     * must come after it.
     */
    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
