package com.telvavan.tabletennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.telvavan.hengine.AnalyticsDriver;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TableTennisActivityTest
{
    @Test
    public void startShowsTheEngineViewAndStartsTheDrivers()
    {
        // Cleared before setup, so the Initialization event sent during start lands at index 0.
        FlurryAgent.EVENTS.clear();
        ActivityController<TableTennisActivity> controller = Robolectric.buildActivity(TableTennisActivity.class).setup();
        TableTennisActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mGraphicsManager.getView(), content.getChildAt(0));
        assertEquals("Initialization", FlurryAgent.EVENTS.get(0).mName);

        AnalyticsDriver.createEvent("Started");
        List<Map<String, String>> hits = EasyTracker.getInstance(activity).mSent;
        // "&ec" and "&sc" are Google Analytics hit keys for event category and session control;
        // destroy is expected to send a hit that ends the session.
        assertEquals("Started", hits.get(hits.size() - 1).get("&ec"));

        controller.pause().stop().destroy();
        assertEquals("Reporting Renderer", FlurryAgent.EVENTS.get(FlurryAgent.EVENTS.size() - 1).mName);
        assertEquals("end", hits.get(hits.size() - 1).get("&sc"));
    }
}
