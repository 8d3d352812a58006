// Stand-in for AWS Mobile Analytics' AnalyticsConfig (an analytics service).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class AnalyticsConfig {
    /**
     * The flag is ignored in this stub.
     */
    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        return this;
    }
}
