/*
 * Wraps an error URL in an AdTracker. Both constructors end in the same super call, and toString
 * labels the instance VastErrorTracker.
 */
package com.obleno.sdk.csapi.tracker.vast;

import com.obleno.sdk.csapi.tracker.AdTracker;

public class VastErrorTracker extends AdTracker {

	public VastErrorTracker(String errorUrl, String trackId) {
		this(errorUrl, trackId, false);
	}

	public VastErrorTracker(String errorUrl, String trackId, boolean expanded) {
		super(errorUrl, trackId);
	}

	@Override
	public String toString() {
		return "VastErrorTracker [" + trackUrl + " , " + trackId + "]";
	}

}
