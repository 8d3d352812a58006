/*
 * Plain public fields for one creative's identifiers, timing, flags and trackers, inherited by
 * creative types such as NonLinearAdInfo.
 */
package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.tracker.AdTracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Values shared by the linear and nonlinear creatives of one ad.
 */
public class AdInfoBase {
    public String adId;
    public String creativeId;
    public String adParameters;
    public String apiFramework;
    public String creativeExtensions;
    public int sequence;
    /**
     * Seconds.
     */
    public int duration;
    public boolean required;
    /**
     * Lowercased event name mapped to an ArrayList of AdTracker.
     */
    public HashMap<String, Object> trackingEvents;
    public ArrayList<String> clickThroughs;
    public ArrayList<AdTracker> clickTrackings;
    public ArrayList<AdTracker> customClicks;
}
