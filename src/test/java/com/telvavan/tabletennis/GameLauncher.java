package com.telvavan.tabletennis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/**
 * Starts the game under Robolectric, its host here: the start activity goes through create, start,
 * resume, pause, stop and destroy, and the log is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        ActivityController<TableTennisActivity> controller = Robolectric.buildActivity(TableTennisActivity.class);
        System.out.println("== create, start, resume");
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== pause, stop, destroy");
        controller.pause().stop().destroy();
        System.out.println("== the game went through its whole lifecycle");
    }
}
