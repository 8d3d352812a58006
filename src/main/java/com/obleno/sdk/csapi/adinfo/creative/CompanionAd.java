package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.Creative;
import com.obleno.sdk.csapi.adinfo.vast.VastAdBase;
import com.obleno.sdk.csapi.adinfo.vo.CompanionResource;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A VAST Companion creative. The resource type and URL are chosen once, in the
 * constructor; the size and API attributes are read again on each getCompanionResource() call.
 */
public class CompanionAd extends Creative {
	
	private CompanionResource companionResource;
	private String resourceUrl;

	/*
	 * 'Companion' element
	 * 	eg. <Companion><StaticResource><![CDATA[url]]></StaticResource></Companion>
	 * 
	 * either StaticResource, HTMLResource, or IFrameResource element must exist as child element in <Companion> element.
	 * the resource elements are checked in order; the text of each checked element is assigned to 'resourceUrl'
	 *  and the name of the first non-empty one is assigned to 'creativeType'. if that element is StaticResource element,
	 *  'CompanionResource' object is created and its creativeType attribute is assigned to 'companionResource' object.
	 * 
	 * @param element			'Companion' element.
	 * @param adId				'adId' value of the ad info
	 * @param extensionsElement	extension elements.
	 */
	public CompanionAd(Element element, String adId, Element extensionsElement)
	{
		this.adElement = element;
		this.adId = adId;
		this.extensionsElement = extensionsElement;

		// The order matters: HTMLResource wins over StaticResource, and StaticResource wins over
		// IFrameResource. NonLinearAd checks these types in a different order.
		ArrayList<String> resourceTypes = new ArrayList<String>();
		resourceTypes.add("HTMLResource");
		resourceTypes.add("StaticResource");
		resourceTypes.add("IFrameResource");
		
		// This is two levels above 'Companion'. The 'sequence' and 'id' attributes below are read
		// from it, so the element must have at least two element ancestors.
		Element adsParent = (Element)adElement.getParentNode().getParentNode();
		for (int i = 0; i < resourceTypes.size(); i++){
			String typeChoice = resourceTypes.get(i);
			// This runs before the emptiness check. If no type is non-empty, resourceUrl is left
			// holding the IFrameResource text.
			resourceUrl = Utils.trimNewlines(XmlUtils.getChildText(adElement, typeChoice));

			// The check uses the untrimmed text, but resourceUrl stores the trimmed value.
			if (XmlUtils.getChildText(adElement, typeChoice) != null && !XmlUtils.getChildText(adElement, typeChoice).equals("")){
				this.creativeType = typeChoice;
				
				if (typeChoice.equalsIgnoreCase("StaticResource")){
					companionResource = new CompanionResource();
					// This finds the first StaticResource descendant in document order, not only a
					// direct child.
					Element resource = (Element)adElement.getElementsByTagName(typeChoice).item(0);
					companionResource.creativeType = XmlUtils.getAttributeValue(resource, "creativeType", true);
				}
				break;
			}
		}

		adId = XmlUtils.getAttributeValue(
				(Element)adsParent.getParentNode().getParentNode().getParentNode(), "id");
		
		this.sequence = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adsParent, "sequence")); // eg. '1', '2'
		this.creativeId = XmlUtils.getAttributeValue(adsParent, "id", true);
	}
	
	
	/**
	 * return {@code HashMap} object of tracking events.
	 * @return			{@code HashMap} object of tracking events.
	 */
	@Override
	public HashMap<String, Object> getTrackingEvents(){
		// Tracking events are parsed once, and custom trackings are added to them. Later calls
		// return the same cached map.
		if (trackingEvents == null) {
			trackingEvents = VastAdBase.parseTrackingEvents(adElement);
			trackingEvents = addCustomTrackings(trackingEvents);
		}
		return trackingEvents;
	}
	
	
	/*
	 * getter methods
	 */
	public String getCreativeType() {
		return creativeType;
	}
	
	public String getClickThrough() {
		return Utils.trimNewlines(XmlUtils.getChildText(adElement, "CompanionClickThrough"));
	}
	
	public CompanionResource getCompanionResource() {
		if (companionResource == null)  
			companionResource = new CompanionResource();
		
		// These fields are overwritten on every call. A creativeType set in the constructor is
		// kept.
		companionResource.apiFramework = XmlUtils.getAttributeValue(adElement, "apiFramework");
		companionResource.width = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement, "width", true));
		companionResource.height = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement, "height", true));
		companionResource.expandedHeight = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement, "expandedHeight"));
		companionResource.expandedWidth = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement, "expandedWidth"));
		
		return companionResource;
	}
	
	public String getResourceUrl() {
		return resourceUrl;
	}
	
}
