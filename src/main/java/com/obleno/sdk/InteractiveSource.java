/*
 * Keeps the SDK's settings in one process-wide singleton: a concurrent map of string values keyed
 * by setting name, plus three parsed blocks held in volatile fields. loadConfigFile downloads the
 * XML on its own thread, and apply copies its leaf elements into the map and replaces whichever
 * blocks the file contains. init puts everything back to the defaults. Every getter reads through
 * get, so a missing key or an unparseable number yields the default written in that getter. Values
 * can therefore be read at any time and from any thread, before or after a load.
 */
package com.obleno.sdk;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.types.MethodType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensor.InteractionDetection;
import com.obleno.sdk.sensor.SensorInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SDK's settings. Every setting has a default, usable before init; a config file loaded from
 * the config server overrides them. The file is XML: each child element of the root whose name is
 * a setting key holds its value (e.g. &lt;sonar-enabled&gt;true&lt;/sonar-enabled&gt;), and the
 * blocks sdk-monitoring, sdk-ad-interactions and sdk-sonar-sensors configure monitoring, the
 * interaction detectors and the sonar's sensors.
 */
public class InteractiveSource {
    private static final String logTag = InteractiveSource.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * one settings map.
     */
    private static final InteractiveSource instance = new InteractiveSource();
    private static final String CONFIG_URL = "http://config.obleno.com/sdk/";

    public interface ConfigListener {
        void onSuccess();

        void onError(Exception exception);
    }

    /**
     * Where interactions are detected: a web page's script, the device's sensors, or the GR
     * detection service fed with sensor readings.
     */
    public enum DetectorType {
        JAVASCRIPT,
        NATIVE,
        GR_SERVICE
    }

    /**
     * Concurrent because apply writes it on the config thread while getters read it from other
     * threads; each value is the trimmed text of one leaf element.
     */
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Null until a file with an sdk-monitoring block has been applied, and null again after init.
     */
    private volatile NodeList monitoringConfig;
    /**
     * Both lists are replaced whole, never changed in place, so a reader on another thread sees
     * either the old list or the new one.
     */
    private volatile List<InteractionDetection> detections = InteractionDetection.defaultInteractions();
    private volatile List<SensorInfo> sonarSensors = SensorInfo.defaultSensors();

    public static InteractiveSource getInstance() {
        return instance;
    }

    /**
     * Goes back to the defaults, dropping the settings of an earlier config file.
     */
    public void init(Context context) {
        // Needed because apply only adds and overwrites keys; without the clear, a key dropped
        // from a newer file would keep its old value.
        settings.clear();
        monitoringConfig = null;
        detections = InteractionDetection.defaultInteractions();
        sonarSensors = SensorInfo.defaultSensors();
    }

    /**
     * Downloads the config file from the config server on a thread of its own and applies it. The
     * listener is called on that thread; on an error the settings stay as they were.
     */
    public void loadConfigFile(final String fileName, final ConfigListener listener) {
        // Each call starts a new thread, so overlapping loads write into the same map and the last
        // to finish wins for the keys they share.
        new Thread("OblenoConfig") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(CONFIG_URL + fileName).openConnection();
                    // Both timeouts come from the settings already in force, so an earlier file's
                    // request-timeout-ms applies to this download; with no setting they are 10000
                    // ms.
                    connection.setConnectTimeout(getRequestTimeoutMs());
                    connection.setReadTimeout(getRequestTimeoutMs());
                    // Any status other than 200 becomes an IOException, so it takes the same error
                    // path as a network or parse failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("Config file " + fileName + ": HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    // Parsing completes before apply runs, so a malformed file throws here before
                    // any setting changes.
                    apply(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
                    in.close();
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "loadConfigFile failed: " + e.toString());
                    // onError and the return sit inside the catch, so onSuccess is reached only
                    // when download and apply both finished without an exception, after the
                    // connection has been disconnected.
                    listener.onError(e);
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                listener.onSuccess();
            }
        }.start();
    }

    private void apply(Document document) {
        // Only direct children of the root that contain no child elements become settings. For
        // example, <sonar-enabled>true</sonar-enabled> stores "true", while a block with children
        // is skipped here and handled below. The ELEMENT_NODE check drops whitespace text nodes.
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getElementsByTagName("*").getLength() == 0) {
                // Trimmed so whitespace around a value in the file does not break the boolean and
                // number parsing.
                settings.put(child.getNodeName(), child.getTextContent().trim());
            }
        }
        // getElementsByTagName searches the whole document, at any depth. A block replaces the
        // current value only when the file has it, so a file without that block keeps the defaults
        // or an earlier file's value.
        if (document.getElementsByTagName("sdk-monitoring").getLength() > 0) {
            monitoringConfig = document.getElementsByTagName("sdk-monitoring");
        }
        if (document.getElementsByTagName("sdk-ad-interactions").getLength() > 0) {
            detections = InteractionDetection.parseInteractions(document.getElementsByTagName("sdk-ad-interactions"));
        }
        if (document.getElementsByTagName("sdk-sonar-sensors").getLength() > 0) {
            sonarSensors = SensorInfo.parseList(document.getElementsByTagName("sdk-sonar-sensors"));
        }
    }

    private String get(String key, String defaultValue) {
        String value = settings.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Boolean.parseBoolean is true only for "true", in any case; any other text, such as "yes" or
     * "1", reads as false rather than as the default.
     */
    private boolean flag(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    /**
     * A value that is not a whole number, such as "5s" or "1.5", throws NumberFormatException and
     * falls back to the default.
     */
    private long number(String key, long defaultValue) {
        try {
            return Long.parseLong(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public DetectorType getDetectorType() {
        try {
            // Uppercased first, so "gr_service" matches GR_SERVICE; an unknown name gives NATIVE,
            // the same as having no setting.
            return DetectorType.valueOf(get("interactive-detector", "NATIVE").toUpperCase());
        } catch (IllegalArgumentException e) {
            return DetectorType.NATIVE;
        }
    }

    /**
     * The configured detection of the method, else its default.
     */
    public InteractionDetection getDetection(MethodType methodType) {
        // The configured list is searched first and then the defaults, so a file that configures
        // only some methods still gets defaults for the others; a type found in neither list falls
        // back to the first default detection.
        for (InteractionDetection detection : detections) {
            if (detection.getType() == methodType) {
                return detection;
            }
        }
        for (InteractionDetection detection : InteractionDetection.defaultInteractions()) {
            if (detection.getType() == methodType) {
                return detection;
            }
        }
        return InteractionDetection.defaultInteractions().get(0);
    }

    public NodeList getMonitoringConfig() {
        return monitoringConfig;
    }

    public List<SensorInfo> getSonarSensors() {
        return sonarSensors;
    }

    public boolean isInteractiveEnabled() {
        return flag("interactive-enabled", true);
    }

    public String getJavascriptUrl() {
        return get("interactive-javascript-url", "http://cdn.obleno.com/interactive/detector.html");
    }

    public String getGrServiceUrl() {
        return get("interactive-gr-service-url", "ws://gr.obleno.com/detect");
    }

    /**
     * Milliseconds between two batches of sensor readings sent to the GR service.
     */
    public int getUploadIntervalMs() {
        // number returns a long that is narrowed to int here; with no setting the result is 1000,
        // one batch a second.
        return (int) number("interactive-upload-interval-ms", 1000);
    }

    public boolean isSonarEnabled() {
        return flag("sonar-enabled", false);
    }

    public boolean isProfileEnabled() {
        return flag("sonar-profile-enabled", false);
    }

    public boolean isTrackingEnabled() {
        return flag("sonar-tracking-enabled", false);
    }

    public boolean isTrainingEnabled() {
        return flag("sonar-training-enabled", false);
    }

    public String getSonarUrl() {
        return get("sonar-url", "http://sonar.obleno.com/v1");
    }

    /**
     * Milliseconds between two sensor collection rounds; 0 turns them off.
     */
    public long getDynamicInterval() {
        // With no setting, 300000 ms gives one round every five minutes, each lasting the 10000 ms
        // of getDynamicDuration.
        return number("sonar-dynamic-interval-ms", 300000);
    }

    /**
     * Milliseconds a sensor collection round lasts.
     */
    public long getDynamicDuration() {
        return number("sonar-dynamic-duration-ms", 10000);
    }

    /**
     * Milliseconds between two uploads of the readings of a round.
     */
    public long getSonarUploadInterval() {
        return number("sonar-upload-interval-ms", 5000);
    }

    /**
     * Milliseconds between two device polls; 0 turns them off.
     */
    public long getPoolingInterval() {
        return number("sonar-polling-interval-ms", 60000);
    }

    /**
     * Milliseconds between two device polls during an ad break.
     */
    public long getAdPoolingInterval() {
        return number("sonar-ad-polling-interval-ms", 10000);
    }

    public boolean isLocationEnabled() {
        return flag("location-enabled", true);
    }

    /**
     * The longest time between two location fixes, in milliseconds.
     */
    public long getLocationMaxInterval() {
        return number("location-max-interval-ms", 300000);
    }

    public int getCoordinateDecimals() {
        return (int) number("location-coordinate-decimals", 4);
    }

    public boolean isMetricsEnabled() {
        return flag("metrics-enabled", true);
    }

    public String getMetricsUrl() {
        return get("metrics-url", "http://metrics.obleno.com/listen");
    }

    public boolean isDfpEnabled() {
        return flag("dfp-enabled", false);
    }

    /**
     * How many ads deep wrappers are followed.
     */
    public int getCompositeDepthLimit() {
        return (int) number("composite-depth-limit", 5);
    }

    public int getCompanionTimeout() {
        return (int) number("companion-timeout-ms", 5000);
    }

    public int getFallbackRefreshMillis() {
        return (int) number("companion-fallback-refresh-ms", 30000);
    }

    /**
     * loadConfigFile also uses this for its own connect and read timeouts.
     */
    public int getRequestTimeoutMs() {
        return (int) number("request-timeout-ms", 10000);
    }

    public long getMaxImpressionQueueBytes() {
        return number("impression-queue-max-bytes", 100000);
    }

    public int getImpressionExpiryHours() {
        return (int) number("impression-expiry-hours", 24);
    }

    public long getHostRetryThresholdMs() {
        return number("impression-host-retry-threshold-ms", 60000);
    }

    public long getMaxRetryDelayMs() {
        return number("impression-max-retry-delay-ms", 300000);
    }
}
