/*
 * Namespace for podcast reporting state; Values is a plain mutable snapshot of the report queue's
 * timing and size.
 */
package com.obleno.sdk;

/**
 * Podcast reporting state.
 */
public class PodcastInfo {
    /**
     * A snapshot of the impression report queue.
     */
    public static class Values {
        /**
         * System.nanoTime() at which the next report may be sent.
         */
        public long nextProcessNanoTime;
        /**
         * Nanoseconds, like nextProcessNanoTime.
         */
        public long retryDelayNs;
        public int queueSize;
    }
}
