// Stand-in for Amazon Insights' user profile: dimensions are kept in mDimensions.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    public final Map<String, Number> mDimensions = new HashMap<String, Number>();

    public UserProfile addDimensionAsNumber(String name, Number value) {
        mDimensions.put(name, value);
        return this;
    }
}
