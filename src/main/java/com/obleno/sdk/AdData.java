package com.obleno.sdk;

import com.obleno.sdk.csapi.AdResponse;

public interface AdData {
    String getAdID();
    boolean isInteractiveAd();
    AdDeliveryMode getAdType();
    long getDurationMilliseconds();
    String getCompanionZoneId();
    AdResponse getAdResponse();
    String getOblenoContext();

    /**
     * Whether the ad was delivered client-side or server-side, as returned by getAdType().
     */
    enum AdDeliveryMode {
        CLIENT_SIDE,
        SERVER_SIDE
    }
}
