/*
 * Mutable result holder for one resolved ad: text metadata, tracker lists, creatives and
 * interactive events as public fields. Only adType and adSystems start non-null; everything else
 * stays null or 0 until set.
 */
package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEventList;
import com.obleno.sdk.csapi.tracker.AdTracker;

import java.util.ArrayList;

/**
 * Everything one ad yields once its tree is resolved: creatives, trackers and extensions.
 */
public class AdSettings {
    /**
     * "" for a parsed ad, "empty" for the placeholder of a failed load.
     */
    public String adType = "";
    public String adId;
    public String adTitle;
    public String extensions;
    /**
     * The Duration text, e.g. "00:00:30".
     */
    public String duration;
    /**
     * The AdServer AdContext extension.
     */
    public String context;
    /**
     * The AdServer Position extension in seconds, -1 when absent.
     */
    public int position;
    public int maxNonLinearDuration;
    public ArrayList<AdTracker> impressions;
    public ArrayList<AdTracker> externalImpressions;
    /**
     * The Error trackers.
     */
    public ArrayList<AdTracker> errors;
    /**
     * UrlVersion of each AdSystem, child ads first.
     */
    public ArrayList adSystems = new ArrayList();
    public MediaFileList linearAd;
    public ArrayList<NonLinearAdInfo> nonLinearAds;
    public ArrayList<CompanionAd> companionAds;
    public InteractiveEventList interactive;
}
