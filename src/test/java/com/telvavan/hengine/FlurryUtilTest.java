/*
 * Checks that FlurryUtil first sends an initialization event with device details. It then checks
 * that an event carries only the parameters added between flurryCreateEvent and flurryCommitEvent,
 * read back from the events recorded in FlurryAgent.EVENTS.
 */
package com.telvavan.hengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.telvavan.tabletennis.StartedGame;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class FlurryUtilTest extends StartedGame
{
    /**
     * Returns the most recently recorded event; the list must not be empty, or get(-1) throws.
     */
    private static FlurryAgent.Event last()
    {
        return FlurryAgent.EVENTS.get(FlurryAgent.EVENTS.size() - 1);
    }

    @Test
    public void eventsAreSentWithTheParametersAddedBetweenCreateAndCommit()
    {
        // Cleared first so that last() sees only this test's events, not ones recorded while the
        // game was being started.
        FlurryAgent.EVENTS.clear();
        FlurryUtil.flurryEventInit();
        Map<String, String> init = new HashMap<String, String>();
        init.put("Device", Build.DEVICE);
        init.put("Model", Build.MODEL);
        init.put("Sighash", "none");
        assertEquals(init, last().mParameters);

        // Added before any event is created, so the Match event must not carry it.
        FlurryUtil.flurryAddIntEventParameter("Early", 1);
        FlurryUtil.flurryCreateEvent("Match");
        FlurryUtil.flurryAddIntEventParameter("Points", 11);
        FlurryUtil.flurryAddFloatEventParameter("Speed", 2.5f);
        FlurryUtil.flurryAddStringEventParameter("Side", "left");
        FlurryUtil.flurryCommitEvent();
        // Added after the commit, so it must not reach the Match event either.
        FlurryUtil.flurryAddStringEventParameter("Late", "x");
        assertEquals("Match", last().mName);
        // The parameters are copied into a TreeMap so the keys print sorted; values are expected
        // as strings, with 2.5f shown as "2.5".
        assertEquals("{Points=11, Side=left, Speed=2.5}", new TreeMap<String, String>(last().mParameters).toString());

        FlurryUtil.flurryCreateEvent("Rally");
        FlurryUtil.flurryCommitEvent();
        assertEquals("Rally", last().mName);
        // An event committed without parameters is expected to carry a null map, not an empty one.
        assertNull(last().mParameters);
    }
}
