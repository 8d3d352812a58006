/*
 * Ad request interface: zone requests can report every ad or only the first, DFP requests always
 * report every ad, and setProxy takes a proxy host and port.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;

/**
 * Requests ads from the ad server. Handlers are called on the main thread.
 */
public interface AdsLoader {
    void requestAd(AdRequestParameters adRequestParameters, AdMultiRequestHandlerInterface handler);

    void requestAd(AdRequestParameters adRequestParameters, AdRequestHandlerInterface handler);

    void requestAd(DFPAdRequestParameters adRequestParameters, AdMultiRequestHandlerInterface handler);

    void setProxy(String proxy, int port);
}
