package com.obleno.sdk.csapi.tracker;

/**
 * This class contains the event information that is passed to the trackers.
 */

public class TrackingEvent {
    private String type;
    private AdStateInfo data;

    /** @param type the event type.*/
    public TrackingEvent(String type) {
        this.type = type;
        this.data = null;
    }

    /** @param type the event type.
     *  @param data the state of the ad when the event has been fired. */
    public TrackingEvent(String type, AdStateInfo data) {
        this.type = type;
        this.data = data;
    }

    /** @return the event type. */
    public String getType() {
        return type;
    }

    /** @return the state of the ad when the event has been fired. */
    public AdStateInfo getData() {
        return data;
    }
}
