/*
 * Mutable settings the app fills in before OblenoSDK.init; LocationParameters bundles the update
 * interval with the Criteria, both fixed at construction.
 */
package com.obleno.sdk;

import android.location.Criteria;

/**
 * Settings the app passes to OblenoSDK.init.
 */
public class OblenoSDKConfig {

    /**
     * How often the location is asked for, and with what criteria.
     */
    public static class LocationParameters {
        /**
         * Final fields with no setters; the Criteria reference is stored exactly as passed in.
         */
        private final long updateInterval;
        private final Criteria criteria;

        /**
         * @param updateInterval milliseconds between fixes; zero or less turns location off
         */
        public LocationParameters(long updateInterval, Criteria criteria) {
            this.updateInterval = updateInterval;
            this.criteria = criteria;
        }

        public long getUpdateInterval() {
            return updateInterval;
        }

        public Criteria getCriteria() {
            return criteria;
        }
    }

    /**
     * Null leaves location off.
     */
    public LocationParameters locationParameters;
    /**
     * Seconds between listening-metrics pings.
     */
    public int metricsPingInterval = 30;
    /**
     * Defaults to false.
     */
    public boolean profileDataDisable;
}
