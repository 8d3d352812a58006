/*
 * Inline VAST ad that adds non-linear parsing, error trackers and values read from AdServer
 * extensions to VastAdBase. getAdContext and getPosition both go through getExtensionValue, which
 * rescans the Extensions element on every call, so each of them caches its result in its own
 * field.
 */
package com.obleno.sdk.csapi.adinfo.vast;

import com.obleno.sdk.csapi.adinfo.Creative;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastErrorTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VastInlineAd extends VastAdBase {

    private final static String logTag = VastInlineAd.class.getSimpleName();

    /**
     * -1 marks a position not yet resolved; if no Position value is found it stays -1 and the
     * extension scan repeats on every getPosition call.
     */
    int position = -1;

    public VastInlineAd(Element xml) {
        super(xml);
    }

    /**
     * Returns the text of the child named key in the first AdServer-typed Extension
     * (case-insensitive) that has it, or null. If an Extension contains an OblenoExtension, the
     * type and children of its first one are used instead.
     */
    private String getExtensionValue(String key) {
        String rc = null;
        if (adElement.getElementsByTagName("Extensions") != null && adElement.getElementsByTagName("Extensions").getLength() > 0)
        {
            // Only Extension children of the first Extensions element found anywhere in the ad are
            // considered.
            NodeList extensions = XmlUtils.getElementsByTag((Element) (adElement.getElementsByTagName("Extensions").item(0)), "Extension", true);
            if (null == extensions) {
                Logger.log(LoggingBehavior.ERRORS, logTag, "No extensions were found!");
            } else {
                for (int i = 0; i < extensions.getLength(); i++) {
                    Element extension = (Element) extensions.item(i);

                    NodeList extensionNode = extension.getElementsByTagName("OblenoExtension");
                    if(extensionNode != null && extensionNode.getLength() != 0)
                    {
                        try {
                            extension = (Element)extensionNode.item(0);
                        }catch (Exception ex)
                        {
                            Logger.log(LoggingBehavior.ERRORS, logTag, "Error getting OblenoExtension element");
                        }
                    }
                    String type = extension.getAttribute("type");

                    // An AdServer extension that lacks the key does not end the loop; later
                    // extensions are still checked.
                    if (type.equalsIgnoreCase("AdServer")) {
                        rc = XmlUtils.getChildText(extension, key);
                        if(rc !=null)
                        {
                            return  rc;
                        }
                    }
                }
                // Reached when no AdServer extension holds the key, including when there are no
                // Extension children at all.
                Logger.log(LoggingBehavior.ERRORS, logTag, "No Adserver tag or attribute was found for the context");
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "No Extensions tag!");
        }
        return null;
    }

    @Override
    protected void parseNonLinear(Element xml)
    {
            // Each NonLinear descendant becomes one vast2nonLinear creative; this overload passes
            // no isWrapper flag.
            NodeList nonLinears = xml.getElementsByTagName("NonLinear");
            if(nonLinears.getLength() > 0){
                for(int i=0; i<nonLinears.getLength(); i++) {
                    Element nonLinearAdXml = (Element) nonLinears.item(i);
                    this.nonLinearCreatives.add(Creative.create(nonLinearAdXml, "vast2nonLinear", adId,
                            (Element) ((adElement.getElementsByTagName("Extensions").getLength() > 0) ? adElement.getElementsByTagName("Extensions").item(0) : null)));
                }
            } else {
               Logger.log(LoggingBehavior.ERRORS, logTag, "NonLinear ad has to present for Inline Vast2 NonLinearAds tag");
            }
    }

    @Override
    public ArrayList<AdTracker> getErrorTrackers(){
        if(errorTrackers == null){
            errorTrackers = new ArrayList<AdTracker>();
            // At most one error tracker is made, from the Error text when it is non-empty, and the
            // list is cached even when empty.
            String errorUrl = XmlUtils.getChildText(adElement, "Error");
            if (null != errorUrl && !errorUrl.equals("")) {
                errorTrackers.add(new VastErrorTracker(errorUrl, ""));
            }
        }
        return errorTrackers;
    }

    @Override
    public String getAdContext() {
        if (adContext == null) {
            // A missing value is cached as an empty string, so the scan runs only on the first
            // call.
            adContext = getExtensionValue("AdContext");
            if (null == adContext){
                adContext = "";
            }
        }
        return adContext;
    }

    @Override
    public int getPosition() {
        if (position == -1) {
            String pos = getExtensionValue("Position");
            if (null != pos) {
                // The Position text is converted to seconds by Utils.parseTimeToSeconds.
                position = Utils.parseTimeToSeconds(pos);
            }
        }
        return position;
    }

}
