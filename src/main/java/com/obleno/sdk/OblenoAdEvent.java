package com.obleno.sdk;

/**
 * An event fired for an ad. It pairs the ad's AdData with the AdEventType that occurred.
 */
public interface OblenoAdEvent {
    /**
     * The values getType() can return. Each event a listener receives carries exactly one of
     * these.
     */
    enum AdEventType {
        PAUSED,
        RESUMED,
        STARTED,
        IMPRESSION,
        CLICKED,
        COMPLETED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        TAPPED,
        LOADED,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
    }

    /**
     * Interface definition for a callback to
     * received an {@link OblenoAdEvent}
     */
    public interface AdEventListener {
        /**
         * called when an {@link OblenoAdEvent} is fired
         * @param oblenoAdEvent - it holds information about the event and the ad data so you can identify it yours callbacks
         */
        void onAdEvent(OblenoAdEvent oblenoAdEvent);
    }

    /**
     * Returns the {@link AdData} object which hold data related to the ad which generated this event
     */
    AdData getAdData();

    /**
     * Returns the type of the event which has been fired
     * @return {@link OblenoAdEvent.AdEventType}
     */
    AdEventType getType();
}
