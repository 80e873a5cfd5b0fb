/*
 * Robolectric tests of AnalyticsDriver that read back what the Google Analytics tracker and the
 * Amazon Insights clients received, through EasyTracker.mSent, EventClient.mRecorded and
 * mSubmitted. One test covers events, user dimensions and A/B variations. The other covers
 * purchase reports, which are sent from cached SKU details or from a fresh billing query, and
 * nothing once the driver is destroyed.
 */
package com.telvavan.hengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.Variation;
import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.telvavan.hengine.iab.IabHelper;
import com.telvavan.hengine.iab.Purchase;
import com.telvavan.tabletennis.StartedGame;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class AnalyticsDriverTest extends StartedGame
{
    /**
     * Order GPA.1 for SKU paddle, the same SKU that DETAILS describes.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"paddle\"}";
    private static final String DETAILS = "{\"productId\":\"paddle\",\"price\":\"0,99 EUR\","
        + "\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}";

    private List<Map<String, String>> hits()
    {
        return EasyTracker.getInstance(mActivity).mSent;
    }

    private String lastHits(int aCount)
    {
        List<Map<String, String>> hits = hits();
        String last = "";
        for (Map<String, String> hit : hits.subList(hits.size() - aCount, hits.size()))
        {
            // A TreeMap sorts the keys, so each hit prints in a fixed order, such as {&ea=Won,
            // &ec=Match, &el=Points, &ev=11, &t=event}.
            last += new TreeMap<String, String>(hit);
        }
        return last;
    }

    private static String describe(Event aEvent)
    {
        // Prints the event type, then the sorted attributes, then the metrics, for example
        // Match{action=Won}{Points=11}.
        return aEvent.mEventType + new TreeMap<String, String>(aEvent.mAttributes) + aEvent.mMetrics;
    }

    @Test
    public void eventsDimensionsAndVariationsReachTheTrackers()
    {
        assertEquals("placeholder-app-key", AnalyticsDriver.mInsightsInstance.mCredentials.mPublicKey);
        assertEquals("placeholder-private-key", AnalyticsDriver.mInsightsInstance.mCredentials.mPrivateKey);
        // The first hit is the "start" screen, sent as the activity started.
        assertEquals("start", hits().get(0).get("&sc"));

        EventClient events = AnalyticsDriver.mInsightsInstance.getEventClient();
        AnalyticsDriver.createEvent("Match", "Won", "Points", 11);
        AnalyticsDriver.createEvent("Menu");
        assertEquals("{&ea=Won, &ec=Match, &el=Points, &ev=11, &t=event}{&ea=, &ec=Menu, &el=, &ev=0, &t=event}", lastHits(2));
        assertEquals("Match{action=Won}{Points=11}", describe(events.mRecorded.get(0)));
        assertEquals("Menu{}{}", describe(events.mRecorded.get(1)));
        // onPause submits the recorded events: the recorded list empties and both events are
        // counted as submitted.
        AnalyticsDriver.onPause();
        assertTrue(events.mRecorded.isEmpty());
        assertEquals(2, events.mSubmitted.size());

        AnalyticsDriver.addUserDimensionAsNumber("Level", 3);
        // A number dimension is stored as a long, 3L.
        assertEquals(3L, AnalyticsDriver.mInsightsInstance.getUserProfile().mDimensions.get("Level"));

        ABTestClient.VARIATIONS.put("Paddle", "Blue");
        AnalyticsDriver.getVariation("Paddle");
        // The variation arrives through the main looper, so the looper is run before the engine
        // call is read.
        idle();
        Variation variation = (Variation) EngineShadows.last("Analytics.variation");
        assertEquals("Blue of Paddle", variation.getName() + " of " + variation.getProjectName());
    }

    @Test
    public void purchaseIsReportedFromCachedDetailsElseFromAFreshQuery() throws Exception
    {
        IInAppBillingService.OWNED.clear();
        IInAppBillingService.DETAILS.clear();
        IabHelper helper = new IabHelper(mActivity, new IInAppBillingService());
        Purchase purchase = new Purchase(PURCHASE);
        EventClient events = AnalyticsDriver.mInsightsInstance.getEventClient();

        // With OWNED and DETAILS empty, the queried inventory has no details, so the purchase
        // sends no hits.
        AnalyticsDriver.setInventory(helper, helper.queryInventory(true, null));
        int unpaid = hits().size();
        AnalyticsDriver.onPurchaseComplete(purchase);
        assertEquals(unpaid, hits().size());

        IInAppBillingService.OWNED.add(PURCHASE);
        IInAppBillingService.DETAILS.put("paddle", DETAILS);
        // The paddle details are now available, so a fresh query finds them and sends a
        // transaction hit and an item hit.
        AnalyticsDriver.onPurchaseComplete(purchase);
        // &tr and &ip are 990000 micros / 1000000 = 0.99.
        String report = "{&cu=EUR, &t=transaction, &ta=In-app Store, &ti=GPA.1, &tr=0.99, &ts=0.0, &tt=0.0}"
            + "{&cu=EUR, &ic=paddle, &in=paddle, &ip=0.99, &iq=1, &iv=default, &t=item, &ti=GPA.1}";
        assertEquals(report, lastHits(2));
        assertEquals("_monetization.purchase{_item_price_formatted=0,99 EUR, _product_id=paddle, _transaction_id=GPA.1}"
                     + "{_quantity=1.0}", describe(events.mRecorded.get(events.mRecorded.size() - 1)));

        IInAppBillingService.OWNED.clear();
        IInAppBillingService.DETAILS.clear();
        AnalyticsDriver.onPurchaseComplete(purchase);
        // Details for paddle are still available after OWNED and DETAILS are cleared, and two more
        // hits are sent.
        assertEquals(unpaid + 4, hits().size());

        // After onDestroy a purchase sends nothing. onCreate brings the driver back before the
        // final count.
        AnalyticsDriver.onDestroy();
        AnalyticsDriver.onPurchaseComplete(purchase);
        AnalyticsDriver.onCreate(mActivity);
        assertEquals(unpaid + 4, hits().size());
    }
}
