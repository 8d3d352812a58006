/*
 * Mutable pair of settings for the metrics pings, each an enum whose getValue string is the text
 * reported; OblenoSDK.setMetricsRequestParameters installs it on the session.
 */
package com.obleno.sdk;

/**
 * What the listening-metrics pings report about the content being played.
 */
public class MetricsRequestParameters {

    public enum ContentType {
        LIVE("live"),
        PODCAST("podcast");

        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum DownloadType {
        STREAMING("streaming"),
        DOWNLOAD("download");

        private final String value;

        DownloadType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Unless changed, a listen is reported as live streaming, with the values "live" and
     * "streaming".
     */
    public ContentType contentType = ContentType.LIVE;
    public DownloadType downloadType = DownloadType.STREAMING;
}
