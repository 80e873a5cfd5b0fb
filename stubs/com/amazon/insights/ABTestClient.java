// Stand-in for Amazon Insights' A/B test client: each project gets the variation name that a test or
// a run put in VARIATIONS for it, else "Default".
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class ABTestClient {
    public static final Map<String, String> VARIATIONS = new HashMap<String, String>();

    public InsightsHandler<VariationSet> getVariations(String... projectNames) {
        VariationSet set = new VariationSet();
        for (String project : projectNames) {
            String name = VARIATIONS.containsKey(project) ? VARIATIONS.get(project) : "Default";
            set.mVariations.put(project, new Variation(name, project));
        }
        return new InsightsHandler<VariationSet>(set);
    }
}
