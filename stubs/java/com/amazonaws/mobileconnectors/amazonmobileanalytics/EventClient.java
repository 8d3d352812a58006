// Stand-in for AWS Mobile Analytics' EventClient (an analytics service): keeps the recorded events
// until they are submitted.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<>();
    private final List<AnalyticsEvent> submitted = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    /**
     * This stub sends nothing: the real client uploads events to the service, but here they only
     * move to a local list.
     */
    public synchronized void submitEvents() {
        submitted.addAll(recorded);
        recorded.clear();
    }

    public synchronized List<AnalyticsEvent> getAllEvents() {
        List<AnalyticsEvent> all = new ArrayList<>(submitted);
        all.addAll(recorded);
        return all;
    }
}
