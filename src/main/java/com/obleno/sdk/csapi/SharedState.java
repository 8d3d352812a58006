/*
 * Process-wide proxy settings kept in static fields, starting as null host and port -1.
 */
package com.obleno.sdk.csapi;

/**
 * Static values shared across the SDK
 */
public class SharedState {
    public static String proxyHost = null;
    public static int proxyPort = -1;
}
