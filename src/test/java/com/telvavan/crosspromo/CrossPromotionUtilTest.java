/*
 * Robolectric tests of cross-promotion against a local PromoServer. Sync downloads the promo JSON
 * and image and caches them in the "clapfootpromopref" preferences. show opens a dialog with the
 * image above two buttons, and clicks open the store and send analytics hits. ShadowSystemClock
 * moves time past the hourly check and display frequencies. The tests wait for the background sync
 * before asserting. setUp gives each test a fresh server and tearDown stops it.
 */
package com.telvavan.crosspromo;

import static com.telvavan.crosspromo.PromoServer.IMAGE_PATH;
import static com.telvavan.crosspromo.PromoServer.JSON_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.telvavan.tabletennis.StartedGame;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

public class CrossPromotionUtilTest extends StartedGame
{
    private PromoServer mServer;

    @Before
    public void setUp() throws IOException
    {
        mServer = new PromoServer();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** Lets the check frequency pass, then syncs the game as the start activity does. */
    private void sync() throws InterruptedException
    {
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        CrossPromotionUtil.sync(mActivity, "tabletennis");
        // Joins the sync threads and runs what they posted to the main looper, so the preferences
        // and the log are final before the asserts.
        PromoServer.awaitSync();
    }

    private Dialog show()
    {
        CrossPromotionUtil.show(mActivity);
        // When show opens no new dialog, the earlier one is still the latest. The tests check for
        // that with assertSame.
        return ShadowDialog.getLatestDialog();
    }

    private static ViewGroup layout(Dialog aDialog)
    {
        // The first child of the content frame is the promo layout: index 0 is the image and index
        // 1 is the row of buttons.
        return (ViewGroup) ((ViewGroup) aDialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SharedPreferences prefs()
    {
        return mActivity.getSharedPreferences("clapfootpromopref", 0);
    }

    private Map<String, String> lastHit()
    {
        List<Map<String, String>> hits = EasyTracker.getInstance(mActivity).mSent;
        return hits.get(hits.size() - 1);
    }

    private void assertStoreOpenedAndReported(String aAction)
    {
        // Runs the work the click posted, so the store start and the hit are done before they are
        // checked.
        idle();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        // "Yes" expects a VIEW intent for STORE_URL and "No" expects no activity start. Both
        // expect the hit to carry the action and the value 2, the promo version served.
        if (aAction.equals("Yes"))
        {
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(PromoServer.STORE_URL, store.getDataString());
        }
        else
        {
            assertNull(store);
        }
        assertEquals(aAction, lastHit().get("&ea"));
        assertEquals("2", lastHit().get("&ev"));
    }

    @Test
    public void syncCachesANewerPromoThatShowThenShows() throws Exception
    {
        mServer.servePromo("tabletennis", 2, 3);
        sync();
        // Exactly two requests are made, the JSON and then the image.
        assertEquals(Arrays.asList(JSON_PATH, IMAGE_PATH), mServer.mRequests);
        assertTrue(prefs().getBoolean("isImageCached", false));
        assertEquals(2, prefs().getInt("promoVersion", 0));
        assertEquals(3, prefs().getInt("displayCount", 0));
        // The server sends 3600 seconds, stored as milliseconds: 3600 * 1000 = 3600000.
        assertEquals(3600000L, prefs().getLong("displayFrequency", 0));
        assertEquals(3600000L, prefs().getLong("checkFrequency", 0));
        assertEquals(PromoServer.STORE_URL, prefs().getString("storeURL", null));

        Dialog dialog = show();
        assertTrue(dialog.isShowing());
        ImageView image = (ImageView) layout(dialog).getChildAt(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ViewGroup buttons = (ViewGroup) layout(dialog).getChildAt(1);
        for (int i = 0; i < 2; ++i)
        {
            // Buttons 0 and 1 each get a drawable of intrinsic width 160.
            assertEquals(160, ((ImageButton) buttons.getChildAt(i)).getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void clicksAreReportedAndEachCloseCountsOneDisplay() throws Exception
    {
        mServer.servePromo("tabletennis", 2, 3);
        sync();

        Dialog dialog = show();
        ((ViewGroup) layout(dialog).getChildAt(1)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertStoreOpenedAndReported("Yes");
        assertSame("held back by the display frequency", dialog, show());

        // Two hours are more than the 3600000 ms display frequency, so the next show opens a
        // dialog.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        dialog = show();
        // A click on the image counts as "Yes" too.
        layout(dialog).getChildAt(0).performClick();
        assertStoreOpenedAndReported("Yes");

        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        dialog = show();
        ((ViewGroup) layout(dialog).getChildAt(1)).getChildAt(0).performClick();
        assertStoreOpenedAndReported("No");
        // Three closes bring currentDisplayCount to the served displayCount of 3, so the last show
        // opens nothing.
        assertEquals(3, prefs().getInt("currentDisplayCount", 0));

        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertSame("held back by the display count", dialog, show());
    }

    @Test
    public void syncFailuresAreReportedAndCacheNothing() throws Exception
    {
        // Three failing syncs in order: a promo for another game id, a body that is not JSON, then
        // a valid promo whose image returns 404.
        mServer.servePromo("othergame", 2, 3);
        sync();
        mServer.mFiles.put(JSON_PATH, "not json".getBytes());
        sync();
        mServer.servePromo("tabletennis", 2, 3);
        mServer.mFiles.remove(IMAGE_PATH);
        sync();

        List<String> failures = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HEngine"))
        {
            // Cuts everything from the first " (" so only the stem of each message is compared.
            failures.add(item.msg.replaceAll(" \\(.*", ""));
        }
        assertEquals(Arrays.asList("Cross promotion sync failed: Error reading JSON",
                                   "Cross promotion sync failed: Error downloading JSON",
                                   "Cross promotion sync failed: Error downloading image"), failures);
        // None of the failed syncs leaves an image or a promo version cached.
        assertFalse(prefs().getBoolean("isImageCached", false));
        assertEquals(0, prefs().getInt("promoVersion", 0));
    }

    @Test
    public void nothingIsDownloadedWithinTheCheckFrequencyOrForAnOlderPromo() throws Exception
    {
        mServer.servePromo("tabletennis", 2, 3);
        sync();
        // Without moving the clock, the check frequency has not passed, so no request is made.
        CrossPromotionUtil.sync(mActivity, "tabletennis");
        PromoServer.awaitSync();
        assertEquals(2, mServer.mRequests.size());

        // Two days later the JSON is fetched again, but the image is not, because promo version 2
        // is already cached.
        sync();
        assertEquals(Arrays.asList(JSON_PATH, IMAGE_PATH, JSON_PATH), mServer.mRequests);
    }
}
