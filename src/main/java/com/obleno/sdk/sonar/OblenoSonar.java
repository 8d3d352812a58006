package com.obleno.sdk.sonar;

import android.content.Context;
import android.location.Location;

import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.ads.events.AdBreakManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.location.LocationHelper;
import com.obleno.sdk.sonar.device.SonarWorker;
import com.obleno.sdk.sonar.sensor.SensorCollector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sonar: rounds of sensor collection uploaded to the sonar service's /dynamic endpoint and device
 * snapshots polled to /polling, run by the worker while audio plays.
 */
public class OblenoSonar {
    private static final String logTag = OblenoSonar.class.getSimpleName();
    private static final OblenoSonar instance = new OblenoSonar();

    private Context context;
    private SonarWorker worker;
    private SonarConfig config;
    private boolean started;

    /**
     * Which of the sonar's uploads are on.
     */
    public class SonarConfig {
        public boolean profileEnabled;
        public boolean dynamicEnabled;
        public boolean poolingEnabled;
        public boolean trackingEnabled;
    }

    public static OblenoSonar sharedManager() {
        return instance;
    }

    /**
     * Sets the sonar up for a session, stopping the previous session's.
     */
    public synchronized void initialiseSonar(Context context, AdBreakManager adBreakManager, SonarConfig config) {
        onStop();
        this.context = context;
        this.config = config;
        worker = new SonarWorker(context);
        worker.setCollector(SensorCollector.create(context));
        worker.listenToAdBreaks(adBreakManager);
    }

    /**
     * Starts the enabled jobs; does nothing before initialiseSonar or while they run.
     */
    public synchronized void onStart() {
        if (worker != null && !started) {
            started = true;
            if (config.dynamicEnabled) {
                worker.startCollection();
            }
            if (config.poolingEnabled) {
                worker.startPolling();
            }
        }
    }

    public synchronized void onStop() {
        if (worker != null && started) {
            started = false;
            if (config.dynamicEnabled) {
                worker.stopCollection();
            }
            worker.stopPolling();
        }
    }

    /**
     * Returns the URL with the sonar flag appended, or null before initialiseSonar.
     */
    public String decorateURL(String url) {
        return worker == null ? null : url + "aw_0_1st.sonar=1&";
    }

    /**
     * Sends the URL the listener asked for to the sonar service's /train endpoint.
     */
    public void uploadTrainingDataAndSelfDeclaredURL(final String url) {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("url", url);
        data.put("idfa", OblenoSDK.getListenerID());
        data.put("clientVersion", OblenoSDK.getInternalVersion());
        try {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    uploadSonarJSON(InteractiveSource.getInstance().getSonarUrl() + "/train", new JSONObject(data));
                }
            });
        } catch (Exception e) {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "uploadTrainingData() exception=" + e.toString());
        }
    }

    /**
     * Adds the last known coordinates, when there are any.
     */
    public void addLocationInformation(HashMap<String, Object> data) {
        if (context != null && LocationHelper.hasLocationPermission(context)) {
            Location location = LocationHelper.getLastKnownLocation(context);
            if (location != null) {
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
            }
        }
    }

    /**
     * POSTs the JSON to the URL on the calling thread. Failures are only logged.
     */
    public static void uploadSonarJSON(String url, JSONObject json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(InteractiveSource.getInstance().getRequestTimeoutMs());
            connection.setReadTimeout(InteractiveSource.getInstance().getRequestTimeoutMs());
            OutputStream body = connection.getOutputStream();
            body.write(json.toString().getBytes("UTF-8"));
            body.close();
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "upload " + url + " response: " + connection.getResponseCode());
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "upload " + url + " failed: " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
