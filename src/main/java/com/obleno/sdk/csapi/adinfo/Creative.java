/*
 * Base type for creatives read from VAST XML. The create factory picks a subclass from a type
 * string and a wrapper flag, and its getters default to logging an error and returning null or -1
 * until a subclass overrides them. Custom tracking comes from CustomTracking extensions under
 * extensionsElement: getCustomTrackings groups their URLs by event name, and addCustomTrackings
 * adds one tracker per URL to an existing event map.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.creative.LinearAd;
import com.obleno.sdk.csapi.adinfo.creative.NonLinearAd;
import com.obleno.sdk.csapi.adinfo.creative.WrapperAd;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastCustomTrackingEventTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Creative {


    private static final String logTag = Creative.class.getSimpleName();

    protected ArrayList<String> urls;

    public String clickUrl;
    public String trackingUrl;
    public String customId;

    /**
     * Source element for the apiFramework attribute and the AdParameters text.
     */
    protected Element adElement;
    /**
     * Searched for extensions of type CustomTracking.
     */
    protected Element extensionsElement;
    protected String adId;
    public String creativeExtensions;
    protected String creativeId;
    protected int sequence;
    protected String creativeType = "";

    /**
     * Keyed by event name; each value is cast to ArrayList<AdTracker> when read.
     */
    protected HashMap<String,Object> trackingEvents;
    protected ArrayList<AdTracker> trackingItems;
    protected ArrayList<AdTracker> customClicks;

    public static Creative create(Element adXml, String type, String id, Element extensions){
        return create(adXml,type,id,extensions,false);
    }

    public static Creative create(Element adXml, String type,String id, Element extensions,boolean isWrapper){
        Creative creative=null;

        // Type names match without regard to case. Only vast1linear uses isWrapper, choosing
        // WrapperAd over LinearAd, and an unknown type returns null.
        if(type.equalsIgnoreCase("vast1linear")){
            if(isWrapper) {
                creative = new WrapperAd(adXml,id,extensions);
            }else{
                creative = new LinearAd(adXml,id,extensions);
            }
        }else if(type.equalsIgnoreCase("vast2nonLinear")){
            creative = new NonLinearAd(adXml,id,extensions);
        }else if(type.equalsIgnoreCase("vast2companion")){
            creative = new CompanionAd(adXml,id,extensions);
        }
        return creative;
    }
    public ArrayList<String> getUrls(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"82 Override");
        return null;
    }

    public void setTrackingEvents(HashMap<String,Object> trackings){
        trackingEvents = trackings;
    }

    public ArrayList<AdTracker> getTrackingItems(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"88 Override");
        return null;
    }

    /**
     * Changes and returns the map it is given, which must be non-null. Example: custom
     * {start:[u1,u2]} with no start entry yields start holding two trackers for u1 and u2, each
     * built with a null second argument.
     */
    protected HashMap<String, Object> addCustomTrackings(HashMap<String, Object> trackingEvents) {

        HashMap<String, Object> customTrackingEvents = getCustomTrackings();
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "trackingEvents=" + trackingEvents);
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "customTrackingEvents=" + customTrackingEvents);

        if (customTrackingEvents != null) {
            Iterator<Map.Entry<String, Object>> iter = customTrackingEvents.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> mEntry = iter.next();
                String ce = mEntry.getKey(); //custom event
                if (trackingEvents.get(ce) == null) {
                    // Custom events with no matching standard event get a new list, so their
                    // trackers are still kept.
                    trackingEvents.put(ce, new ArrayList<Object>());
                }
                ArrayList<AdTracker> arr = (ArrayList<AdTracker>) trackingEvents.get(ce);
                ArrayList<String>customArr =  (ArrayList<String>)mEntry.getValue();
                for (int ci =0; ci<customArr.size();ci++) {
                    String trackUrl = customArr.get(ci);
                    arr.add(new VastCustomTrackingEventTracker(trackUrl, null));
                }
            }
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "trackingEvents size="+trackingEvents.size()+" trackingEvents="+trackingEvents);
        return trackingEvents;
    }

    public ArrayList<AdTracker> getCustomClicks() {
        Logger.log(LoggingBehavior.ERRORS, logTag,"Custom clicks Override");
        return null;
    }

    public HashMap<String,Object> getTrackingEvents(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Tracking events Override");
        return null;
    }

    public String getVisitorCookie(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Non obleno creative vas asked for visitor cookie!");
        return null;
    }

    public String getZone(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Non obleno creative was asked for zone");
        return null;
    }

    public String getSessionId(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Non obleno creative was asked for sessionId");

        return null;
    }

    public int getNonLinearFlag(){
        Logger.log(LoggingBehavior.ERRORS, logTag,"Non obleno non linear is checking for this");
        return -1;
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public int getSequence() {
        return sequence;
    }

    public String getApiFramework() {
        return XmlUtils.getAttributeValue(adElement, "apiFramework");
    }

    public String getAdParameters(){
        return XmlUtils.getChildText(adElement, "AdParameters");
    }

    /**
     * Returns URLs grouped by each Tracking element's event attribute, in document order. Tracking
     * elements are collected from every TrackingEvents element in every CustomTracking extension;
     * two Tracking event="start" elements give start:[url1,url2].
     */
    protected HashMap<String,Object> getCustomTrackings(){
        HashMap<String,Object> events = null;
        ArrayList<Element> ext = new ArrayList<>();
        ext.addAll(XmlUtils.getExtensionsByType(extensionsElement, "CustomTracking"));
        // The map only exists when some extension was found, and the loop below only runs in that
        // case, so it is never null inside the loop.
        if(ext.size() > 0){
            events = new HashMap<>();
        }
        for(Element customTrackingExtension : ext){

            if(customTrackingExtension!=null) {
                NodeList nodeList_trackingEvents = customTrackingExtension.getElementsByTagName("TrackingEvents");

                if (nodeList_trackingEvents.getLength() > 0) {
                    for (int k = 0; k < nodeList_trackingEvents.getLength(); k++) {
                        NodeList list = ((Element) nodeList_trackingEvents.item(k)).getElementsByTagName("Tracking");
                        for (int k2 = 0; k2 < list.getLength(); k2++) {
                            if(events.get(((Element)list.item(k2)).getAttribute("event"))==null){
                                events.put(((Element)list.item(k2)).getAttribute("event"), new ArrayList<String>());
                            }
                            ArrayList<String> arr = (ArrayList<String>)events.get(((Element)list.item(k2)).getAttribute("event"));
                            arr.add(XmlUtils.getText((Element) list.item(k2)));

                            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "~custom event: " + ((Element) list.item(k2)).getAttribute("event") + "->" + XmlUtils.getText((Element) list.item(k2)));
                        }
                    }
                }
            }
        }
        // Null means no CustomTracking extension was found. Extensions without any Tracking give
        // an empty map instead.
        if(events==null){
            Logger.log(LoggingBehavior.ERRORS, logTag,"No Custom events for Custom Trackings");
            events = null;
        }

        return events;
    }

}
