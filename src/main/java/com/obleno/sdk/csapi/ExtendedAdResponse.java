/*
 * Adds a public companion list to AdResponse; it is set by whoever builds the response.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;

import java.util.ArrayList;

/**
 * An ad response that also carries the ad's VAST companions, or null when it has none.
 */
public class ExtendedAdResponse extends AdResponse {
    public ArrayList<CompanionAd> companionAds;
}
