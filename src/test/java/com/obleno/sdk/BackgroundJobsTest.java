/*
 * Exercises the SDK's background work that the config file switches on. This covers sonar rounds
 * and device polls posted to the sonar host, the location reading and status parameter added by
 * decorateURL, error monitoring into Amazon Mobile Analytics, and logcat output by logging
 * behavior. Each test serves its settings and starts the SDK through startSdk while music is
 * reported active. It then plays a stream, requests an ad or logs a message before reading the
 * server's log, the decorated URL or the recorded events. Sonar is stopped after every test.
 */
package com.obleno.sdk;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elvoria.gruvr.v11.GruvrTest;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sonar.OblenoSonar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sonar, location, monitoring and logging, set up by the SDK's config file.
 */
public class BackgroundJobsTest extends GruvrTest {
    private static final String STREAM = "http://live.obleno.com/stream/gruvr.mp3?station=gruvr";

    /** Starts the SDK with the config file's settings, as the app does, while music plays. */
    private void startSdk(String settings, OblenoSDKConfig config) {
        server.serve("/sdk/com.elvoria.gruvr.v11.xml", "text/xml", "<sdk-config>" + settings + "</sdk-config>");
        // The audio shadow reports music as active before init, so the SDK sees it from the start.
        shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        OblenoSDK.init(controller.get().getApplication(), "install-1", "player-1", OblenoSDKServer.createHTTPServer(AD_SERVER), config);
        // Metrics parameters are set right after init, ahead of any play call.
        OblenoSDK.setMetricsRequestParameters(new MetricsRequestParameters());
        // Waits for the config file request and then 300 ms more, so the settings are applied
        // before the test goes on.
        waitUntil("the config file", () -> !requests("/sdk/").isEmpty());
        pass(300);
    }

    @After
    public void stopSonar() {
        OblenoSonar.sharedManager().onStop();
    }

    @Test
    public void sonarRoundUploadsTheSensorReadings() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        // The settings ask for a dynamic round every 60000 ms lasting 1000 ms, and a polling
        // interval of 0 turns device polls off.
        startSdk("<sonar-enabled>true</sonar-enabled><sonar-dynamic-interval-ms>60000</sonar-dynamic-interval-ms>"
                + "<sonar-dynamic-duration-ms>1000</sonar-dynamic-duration-ms><sonar-polling-interval-ms>0</sonar-polling-interval-ms>", new OblenoSDKConfig());
        OblenoSDK.onPlay(STREAM);
        pass(300);
        // The loop sends 120 accelerometer readings 1 ms apart, since the timestamps are in
        // nanoseconds. Value index 1 is 9.5, which the upload shows as "1":9.5.
        for (int i = 0; i < 120; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0.5f, 9.5f, 0.25f}).setTimestamp(1000000L * i).build());
        }
        waitUntil("the round's upload", () -> !requests("http://sonar.obleno.com/v1/dynamic").isEmpty());
        String upload = requests("/v1/dynamic").get(0);
        assertTrue(upload, upload.startsWith("POST http://sonar.obleno.com/v1/dynamic {"));
        assertTrue(upload, upload.contains("\"accelerometer\":[{") && upload.contains("\"1\":9.5,"));
        // The upload must identify the device by the SDK's listener ID under idfa and must state
        // the client version.
        assertTrue(upload, upload.contains("\"idfa\":\"" + OblenoSDK.getListenerID() + "\"") && upload.contains("\"clientVersion\":\"5.4.6\""));
        // Once sonar has run, decorated stream URLs carry the sonar flag and end with the status
        // parameter.
        assertTrue(OblenoSDK.decorateURL(STREAM).contains("&aw_0_1st.sonar=1&"));
        assertTrue(OblenoSDK.decorateURL(STREAM).endsWith("&aw_0_1st.suppstatus=LOC_NOI-SON_OK"));
        OblenoSDK.onStop();
    }

    @Test
    public void sonarPollsTheDeviceWithTheAdBreakDuringOne() {
        // Here a dynamic interval of 0 turns rounds off, and the device is polled every 500 ms.
        startSdk("<sonar-enabled>true</sonar-enabled><sonar-dynamic-interval-ms>0</sonar-dynamic-interval-ms>"
                + "<sonar-polling-interval-ms>500</sonar-polling-interval-ms>", new OblenoSDKConfig());
        OblenoSDK.onPlay(STREAM);
        waitUntil("a device poll", () -> !requests("/v1/polling").isEmpty());
        assertTrue(requests("/v1/polling").get(0).contains("\"powerInfos\":[{"));
        // Outside an ad break a poll carries power data but no ad data.
        assertFalse(requests("/v1/polling").get(0).contains("adInfos"));

        AdRequestParameters parameters = new AdRequestParameters();
        parameters.zoneId = "6001";
        // Starting a 15 s ad makes the next poll include adInfos with the duration in
        // milliseconds, 15000.
        OblenoSDK.onStartPlayingAd(requestAd(parameters));
        waitUntil("the ad break's poll", () -> !requests("\"adInfos\":{").isEmpty());
        assertTrue(requests("\"adInfos\":{").get(0).contains("\"adDuration\":15000"));
        OblenoSDK.onStop();
    }

    @Test
    public void disabledSonarSendsNothing() {
        startSdk("", new OblenoSDKConfig());
        OblenoSDK.onPlay(STREAM);
        pass(1000);
        // With an empty config sonar stays off, and no request reaches the sonar host even after a
        // second of play.
        assertTrue(OblenoSDK.decorateURL(STREAM).endsWith("aw_0_1st.suppstatus=LOC_NOI-SON_NOI"));
        assertTrue(requests("sonar.obleno.com").isEmpty());
        OblenoSDK.onStop();
    }

    /**
     * Gives the location shadow an enabled GPS provider with a current last known location, and
     * returns a config that asks for location every interval ms.
     */
    private OblenoSDKConfig locating(long interval) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.370216);
        fix.setLongitude(4.895168);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        OblenoSDKConfig config = new OblenoSDKConfig();
        config.locationParameters = new OblenoSDKConfig.LocationParameters(interval, new Criteria());
        return config;
    }

    @Test
    public void locationFixGoesIntoDecoratedUrlsWhenPermitted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startSdk("", locating(60000));
        // The coordinates are rounded to four decimals, not cut, so 4.895168 is sent as 4.8952.
        assertTrue(OblenoSDK.decorateURL(STREAM).contains("&aw_0_1st.gpslat=52.3702&aw_0_1st.gpslong=4.8952&"));
        assertTrue(OblenoSDK.decorateURL(STREAM).endsWith("aw_0_1st.suppstatus=LOC_OK-SON_NOI"));
    }

    @Test
    public void locationWithoutPermissionOrIntervalIsNotSent() {
        // Without the fine-location permission no coordinates are added, and the status ends
        // differently.
        startSdk("", locating(60000));
        assertTrue(OblenoSDK.decorateURL(STREAM).endsWith("aw_0_1st.suppstatus=LOC_NOE-SON_NOI"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An interval of 0 turns location off even with the permission, so no coordinates are
        // added.
        startSdk("", locating(0));
        assertFalse(OblenoSDK.decorateURL(STREAM).contains("gpslat"));
        assertTrue(OblenoSDK.decorateURL(STREAM).endsWith("aw_0_1st.suppstatus=LOC_NOI-SON_NOI"));
    }

    private List<AnalyticsEvent> recorded(String eventType) {
        List<AnalyticsEvent> found = new ArrayList<>();
        MobileAnalyticsManager analytics = MobileAnalyticsManager.getInstance("gruvr-test");
        // A null manager for the app ID counts as no recorded events.
        for (AnalyticsEvent event : analytics == null ? new ArrayList<AnalyticsEvent>() : analytics.getEventClient().getAllEvents()) {
            if (event.getEventType().equals(eventType)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Builds the monitoring settings at the given level, with the Amazon Mobile Analytics service
     * under app ID gruvr-test and only the fetching-ads category.
     */
    private static String monitoring(int level) {
        return "<sdk-monitoring><sdk-monitoring-level>" + level + "</sdk-monitoring-level><sdk-monitoring-services>"
                + "<sdk-monitoring-service name=\"Amazon-Mobile-Analytics\"><app-id>gruvr-test</app-id><identity-pool-id>us-east-1:pool</identity-pool-id>"
                + "</sdk-monitoring-service></sdk-monitoring-services><sdk-monitoring-categories><category>fetching-ads</category>"
                + "</sdk-monitoring-categories></sdk-monitoring>";
    }

    @Test
    public void loggedErrorsAreMonitoredAtTheConfiguredLevel() {
        // At level 0 a logged error is not recorded, while at level 1 the same call records one
        // event with the message, category, behavior and installation ID as attributes.
        startSdk(monitoring(0), new OblenoSDKConfig());
        Logger.log(LoggingBehavior.ERRORS, "Test", "monitored_error", Logger.Category.FETCHING_ADS, "no ad for the zone");
        assertTrue(recorded("monitored_error").isEmpty());

        startSdk(monitoring(1), new OblenoSDKConfig());
        Logger.log(LoggingBehavior.ERRORS, "Test", "monitored_error", Logger.Category.FETCHING_ADS, "no ad for the zone");
        assertEquals(1, recorded("monitored_error").size());
        AnalyticsEvent event = recorded("monitored_error").get(0);
        assertEquals("no ad for the zone", event.getAttribute("info"));
        assertEquals("fetching-ads", event.getAttribute("category"));
        assertEquals("obleno_sdk_errors", event.getAttribute("behavior"));
        assertEquals("install-1", event.getAttribute("installationId"));
    }

    @Test
    public void errorsReachLogcatButInformationDoesNot() {
        // Only ERRORS is switched on, so the informational line is filtered out, and the logcat
        // tag is the given tag prefixed with OblenoSDK.
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);
        Logger.log(LoggingBehavior.ERRORS, "LogTest", "an error");
        Logger.log(LoggingBehavior.INFORMATIONAL, "LogTest", "some information");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OblenoSDK.LogTest")) {
            logged.add(item.msg);
        }
        assertEquals(java.util.Collections.singletonList("an error"), logged);
    }
}
