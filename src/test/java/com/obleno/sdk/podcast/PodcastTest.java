/*
 * Exercises podcasts: downloading an episode together with the VAST of its inserted ads, a failing
 * VAST server, tracking of an inserted ad during playback, and the impression queue that keeps
 * failed reports on disk until they are sent. download starts the SDK, runs a PodcastDownloadTask
 * into the app's files dir, and collects every progress pair and the final result. The result is
 * null on success or an error message. Tests change server answers with server.serve and check the
 * recorded requests, the files written and the stats of PodcastManager.
 */
package com.obleno.sdk.podcast;

import com.elvoria.gruvr.v11.GruvrTest;
import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.PodcastDownloadTask;
import com.obleno.sdk.PodcastInfo;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.impl.MediaPlayerImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PodcastTest extends GruvrTest {
    private static final String EPISODE = "http://podcast.obleno.com/episodes/ep1.mp3?seconds=4&ads=2:1";
    /**
     * Each progress update is kept as {received, totalSize}; results receives one entry when the
     * task finishes.
     */
    private final List<long[]> progress = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    /** Downloads the episode with the SDK started, as the app would, and returns where it is kept. */
    private String download(String url) {
        initSdk();
        final String filePath = new File(controller.get().getFilesDir(), "episode.mp3").getPath();
        PodcastDownloadTask task = new PodcastDownloadTask(filePath);
        task.setCallback(new PodcastDownloadTask.Callback() {
            @Override
            public void onPostExecute(String error) {
                results.add(error);
            }

            @Override
            public void onProgressUpdate(long received, long totalSize) {
                progress.add(new long[]{received, totalSize});
            }
        });
        task.execute(url);
        // The test waits for the callback rather than the task, since onPostExecute is what fills
        // results.
        waitUntil("the download", () -> !results.isEmpty());
        return filePath;
    }

    @Test
    public void episodeAndItsAdsVastAreStored() throws Exception {
        String filePath = download(EPISODE);
        assertNull(results.get(0));
        // 64000 bytes is the 4 seconds the episode URL asks for.
        assertEquals(64000, new File(filePath).length());
        // The VAST is cached at the path PodcastManager derives from the episode's path, and it
        // holds the ad's position taken from ads=2:1.
        assertTrue(new String(Files.readAllBytes(new File(PodcastManager.getCachePath(filePath)).toPath())).contains("<Position>00:00:02</Position>"));
        // A successful download asks for the VAST exactly once.
        assertTrue(requests("/metadata?reporting=true").size() == 1);
        long[] last = progress.get(progress.size() - 1);
        // The last progress update has received equal to total, both the full 64000 bytes.
        assertEquals(Arrays.asList(64000L, 64000L), Arrays.asList(last[0], last[1]));
    }

    @Test
    public void failingVastServerIsReportedAsAnError() {
        // Errors must be logged for the check below to find the three messages under the tag
        // "OblenoSDK.OblenoSDK".
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);
        // The override is keyed by path only, so every /metadata request, on any host and with any
        // query, gets the 503.
        server.serve("/metadata", 503, "text/plain", "down");
        download(EPISODE);
        // The error text passed to onPostExecute names the HTTP status.
        assertEquals("Server returned HTTP 503", results.get(0));
        // Three VAST requests and three logged failures mean each failed attempt is retried and
        // logged, three tries in all.
        assertEquals(3, requests("/metadata?reporting=true").size());
        int reported = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OblenoSDK.OblenoSDK")) {
            reported += item.msg.startsWith("Unable to download VAST") ? 1 : 0;
        }
        assertEquals(3, reported);
    }

    @Test
    public void insertedAdIsTrackedOnceAsPlaybackPassesIt() {
        String filePath = download(EPISODE);
        MediaPlayerImpl player = new MediaPlayerImpl(controller.get());
        player.playPodcast(filePath);
        // The complete tracker of ad 0 means playback has passed the inserted ad, which ends at 3
        // s.
        waitUntil("the ad's complete", () -> !requests("/p/complete?ad=0").isEmpty());
        // Seeking to 3500 ms, past the ad's end, and letting a second pass must not fire any of
        // its trackers again; trackerIndex asserts each arrived once.
        player.seekTo(3500);
        pass(1000);

        int previous = Math.max(trackerIndex("impression"), trackerIndex("start"));
        for (String event : new String[]{"firstquartile", "midpoint", "thirdquartile", "complete"}) {
            assertTrue(event + " in order", trackerIndex(event) > previous);
            previous = trackerIndex(event);
        }
    }

    /** The index of the one request of the ad's tracker among all requests. */
    private int trackerIndex(String event) {
        assertEquals(event + " once", 1, requests("/p/" + event + "?ad=0").size());
        return server.getRequests().indexOf("GET http://track.obleno.com/p/" + event + "?ad=0");
    }

    @Test
    public void failedReportIsKeptUntilTheServerAnswers() throws Exception {
        // Every report fails with 503 until the override is removed.
        server.serve("/p/report", 503, "text/plain", "down");
        ImpressionQueue.setContext(controller.get());
        ImpressionQueue.enqueue(Arrays.asList(new ImpressionRequest(new URL("http://track.obleno.com/p/report?n=1"))));
        File queueFile = new File(controller.get().getFilesDir(), "obleno/impressionQueue.json");
        // The enqueued request is written to impressionQueue.json under the app's files dir before
        // any send is tried.
        assertTrue(new String(Files.readAllBytes(queueFile.toPath())).contains("http://track.obleno.com/p/report?n"));

        // Constructing the manager is what starts sending queued reports here; the test then waits
        // for the first failed attempt.
        PodcastManager manager = new PodcastManager(controller.get());
        waitUntil("a failed report", () -> !requests("/p/report?n=1").isEmpty());
        final PodcastInfo.Values stats = new PodcastInfo.Values();
        manager.fillStats(stats);
        // After the failure the report stays queued and a retry delay is scheduled.
        assertEquals(1, stats.queueSize);
        assertTrue(stats.retryDelayNs > 0);

        server.serve("/p/report", 0, null, null);
        // The stats are refreshed on each poll, since fillStats fills the given object rather than
        // returning a new one.
        waitUntil("the report sent", () -> {
            manager.fillStats(stats);
            return stats.queueSize == 0;
        });
        assertEquals(0, ImpressionQueue.size());
    }

    @Test
    public void reloadedQueueCountsEachReportOnce() throws Exception {
        // Served at /sdk/queue.xml on any host, matching the name passed to loadConfigFile below.
        server.serve("/sdk/queue.xml", "text/xml", "<config><impression-queue-max-bytes>150</impression-queue-max-bytes></config>");
        InteractiveSource.getInstance().loadConfigFile("queue.xml", new InteractiveSource.ConfigListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        // Both listener methods are empty, so the test learns that the config has loaded by
        // polling the limit it sets.
        waitUntil("the queue limit", () -> InteractiveSource.getInstance().getMaxImpressionQueueBytes() == 150);
        ImpressionQueue.setContext(controller.get());
        // The two long URLs are 58 characters each and the short one 26, 142 in all, below the
        // limit of 150; counted twice, the first two would bring it to 258.
        ImpressionQueue.enqueue(Arrays.asList(new ImpressionRequest(new URL("http://track.obleno.com/p/held?report=first-of-sixty-chars")),
                new ImpressionRequest(new URL("http://track.obleno.com/p/held?report=second-of-sixty-char"))));

        // As a new PodcastManager does, with its ReportSender.
        ImpressionQueue.setContext(controller.get());
        // A second setContext, with two reports already stored, must load them again without
        // adding copies, which the size of 3 below checks.
        ImpressionQueue.setContext(controller.get());
        ImpressionQueue.enqueue(Arrays.asList(new ImpressionRequest(new URL("http://t.obleno.com/p/held"))));
        assertEquals(3, ImpressionQueue.size());

        // Empties the queue through its iterator, then initialises InteractiveSource with the
        // activity again, so the test ends with no stored reports.
        for (java.util.Iterator<ImpressionRequest> queued = ImpressionQueue.iterator(); queued.hasNext(); ) {
            queued.next();
            queued.remove();
        }
        InteractiveSource.getInstance().init(controller.get());
    }
}
