/*
 * Wraps an impression URL in an AdTracker, with a toString that prints the URL and id.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastImpressionTracker extends AdTracker {

	public VastImpressionTracker(String impressionUrl, String trackId) {
		super(impressionUrl, trackId);
	}

	@Override
	public String toString() {
		return "VastImpressionTracker [" + trackUrl + " , " + trackId + "]";
	}
}
