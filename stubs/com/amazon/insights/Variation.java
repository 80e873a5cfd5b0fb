// Stand-in for an Amazon Insights A/B variation: its name and its project's.
package com.amazon.insights;

public class Variation {
    private final String mName;
    private final String mProjectName;

    Variation(String name, String projectName) {
        mName = name;
        mProjectName = projectName;
    }

    public String getName() { return mName; }
    public String getProjectName() { return mProjectName; }
}
