/*
 * Keeps the zone request's fields and adds the URL to fetch and a delivery mode, which defaults to
 * client-side.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.AdData;

/**
 * A request for a ready-made ad URL, fetched as it is, without zone or decoration.
 */
public class UrlAdRequestParameters extends AdRequestParameters {
    public String requestUrl;
    public AdData.AdDeliveryMode deliveryMode = AdData.AdDeliveryMode.CLIENT_SIDE;
}
