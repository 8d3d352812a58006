/*
 * Sends monitoring events to Amazon Mobile Analytics. The nested factory reads app-id,
 * identity-pool-id and an optional allows-wan-delivery flag from an XML node. The constructor then
 * builds the analytics manager in the US East 1 region with Cognito credentials and registers
 * activity callbacks. Those callbacks resume the analytics session on each activity resume, and
 * pause it and submit recorded events on each pause. send turns an attribute map into one
 * analytics event. If setup fails, the manager stays null and send does nothing.
 */
package com.obleno.sdk.monitoring.amazon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obleno.sdk.monitoring.sender.EventSender;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsConfig;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.regions.Regions;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AmazonAnalyticsSender implements EventSender {

    /**
     * Stays null when creation failed; every use checks for null first.
     */
    private MobileAnalyticsManager analyticsManager;
    /**
     * Map key whose value names the event; it is left out of the event's attributes.
     */
    private final String idKey = "id";
    /**
     * Only the resumed and paused callbacks act; the rest are empty.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (null != analyticsManager) {
                analyticsManager.getSessionClient().resumeSession();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (analyticsManager != null) {
                analyticsManager.getSessionClient().pauseSession();
                // Pushes the recorded events each time an activity pauses, so events sent while
                // the app runs are flushed when it leaves an activity.
                analyticsManager.getEventClient().submitEvents();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    };


    public AmazonAnalyticsSender(Application application, String appId, String poolId, boolean allowsWanDelivery) {
        try {
            // Any Throwable is swallowed, and the callbacks are registered only when this call
            // returns without throwing.
            analyticsManager = MobileAnalyticsManager.getOrCreateInstance(
                    application.getApplicationContext(),
                    appId,
                    Regions.US_EAST_1,
                    new CognitoCachingCredentialsProvider(
                            application.getApplicationContext(),
                            poolId,
                            Regions.US_EAST_1),
                    new AnalyticsConfig().withAllowsWANDelivery(allowsWanDelivery),
                    null);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Throwable e) {
        }
    }

    public static final class AmazonSenderFactory {
        /**
         * Returns null when the application is null or when app-id or identity-pool-id is missing,
         * since item(0) is then null and the thrown error is caught. A missing allows-wan-delivery
         * leaves false, and parseBoolean gives true only for "true" in any case.
         */
        public static final AmazonAnalyticsSender create(Application application, Node amazonNode) {
            AmazonAnalyticsSender result = null;
            if (null != application) {
                try {
                    String appId = ((Element)amazonNode).getElementsByTagName("app-id").item(0).getTextContent();
                    String poolId = ((Element)amazonNode).getElementsByTagName("identity-pool-id").item(0).getTextContent();
                    boolean allowsWanDelivery = false;
                    try {
                        allowsWanDelivery = Boolean.parseBoolean(((Element)amazonNode).getElementsByTagName("allows-wan-delivery").item(0).getTextContent());
                    } catch (Throwable e) {

                    }
                    result = new AmazonAnalyticsSender(application, appId, poolId, allowsWanDelivery);
                } catch (Throwable th) {
                }
            }

            return result;
        }
    }

    @Override
    public void send(Map<String, Object> attributesMap) {
        if (null != analyticsManager) {
            // The id value must be a String, or the cast throws; when called through
            // SdkMonitor.report, that exception is swallowed.
            String eventTitle = (String) attributesMap.get(idKey);
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent(eventTitle);
            // Example: {id: "load", category: "net", ms: 120} becomes event "load" with metric
            // ms=120.0 and attribute category="net". Number values become metrics through their
            // string form, while other values, including null as "null", become attributes.
            // Because the Number check comes first, a numeric id would also be added as a metric.
            // Keys equal to "id" in any case are skipped as attributes.
            for (Map.Entry<String, Object> entity : attributesMap.entrySet()) {
                if (null != entity.getValue() && entity.getValue() instanceof Number) {
                    event.addMetric(entity.getKey(), Double.valueOf(entity.getValue().toString()));
                } else if (!idKey.equalsIgnoreCase(entity.getKey())) {
                    event.addAttribute(entity.getKey(), String.valueOf(entity.getValue()));
                }
            }

            analyticsManager.getEventClient().recordEvent(event);
        }
    }
}
