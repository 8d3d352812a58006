/*
 * Fires the impression and quartile tracking URLs of a podcast's ads as playback reaches each ad's
 * start, quarter points and end. load starts a VastLoader thread that reads the podcast's cached
 * VAST file and turns each ad response into an Ad with tracker URL lists per event. Until those
 * ads are installed, seek and pause record the ranges already played, and the loader replays them
 * once it finishes. After that, a Timer runs a chain of AdTasks, each firing one event and
 * scheduling the next. The playback position is estimated from the last seek position plus elapsed
 * System.nanoTime, and public methods share this state under the manager's lock.
 */
package com.obleno.sdk.podcast;

import android.content.Context;
import android.util.Log;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.PodcastInfo;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.loader.RequestAdsLoader;
import com.obleno.sdk.csapi.tracker.AdTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires the ad trackers of a podcast as playback passes the positions of its ads.
 */

public class PodcastManager {

    /**
     * Non-null while a VAST load is pending; seek and pause then queue played ranges to it instead
     * of scheduling tasks, and the loader clears it when it installs its ads.
     */
    private VastLoader vastLoader;
    /**
     * Null until a load installs ads. fireDueEvents and taskAt stop at the first ad that starts
     * after the position, so they rely on the list being in ascending startPos order.
     */
    private ArrayList<Ad> ads = null;
    /**
     * Null while paused; play and load create it, and seek does nothing while it is null.
     */
    private Timer timer = null;
    /**
     * The ad whose impression has already been sent, so entering the same ad again does not send
     * the impression a second time.
     */
    private Ad currentAd = null;
    /**
     * Playback position in ms recorded at the last seek, or -1 after load or pause while ads are
     * still loading.
     */
    private long lastPosition = -1;
    /**
     * System.nanoTime at the last seek; currentPosition adds the time since then to lastPosition.
     */
    private long lastNanoTime = -1;
    private ReportSender reporter;

    public PodcastManager(final Context ctx) {
        // The same context is also set by the ReportSender constructor.
        ImpressionQueue.setContext(ctx);
        reporter = new ReportSender(ctx);
    }

    /**
     * The ordinals index Ad.eventTrackers, and NUM_TYPES only sizes that array.
     */
    private enum AdEvent
    {
        AD_IMPRESSION,
        AD_START,
        AD_FIRST_QUARTILE,
        AD_MID_POINT,
        AD_THIRD_QUARTILE,
        AD_COMPLETE,

        NUM_TYPES,
    }

    private static class TrackerList extends ArrayList<String> {

    }

    private class Ad
    {
        /**
         * Both in ms, converted from the ad response's values by multiplying by 1000 in run.
         */
        long startPos;
        long duration;
        /**
         * Entries stay null for events that have no trackers in the VAST data; sendTrackers
         * ignores a null list.
         */
        TrackerList eventTrackers[] = new TrackerList[AdEvent.NUM_TYPES.ordinal()];
    }

    private class VastLoader implements Runnable {
        /**
         * Playback ranges played before the ads were available, replayed by fireDueEvents; filled
         * under the manager lock by seek, pause and run.
         */
        ArrayList<PlaybackRange> pendingEvents = new ArrayList<PlaybackRange>();
        /**
         * The ads of this loader's podcast; they replace the manager's only while it is not
         * stopped.
         */
        ArrayList<Ad> ads;
        /**
         * Set by a newer load under the manager lock, so this loader's results are discarded.
         */
        boolean stopped = false;
        final String filePath;

        VastLoader(final String path)
        {
            this.filePath = path;
        }

        /**
         * For each queued range, the inner loop skips ads that ended before the range and stops at
         * the first ad starting after it. An overlapped ad gets its impression if it is not
         * currentAd, then its quartile trackers inside the range. currentAd is cleared when the
         * range reaches the ad's end, so a later entry into it counts again.
         */
        void fireDueEvents()
        {
            PodcastManager mgr = PodcastManager.this;

            for (PlaybackRange iv : this.pendingEvents) {
                for (Ad ad : PodcastManager.this.ads) {
                    if (ad.startPos + ad.duration < iv.start) {
                        continue;
                    }
                    if (iv.stop < ad.startPos) {
                        break;
                    }

                    if (ad != mgr.currentAd) {
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_IMPRESSION.ordinal()]);
                        mgr.currentAd = ad;
                    }
                    this.fireQuartiles(ad, iv);

                    if (ad.startPos + ad.duration <= iv.stop) {
                        mgr.currentAd = null;
                    }
                }
            }
        }

        /**
         * The five boundaries are start, start plus one, two and three quarters, and the end. For
         * a 30000 ms ad these are offsets 0, 7500, 15000, 22500 and 30000, and each one inside the
         * range (both ends included) fires its event.
         */
        void fireQuartiles(final Ad ad, final PlaybackRange iv)
        {
            long msPerQuartile = ad.duration / 4;
            for (int i = 0;  i < 5;  ++i) {
                long pos;
                if (i < 4) {
                    pos = ad.startPos + i * msPerQuartile;
                } else {
                    pos = ad.startPos + ad.duration;
                }

                if (pos >= iv.start && iv.stop >= pos) {
                    switch (i) {
                    case 0:
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_START.ordinal()]);
                        break;
                    case 1:
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_FIRST_QUARTILE.ordinal()]);
                        break;
                    case 2:
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_MID_POINT.ordinal()]);
                        break;
                    case 3:
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_THIRD_QUARTILE.ordinal()]);
                        break;
                    case 4:
                        PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_COMPLETE.ordinal()]);
                        break;
                    }
                }
            }
        }

        void queueEvent(final PlaybackRange iv)
        {
            this.pendingEvents.add(iv);
        }

        /**
         * Runs on its own thread: opens the cached VAST file, parses it through the ads loader,
         * and installs the ads only if no newer load has stopped this loader.
         */
        public void run()
        {
            FileInputStream fileStream;

            try {
                fileStream = new FileInputStream(getCachePath(this.filePath));
            } catch (FileNotFoundException ex) {
                Log.e("PodcastManager",
                        "Could not find VAST file (" + getCachePath(this.filePath) + ") for podcast " + this.filePath);
                return;
            }

            ArrayList<AdResponse> adResponses =
                    ((RequestAdsLoader)OblenoSDK.getAdsLoader()).requestAdFromStream(fileStream,
                                                                                      AdData.AdDeliveryMode.CLIENT_SIDE);
            if (adResponses == null || adResponses.isEmpty()) {
            	Logger.log(LoggingBehavior.ERRORS, "PodcastManager", "no ads found");
                synchronized (PodcastManager.this) {
                    // An empty result clears the manager's ads, so scheduleNext and taskAt do
                    // nothing for this podcast.
                    if (!this.stopped) PodcastManager.this.ads = null;
                }
                return;
            }

            this.ads = new ArrayList<Ad>();
            for (AdResponse adResponse : adResponses) {
                Ad ad = new Ad();
                // For example, position 12 becomes startPos 12000 ms.
                ad.startPos = adResponse.position * 1000;
                ad.duration = adResponse.duration * 1000;

                TrackerList impressionUrls = new TrackerList();
                for (AdTracker t : adResponse.getEventTracker().trackingInfo.impressions) {
                    // Impression trackers without a URL are skipped.
                    if (t.getTrackUrl() == null) {
                        continue;
                    }
                    impressionUrls.add(t.getTrackUrl());
                }
                ad.eventTrackers[AdEvent.AD_IMPRESSION.ordinal()] = impressionUrls;

                for (Map.Entry<String, Object> pair : adResponse.getEventTracker().trackingInfo.trackingEvents.entrySet()) {

                    AdEvent type;
                    // Only these five lower-case keys map to events; for any other key, the
                    // continue in the default case moves to the next map entry.
                    switch (pair.getKey()) {
                        case "start":
                            type = AdEvent.AD_START;
                            break;
                        case "firstquartile":
                            type = AdEvent.AD_FIRST_QUARTILE;
                            break;
                        case "midpoint":
                            type = AdEvent.AD_MID_POINT;
                            break;
                        case "thirdquartile":
                            type = AdEvent.AD_THIRD_QUARTILE;
                            break;
                        case "complete":
                            type = AdEvent.AD_COMPLETE;
                            break;
                        default:
                            continue;
                    }

                    TrackerList eventUrls = new TrackerList();
                    // Each tracking-event value is expected to be a list of AdTracker objects.
                    ArrayList<?> trackers = (ArrayList<?>) pair.getValue();
                    for (Object o : trackers) {
                        AdTracker t = (AdTracker) o;
                        eventUrls.add(t.getTrackUrl());
                    }
                    ad.eventTrackers[type.ordinal()] = eventUrls;
                }

                this.ads.add(ad);
            }

            // A newer load() sets stopped under the same lock, and then this loader must not take
            // over the ads or timer scheduling.
            synchronized (PodcastManager.this) {
                if (!this.stopped) {
                    PodcastManager mgr = PodcastManager.this;

                    mgr.ads = this.ads;
                    mgr.vastLoader = null;
                    // The position now, computed after parsing, so the queued range below also
                    // covers the time spent loading.
                    long currentPos = mgr.currentPosition();
                    if (mgr.lastPosition != -1) {
                        this.queueEvent(new PlaybackRange(mgr.lastPosition, currentPos));
                    }

                    // fire the trackers for the ranges played while the VAST file was loading,
                    // before the next task, so an ad entered meanwhile is announced once
                    this.fireDueEvents();
                    // Continues with the task for the ad event that follows the current position.
                    mgr.scheduleNext(currentPos);
                }
            }
        }
    }

    /**
     * A played stretch of the podcast from start to stop in ms, with both ends treated as
     * included.
     */
    private static class PlaybackRange {
        final long start;
        final long stop;

        PlaybackRange(final long start, final long stop)
        {
            this.start = start;
            this.stop = stop;
        }
    }

    /**
     * Timer task that fires the trackers of one ad event and then schedules the next event.
     */

    private class AdTask extends TimerTask {
        private final Ad ad;
        private final AdEvent type;
        public final long delayMs;
        private Timer timer;


        /**
         * Works out the event's target position and the delay from the estimated current position.
         * For an ad at 60000 ms lasting 30000 ms, AD_THIRD_QUARTILE targets 82500; at position
         * 80000 the delay is 2500. A target already passed gives delay 0, so the task fires at
         * once.
         */
        public AdTask(Timer t, final Ad ad, final AdEvent type)
        {
            timer = t;
            this.ad = ad;
            this.type = type;

            long position = ad.startPos;
            long msPerQuartile = ad.duration / 4;

            switch (type) {
            case AD_START:
                break;
            case AD_FIRST_QUARTILE:
                position += msPerQuartile;
                break;
            case AD_MID_POINT:
                position += 2 * msPerQuartile;
                break;
            case AD_THIRD_QUARTILE:
                position += 3 * msPerQuartile;
                break;
            case AD_COMPLETE:
                position += ad.duration;
                break;
            default:
                break;
            }

            long currentPos = PodcastManager.this.currentPosition();
            if (currentPos < position) {
                delayMs = position - currentPos;
            } else {
                delayMs = 0;
            }
        }

        @Override
        public void run() {
            AdTask nextTask = null;
            switch (this.type) {
            case AD_START:
                // A seek that lands exactly on the ad's start reaches here without an impression,
                // so it is sent before the start trackers.
                if (PodcastManager.this.currentAd != this.ad) {
                    PodcastManager.this.sendTrackers(ad.eventTrackers[AdEvent.AD_IMPRESSION.ordinal()]);
                    PodcastManager.this.currentAd = this.ad;
                }
                PodcastManager.this.sendTrackers(this.ad.eventTrackers[AdEvent.AD_START.ordinal()]);
                nextTask = new AdTask(timer, this.ad, AdEvent.AD_FIRST_QUARTILE);
                break;
            case AD_FIRST_QUARTILE:
                PodcastManager.this.sendTrackers(this.ad.eventTrackers[AdEvent.AD_FIRST_QUARTILE.ordinal()]);
                nextTask = new AdTask(timer, this.ad, AdEvent.AD_MID_POINT);
                break;
            case AD_MID_POINT:
                PodcastManager.this.sendTrackers(this.ad.eventTrackers[AdEvent.AD_MID_POINT.ordinal()]);
                nextTask = new AdTask(timer, this.ad, AdEvent.AD_THIRD_QUARTILE);
                break;
            case AD_THIRD_QUARTILE:
                PodcastManager.this.sendTrackers(this.ad.eventTrackers[AdEvent.AD_THIRD_QUARTILE.ordinal()]);
                nextTask = new AdTask(timer, this.ad, AdEvent.AD_COMPLETE);
                break;
            case AD_COMPLETE:
                PodcastManager.this.sendTrackers(this.ad.eventTrackers[AdEvent.AD_COMPLETE.ordinal()]);
                // After the last ad this is null and the chain ends until the next seek or play.
                nextTask = PodcastManager.this.nextTaskAfter(this.ad);
                PodcastManager.this.currentAd = null;
                break;
            }

            if (nextTask != null) {
                this.timer.schedule(nextTask, nextTask.delayMs);
            }
        }
    }

    /**
     * Finds lastAd by identity and returns a start task for the ad after it, or null when lastAd
     * is last or not in the list.
     */
    private AdTask nextTaskAfter(final Ad lastAd)
    {
        boolean found = false;
        for (Ad ad : this.ads) {
            if (found)
                return new AdTask(this.timer, ad, AdEvent.AD_START);

            if (lastAd == ad)
                found = true;
        }

        return null;
    }

    private void cancelTimer()
    {
        if (timer != null) {
            final Timer t = this.timer;
            // cancel the timer from its own thread, after any task already running
            this.timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                 t.cancel();
                 }
            }, 0);

            // Cleared at once so that ensureTimer creates a fresh Timer while the old one drains.
            this.timer = null;
        }
    }

    /**
     * URLs are only queued on the ReportSender, which sends them on its own thread; a malformed
     * URL is logged and skipped.
     */
    private void sendTrackers(final TrackerList list)
    {
        if (list == null)
            return;

        for (String urlStr : list) {
            URL url;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                Log.e("PodcastManager", e.getMessage());
                continue;
            }

            reporter.enqueue(new ImpressionRequest(url));
        }
    }

    private void ensureTimer()
    {
        if (this.timer == null) {
            this.timer = new Timer();
        }
    }

    /**
     * Assumes playback at normal speed since the last seek: lastPosition 10000 with 2.5 s elapsed
     * (2500000000 ns) gives 12500 ms.
     */
    private long currentPosition()
    {
        return this.lastPosition + (System.nanoTime() - this.lastNanoTime) / 1000000;
    }

    /**
     * The SHA-1 hex of the podcast path names its VAST file in the ads loader's cache directory,
     * so the same path always maps to the same file.
     */
    public static String getCachePath(final String podcastFilePath)
    {
        return ((RequestAdsLoader)OblenoSDK.getAdsLoader()).cacheDirectory + "/" +
                HashUtils.sha1Hex(podcastFilePath);
    }

    /**
     * A no-op while ads are not loaded or the timer is stopped.
     */
    private void scheduleNext(long positionMs)
    {
        if (this.ads == null || this.timer == null)
            return;

        AdTask task = this.taskAt(positionMs);
        if (task != null)
            timer.schedule(task, task.delayMs);
    }


    /**
     * Picks the next event to wait for. Before an ad's start, the task is its start, and currentAd
     * is cleared so the impression is sent again. Inside an ad, the impression is sent if needed
     * and the task is the next quarter boundary. Past every ad, no task is returned.
     */
    private AdTask taskAt(long pos) {
        AdTask task = null;

        for (Ad ad : this.ads) {
            if (pos <= ad.startPos) {
                if (pos < ad.startPos) {
                    this.currentAd = null;
                }

                task = new AdTask(this.timer, ad, AdEvent.AD_START);
                break;
            }

            if (pos > ad.startPos + ad.duration) {
                continue;
            }

            if (this.currentAd != ad) {
                this.currentAd = ad;
                this.sendTrackers(ad.eventTrackers[AdEvent.AD_IMPRESSION.ordinal()]);
            }

            long msPerQuartile = ad.duration / 4;
            // For a 30000 ms ad with pos 10000 ms after its start, 10000 / 7500 gives 1, so the
            // next event is AD_MID_POINT.
            long quartileOrdinal = (pos - ad.startPos) / msPerQuartile;
            switch ((int)quartileOrdinal) {
                case 0:
                    task = new AdTask(this.timer, ad, AdEvent.AD_FIRST_QUARTILE);
                    break;
                case 1:
                    task = new AdTask(this.timer, ad, AdEvent.AD_MID_POINT);
                    break;
                case 2:
                    task = new AdTask(this.timer, ad, AdEvent.AD_THIRD_QUARTILE);
                    break;
                // Ordinal 3, or 4 when pos is exactly the ad's end, waits for AD_COMPLETE.
                default:
                    task = new AdTask(this.timer, ad, AdEvent.AD_COMPLETE);
                    break;
            }
            break;
        }

        if (task == null)
            this.currentAd = null;

        return task;
    }

    public synchronized void pause(long positionMs)
    {
        // Does nothing when already paused.
        if (this.timer != null) {
            this.cancelTimer();
            if (this.vastLoader != null && this.lastPosition != -1) {
                // While ads are loading, the range up to the pause position is queued, and
                // lastPosition is reset so a later seek does not queue it again.
                this.vastLoader.queueEvent(new PlaybackRange(this.lastPosition, positionMs));
                this.lastPosition = -1;
            }
        }
    }

    public void fillStats(final PodcastInfo.Values v)
    {
        this.reporter.fillStats(v);
    }

    public void deleteCachedFiles(final String filePath)
    {
        // Removes both the podcast file and its cached VAST file; the results of delete are
        // ignored.
        File f = new File(filePath);
        f.delete();

        File vf = new File(PodcastManager.getCachePath(filePath));
        vf.delete();
    }

    /**
     * Starts the tracking timer and continues tracking from the given position.
     */
    public synchronized void play(long positionMs)
    {
        // The timer must exist first, because seek does nothing without one.
        this.ensureTimer();
        this.seek(positionMs);
    }

    public synchronized void load(final String filePath)
    {
        // The old loader thread keeps running, but its results are dropped.
        if (this.vastLoader != null)
            this.vastLoader.stopped = true;
        this.vastLoader = new VastLoader(filePath);
        Thread t = new Thread(this.vastLoader);
        t.start();

        this.cancelTimer();
        this.ensureTimer();
        this.currentAd = null;
        // Reset before seek(0), so no range from the previous podcast is queued to the new loader.
        this.lastPosition = -1;
        this.seek(0);
    }

    /**
     * Restarts timing from positionMs. Once ads are loaded, it schedules from there; while they
     * are still loading, it queues the range just played. A seek to 50000 after playing from 10000
     * for 5 s queues the range from 10000 to 15000.
     */
    public synchronized void seek(final long positionMs)
    {
        if (this.timer != null) {
                this.cancelTimer();
                this.ensureTimer();
                long prevLastPos = this.lastPosition;
                // Read before lastPosition and lastNanoTime change, since currentPosition depends
                // on both.
                long prevCurrentPos = this.currentPosition();

                this.lastPosition = positionMs;
                this.lastNanoTime = System.nanoTime();

                if (this.vastLoader != null) {
                    if (prevLastPos != -1) {
                        // queue the range played since the last seek until the VAST file is loaded
                        this.vastLoader.queueEvent(new PlaybackRange(prevLastPos, prevCurrentPos));
                    }
                } else {
                    // Ads are loaded, so the next event after the new position is scheduled
                    // directly.
                    this.scheduleNext(positionMs);
                }

        }
    }

}
