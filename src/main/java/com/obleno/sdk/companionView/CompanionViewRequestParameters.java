package com.obleno.sdk.companionView;

/**
 * Holds the configuration used for loading the Companion view in the form of a Java object.
 *
 */
public class CompanionViewRequestParameters {

    public String zoneId;
    public String fallbackZoneId;
    public boolean alwaysDisplayAds;

    /**
     * The defaults are empty zone ids and alwaysDisplayAds set to false.
     */
    public CompanionViewRequestParameters() {
        this.zoneId = "";
        this.fallbackZoneId = "";
        this.alwaysDisplayAds = false;
    }

    /**
     * The values are stored as given, nulls included. shouldKeepShowingAdAfterFailure becomes
     * alwaysDisplayAds.
     */
    public static CompanionViewRequestParameters createRequestParameters(String zoneId, String fallbackZoneId, boolean shouldKeepShowingAdAfterFailure){
        CompanionViewRequestParameters cvRP = new CompanionViewRequestParameters();
        cvRP.zoneId = zoneId;
        cvRP.fallbackZoneId = fallbackZoneId;
        cvRP.alwaysDisplayAds = shouldKeepShowingAdAfterFailure;
        return cvRP;

    }

}
