/*
 * Extends the playback metrics session and exposes it through static methods backed by one
 * volatile instance. init builds a new session, wires in the server, ids and ads loader, publishes
 * it, then loads the config. Later static calls forward to that instance, its ads loader, or the
 * process-wide podcast manager. Most of them read instance without a null check and throw
 * NullPointerException before init. Only isInitialized, addCompanionView, the getters and the
 * calls that never touch instance tolerate a missing session.
 */
package com.obleno.sdk;

import android.app.Application;

import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.loader.RequestAdsLoader;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.location.ActivityLifecycleTracker;
import com.obleno.sdk.location.PlaybackMetricsSession;
import com.obleno.sdk.podcast.PodcastManager;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's entry point: init once with the ad server, then report playback through the static
 * calls. It holds the one session.
 */
public class OblenoSDK extends PlaybackMetricsSession {

    /**
     * Runs the SDK's short network jobs (tracking pings, uploads, downloads) on high-priority threads.
     */
    public static final Executor OBLENO_MAX_PRIORITY_POOL_EXECUTOR = Executors.newFixedThreadPool(4, threadFactory("OblenoMaxPriority", Thread.MAX_PRIORITY));
    /**
     * Sends the sensor readings of interactive ads.
     */
    public static final Executor OBLENO_SONAR_POOL_EXECUTOR = Executors.newSingleThreadExecutor(threadFactory("OblenoSonar", Thread.NORM_PRIORITY));

    /**
     * Volatile so a session published by init on one thread is seen on others; it is assigned only
     * after the fields init sets are filled.
     */
    private static volatile OblenoSDK instance;

    /**
     * One for the process: its report queue is the process's.
     */
    private static PodcastManager podcastManager;
    private String installationId;

    /**
     * All threads of a pool share one name and priority and are daemons, so they never keep the
     * JVM from exiting.
     */
    private static ThreadFactory threadFactory(final String name, final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setPriority(priority);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    protected OblenoSDK(Application application, OblenoSDKConfig config) {
        super(application, config);
    }

    /**
     * Starts the SDK. A second call starts a new session in place of the first.
     */
    public static void init(Application application, String installationId, String playerId, OblenoSDKServer server, OblenoSDKConfig config) {
        ActivityLifecycleTracker.register(application);
        OblenoSDK sdk = new OblenoSDK(application, config);
        sdk.server = server;
        sdk.installationId = installationId;
        // pageContext is always the app's package name, whatever the caller passes.
        sdk.sessionState.playerId = playerId;
        sdk.sessionState.pageContext = application.getPackageName();
        sdk.adsLoader = new RequestAdsLoader(application);
        // Created only on the first init and kept across later ones, so a new session does not
        // start a second report queue.
        if (podcastManager == null) {
            podcastManager = new PodcastManager(application);
        }
        // Published before loadConfig runs, so calls made during the config load already reach the
        // new session.
        instance = sdk;
        sdk.loadConfig();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Logger.addLoggingBehavior(behavior);
    }

    /**
     * Receives the ad events of client-side ads (impression, quartiles, clicks) and of ad breaks.
     */
    public static void setAdEventListener(OblenoAdEvent.AdEventListener listener) {
        // The listener is stored on the session and also on the loader, through a cast that relies
        // on init having created a RequestAdsLoader.
        instance.adEventListener = listener;
        ((RequestAdsLoader) instance.adsLoader).setAdEventListener(listener);
    }

    /**
     * What the listening-metrics pings report.
     */
    public static void setMetricsRequestParameters(MetricsRequestParameters parameters) {
        instance.metricsParameters = parameters;
    }

    /**
     * Shows the companions of the SDK's ads in the view.
     */
    public static void addCompanionView(OblenoCompanionView view) {
        // The only setter that checks for init: it logs a developer error and drops the view
        // instead of throwing.
        if (instance == null) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, OBLENO_TAG, "Initialise OblenoSDK before creating an OblenoCompanionView");
            return;
        }
        instance.companionAdManager.addCompanionView(view);
    }

    /**
     * The zones of the companion views' banners, and whether they keep showing between ads.
     */
    public static void setCompanionViewRequestParameters(CompanionViewRequestParameters parameters) {
        instance.companionAdManager.setRequestParameters(parameters);
    }

    public static OblenoSDKServer getOblenoServer() {
        return instance != null ? instance.server : null;
    }

    public static AdsLoader getAdsLoader() {
        return instance != null ? instance.adsLoader : null;
    }

    public static String getInstallationID() {
        return instance != null ? instance.installationId : null;
    }

    /**
     * The listener's advertising id, "" until it is known.
     */
    public static String getListenerID() {
        // Unlike the other getters, this returns "" rather than null before init.
        return instance != null ? instance.sessionState.listenerId.get() : "";
    }

    public static String getInternalVersion() {
        return VERSION;
    }

    public static String getRepKey() {
        // The call needs no session, so it works before init.
        return getBase64XorTimestamp();
    }

    public static boolean isAppOnForeground() {
        // A missing tracker counts as foreground, so the app is never reported as in the
        // background before a tracker exists.
        return ActivityLifecycleTracker.getInstance() == null || ActivityLifecycleTracker.getInstance().isForeground();
    }

    public static void reportError(String message) {
        Logger.log(LoggingBehavior.ERRORS, OBLENO_TAG, "sdk_error", Logger.Category.AUDIO_STREAM_ACCESS, message);
    }

    public static String decorateURL(String url) {
        return instance.decorateUrl(url);
    }

    public static String decorateURL(String url, OblenoPlaybackSessionConfiguration configuration) {
        return instance.decorateUrl(url, configuration);
    }

    public static void onPlay(String url) {
        instance.startSession(url);
    }

    public static void onStop() {
        instance.stopSession();
    }

    public static void onResume() {
        instance.resumePinging();
        instance.onPlaybackResume();
    }

    public static void onMetadata(List<MetadataItem> metadataItems) {
        instance.processMetadataList(metadataItems);
    }

    public static void onMetadata(MetadataItem metadataItem) {
        instance.processMetadataItem(metadataItem);
    }

    /**
     * The session's handleAdResponse runs first, and its result is what the loader starts
     * tracking.
     */
    public static void onStartPlayingAd(AdResponse adResponse) {
        ((RequestAdsLoader) instance.adsLoader).startTracking(instance.handleAdResponse(adResponse));
    }

    public static void onPauseOrOnStopPlayingAd() {
        ((RequestAdsLoader) instance.adsLoader).pauseTracking();
        // Paused or stopped ads take the same path: the loader pauses tracking, then the session
        // pauses; onResumePlayingAd undoes both in the same order.
        instance.onPause();
    }

    public static void onResumePlayingAd() {
        ((RequestAdsLoader) instance.adsLoader).resumeTracking();
        instance.onPlaybackResume();
    }

    /**
     * Counts a click on a client-side ad; a null ad, before any response, is ignored.
     */
    public static void onClickAd(AdResponse adResponse) {
        if (adResponse != null) {
            ((RequestAdsLoader) instance.adsLoader).onAdClicked(adResponse);
        }
    }

    /**
     * @param filePath the path the podcast was downloaded to by PodcastDownloadTask
     */
    public static void onStartPlayingPodcast(String filePath) {
        // Podcast calls go to the process-wide manager, which exists only after the first init.
        // Positions are podcast milliseconds.
        podcastManager.load(filePath);
    }

    public static void onResumePlayingPodcast(long positionMs) {
        podcastManager.play(positionMs);
    }

    public static void onPauseOrOnStopPlayingPodcast(long positionMs) {
        podcastManager.pause(positionMs);
    }

    public static void onPodcastPositionChange(long positionMs) {
        podcastManager.seek(positionMs);
    }
}
