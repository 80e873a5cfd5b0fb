// Stand-in for the Amazon Insights SDK's entry point: an instance keeps the credentials it was made
// with, and holds one event client, one A/B test client and one user profile, all in memory.
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    public final InsightsCredentials mCredentials;
    private final EventClient mEventClient = new EventClient();
    private final ABTestClient mABTestClient = new ABTestClient();
    private final UserProfile mUserProfile = new UserProfile();

    public static InsightsCredentials newCredentials(String publicKey, String privateKey) {
        return new InsightsCredentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights(credentials);
    }

    private AmazonInsights(InsightsCredentials credentials) {
        mCredentials = credentials;
    }

    public EventClient getEventClient() { return mEventClient; }
    public ABTestClient getABTestClient() { return mABTestClient; }
    public UserProfile getUserProfile() { return mUserProfile; }
}
