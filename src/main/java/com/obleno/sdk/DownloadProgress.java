/*
 * Mutable pair of byte counts describing how far a download has got.
 */
package com.obleno.sdk;

/**
 * Bytes received so far of a download, and its total size (0 when unknown).
 */
public class DownloadProgress {
    public long received;
    /**
     * Check for 0 before computing received / total as a fraction.
     */
    public long total;

    public DownloadProgress(long received, long total) {
        this.received = received;
        this.total = total;
    }
}
