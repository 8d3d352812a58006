package com.obleno.sdk.csapi.tracker;

import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class has two main tasks:
 * 1) manages tracking requests so that they are not duplicated (e.g. two impression trackings).
 * 2) send tracking requests.
 */
public class TrackingManager {
    private static final String TAG = TrackingManager.class.getSimpleName();

    /**
     * Once-only guards keyed by a per-method name. A value of true means that event already fired
     * for this manager. Nothing here resets them.
     */
    private HashMap<String, Boolean> trackedFlags = new HashMap<String, Boolean>();
    public TrackingInfo trackingInfo;
    public TrackingManager(TrackingInfo trackingInfo){
        this.trackingInfo = trackingInfo;
    }

    /**
     * Returns the list stored in trackingInfo.trackingEvents, not a copy, or an empty list when
     * the type has none. Callers can therefore always pass the result to fireTrackers.
     */
    private synchronized ArrayList findTrackers(String eventType){
        ArrayList<AdTracker> adTrackers = new ArrayList<AdTracker>();
        if(this.trackingInfo.trackingEvents != null && this.trackingInfo.trackingEvents.get(eventType) != null)
            adTrackers = (ArrayList) this.trackingInfo.trackingEvents.get(eventType);
        else
            Logger.log(LoggingBehavior.ERRORS, TAG, "No tracking events found! for: " + eventType);
        return adTrackers;

    }

    /**
     * Runs every tracker of the collection with the event, on the priority executor when called on the main thread.
     * @param event the tracking event.
     */
    private void fireTrackers(TrackingEvent event, ArrayList trackers) {
        // trackers must not be null, since size() is called on it directly. Null entries inside it
        // are skipped.
        int count = trackers.size();
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "tracking event:" + event.getType() + " found " + count + " mathces");
        for (int i = 0; i < count; ++i) {
            final AdTracker tracker = (AdTracker) trackers.get(i);
            if (tracker != null) {
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "executing tracking event:" + event.getType());
                // On the main thread each tracker is handed to the priority executor, where it
                // runs after the caller's lock is released. On other threads it runs inline while
                // this manager's lock is still held.
                if (Looper.myLooper() == Looper.getMainLooper())
                {
                    try {
                        // A rejected submission is logged, and the remaining trackers are still
                        // tried.
                        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                tracker.trackEvent(event, trackingInfo);
                            }
                        });
                    } catch (Exception exp) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "executeOnCollection exception:" + exp.toString());
                    }
                }
                else
                {
                    tracker.trackEvent(event,trackingInfo);
                }
            }
        }
    }

    /**
     * Same as findTrackers, but reads the companion map, so an event type can have separate
     * companion trackers.
     */
    private synchronized ArrayList findCompanionTrackers(String eventType){
        ArrayList<AdTracker> adTrackers = new ArrayList<AdTracker>();
        if(this.trackingInfo.companionTrackingEvents != null && this.trackingInfo.companionTrackingEvents.get(eventType) != null)
            adTrackers = (ArrayList) this.trackingInfo.companionTrackingEvents.get(eventType);
        else
            Logger.log(LoggingBehavior.ERRORS, TAG, "No tracking events found! for: " + eventType);
        return adTrackers;

    }

    /**
     * Only tracks if the impression tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackClick(TrackingEvent)}.
     */

    public synchronized void trackImpression(TrackingEvent event){
        // The flag is set before any tracker fires, and the method is synchronized. A second call
        // from any thread therefore only logs.
        if(trackedFlags.get("trackImpression") != null && trackedFlags.get("trackImpression").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the impression");
        } else {
            trackedFlags.put("trackImpression", true);
            // tracking ImpressionUrls
            if(trackingInfo.impressions.size() > 0){
                Logger.log(LoggingBehavior.ERRORS, TAG, "track impressions, number of impression urls: " + trackingInfo.impressions.size());
            } else {
                Logger.log(LoggingBehavior.ERRORS, TAG, "track impressions, number of impression urls urls: " + 0);
            }
            // Firing order: impression URLs, then e-tag impression URLs, then "impression" entries
            // from trackingEvents.
            fireTrackers(event, trackingInfo.impressions);
            // tracking E-Tag ImpressionUrls
            if(trackingInfo.eTagImpressionTrackers != null){
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "track e tag impressions, number of e tag impression urls: " + trackingInfo.eTagImpressionTrackers.size());
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "track e tag impressions, number of e tag impression urls: " + 0);
            }
            // fireTrackers needs a non-null list, so a missing e-tag list is skipped.
            if (trackingInfo.eTagImpressionTrackers != null) fireTrackers(event, trackingInfo.eTagImpressionTrackers);
            // tracking other trackers
            fireTrackers(event, findTrackers("impression"));

        }
    }

    /**
     * Can be fired several times.
     * @param event the tracking event.
     * {@link #trackClickThrough(TrackingEvent)}, {@link #trackComplete(TrackingEvent)}
     */
    public synchronized void trackClick(TrackingEvent event) {
        // No guard: every call fires all click trackers again.
        fireTrackers(event, trackingInfo.clickTrackers);
    }

    /**
     * Can be fired several times.
     * @param event the tracking event.
     * {@link #trackClick(TrackingEvent)}
     */
    public synchronized void trackClickThrough(TrackingEvent event) {
        // Fires the click-through URLs, then any trackers registered under "customclick".
        fireTrackers(event, trackingInfo.clickThroughTrackers);
        fireTrackers(event,findTrackers("customclick"));
    }
    /**
     * Can be fired several times.
     * @param event the tracking event.
     */
    public synchronized void trackCustomClick(TrackingEvent event) {
        fireTrackers(event, trackingInfo.customClicks);
    }

    /**
     * Can be fired several times.
     * @param event the tracking event.
     */
    public synchronized void trackReport(TrackingEvent event) {
        fireTrackers(event, findTrackers("report"));
    }

    /**
     * Tracks the creative view of the ad.
     * @param event the tracking event.
     */
    public synchronized void trackCreativeView(TrackingEvent event){
        fireTrackers(event,findTrackers("creativeview"));
    }

    /**
     * Tracks the creative view of a companion.
     * @param event the tracking event.
     */
    public synchronized void trackCompanionCreativeView(TrackingEvent event){
        // Looks up "creativeview" in the companion map, not the main one.
        fireTrackers(event,findCompanionTrackers("creativeview"));
    }

    /**
     * Only tracks if the video start  tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackFirstQuartile(TrackingEvent)}.
     */
    public synchronized void trackVideoStart(TrackingEvent event){
        // The flag key "onVideoStart" differs from the lookup key "start", so the two must be kept
        // in step separately.
        if(trackedFlags.get("onVideoStart") != null && trackedFlags.get("onVideoStart").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the onVideoStart");
        } else {
            trackedFlags.put("onVideoStart", true);
            fireTrackers(event, findTrackers("start"));
            }
    }

    /**
     * Only tracks if the video first quartile tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackMidpoint(TrackingEvent)}.
     */
    public synchronized void trackFirstQuartile(TrackingEvent event){
        // Each quartile has its own flag, and nothing checks order. A midpoint can fire without a
        // prior first quartile.
        if(trackedFlags.get("onVideoFirstQuartile") != null && trackedFlags.get("onVideoFirstQuartile").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the onVideoFirstQuartile");
        } else {
            trackedFlags.put("onVideoFirstQuartile", true);
            fireTrackers(event, findTrackers("firstquartile"));
            }
    }

    /**
     * Only tracks if the video midpoint tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackThirdQuartile(TrackingEvent)}.
     */
    public synchronized void trackMidpoint(TrackingEvent event){
        // Guarded by "onVideoMidPoint", independent of the other quartile flags.
        if(trackedFlags.get("onVideoMidPoint") != null && trackedFlags.get("onVideoMidPoint").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the onVideoMidPoint");
        } else {
            trackedFlags.put("onVideoMidPoint", true);
            fireTrackers(event, findTrackers("midpoint"));
            }
    }

    /**
     * Only tracks if the video third quartile tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackComplete(TrackingEvent)}.
     */
    public synchronized void trackThirdQuartile(TrackingEvent event){
        // Guarded by "onVideoThirdQuartile", independent of the other quartile flags.
        if(trackedFlags.get("onVideoThirdQuartile") != null && trackedFlags.get("onVideoThirdQuartile").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the onVideoThirdQuartile");
        } else {
            trackedFlags.put("onVideoThirdQuartile", true);
            fireTrackers(event, findTrackers("thirdquartile"));
            }

    }


    /**
     * Can be fired several times.
     * @param event the tracking event.
     * {@link #trackClick(TrackingEvent)}
     */
    public synchronized void track5Seconds(TrackingEvent event){
        // No guard: each call fires the "5seconds" trackers again.
        fireTrackers(event, findTrackers("5seconds"));
    }

    /**
     * Only tracks if the video complete tracking has not been fired before by looking into a boolean flag.
     * @param event the tracking event.
     * {@link #trackClick(TrackingEvent)}.
     */
    public synchronized void trackComplete(TrackingEvent event){
        // Guarded by "onVideoComplete". Complete fires once even if the quartiles never did.
        if(trackedFlags.get("onVideoComplete") != null && trackedFlags.get("onVideoComplete").equals(true)) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "already tracked the onVideoComplete");
        } else {
            trackedFlags.put("onVideoComplete", true);
            fireTrackers(event, findTrackers("complete"));
            }
    }
}
