package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;

import java.util.ArrayList;

/**
 * Yields one settings of type "empty" with empty tracker lists and no creatives. A wrapper merge
 * then raises each of its error trackers' attempts by one.
 */
public class EmptyAdInfo extends AdInfo {

    @Override
    public ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> getAdSettings(AdMatch m){
        com.obleno.sdk.csapi.adinfo.vo.AdSettings adSettings = new com.obleno.sdk.csapi.adinfo.vo.AdSettings();
        adSettings.adType = "empty";
        adSettings.impressions = new ArrayList<>();
        adSettings.duration = "";
        adSettings.externalImpressions = new ArrayList<>();
        adSettings.errors = new ArrayList<>();
        adSettings.adSystems.add("");
        adSettings.linearAd = null;
        adSettings.nonLinearAds =null;
        ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> arrList = new ArrayList<>();
        arrList.add(adSettings);
        return arrList;
    }
}
