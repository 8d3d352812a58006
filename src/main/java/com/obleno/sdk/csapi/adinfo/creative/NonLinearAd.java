/*
 * Reads a VAST NonLinear creative. The constructor picks the resource, and it takes the ad id,
 * sequence and creative id from the element's grandparent. getCompanionInfo copies the size and
 * display attributes into a CompanionInfo on its first call, and a loaded flag keeps them from
 * being read again.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.CreativeExtras;
import com.obleno.sdk.csapi.adinfo.vast.VastAdBase;
import com.obleno.sdk.csapi.adinfo.vo.CompanionInfo;
import com.obleno.sdk.util.Utils;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A VAST NonLinear creative. The resource is chosen in the constructor, and the
 * attributes are loaded once, on the first call to getCompanionInfo().
 */
public class NonLinearAd extends CreativeExtras {
	
	private CompanionInfo nonLinearResource;
	private String resourceUrl;

	public NonLinearAd(Element element, String adId, Element extensionsElement)
	{
		this.adElement = element;
		this.adId = adId;
		this.extensionsElement = extensionsElement;

		// Resource selection runs only for an element named NonLinear, in any letter case; for
		// other elements creativeType and resourceUrl are not set here.
		if (element.getNodeName().equalsIgnoreCase("NonLinear"))
		{
			ArrayList<String> resourceTypes = new ArrayList<String>();

			resourceTypes.add("StaticResource");
			resourceTypes.add("IFrameResource");
			resourceTypes.add("HTMLResource");

			// The first type whose child text is non-null wins, in the order StaticResource,
			// IFrameResource, HTMLResource; an empty text still counts, and resourceUrl keeps
			// whatever the last lookup returned.
			for (int i = 0; i < resourceTypes.size(); i++){
				String typeChoice = resourceTypes.get(i);
				resourceUrl = XmlUtils.getChildText(adElement, typeChoice);
				
				if (resourceUrl != null){
					if (typeChoice == "StaticResource"){
						// Only a StaticResource creates the CompanionInfo here, to keep its
						// creativeType attribute; getCompanionInfo later reuses this object and
						// fills in the rest.
						nonLinearResource = new CompanionInfo();
						Element resource = (Element)adElement.getElementsByTagName("StaticResource").item(0);
						nonLinearResource.creativeType = XmlUtils.getAttributeValue(resource, "creativeType", true);
					}
					this.creativeType = typeChoice;
					break;
				}
			}
		}

		// The adId argument is replaced by the AdID attribute of the grandparent, which also
		// supplies the sequence and the creative id.
		this.adId = XmlUtils.getAttributeValue((Element)element.getParentNode().getParentNode(),"AdID");
		this.sequence = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue((Element)element.getParentNode().getParentNode(),"sequence"));
		this.creativeId = XmlUtils.getAttributeValue((Element)element.getParentNode().getParentNode(),"id");
	}


	@Override
	public HashMap<String, Object> getTrackingEvents(){
		if (trackingEvents == null) {
			trackingEvents = VastAdBase.parseTrackingEvents(adElement);
			trackingEvents = addCustomTrackings(trackingEvents);
		}

		return trackingEvents;
	}

	@Override
	public String getClickThrough() {
		// The text is returned as read, without the newline trimming used elsewhere.
		return XmlUtils.getChildText(adElement, "NonLinearClickThrough");
	}

	
	@Override
	public CompanionInfo getCompanionInfo() {
		if (nonLinearResource == null)  
			nonLinearResource = new CompanionInfo();

		// The loaded flag limits the attribute reads to once per object.
		if (!nonLinearResource.loaded){
			nonLinearResource.apiFramework = XmlUtils.getAttributeValue(adElement,"apiFramework");
			nonLinearResource.width=XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement,"width", true));
			nonLinearResource.height=XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement,"height", true));
			// True unless the attribute is exactly "false", so "FALSE" gives true.
			nonLinearResource.maintainAspectRatio=!"false".equals(XmlUtils.getAttributeValue(adElement,"maintainAspectRatio"));
			nonLinearResource.scalable=!"false".equals(XmlUtils.getAttributeValue(adElement,"scalable"));
			nonLinearResource.expandedHeight=XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement,"expandedHeight"));
			nonLinearResource.expandedWidth=XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(adElement,"expandedWidth"));
			// The minSuggestedDuration attribute is converted to seconds with the same helper used
			// for durations.
			nonLinearResource.minSuggestedDuration = Utils.parseTimeToSeconds(XmlUtils.getAttributeValue(adElement, "minSuggestedDuration"));
			nonLinearResource.id = XmlUtils.getAttributeValue(adElement, "id");
			nonLinearResource.loaded = true;
		}

		return nonLinearResource;
	}

	@Override
	public String getResourceUrl() {
		return this.resourceUrl;
	}
}
