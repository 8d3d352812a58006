/*
 * Tests interactive ads end to end: a served SDK config picks the detector (native sensor,
 * streamed service or web page), an interactive VAST ad is played, and shakes are made by sending
 * accelerometer events through Robolectric. Detection is judged by the request to the "detected"
 * tracker. Each action is judged by the activity started, the download requested or its own
 * tracker request. startSdk must run before shake, because it creates and registers the
 * accelerometer that shake reports on, and sensorTime carries timestamps from one shake to the
 * next. Private SDK state is read through the field reflection helper.
 */
package com.obleno.sdk.interactiveAds;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.webkit.WebView;

import com.elvoria.gruvr.v11.GruvrTest;
import com.elvoria.gruvr.v11.host.GrDetectionServer;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.interactiveAds.detection.WebViewInteractiveAd;
import com.obleno.sdk.location.PlaybackMetricsSession;
import com.obleno.sdk.player.impl.MediaPlayerImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InteractiveAdsTest extends GruvrTest {
    /**
     * A browse action opening the offer URL, with a "started" tracker the tests wait for after the
     * activity starts.
     */
    private static final String BROWSE = "{\"id\":\"browse\",\"params\":{\"url\":\"http://www.obleno.com/offer\"},"
            + "\"trackingEvents\":[{\"started\":\"http://track.obleno.com/i/browse-started\"}]}";
    /**
     * Set by startSdk; shake sends its readings from this sensor, so it is null until startSdk
     * runs.
     */
    private Sensor accelerometer;
    /**
     * Sensor timestamp in nanoseconds; each reading adds 50 ms, and the value carries over between
     * shake calls so timestamps keep rising within a test.
     */
    private long sensorTime = 1000000000L;

    /**
     * The ad lasts 00:00:03, which is why detectorStopsAtTheAdsEnd waits 3500 ms and expects no
     * detection afterwards.
     */
    private static String interactiveVast(String action) {
        String events = "{\"events\":[{\"method\":{\"id\":\"shake\",\"trackingEvents\":[{\"detected\":\"http://track.obleno.com/i/detected\"}]},"
                + "\"actionType\":" + action + "}]}";
        return "<VAST version=\"2.0\"><Ad><InLine><AdSystem>T</AdSystem><Impression><![CDATA[http://track.obleno.com/i/impression]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:03</Duration><AdParameters><![CDATA[" + events + "]]></AdParameters>"
                + "<MediaFiles><MediaFile type=\"audio/mpeg\"><![CDATA[http://cdn.obleno.com/i.mp3]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** Starts the SDK with the detector configured and an accelerometer on the device. */
    private void startSdk(String detector, String settings) {
        // The interactive-detector element chooses the detector by name; settings adds more
        // elements to the same config.
        server.serve("/sdk/com.elvoria.gruvr.v11.xml", "text/xml", "<config><interactive-detector>" + detector + "</interactive-detector>" + settings + "</config>");
        initSdk();
        // Waits until the SDK reports the configured detector, matched by enum name, so the ad
        // below is played with that detector.
        waitUntil("the detector setting", () -> InteractiveSource.getInstance().getDetectorType().name().equals(detector));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    /** A client-side ad with one shake event and the action, started as a player starts it. */
    private void playInteractiveAd(String detector, String settings, String action) {
        startSdk(detector, settings);
        server.serve("/www/delivery/swfIndex.php", "text/xml", interactiveVast(action));
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "9001";
        // Starting the ad as a player would is what starts its detectors, once the response to the
        // request has come back.
        OblenoSDK.onStartPlayingAd(requestAd(parameters));
    }

    /** Half a second of accelerometer readings of the force along x. */
    private void shake(float force) {
        // Ten readings 50 ms apart cover half a second, with the force on x only and 0 on y and z.
        for (int i = 0; i < 10; i++) {
            sensorTime += 50000000L;
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{force, 0, 0}).setTimestamp(sensorTime).build());
        }
        // Gives the detector and its trackers 300 ms to react before the caller checks requests.
        pass(300);
    }

    private void waitForDetection() {
        waitUntil("the detected tracker", () -> !requests("/i/detected").isEmpty());
    }

    private Intent startedActivity() {
        // peek does not consume the intent; the get below consumes it, so each started activity is
        // returned once.
        waitUntil("an activity started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void resolves(Intent intent) {
        // Gives the package manager a handler activity for the intent, so intents like it resolve;
        // the call and email tests register one before playing the ad.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The URI of the one download requested from the DownloadManager. */
    private static Uri downloadRequested() {
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The count must be exactly 1; the unbounded scan over ids below only ends because that
        // one request exists.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        for (long id = 0; ; id++) {
            if (shadowOf(downloads).getRequest(id) != null) {
                return shadowOf(shadowOf(downloads).getRequest(id)).getUri();
            }
        }
    }

    /**
     * Reads a field declared on type, even a private one, through reflection; pass a null owner
     * for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void nativeDetectorTakesAShakeButNotGentleMovement() {
        playInteractiveAd("NATIVE", "", BROWSE);
        // A force of 9.8 stays below the threshold checked in the next test, so no detected
        // tracker is sent.
        shake(9.8f);
        assertTrue(requests("/i/detected").isEmpty());
        shake(20);
        waitForDetection();
        Intent browse = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.obleno.com/offer", browse.getDataString());
        waitUntil("the action tracker", () -> !requests("/i/browse-started").isEmpty());
    }

    @Test
    public void shakeIsAForceOverFifteen() {
        playInteractiveAd("NATIVE", "", BROWSE);
        // 15 is not detected but 15.1 is, so the force must be strictly above 15.
        shake(15);
        assertTrue(requests("/i/detected").isEmpty());
        shake(15.1f);
        waitForDetection();
    }

    @Test
    public void grServiceDetectsTheStreamedShake() throws Exception {
        GrDetectionServer grService = new GrDetectionServer();
        grService.start();
        try {
            // The detector posts readings to the local GrDetectionServer every 100 ms, and it is
            // that server that reports the shake.
            playInteractiveAd("GR_SERVICE", "<interactive-gr-service-url>" + grService.getUrl() + "</interactive-gr-service-url>"
                    + "<interactive-upload-interval-ms>100</interactive-upload-interval-ms>", BROWSE);
            // Leaves 500 ms for the streaming to start before the shake is sent.
            pass(500);
            shake(20);
            waitForDetection();
            assertEquals("http://www.obleno.com/offer", startedActivity().getDataString());
        } finally {
            // Stops the local server even when an assertion fails, so it does not outlast the
            // test.
            grService.stop();
        }
    }

    @Test
    public void javascriptDetectorsPageSignalsTheShake() throws Exception {
        playInteractiveAd("JAVASCRIPT", "", BROWSE);
        // pass(0) lets work already posted run, so the detector's web page has been created and
        // loaded before its fields are read.
        pass(0);
        // Follows private fields: the static OblenoSDK.instance, its interactiveAdsManager
        // declared on PlaybackMetricsSession, then the handler's detectors list, whose first entry
        // is the web-view detector.
        Object handler = field(field(null, OblenoSDK.class, "instance"), PlaybackMetricsSession.class, "interactiveAdsManager");
        WebViewInteractiveAd detector = (WebViewInteractiveAd) ((List<?>) field(handler, InteractiveAdsHandler.class, "detectors")).get(0);
        WebView page = (WebView) field(detector, WebViewInteractiveAd.class, "webView");
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://cdn.obleno.com/interactive/detector.html", url);
        // Checks that the loaded detector page is served with status 200 by the test server.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://shakeDetected"));
        waitForDetection();
        // After detection the page is told to stop by loading javascript:stopDetecting().
        assertEquals("javascript:stopDetecting()", shadowOf(page).getLastLoadedUrl());
        detector.stop();
    }

    @Test
    public void aNewAdsDetectorsOutliveTheEarlierAdsEnd() {
        playInteractiveAd("NATIVE", "", BROWSE);
        // The first ad lasts 3 s; the second starts 2000 ms in, and the shake comes 3500 ms after
        // the first ad began, past its end. Detection still happening means the first ad ending
        // did not stop the second ad's detectors.
        pass(2000);
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "9002";
        OblenoSDK.onStartPlayingAd(requestAd(parameters));
        pass(1500);
        shake(20);
        waitForDetection();
    }

    @Test
    public void detectorStopsAtTheAdsEnd() {
        playInteractiveAd("NATIVE", "", BROWSE);
        // 3500 ms is past the 3 s ad, so the shake after it must not be detected.
        pass(3500);
        shake(20);
        pass(500);
        assertTrue(requests("/i/detected").isEmpty());
    }

    @Test
    public void serverSideAdOfTheStreamBecomesInteractive() throws Exception {
        startSdk("NATIVE", "");
        server.serve("/vast/interactive.xml", "text/xml", interactiveVast(BROWSE));
        // The context is Base64 of "c=1^|i:" followed by the Base64 of the interactive VAST URL;
        // the stream metadata carries it so the SDK fetches that ad.
        String interactiveId = Base64.getEncoder().encodeToString("http://ads.obleno.com/vast/interactive.xml".getBytes());
        String context = Base64.getEncoder().encodeToString(("c=1^|i:" + interactiveId).getBytes());
        OblenoPlaybackSessionConfiguration configuration = new OblenoPlaybackSessionConfiguration();
        // Both callbacks are left empty; the test only watches the server requests and the started
        // activity.
        configuration.listener = new com.obleno.sdk.MetadataConnectionListener() {
            @Override
            public void onMetadata(List<com.obleno.sdk.MetadataItem> metadataItems) {
            }

            @Override
            public void onReceivedDetailsInfo(java.util.Map<String, String> detailsInfo) {
            }
        };
        MediaPlayerImpl player = new MediaPlayerImpl(controller.get());
        // The context is URL-encoded because Base64 can contain +, / and =, which would otherwise
        // change the query string.
        player.playAISURL("http://live.obleno.com/stream/gruvr.mp3?ad=3000&adId=i1&ctx=" + URLEncoder.encode(context, "UTF-8"), configuration);
        // The fetch of the served VAST shows the server-side ad was turned into an interactive
        // one; the shake is then sent.
        waitUntil("the interactive ad", () -> !requests("/vast/interactive.xml").isEmpty());
        pass(300);
        shake(20);
        waitForDetection();
        assertEquals("http://www.obleno.com/offer", startedActivity().getDataString());
        player.stop();
    }

    @Test
    public void callActionDialsTheNumber() {
        // Registers a dialer for tel:5551234 so the call action's intent resolves.
        resolves(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")));
        playInteractiveAd("NATIVE", "", "{\"id\":\"call\",\"params\":{\"number\":\"5551234\"},\"trackingEvents\":[{\"dialled\":\"http://track.obleno.com/i/dialled\"}]}");
        shake(20);
        Intent dial = startedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        waitUntil("the action tracker", () -> !requests("/i/dialled").isEmpty());
    }

    @Test
    public void dialledCallWithStateTrackingCompletes() throws Exception {
        resolves(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234")));
        // Grants READ_PHONE_STATE and sets the SIM ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        playInteractiveAd("NATIVE", "", "{\"id\":\"call\",\"params\":{\"number\":\"5551234\"},\"trackingEvents\":[{\"started\":\"http://track.obleno.com/i/call-started\"}]}");
        shake(20);
        assertEquals(Intent.ACTION_DIAL, startedActivity().getAction());
        Object handler = field(field(null, OblenoSDK.class, "instance"), PlaybackMetricsSession.class, "interactiveAdsManager");
        // Once the dial activity has started, the handler's private actions list is expected to be
        // empty.
        assertTrue(((List<?>) field(handler, InteractiveAdsHandler.class, "actions")).isEmpty());
    }

    @Test
    public void sendEmailActionPresentsTheMail() {
        // Registers a handler for mailto: so the email action's intent resolves.
        resolves(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        playInteractiveAd("NATIVE", "", "{\"id\":\"sendEmail\",\"params\":{\"email\":\"offers@obleno.com\",\"subject\":\"Offer\"},"
                + "\"trackingEvents\":[{\"presented\":\"http://track.obleno.com/i/presented\"}]}");
        shake(20);
        Intent mail = startedActivity();
        assertEquals("mailto:", mail.getDataString());
        // The address is passed as the first entry of the EXTRA_EMAIL string array, and the
        // subject as EXTRA_SUBJECT.
        assertEquals("offers@obleno.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        waitUntil("the action tracker", () -> !requests("/i/presented").isEmpty());
    }

    @Test
    public void navigateActionShowsThePlace() {
        playInteractiveAd("NATIVE", "", "{\"id\":\"navigate\",\"params\":{\"latitude\":\"52.37\",\"longitude\":\"4.89\",\"label\":\"Store\"},"
                + "\"trackingEvents\":[{\"started\":\"http://track.obleno.com/i/navigate-started\"}]}");
        shake(20);
        // The location is built as geo:0,0?q=latitude,longitude (label), e.g. 52.37,4.89 with
        // label Store.
        assertEquals("geo:0,0?q=52.37,4.89 (Store)", startedActivity().getDataString());
        waitUntil("the action tracker", () -> !requests("/i/navigate-started").isEmpty());
    }

    @Test
    public void downloadImageActionRequestsTheImage() {
        playInteractiveAd("NATIVE", "", "{\"id\":\"downloadImageFile\",\"params\":{\"imageURL\":\"http://cdn.obleno.com/coupon.png\"},"
                + "\"trackingEvents\":[{\"started\":\"http://track.obleno.com/i/download-started\"}]}");
        shake(20);
        waitUntil("the action tracker", () -> !requests("/i/download-started").isEmpty());
        // The image is fetched through the system DownloadManager; no activity is started for it.
        assertEquals(Uri.parse("http://cdn.obleno.com/coupon.png"), downloadRequested());
    }

    @Test
    public void passNobodyOpensFallsBackToItsImage() {
        // No activity is registered for the pass MIME type, so the pass cannot be opened and the
        // action takes its fallback path.
        playInteractiveAd("NATIVE", "", "{\"id\":\"downloadPassFile\",\"params\":{\"passFileURL\":\"http://cdn.obleno.com/coupon.pkpass\","
                + "\"passMimeType\":\"application/vnd.apple.pkpass\",\"fallbackImageURL\":\"http://cdn.obleno.com/coupon.png\"},"
                + "\"trackingEvents\":[{\"fallback\":\"http://track.obleno.com/i/fallback\"}]}");
        shake(20);
        waitUntil("the fallback tracker", () -> !requests("/i/fallback").isEmpty());
        assertEquals(Uri.parse("http://cdn.obleno.com/coupon.png"), downloadRequested());
        // The fallback downloads the image, sends the fallback tracker, and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void gzippedContextIsDecodedWhole() throws Exception {
        // é is two bytes in UTF-8, so the test checks that multi-byte characters come back intact
        // after decompression.
        String text = "station=aaaaaaaaaaaaaaaaaaaaaaaé^|i:x";
        java.io.ByteArrayOutputStream gzip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gzip)) {
            out.write(text.getBytes("UTF-8"));
        }
        // The gzip bytes are Base64-encoded twice; decodeBase64 is given "gzip_" plus that string
        // and must return the original text.
        String encoded = Base64.getEncoder().encodeToString(Base64.getEncoder().encode(gzip.toByteArray()));
        assertEquals(text, com.obleno.sdk.util.Utils.decodeBase64("gzip_" + encoded));
    }
}
