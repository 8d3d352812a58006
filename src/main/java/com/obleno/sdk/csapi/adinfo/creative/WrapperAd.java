/*
 * Holds a VAST Wrapper ad element. Of the click data it reads only click trackings from the
 * element. Tracking events join the parsed events with the custom trackings. Both are parsed on
 * first call and cached.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.LinearAdInfo;
import com.obleno.sdk.csapi.adinfo.vast.VastAdBase;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastClickTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A VAST Wrapper. Click-throughs and custom clicks are always empty lists. Sequence
 * and creativeId are never set here.
 */
public class WrapperAd extends LinearAdInfo
{
	private static final String	TAG	= WrapperAd.class.getSimpleName();

	public WrapperAd(Element adXML, String adId, Element extensionsXML)
	{
		this.adElement = adXML;
		this.extensionsElement = extensionsXML;
		this.adId = adId;
	}
	
	@Override
	public ArrayList<String> getClickThroughs()
	{
		// Returns the same empty list on every call; nothing is read from the element.
		if (clickThroughs == null)
		{
			clickThroughs = new ArrayList<String>();
		}
		return clickThroughs;
	}
	
	@Override
	public ArrayList<AdTracker> getClickTrackings()
	{
		if (clickTrackings == null)
		{
			clickTrackings = new ArrayList<AdTracker>();
			// Only VideoClicks is checked, with no AudioInteractions fallback, so trackings under
			// AudioInteractions are not read.
			Element videoClicks = XmlUtils.getFirstElement(adElement, "VideoClicks");

			if (videoClicks != null)
			{
				NodeList clickTrackingsList = XmlUtils.getElementsByTag(videoClicks, "ClickTracking");
				
				if (clickTrackingsList != null){
					// Each ClickTracking becomes a VastClickTracker built from its text and id
					// attribute.
					for (int i = 0; i < clickTrackingsList.getLength(); i++){
						Element clickTrackingXml = (Element)clickTrackingsList.item(i);
						if (Utils.isNonBlank(clickTrackingXml.toString()))
							clickTrackings.add(new VastClickTracker(XmlUtils.getText(clickTrackingXml), clickTrackingXml.getAttribute("id")));
						else
							Logger.log(LoggingBehavior.ERRORS, TAG, "No url for clicktracking");
					}
				}
			}
		}
		return clickTrackings;
	}
	
	@Override
	public ArrayList<AdTracker> getCustomClicks()
	{
		if (customClicks == null)
		{
			// Always empty; custom clicks are not read from a wrapper element.
			customClicks = new ArrayList<AdTracker>();
		}
		return customClicks;
	}
	
	@Override
	public HashMap<String, Object> getTrackingEvents(){
		if (this.trackingEvents == null){
			// Parsed once; the map returned by addCustomTrackings is cached and returned on later
			// calls.
			this.trackingEvents = VastAdBase.parseTrackingEvents(adElement);
			this.trackingEvents = this.addCustomTrackings(this.trackingEvents);
		}
		return this.trackingEvents;
	}


}
