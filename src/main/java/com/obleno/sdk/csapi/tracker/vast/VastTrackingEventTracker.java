/*
 * Labels an AdTracker as VastTrackingEventTracker in toString; all URL handling and sending is
 * inherited unchanged.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastTrackingEventTracker extends AdTracker {
	
	public VastTrackingEventTracker(String trackUrl, String trackId) {
		super(trackUrl,trackId);
	}

	@Override
	public String toString() {
		return "VastTrackingEventTracker [" + trackUrl + " , " + trackId + "]";
	}

}
