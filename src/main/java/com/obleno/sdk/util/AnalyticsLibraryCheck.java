package com.obleno.sdk.util;

/**
 * Verifies that the Amazon Mobile Analytics library is present for monitoring builds.
 */

public class AnalyticsLibraryCheck {
	
	public AnalyticsLibraryCheck() {

	// fails early when a monitoring build lacks the Amazon Mobile Analytics library
        boolean needAnalytics = "release".equalsIgnoreCase("release_monitoring");

		if (needAnalytics) {
			try {
				Class.forName("com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager");
			} catch (Throwable e) {
				throw new RuntimeException("Amazon Mobile Analytics library was not included in the project", e);
			}
		}

	}
}
