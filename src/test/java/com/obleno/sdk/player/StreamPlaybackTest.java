/*
 * Exercises live-stream playback through MediaPlayerImpl against the test server: how the stream
 * URL is decorated, listening-metrics pings across pause, resume and stop, ad breaks started by
 * stream metadata, the metadata poll, decoding of contexts in comment metadata, ad-data chunk
 * parsing, and how AdBreakManager finishes a break. playStream starts the SDK afresh and wires
 * adEvents and the metadata listener into it. It then keeps the player it returns in a field so
 * that stopPlayer stops it after every test. Each test reads its outcome from the collected lists
 * and from the requests the server has recorded.
 */
package com.obleno.sdk.player;

import com.elvoria.gruvr.v11.GruvrTest;
import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.MetricsRequestParameters;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.ads.events.AdBreakManager;
import com.obleno.sdk.player.impl.MediaPlayerImpl;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StreamPlaybackTest extends GruvrTest {
    private static final String STREAM = "http://live.obleno.com/stream/gruvr-jazz.mp3";
    /**
     * JUnit builds a new test instance for each test method, so these lists start empty in every
     * test and only collect what that test's playback produced.
     */
    private final List<OblenoAdEvent> adEvents = new ArrayList<>();
    private final List<MetadataItem> metadata = new ArrayList<>();
    private final List<Map<String, String>> details = new ArrayList<>();
    /**
     * Given to each playback session by playStream; every item of every metadata callback is
     * appended to metadata, and each details map becomes one entry of details.
     */
    private final MetadataConnectionListener metadataListener = new MetadataConnectionListener() {
        @Override
        public void onMetadata(List<MetadataItem> metadataItems) {
            metadata.addAll(metadataItems);
        }

        @Override
        public void onReceivedDetailsInfo(Map<String, String> detailsInfo) {
            details.add(detailsInfo);
        }
    };

    private MediaPlayerImpl player;

    @After
    public void stopPlayer() {
        // The last two tests never call playStream, so the field stays null for them.
        if (player != null) {
            player.stop();
        }
    }

    private MediaPlayerImpl playStream(String query) {
        OblenoSDKConfig config = new OblenoSDKConfig();
        // A ping interval of 1 keeps the metrics pings frequent enough for the metrics test to see
        // three of them in one session.
        config.metricsPingInterval = 1;
        OblenoSDK.init(controller.get().getApplication(), "install-1", "player-1", OblenoSDKServer.createHTTPServer(AD_SERVER), config);
        // Every ad event is appended in arrival order, so adEvents.get(0) is the first event of
        // the test and breakEvents keeps that order.
        OblenoSDK.setAdEventListener(adEvents::add);
        OblenoSDK.setMetricsRequestParameters(new MetricsRequestParameters());
        // Playback starts only after the listener id is known, because streamUrlIsDecorated
        // expects the stream request to carry it as aw_0_awz.listenerid.
        waitUntil("the listener id", () -> !OblenoSDK.getListenerID().isEmpty());
        OblenoPlaybackSessionConfiguration configuration = new OblenoPlaybackSessionConfiguration();
        configuration.listener = metadataListener;
        player = new MediaPlayerImpl(controller.get());
        player.playAISURL(STREAM + query, configuration);
        waitUntil("playing", player::isPlaying);
        return player;
    }

    /**
     * Maps the collected events to their types in the same order, so a wait can ask whether a type
     * such as AD_BREAK_STARTED has arrived yet.
     */
    private List<OblenoAdEvent.AdEventType> breakEvents() {
        List<OblenoAdEvent.AdEventType> types = new ArrayList<>();
        for (OblenoAdEvent event : adEvents) {
            types.add(event.getType());
        }
        return types;
    }

    @Test
    public void streamUrlIsDecorated() {
        playStream("?station=gruvr");
        String stream = requests("/stream/gruvr-jazz.mp3").get(0);
        // The & around a fragment pins its neighbours: "station=gruvr&" shows the app's own
        // parameter kept with SDK parameters after it, and a value ending in & must match that
        // whole value rather than a prefix of a longer one.
        for (String parameter : new String[]{"station=gruvr&", "aw_0_1st.version=5.4.6&", "&repkey=", "&aw_0_1st.ts=", "&aw_0_1st.playerid=player-1&",
                "&aw_0_awz.listenerid=" + OblenoSDK.getListenerID() + "&", "&aw_0_1st.suppstatus=LOC_NOI-SON_NOI"}) {
            assertTrue(stream + " has " + parameter, stream.contains(parameter));
        }
    }

    @Test
    public void metricsPingsFollowTheSessionUntilPausedAndAgainWhenResumed() {
        MediaPlayerImpl player = playStream("?station=gruvr");
        // Only pings made inside a listening session carry listeningSessionID.
        waitUntil("three pings of the session", () -> requests("/listen?listeningSessionID=").size() >= 3);
        assertEquals(1, requests("/listen?").size() - requests("/listen?listeningSessionID=").size());
        // Pulls the session id out of the first session ping, for example "L1" from
        // "...listeningSessionID=L1&...".
        String session = requests("/listen?listeningSessionID=").get(0).replaceAll(".*listeningSessionID=([^&]*).*", "$1");

        player.pause();
        // The short wait lets a ping already under way arrive before the count is taken, so the
        // 2500 ms check that follows sees only pings sent after the pause.
        pass(200);
        int pings = requests("/listen").size();
        pass(2500);
        assertEquals(pings, requests("/listen").size());

        player.resume();
        waitUntil("a ping after the resume", () -> requests("/listen").size() > pings);
        // The first request after the pause count sits at index pings and must carry the same
        // session id, so resuming continues the session rather than opening a new one.
        assertTrue(requests("/listen").get(pings).contains("listeningSessionID=" + session + "&"));

        player.stop();
        // A stopped stream reports a duration of -1.
        assertEquals(-1, player.getDuration());
        pass(200);
        int stopped = requests("/listen").size();
        pass(2500);
        assertEquals(stopped, requests("/listen").size());
    }

    @Test
    public void streamMetadataStartsAnAdBreakForItsDuration() {
        playStream("?ad=3000&adId=ad-77&ctx=Y3R4LTc3");
        waitUntil("the ad break", () -> breakEvents().contains(OblenoAdEvent.AdEventType.AD_BREAK_STARTED));
        // The station is the stream's name, taken from its path.
        assertEquals("gruvr-jazz", details.get(0).get("station"));
        assertEquals(1, metadata.size());
        // The start event is the first ad event of the test, so it carries the ad data parsed from
        // the stream metadata.
        OblenoAdEvent started = adEvents.get(0);
        assertEquals("ad-77", started.getAdData().getAdID());
        assertEquals(3000, started.getAdData().getDurationMilliseconds());
        assertEquals("Y3R4LTc3", started.getAdData().getOblenoContext());

        // With the ad paused, 4000 ms pass, longer than its 3000 ms duration, and still only the
        // start event exists. The break's end therefore waits for the resume.
        OblenoSDK.onPauseOrOnStopPlayingAd();
        pass(4000);
        assertEquals(1, adEvents.size());
        OblenoSDK.onResumePlayingAd();
        waitUntil("the end of the break", () -> breakEvents().contains(OblenoAdEvent.AdEventType.AD_BREAK_ENDED));
    }

    @Test
    public void emptyMetadataListKeepsThePollGoing() {
        playStream("?station=gruvr");
        waitUntil("polls after the empty list", () -> requests("/metadata").size() >= 3);
        // Only the first poll is checked for the request for details.
        assertTrue(requests("/metadata").get(0).contains("&details=1"));
        assertTrue(metadata.isEmpty());
    }

    @Test
    public void encodedContextOfCommentMetadataIsDecodedWhole() throws Exception {
        playStream("?station=gruvr");
        // The context is percent-decoded as a whole value: "Y3R4LTE%3D" must arrive as "Y3R4LTE=".
        OblenoSDK.onMetadata(new MetadataItem("comm", "song=1;oblenoContext=Y3R4LTE%3D", 0));
        pass(0);
        assertEquals("Y3R4LTE=", adEvents.get(adEvents.size() - 1).getAdData().getOblenoContext());
        // The song field holds a percent-encoded UTF-8 character, a "+" and an encoded "&"; the
        // context after it must still come out whole.
        OblenoSDK.onMetadata(new MetadataItem("comm", "song=caf%C3%A9+%26+bar;oblenoContext=Y3R4LTI%3D", 0));
        pass(0);
        assertEquals("Y3R4LTI=", adEvents.get(adEvents.size() - 1).getAdData().getOblenoContext());

        List<String> contexts = new ArrayList<>();
        // Reflection reads the private static field "instance" of OblenoSDK and the
        // "adBreakManager" field declared by PlaybackMetricsSession. Renaming either field makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field instance = OblenoSDK.class.getDeclaredField("instance");
        java.lang.reflect.Field dispatcher = com.obleno.sdk.location.PlaybackMetricsSession.class.getDeclaredField("adBreakManager");
        instance.setAccessible(true);
        dispatcher.setAccessible(true);
        ((AdBreakManager) dispatcher.get(instance.get(null))).addListener(new AdBreakManager.BreakListener() {
            @Override
            public void onAdStarted(AdDataImpl startedAdData) {
                contexts.add(startedAdData.getOblenoContext());
            }

            @Override
            public void onAdFinished(boolean stopped) {
            }
        });
        OblenoSDK.onMetadata(new MetadataItem("metadata", "title=caf%C3%A9+%26+bar;oblenoContext=Y3R4LTM%3D", 0));
        OblenoSDK.onMetadata(new MetadataItem("insertionType", "midroll", 0));
        // The list is read straight after the two onMetadata calls with no wait, so the test
        // expects the start to be reported within those calls, with "Y3R4LTM%3D" decoded to
        // "Y3R4LTM=".
        assertEquals("Y3R4LTM=", contexts.get(0));
    }

    @Test
    public void adDataItemsEndedByTheNextChunksCommaAreKept() {
        AdDataImpl.parseEncodedChunks(",");
        // A lone chunk without a trailing comma yields no ad: the parser has not yet seen the end
        // of "adId=ad-9".
        assertNull(AdDataImpl.parseEncodedChunks(Base64.getEncoder().encodeToString("adId=ad-9".getBytes())));
        // The leading comma of this call ends the chunk held from the previous call. The ad
        // therefore has both adId ad-9 from the earlier call and duration 4000 from this one, so
        // the parser keeps state between calls.
        AdDataImpl ad = AdDataImpl.parseEncodedChunks("," + Base64.getEncoder().encodeToString("duration=4000".getBytes()) + ",");
        assertEquals("ad-9", ad.getAdID());
        assertEquals(4000, ad.getDurationMilliseconds());
    }

    @Test
    public void anAdBreakFinishesOnceAndNoPauseOutlivesIt() {
        AdBreakManager manager = new AdBreakManager();
        final List<Boolean> finished = new ArrayList<>();
        manager.addListener(new AdBreakManager.BreakListener() {
            @Override
            public void onAdStarted(AdDataImpl startedAdData) {
            }

            @Override
            public void onAdFinished(boolean stopped) {
                finished.add(stopped);
            }
        });
        // The context string alone gives no duration; the key-value line gives this ad 1000 ms,
        // just as "duration=3000" gives the 3000 ms seen in the stream test.
        AdDataImpl timed = AdDataImpl.fromContextString("Y3R4LTE");
        timed.processKeyValue("duration=1000");
        manager.updateContext(timed);
        // An update with an empty context arrives while the break runs; it must not add a finish
        // of its own.
        manager.updateContext(AdDataImpl.fromContextString(""));
        // 1500 ms is past the 1000 ms duration, so the break has ended before the next update.
        pass(1500);
        // A new context, then a pause and a resume, all after the break ended; none of them may
        // report another finish.
        manager.updateContext(AdDataImpl.fromContextString("Y3R4LTI"));
        manager.pause();
        manager.resume();
        pass(100);
        // One finish only, and false, so the break ended on its own rather than being stopped.
        assertEquals(java.util.Collections.singletonList(false), finished);
    }
}
