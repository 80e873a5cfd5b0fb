// Stand-in for the Amazon Insights SDK's entry point: an instance holds one event client, one A/B
// test client and one user profile, all kept in memory.
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    private final EventClient mEventClient = new EventClient();
    private final ABTestClient mABTestClient = new ABTestClient();
    private final UserProfile mUserProfile = new UserProfile();

    public static InsightsCredentials newCredentials(String publicKey, String privateKey) {
        return new InsightsCredentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights();
    }

    public EventClient getEventClient() { return mEventClient; }
    public ABTestClient getABTestClient() { return mABTestClient; }
    public UserProfile getUserProfile() { return mUserProfile; }
}
