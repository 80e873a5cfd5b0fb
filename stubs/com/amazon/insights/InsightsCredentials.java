// Stand-in for Amazon Insights' credentials: the two keys it was made from.
package com.amazon.insights;

public class InsightsCredentials {
    public final String mPublicKey;
    public final String mPrivateKey;

    InsightsCredentials(String publicKey, String privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }
}
