/*
 * Produces exactly one settings object for a single ad by copying creatives, impressions, error
 * trackers, companions and context from its VastAd source.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

public class AdInfoSingle extends AdInfo{

    /**
     * Must be set by a subclass before getAdSettings, which dereferences it directly.
     */
    protected VastAd adSource;

    @Override
    public ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> getAdSettings(AdMatch m){
        com.obleno.sdk.csapi.adinfo.vo.AdSettings adSettings = new com.obleno.sdk.csapi.adinfo.vo.AdSettings();
        adSettings.nonLinearAds = adSource.toNonLinearAdInfos(m);
        adSettings.linearAd = adSource.toLinearAdInfo(m);
        adSettings.impressions = adSource.getImpressions();
        adSettings.duration = adSource.getDuration();
        adSettings.position = adSource.getPosition();
        adSettings.externalImpressions = adSource.getExternalImpressions();
        // Appends to the adSystems list that the AdSettings constructor provides.
        adSettings.adSystems.add(adSource.getAdSystem());
        // Extensions are serialized as an XML string here, whereas a wrapper merge appends the
        // extension nodes' toString.
        adSettings.extensions = XmlUtils.toXmlString(adSource.getExtensionNodes());
        adSettings.errors = adSource.getErrorTrackers();
        adSettings.interactive = adSource.getInteractive();
        adSettings.companionAds = adSource.getCompanionAds();
        adSettings.context = adSource.getAdContext();
        ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> arr = new ArrayList<>();
        arr.add(adSettings);
        return arr;
    }
}
