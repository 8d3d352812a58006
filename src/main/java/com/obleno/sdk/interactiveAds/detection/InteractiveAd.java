package com.obleno.sdk.interactiveAds.detection;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEvent;

/**
 * Implementations report through the listener given to setListener. Set it before start(), since
 * start() may report an error to it right away.
 */
public interface InteractiveAd {
    /**
     * The interactive event associated with the interactive ad
     *
     * @return the {@link InteractiveEvent} associated with this {@link InteractiveAd}
     */
    InteractiveEvent getEvent();

    /**
     * Start to monitor the required method of interactive
     */
    void start();

    /**
     * Set the listener to receive callbacks from the interactive ad instance
     *
     * @param listener A {@link InteractiveAdListener} to listen for callbacks
     */
    void setListener(InteractiveAdListener listener);

    /**
     * Stop to monitor the required method for interactive, ie shutdown any background resources
     */
    void stop();
}
