/*
 * Composite ad whose source is a VastWrapperAd built from the given element.
 */
package com.obleno.sdk.csapi.adinfo.vast;

import com.obleno.sdk.csapi.adinfo.AdInfoComposite;

import org.w3c.dom.Element;

public class VastWrapperContainer extends AdInfoComposite {

    public VastWrapperContainer(Element xml) {
        this.setAdSource(new VastWrapperAd(xml));
    }

}
