/*
 * Labels an AdTracker as VastClickTracker in toString; all URL handling and sending is inherited
 * unchanged.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastClickTracker extends AdTracker {

    public VastClickTracker(String trackUrl, String trackId) {
        super(trackUrl, trackId);
    }

    @Override
    public String toString() {
        return "VastClickTracker [" + trackUrl + " , " + trackId + "]";
    }
}
