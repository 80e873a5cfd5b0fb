// Stand-in for Amazon Insights' set of variations, by project name.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class VariationSet {
    final Map<String, Variation> mVariations = new HashMap<String, Variation>();

    public Variation getVariation(String projectName) {
        return mVariations.get(projectName);
    }
}
