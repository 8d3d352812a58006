/*
 * Collects the query parameters of a video ad tag request as public fields and builds them into
 * one GET URL. The constructor fills in a correlator, environment, output format and the
 * unviewed-position flag. Callers then set the remaining fields and call getDecoratedURL. That
 * method appends each non-empty field under its fixed short key after the base URL, and returns
 * null with a developer-error log when one of four required values is missing. Last of all it
 * appends any raw extra query text.
 */
package com.obleno.sdk.csapi;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.net.URLEncoder;
import java.util.Random;

/**
 * Represents the DFP ad request parameters
 */
public class DFPAdRequestParameters {

    /**
     * Used as the log tag for the missing-parameter errors in getDecoratedURL.
     */
    public final String TAG = DFPAdRequestParameters.class.getSimpleName();

    // default ad request base URL
    public String MASTER_TAG_URL = "https://pubads.g.doubleclick.net/gampad/ads";

    /* ---------------------------  Parameter keys  -------------------------------------------- **/
    private final String correlatorKey = "correlator";
    /**
     * These key strings are written into the query string exactly as they are. Renaming one
     * changes what the server receives, not just the code.
     */
    private final String descriptionUrlKey = "description_url";
    private final String environmentKey = "env";
    private final String gdfpReqKey = "gdfp_req";
    private final String adUnitKey = "iu";
    private final String outputKey = "output";
    private final String slotSizeKey = "sz";
    private final String unviewedPositionStartKey = "unviewed_position_start";

    private final String urlKey = "url";
    private final String adRuleKey = "ad_rule";
    private final String companionSizeKey = "ciu_szs";
    private final String contentSourceKey = "cmsid";
    private final String videoIdKey = "vid";
    private final String customParamsKey = "cust_params";
    private final String languageKey = "hl";
    private final String noFallbackKey = "nofb";
    private final String ppKey = "pp";
    private final String publisherIdKey = "ppid";
    private final String resettableDeviceIdKey = "rdid";
    private final String deviceTypeKey = "idtype";
    private final String limitAdTrackingKey = "is_lat";
    private final String slotCustomParamsKey = "scp";
    private final String childDirectedKey = "tfcd";
    private final String exclCatKey = "excl_cat";
    private final String lastPositionKey = "lip";

    private final String minAdDurationKey = "min_ad_duration";
    private final String maxAdDurationKey = "max_ad_duration";
    private final String midrollIndexKey = "mridx";

    private final String maxAdsInPodKey = "pmad";
    private final String podMinDurationKey = "pmnd";
    private final String podMaxDurationKey = "pmxd";
    private final String podKey = "pod";
    private final String podPositionKey = "ppos";

    private final String scorKey = "scor";
    private final String vadTypeKey = "vad_type";
    private final String videoPositionKey = "vpos";

    /* ---------------------------  Request Parameters  ---------------------------------------- **/

    public int timeout = 3000;

    /**
     * Sent under the url key and URL-encoded when the tag is built, unlike most other fields.
     */
    public String url;

    /**
     * The constructor sets this from the current millisecond time followed by a random number from
     * 0 to 99, so time 1000 and draw 42 give "100042". Because the pieces are joined as text, the
     * value has no fixed length.
     */
    public String correlator;
    public String environment;
    public String output;
    public String videoAdSlotSize;
    public String descriptionURL;
    /**
     * Always emitted, as 1 when true and 0 when false, even if the caller never touches it.
     */
    public boolean unviewedPositionStart;

    /**
     * Emitted inverted under gdfp_req: the default false gives gdfp_req=1, and true gives
     * gdfp_req=0.
     */
    public boolean isGAMLegacy;

    /**
     * All fields from here on except customParams are appended without URL encoding. Any reserved
     * characters in them must already be escaped by the caller.
     */
    public String adUnit;
    public String adRule;
    public String companionSize;
    public String contentSourceID;
    public String videoID;

    public String language;
    public String noFallback;
    public String pp;
    public String publisherProvidedIdentifier;

    /**
     * Encoded once as a whole string, so the caller passes raw pairs such as "a=1&b=2". The inner
     * = and & then become %3D and %26 and stay inside this one parameter.
     */
    public String customParams;

    public String resettableDeviceIdentifier;
    public String deviceType;
    public String limitAdTracking;

    public String slotSpecificCustomParameters;
    public String tagsForChildDirected;
    public String excl_cat;
    public String lastPositionInPod;
    public String pod;
    public String podPosition;
    public String videoPosition;
    public String midrollIndex;
    public String scor;
    public String vad_type;

    public String minAdDuration;
    public String maxAdDuration;

    public String maxAdsInPod;
    public String podMinDuration;
    public String podMaxDuration;

    /**
     * Appended after "&" with no encoding or checks, so it must be ready query text such as
     * "x=1&y=2". A key that was already emitted will then appear twice.
     */
    public String additionalParameters;

    /**
     * Constructor, sets some defaults.
     */
    public DFPAdRequestParameters() {
        // The same scheme is used again in getDecoratedURL if the field has been cleared, so a
        // correlator is always sent.
        correlator = "" + System.currentTimeMillis() + new Random().nextInt(100);
        environment = "vp";
        isGAMLegacy = false;
        // Default output format. getDecoratedURL needs output to be non-empty, so clearing it
        // makes the build fail.
        output = "xml_vast2";

        unviewedPositionStart = true;
    }

    /**
     * Generates a tag url, making a complete ad url out of the parameters set on this object.
     * Returns null if environment, ad unit, output or size is missing.
     */
    public String getDecoratedURL() {

        // The base URL is a public, non-final field, so it can be replaced per instance. With the
        // defaults plus adUnit "/1/x" and size "640x480", the result is
        // base?correlator=C&env=vp&iu=/1/x&output=xml_vast2&sz=640x480&unviewed_position_start=1&gdfp_req=1.
        String targUrl = MASTER_TAG_URL + "?";

        // add correlator parameter to the tag url
        if (correlator == null || correlator.isEmpty()) {
            // The new value is written back to the field, so later calls on this object reuse the
            // same correlator.
            correlator = "" + System.currentTimeMillis() + new Random().nextInt(100);
        }
        targUrl += correlatorKey + "=" + correlator;

        // add environment parameter to the tag url
        if (environment != null && !environment.isEmpty()) {
            targUrl += "&" + environmentKey + "=" + environment;
        } else {
            // The required checks run in the order environment, ad unit, output, size. Only the
            // first missing one is logged, and the partly built URL is discarded.
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "Environment can't be null or empty");
            return null;
        }

        // add adUnit parameter to the tag url
        if (adUnit != null && !adUnit.isEmpty()) {
            targUrl += "&" + adUnitKey + "=" + adUnit;
        } else {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "AdUnit can't be null or empty");
            return null;
        }

        // add output parameter to the tag url
        if (output != null && !output.isEmpty()) {
            targUrl += "&" + outputKey + "=" + output;
        } else {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "Output can't be null or empty");
            return null;
        }

        // add player slot parameter to the tag url
        if (videoAdSlotSize != null && !videoAdSlotSize.isEmpty()) {
            targUrl += "&" + slotSizeKey + "=" + videoAdSlotSize;
        } else {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "Size can't be null or empty");
            return null;
        }

        // add description_url parameter to the tag url
        if (descriptionURL != null && !descriptionURL.isEmpty()) {
            try {
                // If encoding throws, the description_url parameter is left out and the build goes
                // on. An encoding failure never stops the URL from being built.
                targUrl += "&" + descriptionUrlKey + "=" + URLEncoder.encode(descriptionURL, "UTF-8");
            } catch (Exception e) {}
        }

        // add unviewed_position_start parameter to the tag url
        targUrl += "&" + unviewedPositionStartKey + "=" + (unviewedPositionStart ? "1" : "0");

        // add isGAMLegacy parameter to the tag url
        targUrl += "&" + gdfpReqKey + "=" + (isGAMLegacy ? "0" : "1");

        // add url parameter to the tag url
        if (url != null && !url.isEmpty()) {
            try {
                // Same handling as the description URL: encoded, and left out without error if
                // encoding throws.
                targUrl += "&" + urlKey + "=" + URLEncoder.encode(url, "UTF-8");
            } catch (Exception e) {}
        }

        // add adRule parameter to the tag url
        if (adRule != null && !adRule.isEmpty()) {
            // Each optional field is added only when it is non-null and non-empty, in the fixed
            // order below. An empty string counts the same as unset, so no parameter is ever sent
            // with an empty value.
            targUrl += "&" + adRuleKey + "=" + adRule;
        }

        // add companionSize parameter to the tag url
        if (companionSize != null && !companionSize.isEmpty()) {
            targUrl += "&" + companionSizeKey + "=" + companionSize;
        }

        // add contentSourceID parameter to the tag url
        if (contentSourceID != null && !contentSourceID.isEmpty()) {
            targUrl += "&" + contentSourceKey + "=" + contentSourceID;
        }

        // add videoID parameter to the tag url
        if (videoID != null && !videoID.isEmpty()) {
            targUrl += "&" + videoIdKey + "=" + videoID;
        }

        // add language parameter to the tag url
        if (language != null && !language.isEmpty()) {
            targUrl += "&" + languageKey + "=" + language;
        }

        // add noFallback parameter to the tag url
        if (noFallback != null && !noFallback.isEmpty()) {
            targUrl += "&" + noFallbackKey + "=" + noFallback;
        }

        // add pp parameter to the tag url
        if (pp != null && !pp.isEmpty()) {
            targUrl += "&" + ppKey + "=" + pp;
        }

        // add publisherProvidedIdentifier parameter to the tag url
        if (publisherProvidedIdentifier != null && !publisherProvidedIdentifier.isEmpty()) {
            targUrl += "&" + publisherIdKey + "=" + publisherProvidedIdentifier;
        }

        // add customParams parameter to the tag url
        if (customParams != null && !customParams.isEmpty()) {
            try {
                // If encoding fails, the whole cust_params parameter is dropped without notice.
                targUrl += "&" + customParamsKey + "=" + URLEncoder.encode(customParams, "UTF-8");
            } catch (Exception e) {}
        }

        // add resettableDeviceIdentifier parameter to the tag url
        if (resettableDeviceIdentifier != null && !resettableDeviceIdentifier.isEmpty()) {
            targUrl += "&" + resettableDeviceIdKey + "=" + resettableDeviceIdentifier;
        }

        // add deviceType parameter to the tag url
        if (deviceType != null && !deviceType.isEmpty()) {
            targUrl += "&" + deviceTypeKey + "=" + deviceType;
        }

        // add limitAdTracking parameter to the tag url
        if (limitAdTracking != null && !limitAdTracking.isEmpty()) {
            targUrl += "&" + limitAdTrackingKey + "=" + limitAdTracking;
        }

        // add slotSpecificCustomParameters parameter to the tag url
        if (slotSpecificCustomParameters != null && !slotSpecificCustomParameters.isEmpty()) {
            targUrl += "&" + slotCustomParamsKey + "=" + slotSpecificCustomParameters;
        }

        // add tagsForChildDirected parameter to the tag url
        if (tagsForChildDirected != null && !tagsForChildDirected.isEmpty()) {
            targUrl += "&" + childDirectedKey + "=" + tagsForChildDirected;
        }

        // add pod parameter to the tag url
        if (pod != null && !pod.isEmpty()) {
            targUrl += "&" + podKey + "=" + pod;
        }

        // add podPosition parameter to the tag url
        if (podPosition != null && !podPosition.isEmpty()) {
            targUrl += "&" + podPositionKey + "=" + podPosition;
        }

        // add videoPosition parameter to the tag url
        if (videoPosition != null && !videoPosition.isEmpty()) {
            targUrl += "&" + videoPositionKey + "=" + videoPosition;
        }

        // add midrollIndex parameter to the tag url
        if (midrollIndex != null && !midrollIndex.isEmpty()) {
            targUrl += "&" + midrollIndexKey + "=" + midrollIndex;
        }

        // add lastPositionInPod parameter to the tag url
        if (lastPositionInPod != null && !lastPositionInPod.isEmpty()) {
            targUrl += "&" + lastPositionKey + "=" + lastPositionInPod;
        }

        // add minAdDuration parameter to the tag url
        if (minAdDuration != null && !minAdDuration.isEmpty()) {
            targUrl += "&" + minAdDurationKey + "=" + minAdDuration;
        }

        // add maxAdDuration parameter to the tag url
        if (maxAdDuration != null && !maxAdDuration.isEmpty()) {
            targUrl += "&" + maxAdDurationKey + "=" + maxAdDuration;
        }

        // add podMinDuration parameter to the tag url
        if (podMinDuration != null && !podMinDuration.isEmpty()) {
            targUrl += "&" + podMinDurationKey + "=" + podMinDuration;
        }

        // add podMaxDuration parameter to the tag url
        if (podMaxDuration != null && !podMaxDuration.isEmpty()) {
            targUrl += "&" + podMaxDurationKey + "=" + podMaxDuration;
        }

        // add maxAdsInPod parameter to the tag url
        if (maxAdsInPod != null && !maxAdsInPod.isEmpty()) {
            targUrl += "&" + maxAdsInPodKey + "=" + maxAdsInPod;
        }

        // add scor parameter to the tag url
        if (scor != null && !scor.isEmpty()) {
            targUrl += "&" + scorKey + "=" + scor;
        }

        // add vad_type parameter to the tag url
        if (vad_type != null && !vad_type.isEmpty()) {
            targUrl += "&" + vadTypeKey + "=" + vad_type;
        }

        // add excl_cat parameter to the tag url
        if (excl_cat != null && !excl_cat.isEmpty()) {
            targUrl += "&" + exclCatKey + "=" + excl_cat;
        }

        // add additionalParameters parameter to the tag url
        if (additionalParameters != null && !additionalParameters.isEmpty()) {
            // Added last, so its pairs always follow every named parameter.
            targUrl += "&" + additionalParameters;
        }

        // return generated url
        return targUrl;
    }
}
