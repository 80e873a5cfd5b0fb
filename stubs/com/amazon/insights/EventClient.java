// Stand-in for Amazon Insights' event client: recordEvent keeps events in mRecorded, and submitEvents
// moves them to mSubmitted, where a test reads what was sent.
package com.amazon.insights;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    public final List<Event> mRecorded = new ArrayList<Event>();
    public final List<Event> mSubmitted = new ArrayList<Event>();

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public void recordEvent(Event event) {
        mRecorded.add(event);
    }

    public void submitEvents() {
        mSubmitted.addAll(mRecorded);
        mRecorded.clear();
    }
}
