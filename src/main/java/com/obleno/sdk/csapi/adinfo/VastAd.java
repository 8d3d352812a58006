/*
 * Wraps one ad element of a parsed VAST document and converts its creatives into the value objects
 * the player uses. The constructor keeps the DOM element and reads its id attribute. This class
 * never adds to the creative and companion lists, so they stay empty unless a subclass fills the
 * protected fields. toLinearAdInfo and toNonLinearAdInfos copy fields from the stored creatives
 * into MediaFileList and NonLinearAdInfo objects, while other getters read child elements of the
 * XML directly. Several getters only log an error and return a fixed default, so their real values
 * come only from an overriding subclass.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.match.AdMatchHolder;
import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;
import com.obleno.sdk.csapi.adinfo.vast.VastInlineAd;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.MediaFileList;
import com.obleno.sdk.csapi.adinfo.vo.NonLinearAdInfo;
import com.obleno.sdk.csapi.adinfo.vo.UrlVersion;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEventList;
import com.obleno.sdk.csapi.player.ui.state.PlayerState;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VastAd {

    private static final String logTag = VastAd.class.getSimpleName();
    protected Element adElement;
    /**
     * Items are cast when read: linear entries to LinearAdInfo and non-linear entries to
     * CreativeExtras. Storing any other Creative type causes a ClassCastException in the
     * conversion methods.
     */
    protected ArrayList<Creative> linearCreatives = new ArrayList();
    protected ArrayList<Creative> nonLinearCreatives = new ArrayList();
    protected ArrayList<CompanionAd> companionAds = new ArrayList();
    protected InteractiveEventList interactiveInfo;
    protected ArrayList<AdTracker> errorTrackers;
    protected ArrayList<AdTracker> impressions;
    protected String adId;
    protected String adContext;
    protected int maxNonLinearDuration;

    public VastAd(Element adXml) {
        this.adElement = adXml;
        if(this.adElement != null) {
            // DOM getAttribute returns "" for an attribute that is absent, so an ad with no id
            // gets the placeholder "-".
            String adIdLocal = this.adElement.getAttribute("id");
            if(adIdLocal != null && !adIdLocal.equals("")) {
                this.adId = adIdLocal;
            } else {
                this.adId = "-";
            }
        } else {
            // A null element is only logged and adId stays null. Methods that read adElement
            // later, such as getExtensionNodes or getDuration, will then throw.
            Logger.log(LoggingBehavior.ERRORS, logTag, "adXml is null");
        }

    }

    /**
     * Only the first linear creative is converted and any others are ignored. Returns null when
     * the list is empty.
     */
    public MediaFileList toLinearAdInfo(AdMatch adMatch) {
        MediaFileList data = null;
        if(this.linearCreatives.size() > 0) {
            data = new MediaFileList();
            AdMatchHolder adMatchHolder = new AdMatchHolder(adMatch);
            LinearAdInfo creative = (LinearAdInfo)this.linearCreatives.get(0);
            // An empty media list counts as none and is not copied. hasMediaFiles below is
            // therefore computed from data.mediaFiles as MediaFileList left it.
            if(creative.getMediaFiles() != null && creative.getMediaFiles().size() > 0) {
                data.mediaFiles = creative.getMediaFiles();
            }

            data.adId = creative.getAdId();
            data.trackingEvents = creative.getTrackingEvents();
            data.clickThroughs = creative.getClickThroughs();
            data.clickTrackings = creative.getClickTrackings();
            data.customClicks = creative.getCustomClicks();
            data.creativeId = creative.getCreativeId();
            data.sequence = creative.getSequence();
            data.duration = creative.getDuration();
            data.adParameters = creative.getAdParameters();
            data.apiFramework = creative.getApiFramework();
            data.hasMediaFiles = data.mediaFiles != null;
            data.creativeExtensions = creative.creativeExtensions;
        }

        return data;
    }

    public NodeList getExtensionNodes() {
        // getElementsByTagName searches all descendants, so the first Extensions element anywhere
        // under the ad is used. Its Extension elements are collected through XmlUtils with the
        // flag set to true. Returns null when no Extensions element exists.
        return this.adElement.getElementsByTagName("Extensions") != null && this.adElement.getElementsByTagName("Extensions").getLength() > 0?XmlUtils.getElementsByTag((Element)this.adElement.getElementsByTagName("Extensions").item(0), "Extension", true):null;
    }

    public ArrayList<CompanionAd> getCompanionAds(){
        return companionAds;
    }

    /**
     * Returns null when there are no non-linear creatives. Otherwise it returns one
     * NonLinearAdInfo per stored creative, in stored order.
     */
    public ArrayList<NonLinearAdInfo> toNonLinearAdInfos(AdMatch adMatch) {
        ArrayList data = null;
        if (nonLinearCreatives.size() > 0) {
            AdMatchHolder adMatchHolder = new AdMatchHolder(adMatch);
            ArrayList<Creative> creatives = nonLinearCreatives;
            if (creatives.size() == 0) {

                int index = 0;
                int bestIndex = 0;
                int bestDif = 100000;
                // pick the creative whose width exceeds a fifth of the player size by the least
                if (this instanceof VastInlineAd) {
                    for(index = 0; index < nonLinearCreatives.size(); ++index) {
                        CreativeExtras creative = (CreativeExtras)nonLinearCreatives.get(index);
                        int width = creative.getCompanionInfo().width;
                        int dif = width - Math.round(PlayerState.playerSize / 5);
                        if (dif < bestDif && dif > 0) {
                            bestIndex = index;
                            bestDif = dif;
                        }
                    }
                }
                creatives = new ArrayList<>() ;
                creatives.add(nonLinearCreatives.get(bestIndex));
            }

            data = new ArrayList();
            for(int creativeIndex = 0; creativeIndex < creatives.size(); ++creativeIndex) {
                NonLinearAdInfo newData = new NonLinearAdInfo();
                newData.creativeExtensions = ((CreativeExtras)creatives.get(creativeIndex)).creativeExtensions;
                newData.adId = ((CreativeExtras)creatives.get(creativeIndex)).getAdId();
                newData.trackingEvents = ((CreativeExtras)creatives.get(creativeIndex)).getTrackingEvents();
                newData.clickThrough = ((CreativeExtras)creatives.get(creativeIndex)).getClickThrough();
                newData.creativeId = ((CreativeExtras)creatives.get(creativeIndex)).getCreativeId();
                newData.sequence = ((CreativeExtras)creatives.get(creativeIndex)).getSequence();
                // The duration is the companion info's minSuggestedDuration. Below, size, resource
                // and displayResource all get that same companion-info object.
                newData.duration = ((CreativeExtras)creatives.get(creativeIndex)).getCompanionInfo().minSuggestedDuration;
                newData.adParameters = ((CreativeExtras)creatives.get(creativeIndex)).getAdParameters();
                newData.apiFramework = ((CreativeExtras)creatives.get(creativeIndex)).getApiFramework();
                newData.size = ((CreativeExtras)creatives.get(creativeIndex)).getCompanionInfo();
                newData.resourceUrl = ((CreativeExtras)creatives.get(creativeIndex)).getResourceUrl();
                newData.resource = ((CreativeExtras)creatives.get(creativeIndex)).getCompanionInfo();
                newData.displayResource = ((CreativeExtras)creatives.get(creativeIndex)).getCompanionInfo();
                // Displayable only when both a resource URL and companion info are present. Either
                // one missing makes it false.
                newData.isDisplayable = ((CreativeExtras)creatives.get(creativeIndex)).getResourceUrl() != null && ((CreativeExtras)creatives.get(creativeIndex)).getCompanionInfo() != null;
                data.add(newData);
            }
        }

        return data;
    }

    public String getDuration() {
        // Returns the raw Duration text from XmlUtils, unparsed, so callers must convert it
        // themselves.
        return XmlUtils.getChildText(adElement, "Duration");
    }

    public ArrayList<AdTracker> getExternalImpressions() {
        // Returns a new empty list on every call, so callers can iterate over it without a null
        // check.
        Logger.log(LoggingBehavior.ERRORS, logTag, "External tag impression requested from an ad (VAST) which is not implementing it");
        return new ArrayList<>();
    }

    public ArrayList<AdTracker> getImpressions() {

        // Logs an error on every call, even when the field is set, and then returns the field. The
        // field is null unless a subclass assigns it.
        Logger.log(LoggingBehavior.ERRORS, logTag, "229 Override! impressions has to be present");
        return impressions;
    }

    public UrlVersion getAdSystem(){
        // The text must be non-blank. The version attribute comes from the first AdSystem element
        // found anywhere under the ad, and is "" when absent. Returns null when there is no usable
        // text.
        String adText = XmlUtils.getChildText(adElement, "AdSystem", true);
        UrlVersion adSystem = null;
        if (adText != null && Utils.isNonBlank(adText)){
            adSystem = new UrlVersion(adText, ((Element) adElement.getElementsByTagName("AdSystem").item(0)).getAttribute("version"));
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "There is no AdSystem!");
        }
        return adSystem;
    }

    public int getMaxNonLinearDuration(){

        // Base defaults, each logged as an error on every call: -1 here, null for error trackers,
        // click-through and ad tag URI, "" for the context and -1 for the position.
        Logger.log(LoggingBehavior.ERRORS, logTag, "252 Override! maxNonLinearDuration was requested from an ad which is not implementing it");
        return -1;
    }

    public ArrayList<AdTracker> getErrorTrackers(){

        Logger.log(LoggingBehavior.ERRORS, logTag, "259 Override!");
        return null;
    }

    public String getClickThrough(){

        Logger.log(LoggingBehavior.ERRORS, logTag, "265 Override!");
        return null;
    }

    public String getAdTagUri(){

        Logger.log(LoggingBehavior.ERRORS, logTag, "279 Override!");
        return null;
    }

    public String getAdContext(){

        Logger.log(LoggingBehavior.ERRORS, logTag, "286 Override!");
        return "";
    }

    public int getPosition(){
        Logger.log(LoggingBehavior.ERRORS, logTag, "286 Override!");
        return -1;
    }

    public InteractiveEventList getInteractive(){
        Logger.log(LoggingBehavior.ERRORS, logTag, "229 Override! interactive has to be present");
        // Like getImpressions, it logs an error even when the field is set, then returns the
        // stored value, which may be null.
        return interactiveInfo;
    }

}
