package com.obleno.sdk.podcast;

import android.content.Context;
import android.util.Log;

import com.obleno.sdk.InteractiveSource;
import com.obleno.sdk.PodcastInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends impression requests in the background, retrying failed ones with a growing delay.
 */

public class ReportSender {
    private SendLoop sendLoop = new SendLoop();
    /**
     * Holds new requests until the loop moves them into the ImpressionQueue; null when empty.
     */
    private List<ImpressionRequest> requests;

    /**
     * Starts the thread that processes the impression queue.
     *
     * @param ctx the Context passed on to the impression queue
     */

    public ReportSender(final Context ctx) {
        ImpressionQueue.setContext(ctx);

        // The loop never exits, so this thread lives as long as the process.
        Thread queueProcessThread = new Thread(sendLoop);
        queueProcessThread.start();
    }

    /**
     * Sends an impression request to its URL.
     *
     * @param request the impression request
     *
     * @return true if the server answered with HTTP 200
     */

    private boolean send(final ImpressionRequest request) {
        boolean successful = false;
        HttpURLConnection conn = null;
        try {
            // First make the request
            conn = (HttpURLConnection) request.getUrl().openConnection();
            conn.setConnectTimeout(InteractiveSource.getInstance().getRequestTimeoutMs());
            conn.setReadTimeout(InteractiveSource.getInstance().getRequestTimeoutMs());
            conn.setInstanceFollowRedirects(true);

            conn.connect();
            // Then analyze the response
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
               successful = true;
            } else {
                Log.e("SafeReporting", String.format("Impression request failed: got HTTP %d", conn.getResponseCode()));
            }

        } catch (IOException ex) {
            Log.e("SafeReporting", String.format("Could not send impression request: %s", ex.getMessage()));

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return successful;
    }

    public void fillStats(final PodcastInfo.Values v)
    {
        // Read from separate volatile fields, so the values can come from slightly different
        // moments.
        v.nextProcessNanoTime = this.sendLoop.nextSendNanos;
        v.retryDelayNs = this.sendLoop.retryDelayNs;
        v.queueSize = this.sendLoop.queueSize;
    }

    public synchronized void enqueue(final ImpressionRequest req)
    {
        if (requests == null)
            requests = new ArrayList<ImpressionRequest>();
        requests.add(req);
        // Wakes the send loop from its wait.
        this.notifyAll();
    }

    private class SendLoop implements Runnable {

        volatile long nextSendNanos;
        volatile long retryDelayNs;
        volatile int queueSize;

        public void run() {
            nextSendNanos = System.nanoTime();  // first allowed send attempt is now
            retryDelayNs = 0;                   // retry delay is zero so no retries yet

            Map<String, Boolean> hostTried = new HashMap<String, Boolean>();

            this.queueSize = ImpressionQueue.size();
            Iterator<ImpressionRequest> it = null;

            while (true) {
                if (it == null || !it.hasNext()) {
                    // start up again at the top of the queue
                    it = ImpressionQueue.iterator();
                    // Each host may be tried once per pass over the queue.
                    hostTried.clear();
                }

                List<ImpressionRequest> tempRequests = null;
                synchronized (ReportSender.this) {
                    if (requests != null && !requests.isEmpty()) {
                        tempRequests = requests;
                        requests = null;
                    }

                    if (tempRequests == null && (!it.hasNext() || System.nanoTime() < nextSendNanos)) {
                        // there are no new requests, we have nothing to retry, or we're waiting for retryDelay
                        long delay;
                        // A wait of 0 blocks until enqueue() notifies.
                        if (!it.hasNext()) {
                            delay = 0;
                        } else  {
                            delay = (nextSendNanos - System.nanoTime()) / 1000000;
                            // Rounded down to ms, so a remainder under 1 ms would otherwise mean
                            // an unbounded wait.
                            if (delay == 0)
                                delay = 1;
                        }

                        Log.v("SafeReporting", String.format("Sleeping for %dms", delay));

                        try {
                            ReportSender.this.wait(delay);
                        } catch (InterruptedException ex) {
                            // ignore interrupts
                        }

                        continue;
                    }
                }

                if (tempRequests  != null) {
                    // New requests go into the persistent queue before any send, and the pass
                    // restarts from the top.
                    ImpressionQueue.enqueue(tempRequests);
                    // start at the top of the queue again
                    this.queueSize = ImpressionQueue.size();
                    it = ImpressionQueue.iterator();
                }

                // the wait above makes sure the iterator has a next element here
                ImpressionRequest req;
                req = it.next();

                // Expired requests are dropped without being sent.
                if (req.isExpired()) {
                    it.remove();
                    this.queueSize = ImpressionQueue.size();
                    continue;
                }

                // Once the retry delay has grown past the threshold, try each host only once per pass over the queue.
                if (retryDelayNs >= InteractiveSource.getInstance().getHostRetryThresholdMs() * 1000000L) {
                    String host = req.getUrl().getHost();
                    Boolean haveTriedHost = hostTried.get(host);
                    if (Boolean.TRUE.equals(haveTriedHost))
                        continue;
                    hostTried.put(host, Boolean.TRUE);
                }

                if (send(req)) {
                    it.remove();
                    this.queueSize = ImpressionQueue.size();
                    // One success ends the backoff for all hosts.
                    retryDelayNs = 0;

                    continue;
                }

                // failed to send: back off, doubling the retry delay up to the maximum
                if (retryDelayNs == 0) {
                    // 1 s in ns; later failures give 2, 4, 8 s and so on up to the maximum, e.g. a
                    // 30000 ms maximum stops at 30 s.
                    retryDelayNs = 1000000000;
                } else {
                    retryDelayNs *= 2;
                    if (retryDelayNs > InteractiveSource.getInstance().getMaxRetryDelayMs() * 1000000L)
                        retryDelayNs = InteractiveSource.getInstance().getMaxRetryDelayMs() * 1000000L;
                }

                // The failed request stays queued; the iterator moves on, but the next send waits
                // until this time.
                nextSendNanos = System.nanoTime() + retryDelayNs;
            }
        }
    }
}
