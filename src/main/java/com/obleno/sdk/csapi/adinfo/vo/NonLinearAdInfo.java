/*
 * Adds a nonlinear creative's click target, size and resource attributes, and display flag to the
 * fields inherited from AdInfoBase.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * One nonlinear creative of an ad.
 */
public class NonLinearAdInfo extends AdInfoBase {
    public String clickThrough;
    public CompanionInfo size;
    public String resourceUrl;
    public CompanionInfo resource;
    public CompanionInfo displayResource;
    public boolean isDisplayable;
    /**
     * Set for a wrapper nonlinear that is an ad itself; without it only its trackers are merged.
     */
    public String nonLinearUrl;
}
