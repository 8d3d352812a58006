// Stand-in for AWS Mobile Analytics (an analytics service): one manager per app id, whose event client
// keeps the events recorded and submitted.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<>();
    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    /**
     * Only appId is used in this stub; the real manager also uses the region, credentials and
     * config to reach the service.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, Regions region,
            AWSCredentialsProvider credentialsProvider, AnalyticsConfig config, Object callback) {
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            instances.put(appId, manager);
        }
        return manager;
    }

    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return instances.get(appId);
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
