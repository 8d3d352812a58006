package com.obleno.sdk.location;

import com.obleno.sdk.InteractiveSource;

/**
 * Whether sonar tracking is on, as the SDK settings say.
 */
public class TrackingState {
    private static final TrackingState instance = new TrackingState();

    public static TrackingState getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return InteractiveSource.getInstance().isTrackingEnabled();
    }
}
