package com.obleno.sdk.csapi;

/**
 * Static values shared across the SDK
 */
public class SharedState {
    public static String cachedValue = null;
    public static int cachedCode = -1;
}
