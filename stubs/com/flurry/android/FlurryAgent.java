// Stand-in for the Flurry analytics SDK: events are recorded in EVENTS instead of being sent.
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** One sent event: its name, and its parameters or null when sent by name alone. */
    public static final class Event {
        public final String mName;
        public final Map<String, String> mParameters;

        Event(String name, Map<String, String> parameters) {
            mName = name;
            mParameters = parameters;
        }
    }

    public static final List<Event> EVENTS = new ArrayList<Event>();

    public static void onEvent(String eventId) {
        EVENTS.add(new Event(eventId, null));
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        EVENTS.add(new Event(eventId, new HashMap<String, String>(parameters)));
    }
}
