/*
 * Robolectric shadows that replace the native methods of GoogleDriver, FacebookDriver,
 * AnalyticsDriver and NativeLibrary, so tests can check what the Java side hands the engine. Each
 * shadowed call adds its name to CALLS and its argument to ARGS in the same step, which keeps the
 * two lists index-aligned. last finds the newest argument for a name, and clear empties both
 * lists. The lists are static, so they carry over between tests unless cleared.
 */
package com.telvavan.hengine;

import com.amazon.insights.Variation;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows of the native engine's methods, which is not rebuilt here: each call that the Java side
 * makes is recorded in CALLS as "method", with its argument, or null, at the same index of ARGS.
 */
public class EngineShadows
{
    public static final List<String> CALLS = new ArrayList<String>();
    public static final List<Object> ARGS = new ArrayList<Object>();

    /**
     * Both lists grow together, so the argument for CALLS[i] is always ARGS[i].
     */
    static void record(String aCall, Object aArg)
    {
        CALLS.add(aCall);
        ARGS.add(aArg);
    }

    public static Object last(String aCall)
    {
        // Searching from the end finds the newest call. A null result can mean either that the
        // method was never called or that it was recorded with null.
        int i = CALLS.lastIndexOf(aCall);
        return i < 0 ? null : ARGS.get(i);
    }

    public static void clear()
    {
        CALLS.clear();
        ARGS.clear();
    }

    @Implements(GoogleDriver.class)
    public static class Google
    {
        @Implementation protected static void nativeOnSignedIn() { record("Google.signedIn", null); }
        @Implementation protected static void nativeOnSignedOut() { record("Google.signedOut", null); }
        @Implementation protected static void nativeOnCloudDataUpdated(byte[] aData) { record("Google.cloudData", aData); }
        @Implementation protected static void nativeOnCloudConflict(byte[] aData) { record("Google.cloudConflict", aData); }
    }

    @Implements(FacebookDriver.class)
    public static class Facebook
    {
        @Implementation protected static void nativeOnSignedIn() { record("Facebook.signedIn", null); }
        @Implementation protected static void nativeOnSignedOut() { record("Facebook.signedOut", null); }
        @Implementation protected static void nativeOnUserLoaded(FacebookUser aUser) { record("Facebook.user", aUser); }
        @Implementation protected static void nativeOnFriendsLoaded(List<FacebookUser> aFriends)
        {
            // The friends list is copied, so later changes made by the caller don't alter what was
            // recorded.
            record("Facebook.friends", new ArrayList<FacebookUser>(aFriends));
        }
        @Implementation protected static void nativeOnRequestsLoaded(List<FacebookRequest> aRequests)
        {
            // The requests list is recorded as the same object, not copied.
            record("Facebook.requests", aRequests);
        }
    }

    @Implements(AnalyticsDriver.class)
    public static class Analytics
    {
        @Implementation protected static void nativeOnVariationLoaded(Variation aVariation) { record("Analytics.variation", aVariation); }
    }

    @Implements(NativeLibrary.class)
    public static class Engine
    {
        @Implementation protected static void nativeRendererShutdown() { record("Engine.rendererShutdown", null); }
        @Implementation protected static void nativeOnSurfaceCreated(int aWidth, int aHeight)
        {
            // The size is recorded as "WxH", for example 1280x720.
            record("Engine.surfaceCreated", aWidth + "x" + aHeight);
        }
    }
}
