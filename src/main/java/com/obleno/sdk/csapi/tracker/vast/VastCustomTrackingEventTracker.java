/*
 * Labels an AdTracker as VastCustomTrackingEventTracker in toString; all URL handling and sending
 * is inherited unchanged.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastCustomTrackingEventTracker extends AdTracker {

	public VastCustomTrackingEventTracker(String trackUrl, String trackId) {
		super(trackUrl, trackId);
	}

	@Override
	public String toString() {
		return "VastCustomTrackingEventTracker [" + trackUrl + " , " + trackId + "]";
	}
	

}
