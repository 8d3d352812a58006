/*
 * Labels an AdTracker as VastCustomClickTracker in toString; all URL handling and sending is
 * inherited unchanged.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastCustomClickTracker extends AdTracker {

    public VastCustomClickTracker(String trackUrl, String trackId) {
        super(trackUrl, trackId);
    }

    @Override
    public String toString() {
        return "VastCustomClickTracker [" + trackUrl + " , " + trackId + "]";
    }
}
