/*
 * Checks the Obleno SDK's ad tracking end to end against StandInServer. Each test serves or
 * requests a VAST ad for its own zone, then either plays it or drives the SDK's playing calls. It
 * compares the order of tracker requests in the server's log with the order of ad events the
 * listener collected. Separate zone IDs keep each test's tracker URLs apart in the log. Clicks on
 * the player view, a DFP request that goes out only once the config file enables it, and two ads
 * requested together are covered too.
 */
package com.obleno.sdk;

import android.widget.FrameLayout;

import com.elvoria.gruvr.v11.GruvrTest;
import com.elvoria.gruvr.v11.host.StandInServer;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.DFPAdRequestParameters;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.player.impl.MediaPlayerImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AdTrackingTest extends GruvrTest {
    /**
     * Filled by the SDK's ad event listener, which fourSecondAd registers, and read through
     * adEventTypes.
     */
    private final List<OblenoAdEvent> adEvents = new ArrayList<>();

    /** The stand-in's ad of the zone, with media two seconds longer than its Duration, so that the end of media cannot cut off the complete tracker. */
    private AdResponse fourSecondAd(String zone) {
        // The served VAST declares 4000 ms, so the quartiles fall at 1, 2, 3 and 4 s of playback.
        server.serve("/www/delivery/swfIndex.php", "text/xml", StandInServer.vast(zone, "4000").replace("?seconds=4", "?seconds=6"));
        initSdk();
        OblenoSDK.setAdEventListener(adEvents::add);
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = zone;
        // The requested duration matches the 4000 ms the served VAST declares.
        parameters.durationInMilliseconds = 4000;
        return requestAd(parameters);
    }

    private List<OblenoAdEvent.AdEventType> adEventTypes() {
        List<OblenoAdEvent.AdEventType> types = new ArrayList<>();
        for (OblenoAdEvent event : adEvents) {
            // Ad break start and end events are dropped, so the lists compare only the ad's own
            // events.
            if (event.getType() != OblenoAdEvent.AdEventType.AD_BREAK_STARTED && event.getType() != OblenoAdEvent.AdEventType.AD_BREAK_ENDED) {
                types.add(event.getType());
            }
        }
        return types;
    }

    /** The index of the one request of the zone's tracker, among all requests. */
    private int trackerIndex(String event, String zone) {
        String tracker = "http://track.obleno.com/t/" + event + "?zone=" + zone;
        // Each tracker must be requested exactly once, and a missing or repeated tracker fails
        // here before its index is used.
        assertEquals(tracker + " once", 1, requests(tracker).size());
        // Requests are logged as method plus URL, so the GET prefix finds the tracker's position
        // in arrival order.
        return server.getRequests().indexOf("GET " + tracker);
    }

    private void assertTrackedInOrder(String zone) {
        // Impression, creativeView and start may arrive in any order among themselves, so the
        // latest of the three must still come before the first quartile.
        int started = Math.max(trackerIndex("impression", zone), Math.max(trackerIndex("creativeview", zone), trackerIndex("start", zone)));
        int firstQuartile = trackerIndex("firstquartile", zone);
        int midpoint = trackerIndex("midpoint", zone);
        int thirdQuartile = trackerIndex("thirdquartile", zone);
        int complete = trackerIndex("complete", zone);
        assertTrue(started < firstQuartile && firstQuartile < midpoint && midpoint < thirdQuartile && thirdQuartile < complete);
        assertEquals(Arrays.asList(OblenoAdEvent.AdEventType.IMPRESSION, OblenoAdEvent.AdEventType.STARTED,
                OblenoAdEvent.AdEventType.FIRST_QUARTILE, OblenoAdEvent.AdEventType.MIDPOINT,
                OblenoAdEvent.AdEventType.THIRD_QUARTILE, OblenoAdEvent.AdEventType.COMPLETED), adEventTypes());
    }

    @Test
    public void playedAdIsTrackedAtItsQuartiles() {
        AdResponse ad = fourSecondAd("4001");
        new MediaPlayerImpl(controller.get()).playAdResponse(ad);
        waitUntil("the complete tracker", () -> !requests("/t/complete?zone=4001").isEmpty());
        // The extra 200 ms lets COMPLETED and any late tracker land before the order is checked.
        pass(200);
        assertTrackedInOrder("4001");
    }

    @Test
    public void pausedAdFiresNoQuartileUntilResumed() {
        AdResponse ad = fourSecondAd("4002");
        MediaPlayerImpl player = new MediaPlayerImpl(controller.get());
        player.playAdResponse(ad);
        waitUntil("the start", () -> adEventTypes().contains(OblenoAdEvent.AdEventType.STARTED));
        // Pausing at about 0.5 s and then waiting 2 s would carry an unpaused ad past its 1 s
        // first quartile, so only IMPRESSION and STARTED may be recorded.
        pass(500);
        player.pause();
        pass(2000);
        assertTrue(requests("/t/firstquartile?zone=4002").isEmpty());
        assertEquals(2, adEventTypes().size());

        player.resume();
        waitUntil("the complete tracker", () -> !requests("/t/complete?zone=4002").isEmpty());
        pass(200);
        assertTrackedInOrder("4002");
    }

    @Test
    public void clickOnThePlayerIsTrackedWithTheAdsData() {
        AdResponse ad = fourSecondAd("4003");
        MediaPlayerImpl player = new MediaPlayerImpl(controller.get());
        FrameLayout frame = new FrameLayout(controller.get());
        player.setView(frame, false, false);
        player.playAdResponse(ad);
        waitUntil("the start", () -> adEventTypes().contains(OblenoAdEvent.AdEventType.STARTED));

        ((FrameLayout) frame.getChildAt(0)).getChildAt(0).performClick();
        waitUntil("the click tracker", () -> !requests("/t/click?zone=4003").isEmpty());
        OblenoAdEvent clicked = adEvents.get(adEvents.size() - 1);
        assertEquals(OblenoAdEvent.AdEventType.CLICKED, clicked.getType());
        // The click event must carry the very AdResponse instance that was played.
        assertSame(ad, clicked.getAdData().getAdResponse());
    }

    @Test
    public void dfpAdIsRequestedOnlyWhenEnabled() {
        server.serve("/gampad/ads", "text/xml", StandInServer.vast("5001", null));
        final List<Object> results = new ArrayList<>();
        AdMultiRequestHandlerInterface handler = new AdMultiRequestHandlerInterface() {
            @Override
            public void onMultiResponseReady(ArrayList<AdResponse> adResponses) {
                results.add(adResponses);
            }

            @Override
            public void onResponseError(OblenoSDKError error) {
                results.add(error);
            }
        };
        DFPAdRequestParameters parameters = new DFPAdRequestParameters();
        parameters.MASTER_TAG_URL = "http://pubads.g.doubleclick.net/gampad/ads";
        parameters.adUnit = "/1234/gruvr/preroll";
        parameters.videoAdSlotSize = "400x300";
        parameters.descriptionURL = "http://www.gruvr.example/news?id=42&lang=en";
        parameters.url = "http://www.gruvr.example/player?station=gruvr&ref=app";

        initSdk();
        // With DFP not enabled, the error reaches the handler before requestAd returns, which is
        // why results.get(0) is read without waiting, and nothing goes to the DFP host.
        OblenoSDK.getAdsLoader().requestAd(parameters, handler);
        assertTrue(results.get(0) instanceof OblenoSDKError);
        assertTrue(requests("doubleclick").isEmpty());

        // Serving a config with dfp-enabled and starting the SDK again makes it load, and the wait
        // covers the config fetch.
        server.serve("/sdk/com.elvoria.gruvr.v11.xml", "text/xml", "<config><dfp-enabled>true</dfp-enabled></config>");
        initSdk();
        waitUntil("DFP enabled", () -> InteractiveSource.getInstance().isDfpEnabled());
        OblenoSDK.getAdsLoader().requestAd(parameters, handler);
        waitUntil("the DFP ad", () -> results.size() == 2);
        // The request must carry a correlator and the ad unit, and the description and page URLs
        // must be percent-encoded, as the expected parameters show.
        assertTrue(requests("doubleclick").get(0).contains("/gampad/ads?correlator=") && requests("doubleclick").get(0).contains("&iu=/1234/gruvr/preroll&"));
        assertTrue(requests("doubleclick").get(0).contains("&description_url=http%3A%2F%2Fwww.gruvr.example%2Fnews%3Fid%3D42%26lang%3Den&"));
        assertTrue(requests("doubleclick").get(0).contains("&url=http%3A%2F%2Fwww.gruvr.example%2Fplayer%3Fstation%3Dgruvr%26ref%3Dapp"));
        // The DFP path hands back a list of responses, and the first media file comes from the
        // zone 5001 VAST served at /gampad/ads.
        assertEquals("http://cdn.obleno.com/media/zone-5001.mp3?seconds=15", ((ArrayList<AdResponse>) results.get(1)).get(0).mediaFiles.get(0).source);
    }

    @Test
    public void adStartedWhileTrackingIsPausedIsTrackedOnceWhenResumed() {
        AdResponse ad = fourSecondAd("4004");
        // Starting again while tracking is paused and then resuming must not schedule the
        // quartiles twice, so FIRST_QUARTILE is expected exactly once.
        OblenoSDK.onStartPlayingAd(ad);
        OblenoSDK.onPauseOrOnStopPlayingAd();
        OblenoSDK.onStartPlayingAd(ad);
        OblenoSDK.onResumePlayingAd();
        waitUntil("the complete", () -> adEventTypes().contains(OblenoAdEvent.AdEventType.COMPLETED));
        pass(200);
        assertEquals(1, Collections.frequency(adEventTypes(), OblenoAdEvent.AdEventType.FIRST_QUARTILE));
    }

    @Test
    public void adsRequestedTogetherEachGetTheirOwnZone() {
        initSdk();
        final AdResponse[] responses = new AdResponse[2];
        for (int i = 0; i < 2; i++) {
            // A final copy of the loop index lets each handler write its own slot.
            final int index = i;
            AdRequestParameters parameters = new AdRequestParameters();
            // Zones 6100 and 6101 are requested, and each response's media URL must name its own
            // zone, so concurrent responses are not swapped.
            parameters.zoneId = "610" + i;
            OblenoSDK.getAdsLoader().requestAd(parameters, new AdRequestHandlerInterface() {
                @Override
                public void onResponseReady(AdResponse adResponse) {
                    responses[index] = adResponse;
                }

                @Override
                public void onResponseError(OblenoSDKError error) {
                    throw new AssertionError(error.toString());
                }
            });
        }
        waitUntil("both ads", () -> responses[0] != null && responses[1] != null);
        assertEquals("http://cdn.obleno.com/media/zone-6100.mp3?seconds=15", responses[0].mediaFiles.get(0).source);
        assertEquals("http://cdn.obleno.com/media/zone-6101.mp3?seconds=15", responses[1].mediaFiles.get(0).source);
    }
}
