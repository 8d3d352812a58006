package com.obleno.sdk.interactiveAds.detection;

/**
 * Callbacks can arrive off the caller's thread, for example from the WebSocket client thread or
 * the main thread.
 */
public interface InteractiveAdListener {
    /**
     * Called when an interactive event has been detected
     *
     * @param interactiveAd The {@link InteractiveAd} which sent the event
     */
    void onInteraction(InteractiveAd interactiveAd);

    /**
     * Called when required interactive event method not detected or detector not found
     *
     * @param interactiveAd The {@link InteractiveAd} which sent the error
     */
    void onInteractionError(InteractiveAd interactiveAd, Error error);
}
