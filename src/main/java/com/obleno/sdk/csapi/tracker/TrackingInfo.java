package com.obleno.sdk.csapi.tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The trackers of one ad response.
 */
public class TrackingInfo {
    public String clickThrough;
    public ArrayList<AdTracker> impressions;
    /**
     * Fired with the impressions when not null.
     */
    public ArrayList<AdTracker> eTagImpressionTrackers;
    public ArrayList<AdTracker> clickTrackers;
    public ArrayList<AdTracker> clickThroughTrackers = new ArrayList<>();
    public ArrayList<AdTracker> customClicks;
    /**
     * The Error trackers.
     */
    public ArrayList<AdTracker> errors;
    /**
     * Lowercased event name mapped to an ArrayList of AdTracker, for the ad and for its first
     * companion.
     */
    public HashMap<String, Object> trackingEvents;
    public HashMap<String, Object> companionTrackingEvents;
}
