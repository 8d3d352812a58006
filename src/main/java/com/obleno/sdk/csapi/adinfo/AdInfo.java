/*
 * Turns a parsed VAST or DAAST root element into a tree of ad objects and defines the base
 * behaviour those objects share. parseProtocol maps the root tag and its version attribute to a
 * name and version. parseAd uses that pair and the number of Ad elements to build either a
 * composite holding one child per Ad, or a single wrapper or inline object. The base
 * implementations of getAdSettings, onComplete, setListener and onError only log an error.
 * Subclasses override them, and AdInfoComposite relies on those overrides when it gathers settings
 * and passes completion up the tree.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.adinfo.match.model.AdMatch;
import com.obleno.sdk.csapi.adinfo.vast.VastWrapperContainer;
import com.obleno.sdk.csapi.adinfo.vo.NameVersion;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdInfo implements AdInfoListener{

    private static final String logTag = AdInfo.class.getSimpleName();
    /**
     * Set by AdInfoComposite when it finishes loading; a parent composite reads it on its children
     * to decide whether all of them are done.
     */
    protected boolean completed = false;
    /**
     * Starts empty; AdInfoComposite sets it to "composite".
     */
    public String adType = "";

    /**
     * Returns null for roots that are neither VAST nor DAAST. A VAST 1.1 (template) or 4.0
     * document with one Ad also gives null, and one with several Ad elements gives a composite
     * with no children.
     */
    public static AdInfo parseAd(Element xml, AdData.AdDeliveryMode type){
        NameVersion protocol = parseProtocol(xml);
        if (protocol.getName().equalsIgnoreCase("VAST") || protocol.getName().equalsIgnoreCase("DAAST")) {

            // A client-side DAAST response sends the first Error tag's URL before any ad is built.
            // If reading its text throws, errorURL stays null and is still passed to sendAsync.
            if (protocol.getName().equalsIgnoreCase("DAAST") && type == AdData.AdDeliveryMode.CLIENT_SIDE) {
                NodeList nodeList = xml.getElementsByTagName("Error");
                if (nodeList != null && nodeList.getLength() >= 1) {
                    String errorURL = null;
                    try {
                        errorURL = nodeList.item(0).getTextContent();
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, "Error getting error tag ");
                    }
                    AdTracker.sendAsync(errorURL);
                }
            }

            AdInfo result = null;
            // getElementsByTagName searches all descendants, so Ad elements nested at any depth
            // are counted.
            int numberOfAds = xml.getElementsByTagName("Ad").getLength();
            com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "numberOfAds="+numberOfAds);
            //Multiple ads
            if (numberOfAds > 1) {

                AdInfoComposite composite = new AdInfoComposite();
                result = composite;
                // Children are only added for DAAST or VAST 2.0, so a VAST 3.0 response with
                // several ads yields an empty composite.
                if (protocol.getName().equalsIgnoreCase("daast") || (protocol.getVersion().equals("2.0") && protocol.getName().equalsIgnoreCase("vast"))) {
                    NodeList xmlAd = xml.getElementsByTagName("Ad");
                    for (int i = 0; i < xmlAd.getLength(); i++) {
                        Element adXML = (Element) xmlAd.item(i);
                        // Each Ad becomes a VastWrapperContainer when its child is a Wrapper; any
                        // other case is built from its InLine element.
                        if ((com.obleno.sdk.util.XmlUtils.findChildTag(adXML, true, "Wrapper", "InLine")).equalsIgnoreCase("Wrapper")) {
                            composite.addChild(new VastWrapperContainer(com.obleno.sdk.util.XmlUtils.getFirstElementByTag(adXML, "Wrapper", true)));
                        } else {
                            composite.addChild(new com.obleno.sdk.csapi.adinfo.vast.VastAd(com.obleno.sdk.util.XmlUtils.getFirstElementByTag(adXML, "InLine", true)));
                        }
                    }
                }
            } else if (numberOfAds > 0) {
                //Only one ad
                Element adXml = com.obleno.sdk.util.XmlUtils.getFirstElementByTag(xml, "Ad", true);
                com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "adXML=" + adXml);
                // Unlike the multi-ad branch, this one also accepts VAST 3.0.
                if (protocol.getName().equalsIgnoreCase("daast") || (protocol.getName().equalsIgnoreCase("vast") && (protocol.getVersion().equals("2.0")||protocol.getVersion().equals("3.0")))) {
                    if ((com.obleno.sdk.util.XmlUtils.findChildTag(adXml, true, "Wrapper", "InLine")).equalsIgnoreCase("Wrapper")) {
                        com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "Wrapper ad");
                        result = new VastWrapperContainer(com.obleno.sdk.util.XmlUtils.getFirstElementByTag(adXml, "Wrapper", true));
                    } else {
                        try {
                            com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL, logTag, "InLine ad");
                            result = new com.obleno.sdk.csapi.adinfo.vast.VastAd(com.obleno.sdk.util.XmlUtils.getFirstElementByTag(adXml, "InLine", true));
                        }catch(NullPointerException e){
                            com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.ERRORS, logTag, "Exception type: " + e.getClass().getSimpleName() + " with message: " + e.getMessage());
                        }
                    }
                }
            } else {
                // With no Ad element the method returns null.
                com.obleno.sdk.debug.Logger.log(com.obleno.sdk.debug.LoggingBehavior.ERRORS, logTag, "No Ad tag found in the vast xml response!");
            }
            return result;
        }
        return null;
    }

    /**
     * A template root maps to VAST 1.1. A vast root keeps version 4.0 or 3.0, and any other or
     * missing version becomes 2.0; for example, version="2.1" gives 2.0. Any unknown root gives
     * OBLENO 1.6, which parseAd turns into null.
     */
    public static NameVersion parseProtocol(Element xml){
        NameVersion protocol;
        if(xml.getTagName().equalsIgnoreCase("template")) {
            protocol = new NameVersion("VAST", "1.1");
        }else if(xml.getTagName().equalsIgnoreCase("vast")) {
            String version  = xml.getAttribute("version");
            switch (version)
            {
                case "4.0":
                    protocol = new NameVersion("VAST","4.0");
                    break;
                case "3.0":
                    protocol = new NameVersion("VAST","3.0");
                    break;
                default:
                    protocol = new NameVersion("VAST","2.0");
                    break;
            }

        }else if(xml.getTagName().equalsIgnoreCase("daast")) {
            // DAAST is always reported as version 1.0, whatever the version attribute says.
            protocol = new NameVersion("DAAST","1.0");
        }else {
            protocol = new NameVersion("OBLENO","1.6");
        }
        return protocol;
    }

    /**
     * Base version logs an error and returns null; every AdInfo placed in a composite needs an
     * override, because the composite iterates over the returned list.
     */
    public ArrayList<com.obleno.sdk.csapi.adinfo.vo.AdSettings> getAdSettings(AdMatch adMatch) {
        Logger.log(LoggingBehavior.ERRORS, logTag,"46 Override");
        return null;
    }

    @Override
    public void onComplete(){
            Logger.log(LoggingBehavior.ERRORS, logTag,"Override 213");
        }

    /**
     * The base class ignores the listener; only AdInfoComposite stores one.
     */
    public void setListener(AdInfoListener listener) {
        Logger.log(LoggingBehavior.ERRORS, logTag, "Override 224");
    }

    @Override
    public void onError(String e){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Override 219");
    }
}
