/*
 * Turns a VAST ad element into creative lists, impression trackers and interactive data held in
 * superclass fields. The constructor walks each Creative under Creatives and lets the tag it
 * contains decide how it is built. Impressions and interactive data are built lazily on first
 * request and cached. The static parseTrackingEvents helper groups Tracking URLs by event name.
 */
package com.obleno.sdk.csapi.adinfo.vast;

import com.obleno.sdk.csapi.adinfo.Creative;
import com.obleno.sdk.csapi.adinfo.VastAd;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.InteractiveEventList;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastImpressionTracker;
import com.obleno.sdk.csapi.tracker.vast.VastTrackingEventTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a VAST ad's creatives in the constructor. Linear creatives go to linearCreatives and each
 * Companion goes to companionAds. NonLinearAds are handed to parseNonLinear, which subclasses
 * override.
 */
public class VastAdBase extends VastAd {
    private final static String logTag = VastAdBase.class.getSimpleName();

    public VastAdBase(Element xml) {
        this(xml, false);
    }

    public VastAdBase(Element xml, boolean isWrapper) {
        // The single-type import of adinfo.VastAd shadows this package's VastAd, so this runs the
        // adinfo.VastAd constructor; adElement and adId used below come from that superclass.
        super(xml);

        // Without a Creatives element nothing is added and only the else branch logs.
        Element creativesRootXML = XmlUtils.getFirstElementByTag(adElement, "Creatives", true);
        if(creativesRootXML != null) {
            NodeList creativesList = XmlUtils.getElementsByTag(creativesRootXML, "Creative", true);
            int length = 0;
            if (creativesList != null) {
                length = creativesList.getLength();
            }
            for (int i = 0; i < length; i++) {
                Element creativeXml = (Element) creativesList.item(i);
                // findChildTag reports which of the three tags the creative holds; any other
                // result reaches the final else and is only logged.
                String creativeType = XmlUtils.findChildTag(creativeXml, true, "Linear", "NonLinearAds", "CompanionAds");
                if (creativeType.equalsIgnoreCase("Linear")) {
                    Element LinearCreativeXml = XmlUtils.getFirstElement(creativeXml, "Linear");
                    Element extensionsElement = null;

                    // getElementsByTagName searches every descendant of the ad, so the first
                    // Extensions element anywhere inside it is passed on, or null when there is
                    // none.
                    if(adElement.getElementsByTagName("Extensions").getLength() > 0)
                    {
                        extensionsElement = (Element) adElement.getElementsByTagName("Extensions").item(0);
                    }
                    if (null != LinearCreativeXml) {
                        // Each Linear creative is built with type vast1linear and receives the
                        // isWrapper flag given to this constructor.
                        linearCreatives.add(Creative.create(LinearCreativeXml, "vast1linear", adId, extensionsElement, isWrapper));
                    }
                } else if (creativeType.equalsIgnoreCase("NonLinearAds")) {
                    Element nonLinearAdsXml = XmlUtils.getFirstElement(creativeXml,"NonLinearAds");
                    if(null != nonLinearAdsXml) {
                        // Dispatches to the subclass override; the version in this class only
                        // logs.
                        this.parseNonLinear(nonLinearAdsXml);
                    }
                } else if (creativeType.equalsIgnoreCase("CompanionAds")) {
                    Element CompanionCreativeXml = XmlUtils.getFirstElement(creativeXml,"CompanionAds");
                    Element extensionsElement = null;

                    if(adElement.getElementsByTagName("Extensions").getLength() > 0)
                    {
                        extensionsElement = (Element) adElement.getElementsByTagName("Extensions").item(0);
                    }
                    if(null != CompanionCreativeXml) {
                        // Every Companion descendant becomes one creative, and the cast relies on
                        // Creative.create returning a CompanionAd for vast2companion.
                        NodeList companionList = CompanionCreativeXml.getElementsByTagName("Companion");
                        for (int j = 0; j < companionList.getLength(); j++) {
                            this.companionAds.add((CompanionAd) Creative.create((Element) companionList.item(j), "vast2companion", adId, extensionsElement, isWrapper));
                        }
                    }
                }
                else{
                    Logger.log(LoggingBehavior.ERRORS, logTag, "This type of creative is not accepted: [" + creativeType + "]");
                }
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "There is no creative in the inline ad!");
        }
    }

    /**
     * Returns a map, never null, from lowercased event name to a list of VastTrackingEventTracker,
     * and an empty map when TrackingEvents or Tracking is missing. Example: Tracking event="Start"
     * with a URL, event="start" with another URL and event="start" with blank text give one key
     * "start" holding two trackers.
     */
    public static HashMap<String, Object> parseTrackingEvents(Element xml) {
        Element trackingEventsXML = XmlUtils.getFirstElement(xml, "TrackingEvents");
        HashMap<String, Object> trackingEventsToReturn = new HashMap<String, Object>();
        if (null != trackingEventsXML) {
            NodeList trackings = trackingEventsXML.getElementsByTagName("Tracking");
            if(trackings.getLength() > 0) {
                for (int i = 0; i < trackings.getLength(); i++) {
                    Element tracking = (Element) trackings.item(i);
                    // getAttribute yields an empty string for a missing attribute, so such a
                    // Tracking takes the logging branch.
                    String attr = tracking.getAttribute("event").toLowerCase();
                    if(attr == null || attr.isEmpty())
                    {
                        Logger.log(LoggingBehavior.ERRORS, logTag, XmlUtils.nullString + "NodeName: Tracking -> attribute: event");
                    }
                    else {
                        // The list is created before the blank check, so an event whose only
                        // Tracking text is blank still appears with an empty list.
                        if (trackingEventsToReturn.get(attr) == null) {
                            trackingEventsToReturn.put(attr, new ArrayList<VastTrackingEventTracker>());
                        }
                        if(Utils.isNonBlank(XmlUtils.getText(tracking)))
                            ((ArrayList<VastTrackingEventTracker>) trackingEventsToReturn.get(attr)).add(new VastTrackingEventTracker(XmlUtils.getText(tracking), null));
                    }
                }
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "No Tracking tag in the TrackingEvents! Empty dictionary will be provided.");
            }
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "No TrackingEvents tag! Empty dictionary will be provided.");
        }
        return trackingEventsToReturn;
    }

    /**
     * Subclasses override this to build non-linear creatives; this version adds nothing.
     */
    protected void parseNonLinear(Element xml)
    {
        Logger.log(LoggingBehavior.ERRORS, logTag, "133 Override");
    }

    @Override
    public ArrayList<AdTracker> getImpressions() {
        // Built once: even an empty list is cached, so the missing-Impression log appears only on
        // the first call.
        if (this.impressions == null) {
            ArrayList<AdTracker> impresssionArray = new ArrayList<AdTracker>();
            ArrayList impresssionUrlArray = XmlUtils.getChildTextList(adElement, "Impression", true);
            if (impresssionUrlArray != null && impresssionUrlArray.size() > 0) {
                for (int i = 0; i < impresssionUrlArray.size(); i++) {
                    String impressionUrl = (String) impresssionUrlArray.get(i);
                    // Each Impression text becomes one tracker with an empty second argument.
                    impresssionArray.add(new VastImpressionTracker(impressionUrl, ""));
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, logTag, "There is no Impression!");
            }
            this.impressions = impresssionArray;
        }
        return this.impressions;
    }

    @Override
    public InteractiveEventList getInteractive() {
        // Only a successful decode sets interactiveInfo; after a failure or with no AdParameters
        // it stays null and the next call tries again.
        if (this.interactiveInfo == null) {
            ArrayList adParametersArray = XmlUtils.getChildTextList(adElement, "AdParameters", true);
            if (adParametersArray != null && adParametersArray.size() > 0) {
                try {
                    // Only the first AdParameters text is used; it is URL-decoded, so
                    // %7B%22a%22%3A1%7D becomes {"a":1} and any plus sign becomes a space, and the
                    // result is parsed as the event list.
                    String decodedJson = URLDecoder.decode((String) adParametersArray.get(0), "UTF8");
                    this.interactiveInfo = new InteractiveEventList(decodedJson);
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "AdParameters UnsupportedEncodingException e=" + ex.toString());
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, logTag, "There is no AdParameters!");
            }
        }
        return interactiveInfo;
    }
}
