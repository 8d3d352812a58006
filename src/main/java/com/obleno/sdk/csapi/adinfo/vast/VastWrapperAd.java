/*
 * Wrapper variant of the VAST ad that points on to another ad tag. It differs from the inline ad
 * in three ways: which NonLinearAds layouts it accepts, reading a maximum non-linear duration from
 * AdServer extensions, and passing an extra true argument to its error trackers.
 */
package com.obleno.sdk.csapi.adinfo.vast;

import com.obleno.sdk.csapi.adinfo.Creative;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastErrorTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Wrapper ad: creatives are built with isWrapper true, and getAdTagUri returns the nested tag URI.
 */
public class VastWrapperAd extends VastAdBase
{
    private final static String logTag = VastWrapperAd.class.getSimpleName();

    public VastWrapperAd(Element xml) {
        super(xml, true);
    }

    @Override
    protected void parseNonLinear(Element xml)
    {
        // Three cases: with both NonLinear and TrackingEvents nothing is added and an error is
        // logged; with NonLinear only, each one becomes a creative; otherwise, with TrackingEvents
        // alone or neither, the NonLinearAds element itself becomes a single creative.
        NodeList nonLinears = xml.getElementsByTagName("NonLinear");
        NodeList trackingEvents = xml.getElementsByTagName("TrackingEvents");
        if(nonLinears.getLength() > 0 && trackingEvents.getLength() > 0){
            Logger.log(LoggingBehavior.ERRORS, logTag, "Cannot have tracking events and nonLinear creative under the same NonLinearAds tag!");
        } else if(nonLinears.getLength() > 0) {
            for(int i=0; i<nonLinears.getLength(); i++) {
                Element nonLinearAdXml = (Element) nonLinears.item(i);
                this.nonLinearCreatives.add(Creative.create(nonLinearAdXml, "vast2nonLinear", adId,
                        (Element) ((adElement.getElementsByTagName("Extensions").getLength() > 0) ? adElement.getElementsByTagName("Extensions").item(0) : null)));
            }
        } else {
            this.nonLinearCreatives.add(Creative.create(xml, "vast2nonLinear", adId,
                    (Element) ((adElement.getElementsByTagName("Extensions").getLength() > 0) ? adElement.getElementsByTagName("Extensions").item(0) : null)));
        }
    }

    @Override
    public int getMaxNonLinearDuration(){
        // A maxNonLinearDuration of 0 is returned as is. Any other value is recomputed on every
        // call, and with several AdServer extensions the last one wins. Non-AdServer extensions
        // leave it unchanged.
        if(maxNonLinearDuration != 0) {
            // The first Extensions element anywhere in the ad is used.
            if (adElement.getElementsByTagName("Extensions") != null && adElement.getElementsByTagName("Extensions").getLength() > 0) {
                NodeList extensions = XmlUtils.getElementsByTag((Element)(adElement.getElementsByTagName("Extensions").item(0)), "Extension", true);
                if (null == extensions) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "No Extension tags were found!");
                } else {
                    for (int i = 0; i < extensions.getLength(); i++) {
                        Element extension = (Element) extensions.item(i);

                        String type = extension.getAttribute("type");

                        if (type.equalsIgnoreCase("AdServer")) {
                            // If parseIntSafe yields 0 here, later calls return 0 without scanning
                            // again.
                            maxNonLinearDuration = XmlUtils.parseIntSafe(XmlUtils.getChildText(extension, "MaxNonLinearDuration"));
                        } else {
                            // Logged once for each non-AdServer extension, even when an AdServer
                            // one is also present.
                            Logger.log(LoggingBehavior.ERRORS, logTag, "No AdServer typed Extension tag was found!");
                        }
                    }
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, logTag, "No Extenstions tag!");
                // As -1 is nonzero, the next call repeats this branch and logs again.
                maxNonLinearDuration = -1;
            }
        }
        return maxNonLinearDuration;
    }

    @Override
    public ArrayList getErrorTrackers(){
        if(errorTrackers == null){
            errorTrackers = new ArrayList<AdTracker>();
            String errorXML = XmlUtils.getChildText(adElement, "Error");
            if (null != errorXML && !errorXML.equals("")) {
                // Unlike the inline ad, a third argument true is passed to the tracker.
                errorTrackers.add(new VastErrorTracker(errorXML, "", true));
            }
        }
        return errorTrackers;
    }

    @Override
    public String getAdTagUri() {
        // VASTAdTagURI is used when present, DAASTAdTagURI is tried only when that lookup gives
        // null, and null is returned when both are absent. Nothing is cached, so every call reads
        // the element again.
        String tagUri = XmlUtils.getChildText(adElement, "VASTAdTagURI", true);
        if(tagUri == null ){
            tagUri = XmlUtils.getChildText(adElement, "DAASTAdTagURI", true);
        }
        return tagUri;
    }

}
