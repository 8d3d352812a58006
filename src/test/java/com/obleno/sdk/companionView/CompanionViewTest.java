/*
 * Tests the Obleno companion banner view inside MainActivity. playAdWithView starts the SDK with a
 * companion zone and a fallback zone, puts the view on screen and starts an ad. The view then
 * shows the VAST ad's image companion or loads the zone's banner page in a WebView. Robolectric's
 * WebView loads nothing, so render fetches the page itself and reports success or failure to the
 * view's clients, and that report drives the fallback. Click-through handling, clearing at the
 * ad's end, fallback refreshes, links in loaded pages, a companion loaded in the background and a
 * malformed download URL are covered too.
 */
package com.obleno.sdk.companionView;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elvoria.gruvr.v11.GruvrTest;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.addata.AdDataImpl;
import com.obleno.sdk.ads.events.CompanionAdManager;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.location.ActivityLifecycleTracker;
import com.obleno.sdk.util.ContentDownloadTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompanionViewTest extends GruvrTest {
    /**
     * A VAST ad with a 2 s linear audio creative and one 300 by 250 PNG companion, which has a
     * creativeView tracker and a click-through.
     */
    private static final String IMAGE_COMPANION_AD = "<VAST version=\"2.0\"><Ad><InLine><AdSystem>T</AdSystem>"
            + "<Impression><![CDATA[http://track.obleno.com/c/impression]]></Impression><Creatives>"
            + "<Creative><Linear><Duration>00:00:02</Duration><MediaFiles><MediaFile type=\"audio/mpeg\"><![CDATA[http://cdn.obleno.com/c.mp3]]></MediaFile></MediaFiles></Linear></Creative>"
            + "<Creative id=\"cc\"><CompanionAds><Companion width=\"300\" height=\"250\">"
            + "<StaticResource creativeType=\"image/png\"><![CDATA[http://cdn.obleno.com/vast-banner.png]]></StaticResource>"
            + "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[http://track.obleno.com/c/companion-view]]></Tracking></TrackingEvents>"
            + "<CompanionClickThrough><![CDATA[http://www.obleno.com/vast-companion]]></CompanionClickThrough>"
            + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    private OblenoCompanionView view;

    /** A companion view in the activity, for the zone with its fallback, and an ad started. */
    private void playAdWithView(String zone, boolean alwaysDisplayAds, String vast) throws Exception {
        initSdk();
        // The first zone is the banner zone and 301 its fallback, and alwaysDisplayAds decides
        // whether the banner stays after the ad ends.
        OblenoSDK.setCompanionViewRequestParameters(CompanionViewRequestParameters.createRequestParameters(zone, "301", alwaysDisplayAds));
        view = new OblenoCompanionView(controller.get());
        controller.get().setContentView(view);
        // Null leaves the server's answer for the delivery path as it is.
        if (vast != null) {
            server.serve("/www/delivery/swfIndex.php", "text/xml", vast);
        }
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "8001";
        parameters.durationInMilliseconds = 2000;
        AdResponse ad = requestAd(parameters);
        // Starting the ad is what makes the view load a companion.
        OblenoSDK.onStartPlayingAd(ad);
    }

    /**
     * Only visible children count, so a child hidden while another loads is skipped, and the first
     * match wins.
     */
    private <T extends View> T shown(Class<T> type) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (type.isInstance(view.getChildAt(i)) && view.getChildAt(i).getVisibility() == View.VISIBLE) {
                return type.cast(view.getChildAt(i));
            }
        }
        return null;
    }

    /** The page the view loaded, rendered as a WebView would: shown when it loads, an error when not. */
    private WebView render() throws Exception {
        // The page is taken as the newest child, so a second render after a failure picks up the
        // fallback's WebView.
        waitUntil("a page to load", () -> view.getChildCount() > 0 && view.getChildAt(view.getChildCount() - 1) instanceof WebView);
        WebView page = (WebView) view.getChildAt(view.getChildCount() - 1);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is fetched through the proxy settings, so the server's answer decides whether
        // the page counts as loaded.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() == 200) {
            // A 200 is reported as progress 100, and any other status as an error with code -1 and
            // the HTTP status as its description.
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        } else {
            shadowOf(page).getWebViewClient().onReceivedError(page, -1, "HTTP " + connection.getResponseCode(), url);
        }
        // pass(0) lets the view handle the report on the main looper.
        pass(0);
        return page;
    }

    @Test
    public void vastImageCompanionIsShownAndItsViewTracked() throws Exception {
        playAdWithView("300", false, IMAGE_COMPANION_AD);
        waitUntil("the image", () -> shown(ImageView.class) != null);
        // The banner image must be fetched exactly once.
        assertEquals(1, requests("http://cdn.obleno.com/vast-banner.png").size());
        waitUntil("the creativeView tracker", () -> !requests("/c/companion-view").isEmpty());
    }

    @Test
    public void adWithoutCompanionShowsTheZonesBannerOrTheFallback() throws Exception {
        playAdWithView("300", false, null);
        WebView page = render();
        String banner = shadowOf(page).getLastLoadedUrl();
        // The banner URL names the listener, zone 300 and a context that is the Base64 of
        // zone=8001, the zone of the ad being played.
        assertTrue(banner, banner.startsWith("http://" + AD_SERVER + "/www/delivery/afr.php?aw_0_awz.listenerid=" + OblenoSDK.getListenerID()
                + "&aw_0_1st.zoneid=300&aw_0_1st.context=" + java.util.Base64.getEncoder().encodeToString("zone=8001".getBytes())));
        assertEquals(page, shown(WebView.class));
    }

    @Test
    public void failingZoneFallsBack() throws Exception {
        playAdWithView("none", false, null);
        // Zone none fails on the first render, which makes the view load zone 301, picked up by
        // the second render.
        render();
        WebView fallback = render();
        assertTrue(shadowOf(fallback).getLastLoadedUrl().contains("&aw_0_1st.zoneid=301&"));
        assertEquals(fallback, shown(WebView.class));
    }

    @Test
    public void clickOpensTheClickThroughUnlessTheListenerTakesIt() throws Exception {
        playAdWithView("300", false, IMAGE_COMPANION_AD);
        waitUntil("the image", () -> shown(ImageView.class) != null);
        // Without a listener, the click opens the companion's click-through as a VIEW intent.
        view.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.obleno.com/vast-companion", opened.getDataString());

        final String[] overridden = new String[1];
        view.setCompanionListener(new OblenoCompanionListener() {
            @Override
            public boolean shouldOverrideCompanionClickThroughUrl(OblenoCompanionView companionView, String url) {
                overridden[0] = url;
                return true;
            }
        });
        // A listener that returns true receives the URL and takes the click over, so no activity
        // is started.
        view.performClick();
        assertEquals("http://www.obleno.com/vast-companion", overridden[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bannerIsClearedAtTheAdsEnd() throws Exception {
        playAdWithView("300", false, IMAGE_COMPANION_AD);
        waitUntil("the image", () -> shown(ImageView.class) != null);
        // 2500 ms runs past the 2 s ad, after which the view must have no children.
        pass(2500);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void bannerIsKeptAtTheAdsEndWhenAlwaysDisplayed() throws Exception {
        playAdWithView("300", true, IMAGE_COMPANION_AD);
        waitUntil("the image", () -> shown(ImageView.class) != null);
        ImageView banner = shown(ImageView.class);
        pass(2500);
        assertEquals(banner, shown(ImageView.class));
    }

    @Test
    public void fallbackRefreshesEndWhenTheCompanionsAreCleared() {
        initSdk();
        CompanionAdManager manager = new CompanionAdManager();
        manager.setRequestParameters(CompanionViewRequestParameters.createRequestParameters("300", "301", true));
        // The fallback refreshes every 200 ms, and calling handleStreamState(false) twice must
        // still leave one child, not two.
        manager.setFallbackRefreshMillis(200);
        view = new OblenoCompanionView(controller.get());
        controller.get().setContentView(view);
        manager.addCompanionView(view);
        manager.handleStreamState(false);
        manager.handleStreamState(false);
        pass(2300);
        assertEquals(1, view.getChildCount());

        manager.clearCompanions();
        // 600 ms covers three refresh periods, and none of them may add a child after
        // clearCompanions.
        pass(600);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void redirectsWhileThePageLoadsStayInTheViewAndLaterLinksOpen() throws Exception {
        playAdWithView("300", false, null);
        WebView page = render();
        // Before onPageFinished, URL changes count as part of the page's own load, so they stay in
        // the WebView and start nothing.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.obleno.com/redirected"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // After the page has finished, a link is taken over and opened as an activity with the
        // link as its data.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.obleno.com/landing"));
        assertEquals("http://www.obleno.com/landing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void companionRefusedInTheBackgroundIsRetriedByUrlOnceItsAdDataIsGone() throws Exception {
        playAdWithView("300", false, IMAGE_COMPANION_AD);
        waitUntil("the image", () -> shown(ImageView.class) != null);
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "8001";
        AdDataImpl data = AdDataImpl.fromAdResponse(requestAd(parameters));
        WeakReference<AdDataImpl> collected = new WeakReference<>(data);
        // The view gets the ad data while the activity is paused. The test then drops its
        // reference and calls System.gc up to 10 times until the weak reference clears.
        ActivityLifecycleTracker.getInstance().onActivityPaused(controller.get());
        view.load(data, null);
        data = null;
        for (int i = 0; i < 10 && collected.get() != null; i++) {
            System.gc();
        }
        // On resume the view must load the companion by its image URL in a WebView.
        ActivityLifecycleTracker.getInstance().onActivityResumed(controller.get());
        WebView page = render();
        assertEquals("http://cdn.obleno.com/vast-banner.png", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void malformedCompanionUrlStillGivesItsResult() {
        final int[] responseCode = new int[1];
        // The URL has no scheme, yet the callback must still be called, with response code -100.
        ContentDownloadTask.download("image/png", result -> responseCode[0] = result.getResponseCode(), "cdn.obleno.com/vast-banner.png");
        waitUntil("the result", () -> responseCode[0] != 0);
        assertEquals(-100, responseCode[0]);
    }
}
