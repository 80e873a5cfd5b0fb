/*
 * Robolectric tests of FacebookDriver covering sign-in and sign-out, the graph requests for the
 * user, friends and app requests, the request web dialog and the share dialog. Graph answers are
 * seeded by path in Request.GRAPH. What the driver sent is read from Request.LAST_PARAMETERS and
 * WebDialog.SHOWN_PARAMETERS, and what reached the engine is read from EngineShadows. setUp closes
 * any open session and resets all of these, so each test starts signed out with nothing recorded.
 */
package com.telvavan.hengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.telvavan.tabletennis.StartedGame;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookDriverTest extends StartedGame
{
    /**
     * Four requests: r1 and r3 have type 1, r2 has type 2, and r4 has no data field.
     */
    private static final String REQUESTS = "{\"data\":[" + request("r1", "1", "a") + "," + request("r2", "2", "b") + ","
        + request("r3", "1", "c") + ",{\"id\":\"r4\",\"from\":{\"id\":\"u4\",\"name\":\"Dee\"}}]}";

    private static String request(String aId, String aTypeId, String aDataStr)
    {
        // The data field is itself a JSON string, so quote escapes its inner quotes. The sender id
        // is "u" plus the request id, so r1 comes from "ur1".
        return "{\"id\":\"" + aId + "\",\"from\":{\"id\":\"u" + aId + "\",\"name\":\"Ann\"},\"data\":"
            + JSONObject.quote("{\"typeid\":\"" + aTypeId + "\",\"datastr\":\"" + aDataStr + "\"}") + "}";
    }

    @Before
    public void setUp()
    {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            // The active session is static and survives between tests, so it is closed here.
            session.closeAndClearTokenInformation();
        }
        Request.GRAPH.clear();
        Request.LAST_PARAMETERS = null;
        WebDialog.SHOWN_PARAMETERS = null;
        EngineShadows.clear();
    }

    private static void signIn()
    {
        FacebookDriver.signIn();
        // Clears the calls made while signing in, so only the later calls are compared.
        EngineShadows.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> loaded(String aCall)
    {
        // Runs the queued callbacks, then returns the newest argument recorded for aCall, or null
        // if there is none.
        idle();
        return (List<T>) EngineShadows.last(aCall);
    }

    @Test
    public void signInAndOutTellTheEngineAlsoWhenAlreadySo()
    {
        FacebookDriver.signIn();
        Session session = Session.getActiveSession();
        assertTrue(FacebookDriver.isSignedIn());
        // Signing in again keeps the same session but still reports signedIn. onResume reports a
        // third signedIn, and each of the two sign-outs reports signedOut.
        FacebookDriver.signIn();
        assertSame(session, Session.getActiveSession());
        FacebookDriver.onResume();
        FacebookDriver.signOut();
        assertTrue(session.isClosed());
        FacebookDriver.signOut();
        assertEquals(Arrays.asList("Facebook.signedIn", "Facebook.signedIn", "Facebook.signedIn",
                                   "Facebook.signedOut", "Facebook.signedOut"), EngineShadows.CALLS);
    }

    @Test
    public void nothingIsRequestedWhileSignedOut()
    {
        // Answers are seeded so that any request could succeed, yet nothing reaches the engine, no
        // dialog is shown, and the apprequests entry is left in place.
        Request.GRAPH.put("me", "{\"id\":\"42\",\"name\":\"Ann Lee\"}");
        Request.GRAPH.put("fql", "{\"data\":[]}");
        Request.GRAPH.put("me/apprequests", REQUESTS);
        FacebookDriver.loadUserInfo();
        FacebookDriver.loadFriendsInfo(10, true);
        FacebookDriver.showRequestDialog("Play", "", false, 1, "x");
        FacebookDriver.queryRequests(1);
        FacebookDriver.clearRequests(1);
        idle();
        assertTrue(EngineShadows.CALLS.isEmpty());
        assertNull(WebDialog.SHOWN_PARAMETERS);
        assertEquals(REQUESTS, Request.GRAPH.get("me/apprequests"));
    }

    @Test
    public void userInfoHandsTheEngineTheStoredUserAndNothingOnError()
    {
        signIn();
        Request.GRAPH.put("me", "{\"id\":\"42\",\"name\":\"Ann Lee\"}");
        FacebookDriver.loadUserInfo();
        idle();
        FacebookUser user = (FacebookUser) EngineShadows.last("Facebook.user");
        assertEquals("42", user.mId);
        assertEquals("Ann Lee", user.mFullName);

        // With no answer for "me", the request fails and no user is handed to the engine.
        Request.GRAPH.clear();
        EngineShadows.clear();
        FacebookDriver.loadUserInfo();
        idle();
        assertTrue(EngineShadows.CALLS.isEmpty());
    }

    @Test
    public void friendsQueryCarriesItsFiltersAndTheAnswerIsParsed()
    {
        signIn();
        Request.GRAPH.put("fql", "{\"data\":[{\"uid\":\"1\",\"name\":\"Ann\",\"is_app_user\":true,"
            + "\"devices\":[{\"os\":\"iOS\"},{\"os\":\"android\"}]},"
            + "{\"uid\":\"2\",\"name\":\"Bob\",\"is_app_user\":false,\"devices\":[{\"os\":\"iOS\"}]}]}");
        FacebookDriver.loadFriendsInfo(25, true);
        List<FacebookUser> friends = loaded("Facebook.friends");
        String query = Request.LAST_PARAMETERS.getString("q");
        // A limit of 25 with app users only gives "LIMIT 25) AND is_app_user = 1 ".
        assertTrue(query, query.contains("uid1 = me() LIMIT 25) AND is_app_user = 1 "));
        assertEquals(2, friends.size());
        // Ann has an android device, so she counts as an Android user. Bob lists only iOS, so he
        // does not.
        assertEquals("1 Ann true true", friends.get(0).mId + " " + friends.get(0).mFullName + " "
                     + friends.get(0).mExistingUser + " " + friends.get(0).mIsAndroidUser);
        assertEquals("2 Bob false false", friends.get(1).mId + " " + friends.get(1).mFullName + " "
                     + friends.get(1).mExistingUser + " " + friends.get(1).mIsAndroidUser);

        // A limit of 0 leaves out LIMIT, and false gives is_app_user = 0.
        FacebookDriver.loadFriendsInfo(0, false);
        idle();
        query = Request.LAST_PARAMETERS.getString("q");
        assertTrue(query, query.contains("uid1 = me()) AND is_app_user = 0 "));
    }

    @Test
    public void requestDialogCarriesMessageInviteeDataAndFilter() throws Exception
    {
        signIn();
        // The invitee "77" becomes "to", and true adds the app_non_users filter. The type goes
        // into the data JSON as the string "3", and the quoted text survives the round trip.
        FacebookDriver.showRequestDialog("Play me", "77", true, 3, "say \"hi\"");
        Bundle params = WebDialog.SHOWN_PARAMETERS;
        assertEquals("Play me", params.getString("message"));
        assertEquals("77", params.getString("to"));
        assertEquals("app_non_users", params.getString("filters"));
        JSONObject data = new JSONObject(params.getString("data"));
        assertEquals("3", data.getString("typeid"));
        assertEquals("say \"hi\"", data.getString("datastr"));

        // An empty invitee and false leave out both "to" and "filters".
        FacebookDriver.showRequestDialog("Play me", "", false, 3, "");
        assertFalse(WebDialog.SHOWN_PARAMETERS.containsKey("to"));
        assertFalse(WebDialog.SHOWN_PARAMETERS.containsKey("filters"));
    }

    @Test
    public void requestsOfOneTypeAreQueriedAndCleared()
    {
        signIn();
        Request.GRAPH.put("me/apprequests", REQUESTS);
        FacebookDriver.queryRequests(1);
        List<FacebookRequest> found = loaded("Facebook.requests");
        // Type 1 matches r1 and r3 in order; r2 and the data-less r4 are left out.
        assertEquals(2, found.size());
        FacebookRequest first = found.get(0);
        // mId holds the sender's id, "ur1", not the request id.
        assertEquals("ur1 Ann 1 a", first.mId + " " + first.mSenderName + " " + first.mTypeId + " " + first.mData);
        assertEquals("c", found.get(1).mData);
        FacebookDriver.queryRequests(5);
        // A type with no requests is reported as an empty list, not as null.
        assertTrue(loaded("Facebook.requests").isEmpty());

        // Clearing type 1 removes those requests, so type 1 comes back empty while r2 of type 2 is
        // still found.
        FacebookDriver.clearRequests(1);
        idle();
        FacebookDriver.queryRequests(1);
        assertTrue(loaded("Facebook.requests").isEmpty());
        FacebookDriver.queryRequests(2);
        assertEquals("b", this.<FacebookRequest>loaded("Facebook.requests").get(0).mData);
    }

    @Test
    public void shareDialogIsPresentedWhenInstalledAndCompletedFromTheResult()
    {
        // The share dialog is unsupported until some activity resolves the share intent.
        assertFalse(FacebookDriver.isShareDialogSupported());
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.facebook.katana";
        share.activityInfo.name = "ShareActivity";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(FacebookDialog.ACTION_SHARE_DIALOG), share);
        assertTrue(FacebookDriver.isShareDialogSupported());

        FacebookDriver.presentShareDialog("http://link", "Name", "Caption", "http://picture");
        // The share dialog is started for a result, with the link, name, caption and picture as
        // extras.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        Bundle extras = started.intent.getExtras();
        assertEquals("http://link Name Caption http://picture", extras.getString("link") + " " + extras.getString("name")
                     + " " + extras.getString("caption") + " " + extras.getString("picture"));

        int completed = UiLifecycleHelper.COMPLETED.size();
        // Sending the result back completes exactly one more entry in UiLifecycleHelper.COMPLETED.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(completed + 1, UiLifecycleHelper.COMPLETED.size());
    }
}
