/*
 * Tests that VAST XML served by the test server comes back through the SDK's ad request as a
 * parsed AdResponse, or as an OblenoSDKError when no ad can be made. The static builders assemble
 * inline, companion and wrapper documents from fixed fragments. adFor serves a document at
 * SWF_INDEX, starts the SDK and returns the response for a fixed zone; errorFor does the same but
 * expects the error callback. The tests then compare media files, click URLs, merged tracker
 * lists, extension values and interactive info against the URLs written into those fragments.
 */
package com.obleno.sdk.csapi;

import com.elvoria.gruvr.v11.GruvrTest;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.ActionType;
import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.MethodType;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.csapi.tracker.TrackingInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * VAST documents as the ad server answers them, parsed on the way to the app's AdResponse.
 */
public class VastParsingTest extends GruvrTest {
    /**
     * adFor and errorFor serve each test's document at this path before requesting, so the ad
     * request for the zone is answered with it.
     */
    private static final String SWF_INDEX = "/www/delivery/swfIndex.php";
    /**
     * The AdContext text is expected back unchanged in ad.context, and the Position 00:01:05 is
     * expected as 65 seconds in ad.position (1 × 60 + 5).
     */
    private static final String AD_SERVER_EXTENSIONS = "<Extensions><Extension type=\"AdServer\"><AdContext>Y3R4LTE=</AdContext><Position>00:01:05</Position></Extension></Extensions>";
    /**
     * JSON inside a CDATA AdParameters element with one event: a shake method carrying a
     * "detected" tracker, and a browse action with the offer URL; the tests expect it parsed into
     * ad.interactiveInfo.
     */
    private static final String INTERACTIVE_PARAMETERS = "<AdParameters><![CDATA[{\"events\":[{\"method\":{\"id\":\"shake\",\"trackingEvents\":[{\"detected\":\"http://track.obleno.com/i/detected\"}]},"
            + "\"actionType\":{\"id\":\"browse\",\"params\":{\"url\":\"http://www.obleno.com/offer\"}}}]}]]></AdParameters>";

    /**
     * inside is placed after the Impression and before Creatives, where the extensions go; linear
     * is placed inside Linear after MediaFiles, where AdParameters go. The 00:00:20 duration is
     * expected as 20, and the companion creative is always appended after the linear one.
     */
    private static String inline(String inside, String linear) {
        return "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdSystem version=\"2\">Test</AdSystem><AdTitle>T</AdTitle>"
                + "<Error><![CDATA[http://track.obleno.com/e/inline-error]]></Error>"
                + "<Impression><![CDATA[http://track.obleno.com/e/inline-impression]]></Impression>" + inside
                + "<Creatives><Creative id=\"lin\" sequence=\"1\"><Linear><Duration>00:00:20</Duration>"
                + "<TrackingEvents><Tracking event=\"start\"><![CDATA[http://track.obleno.com/e/inline-start]]></Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[http://track.obleno.com/e/inline-complete]]></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[http://www.obleno.com/advertiser]]></ClickThrough>"
                + "<ClickTracking id=\"c1\"><![CDATA[http://track.obleno.com/e/inline-click]]></ClickTracking>"
                + "<CustomClick id=\"cc1\"><![CDATA[http://track.obleno.com/e/custom-click]]></CustomClick></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"audio/mpeg\" delivery=\"progressive\" bitrate=\"128\"><![CDATA[http://cdn.obleno.com/a.mp3]]></MediaFile>"
                + "<MediaFile type=\"audio/aac\" delivery=\"progressive\" bitrate=\"64\"><![CDATA[http://cdn.obleno.com/a.aac]]></MediaFile></MediaFiles>"
                + linear + "</Linear></Creative>" + companion() + "</Creatives></InLine></Ad></VAST>";
    }

    /**
     * A 300×250 static PNG companion with one creativeView tracker and its own click-through; the
     * test looks that tracker up under the lower-case key "creativeview".
     */
    private static String companion() {
        return "<Creative id=\"comp\"><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\"><![CDATA[http://cdn.obleno.com/banner.png]]></StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[http://track.obleno.com/e/companion-view]]></Tracking></TrackingEvents>"
                + "<CompanionClickThrough><![CDATA[http://www.obleno.com/companion]]></CompanionClickThrough></Companion></CompanionAds></Creative>";
    }

    /**
     * name is used as the Ad id and as the last path part of every tracker URL, so after merging,
     * each tracker URL shows whether it came from the wrapper or from the inline ad.
     */
    private static String wrapper(String tagUri, String name) {
        return "<VAST version=\"2.0\"><Ad id=\"" + name + "\"><Wrapper><AdSystem>Wrapper</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + tagUri + "]]></VASTAdTagURI>"
                + "<Error><![CDATA[http://track.obleno.com/e/" + name + "-error]]></Error>"
                + "<Impression><![CDATA[http://track.obleno.com/e/" + name + "-impression]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\"><![CDATA[http://track.obleno.com/e/" + name + "-start]]></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking><![CDATA[http://track.obleno.com/e/" + name + "-click]]></ClickTracking></VideoClicks></Linear></Creative></Creatives>"
                + "</Wrapper></Ad></VAST>";
    }

    private AdResponse adFor(String document) {
        // The document has to be served before the SDK starts and requests, or the request would
        // not get it.
        server.serve(SWF_INDEX, "text/xml", document);
        initSdk();
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "7001";
        return requestAd(parameters);
    }

    private OblenoSDKError errorFor(String document) {
        server.serve(SWF_INDEX, "text/xml", document);
        initSdk();
        // A one-element array lets the anonymous handler store the error, since a local captured
        // by it must be effectively final.
        final OblenoSDKError[] error = new OblenoSDKError[1];
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "7001";
        OblenoSDK.getAdsLoader().requestAd(parameters, new AdRequestHandlerInterface() {
            @Override
            public void onResponseReady(AdResponse adResponse) {
                // A successful parse fails the test at once instead of letting waitUntil run until
                // it times out.
                throw new AssertionError("no ad expected");
            }

            @Override
            public void onResponseError(OblenoSDKError oblenoSDKError) {
                error[0] = oblenoSDKError;
            }
        });
        // The callback may run later, so this polls until the handler has stored an error.
        waitUntil("the error", () -> error[0] != null);
        return error[0];
    }

    /**
     * Casts each element to AdTracker and keeps the list order, so assertions can compare URLs in
     * sequence; any other element type throws ClassCastException.
     */
    private static List<String> urls(List<?> trackers) {
        List<String> urls = new ArrayList<>();
        for (Object tracker : trackers) {
            urls.add(((AdTracker) tracker).getTrackUrl());
        }
        return urls;
    }

    @Test
    public void inlineLinearAdGivesItsMediaClicksAndTrackers() {
        // Empty extensions and an empty linear extra give a plain inline ad with no wrapper, no
        // Position and no AdParameters.
        AdResponse ad = adFor(inline("", ""));
        TrackingInfo trackers = ad.getEventTracker().trackingInfo;

        assertEquals(Arrays.asList("http://cdn.obleno.com/a.mp3", "http://cdn.obleno.com/a.aac"),
                Arrays.asList(ad.mediaFiles.get(0).source, ad.mediaFiles.get(1).source));
        assertEquals("audio/aac", ad.mediaFiles.get(1).type);
        assertEquals(64, ad.mediaFiles.get(1).bitrate);
        assertEquals(20, ad.duration);
        assertEquals("http://www.obleno.com/advertiser", ad.clickThru);
        assertEquals(Arrays.asList("http://track.obleno.com/e/inline-impression"), urls(trackers.impressions));
        assertEquals(Arrays.asList("http://track.obleno.com/e/inline-click"), urls(trackers.clickTrackers));
        assertEquals(Arrays.asList("http://track.obleno.com/e/custom-click"), urls(trackers.customClicks));
        assertEquals(Arrays.asList("http://track.obleno.com/e/inline-error"), urls(trackers.errors));
        // Only the event names are compared here: the two Tracking elements give exactly the keys
        // start and complete.
        assertEquals(new HashSet<>(Arrays.asList("start", "complete")), trackers.trackingEvents.keySet());
        // With no AdServer extension the position stays -1 and, with no AdParameters,
        // interactiveInfo stays null.
        assertEquals(-1, ad.position);
        assertNull(ad.interactiveInfo);
    }

    @Test
    public void wrapperIsFollowedToItsInlineAdAndMerged() {
        // The wrapper's VASTAdTagURI points at this path, so following the wrapper fetches this
        // inline ad with extensions and interactive parameters.
        server.serve("/vast/inline.xml", "text/xml", inline(AD_SERVER_EXTENSIONS, INTERACTIVE_PARAMETERS));
        AdResponse ad = adFor(wrapper("http://ads.obleno.com/vast/inline.xml", "wrapper"));
        TrackingInfo trackers = ad.getEventTracker().trackingInfo;

        assertEquals("http://cdn.obleno.com/a.mp3", ad.mediaFiles.get(0).source);
        // Impressions and start events are merged wrapper first, then inline.
        assertEquals(Arrays.asList("http://track.obleno.com/e/wrapper-impression", "http://track.obleno.com/e/inline-impression"), urls(trackers.impressions));
        assertEquals(Arrays.asList("http://track.obleno.com/e/wrapper-start", "http://track.obleno.com/e/inline-start"), urls((List<?>) trackers.trackingEvents.get("start")));
        // Click trackers are merged in the other order, inline first and then wrapper.
        assertEquals(Arrays.asList("http://track.obleno.com/e/inline-click", "http://track.obleno.com/e/wrapper-click"), urls(trackers.clickTrackers));
        // Errors are compared as sets, so only which URLs are present is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("http://track.obleno.com/e/inline-error", "http://track.obleno.com/e/wrapper-error")), new HashSet<>(urls(trackers.errors)));
        assertEquals("Y3R4LTE=", ad.context);
        assertEquals(65, ad.position);
        assertEquals(MethodType.SHAKE, ad.interactiveInfo.getEvents().get(0).getMethodInteractiveInfo().getMethodType());
    }

    @Test
    public void wrapperChainDeeperThanTheLimitStops() {
        // Serves w1 to w6, each a wrapper pointing at the next; w6 points at w7, which is never
        // served.
        for (int i = 1; i <= 6; i++) {
            server.serve("/vast/w" + i + ".xml", "text/xml", wrapper("http://ads.obleno.com/vast/w" + (i + 1) + ".xml", "w" + i));
        }
        // w0 comes from SWF_INDEX and points at w1. The asserts below expect w1 to w4 to be
        // fetched and w5 not, so at most five wrapper documents (w0 to w4) are followed before the
        // request ends in an error.
        errorFor(wrapper("http://ads.obleno.com/vast/w1.xml", "w0"));
        assertEquals(1, requests("/vast/w4.xml").size());
        assertTrue(requests("/vast/w5.xml").isEmpty());
    }

    @Test
    public void adServerExtensionsAndCompanionReachTheResponse() {
        AdResponse ad = adFor(inline(AD_SERVER_EXTENSIONS, ""));

        assertEquals("Y3R4LTE=", ad.context);
        assertEquals(65, ad.position);
        // Companions are only reachable through the ExtendedAdResponse subtype, so the response is
        // cast to it.
        CompanionAd companion = ((ExtendedAdResponse) ad).companionAds.get(0);
        // The creative type names the resource element, StaticResource, while the resource's own
        // creativeType holds the MIME type from its attribute.
        assertEquals("StaticResource", companion.getCreativeType());
        assertEquals("image/png", companion.getCompanionResource().creativeType);
        assertEquals(300, companion.getCompanionResource().width);
        assertEquals(250, companion.getCompanionResource().height);
        assertEquals("http://www.obleno.com/companion", companion.getClickThrough());
        assertEquals(Arrays.asList("http://track.obleno.com/e/companion-view"),
                urls((List<?>) ad.getEventTracker().trackingInfo.companionTrackingEvents.get("creativeview")));
    }

    @Test
    public void adParametersMakeTheAdInteractive() {
        AdResponse ad = adFor(inline("", INTERACTIVE_PARAMETERS));

        assertEquals(1, ad.interactiveInfo.getEvents().size());
        assertEquals(MethodType.SHAKE, ad.interactiveInfo.getEvents().get(0).getMethodInteractiveInfo().getMethodType());
        assertEquals(ActionType.BROWSE, ad.interactiveInfo.getEvents().get(0).getActionInteractiveInfo().getActionType());
        assertEquals("http://www.obleno.com/offer", ad.interactiveInfo.getEvents().get(0).getActionInteractiveInfo().getParams().get("url"));

        // AdParameters that are not JSON leave interactiveInfo null and still give an ad, not an
        // error.
        assertNull(adFor(inline("", "<AdParameters><![CDATA[50% off]]></AdParameters>")).interactiveInfo);
    }

    @Test
    public void documentsWithoutAnAdAreErrors() {
        // An empty VAST element and a truncated, unclosed document both end in onResponseError;
        // only the toString prefix of the error is checked.
        assertTrue(errorFor("<VAST version=\"2.0\"></VAST>").toString().startsWith("OblenoSDKError :"));
        assertTrue(errorFor("<VAST version=\"2.0\"><Ad><InLine>").toString().startsWith("OblenoSDKError :"));
    }
}
