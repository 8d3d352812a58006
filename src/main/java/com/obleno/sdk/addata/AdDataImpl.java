/*
 * Holds the data for one ad: its delivery mode, id, encoded context, companion zone, duration,
 * position, companion banners and interactive id. Client-side instances come from fromAdResponse.
 * Server-side instances start empty and are filled by parseEncodedChunks, which splits
 * comma-terminated Base64 items, decodes each one and passes the "key=value" text to
 * processKeyValue. An item split across calls is joined through the static pendingChunk, which
 * every instance and caller shares. The interactive id is a "^"-separated element marked "|i:"
 * inside the decoded context; it is parsed lazily, and isValid and isInteractiveAd judge the data
 * according to the delivery mode.
 */
package com.obleno.sdk.addata;

import android.util.Base64;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.ExtendedAdResponse;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.Utils;

import java.util.ArrayList;

public class AdDataImpl implements AdData {
    private final static String TAG = AdDataImpl.class.getSimpleName();

    private AdDeliveryMode adType;
    private String adId;
    private String oblenoContext;
    private String companionZoneId;
    private long durationMilliseconds;
    private long position;
    private ArrayList<CompanionAd> companionBanners;
    private AdResponse adResponse;
    private InteractiveId interactiveId;
    /**
     * Static, so a partial item left by one call is prefixed to the first item of the next call on
     * any instance; reset never clears it.
     */
    private static String pendingChunk = "";

    public AdDataImpl() {
        // The no-argument form is what fromContextString and parseEncodedChunks use, so parsed
        // data is always server-side.
        adType = AdDeliveryMode.SERVER_SIDE;
        adResponse = null;
        reset();
    }

    public AdDataImpl(AdDeliveryMode t_adType, AdResponse t_adResponse) {
        // reset touches neither adType nor adResponse, so calling it before the assignments keeps
        // the values passed in.
        reset();
        adType = t_adType;
        adResponse = t_adResponse;
    }

    public static AdDataImpl fromAdResponse(AdResponse adResponse) {
        AdDataImpl data = new AdDataImpl(AdDeliveryMode.CLIENT_SIDE, adResponse);
        if (adResponse != null) {
            // Scales by 1000 into milliseconds; a duration of 30 becomes 30000.
            data.setDurationMilliseconds(adResponse.duration * 1000);
            data.setOblenoContext(adResponse.context);

            // The response must be an ExtendedAdResponse, or this cast throws ClassCastException.
            ExtendedAdResponse adResponseInternal = (ExtendedAdResponse) adResponse;
            // An empty list is not stored, so getCompanionBanners returns null rather than an
            // empty list.
            if (adResponseInternal.companionAds != null && adResponseInternal.companionAds.size() > 0)
                data.setCompanionBanners(adResponseInternal.companionAds);
        }
        return data;
    }

    public static AdDataImpl fromContextString(String stringData) {
        AdDataImpl data = new AdDataImpl();
        // Keeps only the text before the first ";", so "abc;def" gives "abc" and input without ";"
        // is kept whole; null input throws NullPointerException.
        data.setOblenoContext((stringData.split(";"))[0]);
        return data;
    }

    private void setCompanionBanners(ArrayList<CompanionAd> companionBanners) {
        this.companionBanners = companionBanners;
    }

    /**
     * Input is comma-terminated Base64 items. With no comma, the whole input is buffered and null
     * is returned. For "a,b,c", a and b are processed and c is kept pending. For "a,b,", all items
     * are processed and the pending buffer is cleared. A chunk that starts with a comma ends the
     * pending item.
     */
    public static AdDataImpl parseEncodedChunks(String adwStringData) {
        AdDataImpl data = null;
        // No comma means no complete item, so no instance is built and null is returned.
        if (!adwStringData.contains(",")) {
            pendingChunk = pendingChunk + adwStringData;
        } else {
            data = new AdDataImpl();
            // Limit -1 keeps trailing empty entries, so a chunk of just "," still yields two
            // entries and the pending item is processed as the first.
            String[] encodedArray = adwStringData.split(",", -1);
            boolean hasMetaBuffer = false;

            if (!adwStringData.endsWith(",")) {
                hasMetaBuffer = true;
            }

            // A comma always gives two or more entries, so the loop runs at least once and any
            // pending data is consumed at i == 0.
            for (int i = 0; i < (encodedArray.length - (hasMetaBuffer ? 1 : 0)); i++) {
                String encodedString = encodedArray[i];
                if (i == 0 && pendingChunk != null && pendingChunk.length() > 0) {
                    encodedString = pendingChunk + encodedString;
                }
                // With pending "ab" and chunk "cd,ef", the first item is "abcd" and "ef" becomes
                // pending; empty items such as the one after a trailing comma are skipped.
                if (encodedString.length() > 0) {
                    String decodedString = null;
                    // If decoding fails, decodedString stays null and processKeyValue only logs
                    // it.
                    try {
                        byte[] valueDecoded = Base64.decode(encodedString, Base64.DEFAULT);
                        decodedString = new String(valueDecoded);
                    } catch (Exception e) {
                    }
                    // A NumberFormatException from processKeyValue is not caught, so it leaves
                    // this method before pendingChunk is updated.
                    data.processKeyValue(decodedString);
                }
            }
            // Replaces the buffer rather than appending, because the old pending text was already
            // joined to the first item.
            pendingChunk = hasMetaBuffer ? encodedArray[encodedArray.length -1] : "";
        }

        return data;
    }

    /**
     * For an interactive ad, removes the "|i:" element from the decoded context and re-encodes the
     * rest; a decoded "a^|i:b^c" becomes the encoding of "a^c". Other ads return the context
     * unchanged.
     */
    private String buildCleanContext() {
        String result = oblenoContext;

        if (isInteractiveAd()) {
            StringBuffer cleanOblenoContext = new StringBuffer(); // Cleaned oblenoContext without the interactiveId
            String decodedContext = Utils.decodeBase64(oblenoContext);

            // Without the marker nothing is copied, so the re-encoded result comes from an empty
            // buffer.
            if (decodedContext.contains("|i:")) {
                // Get the oblenoContext elements
                String[] splitString = decodedContext.split("\\^");

                // Copy each element that isn't an interactive ID into our cleaned string
                for (String s : splitString) {
                    if (!s.contains("|i:")) {
                        if (cleanOblenoContext.length() > 0)
                            cleanOblenoContext.append("^");
                        cleanOblenoContext.append(s);
                    }
                }
            }

            byte[] valueEncoded = Base64.encode(cleanOblenoContext.toString().getBytes(), Base64.DEFAULT);
            result = new String(valueEncoded);
        }

        return result;
    }

    /**
     * Searches only while no id is stored. The first "^" element containing "|i:" is used, and the
     * three marker characters are cut from its start, so "|i:abc" gives "abc". If the constructor
     * throws, the id stays null and the next call tries again.
     */
    private void parseInteractiveId(String encodedCtxString) {
        if (interactiveId == null) {
            String decodedContext = Utils.decodeBase64(encodedCtxString);

            if (decodedContext.contains("|i:")) {
                // Get the oblenoContext elements
                String[] splitString = decodedContext.split("\\^");

                // Find the interactive ID element
                for (String s : splitString) {
                    if (s.contains("|i:")) {
                        String id = s.substring("|i:".length());

                        try {
                            interactiveId = new InteractiveId(id);
                        } catch (Exception e) {
                            // Unable to parse id
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the -1 and empty-string unset markers; adType, adResponse and companionBanners keep
     * their values.
     */
    public void reset() {
        adId = "";
        oblenoContext = "";
        companionZoneId = "";
        durationMilliseconds = -1;
        position = -1;
        interactiveId = null;
    }

    public void setDurationMilliseconds(long t_durationMilliseconds) {
        durationMilliseconds = t_durationMilliseconds;
    }

    public InteractiveId getInteractiveId() {
        // Parsing is lazy and uses the current context. setOblenoContext does not clear an id
        // parsed earlier.
        parseInteractiveId(oblenoContext);
        return interactiveId;
    }

    /**
     * Matches prefixes in a fixed order and takes the first that fits. A non-numeric duration or
     * pos makes Long.parseLong throw NumberFormatException, and unknown keys are logged as errors.
     */
    public void processKeyValue(String keyValueString) {
        boolean processedOk = true;

        if (keyValueString == null) {
            Logger.log(LoggingBehavior.INFORMATIONAL, "processKeyValueString", "keyValueString is null.");
        } else {
            if (keyValueString.startsWith("adId=")) {
                String id = keyValueString.substring("adId=".length(), keyValueString.length());
                adId = id;
            } else if (keyValueString.startsWith("duration=")) {
                String dur = keyValueString.substring("duration=".length(), keyValueString.length());
                // Stored as given, without the scaling by 1000 that fromAdResponse applies.
                durationMilliseconds = Long.parseLong(dur);
            } else if (keyValueString.startsWith("ctx=")) {
                String ctx = keyValueString.substring("ctx=".length(), keyValueString.length());
                oblenoContext = ctx;

                // An id parsed from an earlier ctx item is kept, because parsing runs only while
                // none is stored.
                parseInteractiveId(ctx);
            } else if (keyValueString.startsWith("czid=")) {
                String zoneId = keyValueString.substring("czid=".length(), keyValueString.length());
                companionZoneId = zoneId;
            } else if (keyValueString.startsWith("pos=")) {
                String pos = keyValueString.substring("pos=".length(), keyValueString.length());
                position = Long.parseLong(pos);
            } else {
                processedOk = false;
            }

            if (processedOk) {
                Logger.log(LoggingBehavior.INFORMATIONAL, "processKeyValueString", "processed: " + keyValueString );
            } else {
                Logger.log(LoggingBehavior.ERRORS, "processKeyValueString", "received unknown item: "+ keyValueString + ". You probably should update the Obleno SDK.");
            }
        }
    }

    /**
     * Client-side data needs a non-empty raw context; server-side data needs a non-empty context
     * after the interactive element is removed.
     */
    public boolean isValid() {
        boolean returnValue = true;

        switch (getAdType()) {
            case CLIENT_SIDE:
                returnValue = (getOblenoContext() != null);
                returnValue = returnValue && !getOblenoContext().isEmpty();
                break;
            case SERVER_SIDE:
                String cleanContext = buildCleanContext();
                returnValue = (null != cleanContext && !cleanContext.isEmpty());
                break;
            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    public ArrayList<CompanionAd> getCompanionBanners() { return companionBanners; }

    @Override
    public String getAdID() {
        return adId;
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    @Override
    public AdDeliveryMode getAdType() {
        return adType;
    }

    @Override
    public String getOblenoContext() {
        return oblenoContext;
    }

    public void setOblenoContext(String oblenoContext) { this.oblenoContext = oblenoContext; }

    @Override
    public String getCompanionZoneId() {
        return companionZoneId;
    }

    public void setCompanionZoneId(String companionZoneId) { this.companionZoneId = companionZoneId; }

    @Override
    public long getDurationMilliseconds() {
        return durationMilliseconds;
    }

    @Override
    public boolean isInteractiveAd() {
        boolean result;

        switch (getAdType()) {
            case CLIENT_SIDE:
                result = (getAdResponse() != null && getAdResponse().interactiveInfo != null);
                break;

            case SERVER_SIDE:
                // getInteractiveId may parse the context here and cache the result.
                result = (getInteractiveId() != null);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * A non-static inner class, so creating one needs an AdDataImpl instance; the id is decoded
     * once, when the object is constructed.
     */
    public class InteractiveId {
        private String decodedId;

        public InteractiveId(String id) {
            decodedId = Utils.decodeBase64(id);
        }

        public String getDecodedId() {
            return decodedId;
        }
    }
}
