package com.telvavan.tabletennis;

import com.telvavan.crosspromo.PromoServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the game under Robolectric, its host here, with a promo server on 127.0.0.1: the start
 * activity goes through create, start, resume (syncing the promo), pause and resume (showing it),
 * pause, stop and destroy, and the log is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
    @Test
    public void run() throws Exception
    {
        // Sends Robolectric's log to stdout, so the run prints it.
        ShadowLog.stream = System.out;
        PromoServer server = new PromoServer();
        server.servePromo(TableTennisActivity.GAME_ID, 1, 1);
        // Robolectric's clock starts near the epoch, before the first promo check is due.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));

        ActivityController<TableTennisActivity> controller = Robolectric.buildActivity(TableTennisActivity.class);
        System.out.println("== create, start, resume");
        controller.setup();
        // The promo sync starts on resume. Waiting here lets the following pause and resume show
        // the promo.
        PromoServer.awaitSync();
        System.out.println("== pause, resume");
        controller.pause().resume();
        System.out.println("== pause, stop, destroy");
        controller.pause().stop().destroy();
        // Stopped only after destroy, so no lifecycle step finds the server gone.
        server.stop();
        System.out.println("== the game went through its whole lifecycle");
    }
}
