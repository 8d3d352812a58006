/*
 * Reads a VAST Linear creative from its DOM element on demand. The constructor only stores the
 * element, ad id and extensions and reads the sequence. Each getter parses its part of the element
 * on its first call and keeps the result in a field, which for mediaFiles is declared here and for
 * the others comes from the superclass. Click data comes from a VideoClicks child, or from
 * AudioInteractions when there is none. Tracking events join the parsed events with the ones added
 * by addCustomTrackings.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.LinearAdInfo;
import com.obleno.sdk.csapi.adinfo.vast.VastAdBase;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.vast.VastClickTracker;
import com.obleno.sdk.csapi.tracker.vast.VastCustomClickTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST Linear creative. Each list getter parses its list once and caches it, even when the list
 * is empty.
 */
public class LinearAd extends LinearAdInfo {
	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String TAG = LinearAd.class.getSimpleName();

	/**
	 * 
	 * @param element			ad element; the 'sequence' attribute is read from its parent node.
	 * @param adId				'adId' value of the ad info
	 * @param extensionsElement	extension elements.
	 */
	public LinearAd(Element element, String adId, Element extensionsElement)
	{
		this.adElement = element;
		this.adId = adId;
		this.extensionsElement = extensionsElement;
		// The sequence is taken from the parent of the ad element, not the element itself, so that
		// parent must be an Element for the cast to succeed.
		this.sequence = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue((Element)element.getParentNode(), "sequence"));
	}

	/**
	 * return ArrayList of clickThroughs.
	 * @return			ArrayList of clickThroughs.
	 */
	@Override
	public ArrayList<String> getClickThroughs() {
		// A null list means not parsed yet; once built, the list is returned as is, so an empty
		// result is never parsed again.
		if (clickThroughs == null) {
			Element videoClicks = XmlUtils.getFirstElement(adElement, "VideoClicks");
			if (videoClicks == null) {
				// Fallback used only when the ad element has no VideoClicks child.
				videoClicks = XmlUtils.getFirstElement(adElement, "AudioInteractions");
			}

			clickThroughs = new ArrayList<String>();
			if (videoClicks != null)
			{
				String clickThroughUrl = XmlUtils.getChildText(videoClicks, "ClickThrough");
				// At most one click-through is added; a missing or empty ClickThrough leaves the
				// list empty and is logged as an error.
				if (clickThroughUrl != null && !clickThroughUrl.equals("")) {
					 clickThroughs.add(clickThroughUrl);
				} else {
					Logger.log(LoggingBehavior.ERRORS, TAG, "No url for clickThrough!");
				}
			}
		}
		return clickThroughs;
	}
	
	
	/**
	 * return ArrayList of clickTrackings.
	 * @return			ArrayList of clickTrackings.
	 */
	@Override
	public ArrayList<AdTracker> getClickTrackings() {
		if (clickTrackings == null)
		{
			// The list is created before the lookup, so a creative without any click element still
			// caches an empty list.
			clickTrackings = new ArrayList<AdTracker>();
			Element videoClicks = XmlUtils.getFirstElement(adElement, "VideoClicks");
			if (videoClicks == null) {
				videoClicks = XmlUtils.getFirstElement(adElement, "AudioInteractions");
			}

			if (videoClicks != null)
			{
				NodeList clickTrackingsList = XmlUtils.getElementsByTag(videoClicks, "ClickTracking");
				
				if (clickTrackingsList != null){
					// Each ClickTracking under the chosen click element becomes a VastClickTracker
					// built from its text and its id attribute.
					for (int i = 0; i < clickTrackingsList.getLength(); i++){
						Element clickTrackingXml = (Element)clickTrackingsList.item(i);
						if (Utils.isNonBlank(clickTrackingXml.toString()))
							clickTrackings.add(new VastClickTracker(
									XmlUtils.getText(clickTrackingXml),
									clickTrackingXml.getAttribute("id")));
						else
							Logger.log(LoggingBehavior.ERRORS, TAG, "No url for clicktracking");
					}
				}
			}
		}
		return clickTrackings;	
	}

	/**
	 * return ArrayList of customClicks.
	 * @return			ArrayList of customClicks.
	 */
	@Override
	public ArrayList<AdTracker> getCustomClicks() {
		if (customClicks == null) {
			Element videoClicks = XmlUtils.getFirstElement(adElement, "VideoClicks");
			if (videoClicks == null) {
				videoClicks = XmlUtils.getFirstElement(adElement, "AudioInteractions");
			}

			// Created before the lookup, so an ad with no click element caches an empty list and
			// is not parsed again.
			customClicks = new ArrayList<AdTracker>();
			if (videoClicks != null)
			{
				NodeList customClicksList = XmlUtils.getElementsByTag(videoClicks, "CustomClick");
				if (customClicksList != null){
					for (int i = 0; i < customClicksList.getLength(); i++){
						Element customClickXml = (Element)customClicksList.item(i);
						if (Utils.isNonBlank(customClickXml.toString()))
							customClicks.add(new VastCustomClickTracker(
									XmlUtils.getText(customClickXml), 
									customClickXml.getAttribute("id")));
						else
							Logger.log(LoggingBehavior.ERRORS, TAG, "No url for customClick");
					}
				}
			}
		}
		
		// This log runs on every call, including calls that return the cached list.
		Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "customClicks=" + customClicks);

		return customClicks;
	}
	
	/**
	 * return {@code HashMap} object of tracking event and extensions.
	 * 
	 * @return			{@code HashMap} object of tracking event and extensions.
	 */
	@Override
	public HashMap<String, Object> getTrackingEvents(){
		if (trackingEvents == null) {
			// The parsed events go through addCustomTrackings and the combined map is cached, so
			// later calls return the same map object.
			trackingEvents = VastAdBase.parseTrackingEvents(adElement);
			trackingEvents = addCustomTrackings(trackingEvents);
		}
		return trackingEvents;
	}
	
	
	
	/**
	 * return duration of this media file.
	 * @return			duration(in seconds) of this media file;
	 */
	@Override
	public int getDuration() {
		// 0 doubles as the not-parsed marker, so a Duration that parses to 0 is parsed and logged
		// again on every call, while a negative result is stored and logged only once.
		if (duration == 0) {
			String durationValue = XmlUtils.getChildText(adElement, "Duration", true);
			duration = Utils.parseTimeToSeconds(durationValue);
			if (duration <= 0) {
				Logger.log(LoggingBehavior.ERRORS, TAG, "Invalid duration!");
			}
		}
		return duration;
	}
	
	
	/**
	 * fill up {@code mediaFiles} and return 'ArrayList' object of media files.
	 * 
	 * @return			ArrayList object of media files.
	 */
	private ArrayList<MediaFile> mediaFiles;
	/**
	 * Builds the media file list on the first call and returns the same list afterwards, empty
	 * when there is no MediaFiles element.
	 */
	@Override
	public ArrayList<MediaFile> getMediaFiles() {
		if (mediaFiles == null) {
			mediaFiles = new ArrayList<MediaFile>();

			Element mediaFilesXML = XmlUtils.getFirstElement(adElement, "MediaFiles");
			if (mediaFilesXML != null) {
				// This local NodeList shadows the mediaFiles field inside this block;
				// getElementsByTagName matches MediaFile elements at any depth below MediaFiles.
				NodeList mediaFiles = mediaFilesXML.getElementsByTagName("MediaFile");
				
				if (mediaFiles.getLength() > 0){
					for (int i = 0; i < mediaFiles.getLength(); i++){
						if (mediaFiles.item(i).getNodeType() == Node.ELEMENT_NODE){
							Element mediaFileXml = (Element)mediaFiles.item(i);

							MediaFile mediaObject = new MediaFile();
							mediaObject.source = Utils.trimNewlines(XmlUtils.getText(mediaFileXml));
							Logger.log(LoggingBehavior.INFORMATIONAL, TAG, mediaObject.source);
							// MediaFile elements with a blank URL are logged and skipped, so the
							// list can hold fewer entries than there are MediaFile elements.
							if (mediaObject.source != null && Utils.isNonBlank(mediaObject.source)) {
								mediaObject.type = XmlUtils.getAttributeValue(mediaFileXml, "type", true);
								mediaObject.width = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileXml, "width", true));
								mediaObject.height = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileXml, "height", true));
								mediaObject.delivery = XmlUtils.getAttributeValue(mediaFileXml, "delivery", true);
								mediaObject.bitrate = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileXml, "bitrate", false));
								mediaObject.apiFramework = XmlUtils.getAttributeValue(mediaFileXml, "apiFramework");
								// Both flags are true unless the attribute is exactly the string
								// "false", so "FALSE" or "0" still gives true.
								mediaObject.maintainAspectRatio = !"false".equals(XmlUtils.getAttributeValue(mediaFileXml, "maintainAspectRatio"));
								mediaObject.scalable = !"false".equals(XmlUtils.getAttributeValue(mediaFileXml, "scalable"));
								mediaObject.id = XmlUtils.getAttributeValue(mediaFileXml, "id");
	
								// getMediaFileList returns the field rather than the local
								// NodeList, so each object is added to the cached list.
								getMediaFileList().add(mediaObject);
							} else {
								Logger.log(LoggingBehavior.ERRORS, TAG, "Mediafile's URL is empty");
							}
						}
					}
				}
			}
				
		}
		return mediaFiles;
	}
	

	/**
	 * Returns the field without parsing, so it is null until getMediaFiles has run once.
	 */
	public ArrayList<MediaFile> getMediaFileList() {
		return mediaFiles;
	}
	
	
}
