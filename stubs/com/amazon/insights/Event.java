// Stand-in for an Amazon Insights event: its type, attributes and metrics.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public final String mEventType;
    public final Map<String, String> mAttributes = new HashMap<String, String>();
    public final Map<String, Number> mMetrics = new HashMap<String, Number>();

    Event(String eventType) {
        mEventType = eventType;
    }

    public Event addAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public Event addMetric(String name, Number value) {
        mMetrics.put(name, value);
        return this;
    }
}
