/*
 * Wraps the given VAST element as a VastInlineAd set as adSource.
 */
package com.obleno.sdk.csapi.adinfo.vast;

import com.obleno.sdk.csapi.adinfo.AdInfoSingle;

import org.w3c.dom.Element;

public class VastAd extends AdInfoSingle {
    public VastAd(Element xml) {
        adSource = new VastInlineAd(xml);
    }
}
