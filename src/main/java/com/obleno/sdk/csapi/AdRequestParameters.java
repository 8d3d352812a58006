/*
 * Mutable field bag for one ad request; the defaults give a VAST 2.0 request with a 10-second
 * timeout and no companion zones or tags.
 */
package com.obleno.sdk.csapi;

/**
 * Parameters of a zone-based ad request. A request needs a zone id or alias and an http(s) referrer.
 */
public class AdRequestParameters {

    public enum OblenoProtocolType {
        VAST,
        DAAST
    }

    public String zoneId;
    public String zone_alias;
    /**
     * Preset to an http URL, so the referrer rule holds unless the app overwrites it.
     */
    public String referrer = "http://www.obleno.com";
    /**
     * Connect and read timeout in milliseconds; 0 waits forever.
     */
    public int timeout = 10000;
    public OblenoProtocolType oblenoProtocolType = OblenoProtocolType.VAST;
    public String protocolVersion = "2.0";
    /**
     * Empty strings rather than null when no companion zones or tags are requested.
     */
    public String companionZones = "";
    public String tagsArray = "";
    /**
     * Appended to the request as given, e.g. "key1=a&key2=b".
     */
    public String additionalCustomParameters;
    /**
     * 0 leaves the duration out of the request.
     */
    public int durationInMilliseconds;
    /**
     * DAAST only.
     */
    public String protocolAnswer;
}
