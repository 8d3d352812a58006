package com.obleno.sdk;

/**
 The `OblenoSDKError` type represents an error in using OblenoSDK.
 */
public class OblenoSDKError {
    private String message;

    public OblenoSDKError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Prefixes the message, e.g. "OblenoSDKError :timeout". A null message prints as "null".
        return "OblenoSDKError :" + this.message;
    }
}
