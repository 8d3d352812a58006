/*
 * Sends SDK log events to two independent outputs: Android logcat, gated by a process-wide set of
 * enabled behaviors, and SdkMonitor reports, gated only by the monitor being enabled and the SDK
 * being initialized. Every log and exception overload ends in the seven-argument log and fills in
 * defaults such as Log.DEBUG priority or the UNCATEGORIZED category. The enabled set starts with
 * DEVELOPER_ERRORS alone and is guarded by synchronizing on the set itself. Monitor reports map
 * each behavior to a monitoring level and add installation, SDK and listener ids to the
 * attributes.
 */
package com.obleno.sdk.debug;

import android.util.Log;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.monitoring.SdkMonitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Logger {
    public static final String LOG_TAG_BASE = "OblenoSDK.";
    /**
     * Built on the first monitor report, not at class load.
     */
    private static volatile Map<LoggingBehavior, SdkMonitor.MonitoringLevel> levelByBehavior;

    private static final HashSet<LoggingBehavior> enabledBehaviors =
            new HashSet<>(Arrays.asList(LoggingBehavior.DEVELOPER_ERRORS));

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            enabledBehaviors.add(behavior);
        }
    }

    public static void clearLoggingBehaviors() {
        synchronized (enabledBehaviors) {
            enabledBehaviors.clear();
        }
    }

    public static void exception(
            LoggingBehavior behavior,
            String tag,
            Category category,
            Exception exception
    ) {
        exception(behavior, tag, null, category, exception);
    }

    /**
     * Reports at Log.ERROR with event id "error", recording the exception's class name and its
     * message, which may be null, as attributes.
     */
    public static void exception(
            LoggingBehavior behavior,
            String tag,
            String description,
            Category category,
            Exception exception
    ) {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put("type", exception.getClass().getName());
        attributeMap.put("message", exception.getMessage());

        log(behavior, Log.ERROR, tag, "error", category, description, attributeMap);
    }

    public static Set<LoggingBehavior> getLoggingBehaviors() {
        synchronized (enabledBehaviors) {
            // The copy is taken under the lock and wrapped read-only, so later changes to the
            // enabled set do not show in the returned set.
            return Collections.unmodifiableSet(new HashSet<LoggingBehavior>(enabledBehaviors));
        }
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            return enabledBehaviors.contains(behavior);
        }
    }

    public static void log(LoggingBehavior behavior, int priority, String tag, String info) {
        log(behavior, priority, tag, null, Category.UNCATEGORIZED, info, null);
    }

    /**
     * Logcat output depends on the enabled behaviors, but monitor reporting below does not, so a
     * disabled behavior can still be reported.
     */
    public static void log(LoggingBehavior behavior, int priority, String tag, String eventId, Category category, String message, Map<String, Object> eventAttributesMap) {
        if (isLoggingBehaviorEnabled(behavior)) {
            // The prefix is added only once. For example, "Player" becomes "OblenoSDK.Player",
            // and "OblenoSDK.Player" is left as it is. A null tag stays null.
            if (tag != null && !tag.startsWith(LOG_TAG_BASE)) {
                tag = LOG_TAG_BASE + tag;
            }

            // With a null or empty message the event id is printed instead; log(behavior, tag,
            // "start", category) prints "start".
            String logEntry = (message == null || message.isEmpty()) ? eventId : message;
            if (eventAttributesMap != null) {
                // The attributes are appended in Map.toString form, such as "msg :\n {k=v}".
                logEntry = logEntry + " :\n " + eventAttributesMap.toString();
            }
            android.util.Log.println(priority, tag, logEntry);

            // Developer errors will in addition dump a stack trace
            if (behavior == LoggingBehavior.DEVELOPER_ERRORS) {
                // Prints the current call stack to standard error without throwing.
                new Exception().printStackTrace();
            }
        }

        if (SdkMonitor.isEnabled() && OblenoSDK.isInitialized()) {

            // Concurrent first calls may each build an identical map; the volatile field publishes
            // whichever one is written last.
            if (levelByBehavior == null) {
                levelByBehavior = new HashMap<LoggingBehavior, SdkMonitor.MonitoringLevel>() {{
                    put(LoggingBehavior.DEVELOPER_ERRORS, SdkMonitor.MonitoringLevel.Error);
                    put(LoggingBehavior.ERRORS, SdkMonitor.MonitoringLevel.Error);
                    put(LoggingBehavior.NETWORK_REQUESTS, SdkMonitor.MonitoringLevel.Debug);
                    put(LoggingBehavior.INFORMATIONAL, SdkMonitor.MonitoringLevel.Verbose);
                }};
            }

            // Each of the four LoggingBehavior values has an entry, so level is set for every
            // behavior that exists now.
            final SdkMonitor.MonitoringLevel level = levelByBehavior.get(behavior);

            final String installationId = OblenoSDK.getInstallationID();

            // A map passed by the caller is filled in place, so the caller sees the added keys
            // afterwards.
            if (eventAttributesMap == null) {
                eventAttributesMap = new HashMap<>();
            }

            if (installationId != null) {
                eventAttributesMap.put("installationId", installationId);
            }
            // Uses the behavior's label, for example "obleno_sdk_errors" for ERRORS.
            eventAttributesMap.put("behavior", behavior.toString());
            eventAttributesMap.put("sdk.version", OblenoSDK.getInternalVersion());
            eventAttributesMap.put("listenerId", OblenoSDK.getListenerID());
            // Events without an id are reported as "log_event".
            eventAttributesMap.put("id", (eventId == null || eventId.isEmpty()) ? "log_event" : eventId);
            if (category != null)
                eventAttributesMap.put("category", category.toString());
            if (message != null && !message.isEmpty())
                eventAttributesMap.put("info", message);
            SdkMonitor.report(level, eventAttributesMap);
        }
    }

    public static void log(LoggingBehavior behavior, String tag, String content) {
        log(behavior, Log.DEBUG, tag, content);
    }

    public static void log(LoggingBehavior behavior, String tag, String eventId, Category category) {
        log(behavior, Log.DEBUG, tag, eventId, category, null, null);
    }

    public static void log(LoggingBehavior behavior, String tag, String eventId, Category category, String message) {
        log(behavior, Log.DEBUG, tag, eventId, category, message, null);
    }

    public static void log(LoggingBehavior behavior, String tag, String eventId, Category category, String message, Map<String, Object> attributesMap) {
        log(behavior, Log.DEBUG, tag, eventId, category, message, attributesMap);
    }

    public static void log(LoggingBehavior behavior, String tag, String eventId, Category category, Map<String, Object> eventAttributesMap) {
        log(behavior, Log.DEBUG, tag, eventId, category, null, eventAttributesMap);
    }

    public static void log(LoggingBehavior behavior, String tag, String eventId, Map<String, Object> attributesMap) {
        log(behavior, Log.DEBUG, tag, eventId, Category.UNCATEGORIZED, null, attributesMap);
    }

    /**
     * The second argument goes to the event id slot and the log tag is null, so the local line is
     * printed under a null tag.
     */
    public static void log(LoggingBehavior behavior, String tag, Map<String, Object> attributesMap) {
        log(behavior, Log.DEBUG, null, tag, Category.UNCATEGORIZED, null, attributesMap);
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (enabledBehaviors) {
            enabledBehaviors.remove(behavior);
        }
    }

    /**
     * Each label is sent as the "category" attribute of monitor reports.
     */
    public enum Category {
        APP_LIFE_CYCLE("app-life-cycle"),
        AUDIO_STREAM_ACCESS("audio-stream-access"),
        ZC_ACCESS("zc-access"),
        FETCHING_ADS("fetching-ads"),
        CB_ADS("CB_ads"),
        REPORTING_ADS("reporting-ads"),
        AD_BREAK_DETECTION("ad-break-detection"),
        UNCATEGORIZED("uncategorized");

        private String label;

        Category(String name) {
            label = name;
        }


        @Override
        public String toString() {
            return label;
        }
    }
}
