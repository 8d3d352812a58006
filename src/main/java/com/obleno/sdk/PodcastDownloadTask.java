package com.obleno.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.podcast.PodcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a stream to filePath, then fetches VAST metadata with the session id the streamer
 * reported. The result is an error message, or null on success.
 */
public class PodcastDownloadTask extends AsyncTask<String, DownloadProgress, String> {

    private interface ProgressCallback {
        void onProgress(HttpURLConnection connection, DownloadProgress progress);
    }

    final private String filePath;

    /**
     * Defaults of 5 s each. They are read when each connection opens, so the setters must run
     * before execute().
     */
    private int connectTimeoutMs = 5000;
    private int readTimeoutMs = 5000;

    public interface Callback {

        void onPostExecute(String error);
        void onProgressUpdate(long received, long totalSize);
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setConnectTimeout(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public void setReadTimeout(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public PodcastDownloadTask(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns null on success, and also when cancelled. Any other outcome is an error message.
     * Only HTTP 200 counts as success.
     */
    private String download(String urlStr, String cookie, String destinationPath, ProgressCallback progressCallback) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return String.format(Locale.US, "Server returned HTTP %d", connection.getResponseCode());

            final InputStream httpStream = connection.getInputStream();
            OutputStream fileStream = null;

            try {
                fileStream = new FileOutputStream(destinationPath);

                // Stays 0 when Content-Length is missing or not a number, so progress then reports
                // a total of 0.
                long totalSize = 0;
                final String contentLengthStr = connection.getHeaderField("Content-Length");
                if (contentLengthStr != null) {
                    try {
                        totalSize = Long.parseLong(contentLengthStr);
                    } catch (NumberFormatException unused) {
                        // Keep value as default if can't parse
                    }
                }

                if (progressCallback != null) {
                    progressCallback.onProgress(connection, new DownloadProgress(0, totalSize));
                }

                byte[] bytes = new byte[4096];
                long inBytes = 0;

                while (true) {
                    final int read = httpStream.read(bytes);
                    if (read == -1) {
                        break;
                    }

                    // Checked after each read, so the chunk just read is not written. The caller
                    // gets null, the same as for a finished download.
                    if (isCancelled ()) {
                        return null;
                    }

                    fileStream.write(bytes, 0, read);
                    inBytes += read;

                    if (progressCallback != null)
                        progressCallback.onProgress(connection, new DownloadProgress(inBytes, totalSize));
                }

                return null;

            } finally {
                if (fileStream != null)
                    try {
                        fileStream.close();
                    } catch (IOException ignored) {
                    }

                if (httpStream != null)
                    try {
                        httpStream.close();
                    } catch (IOException ignored) {
                    }
            }
        } catch (SocketTimeoutException e) {
            return "IO timeout";
        } catch (IOException e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Runs on every path, including the early non-200 return.
            if (connection != null)
                connection.disconnect();
        }

    }

    private String extractSessionId(String url) {
        return Uri.parse(url).getQueryParameter("listeningSessionID");
    }

    private String buildMetadataUri(String targetUrl) throws URISyntaxException {
        URI uri = new URI(targetUrl);

        URI metadataURI = new URI(
                uri.getScheme(),
                uri.getUserInfo(),
                uri.getHost(),
                uri.getPort(),
                "/metadata",
                "reporting=true",
                null);

        return metadataURI.toString();
    }

    protected String downloadPodcast(String... urls) {
        String metadataUrl;

        try {
            // Only urls[0] is used; any further arguments are ignored.
            metadataUrl = buildMetadataUri(urls[0]);

            Logger.log(LoggingBehavior.INFORMATIONAL, "PodcastDownloadTask", "downloadPodcastFromURL", Logger.Category.AUDIO_STREAM_ACCESS, new HashMap<String, Object>() {
                {
                    put("url", metadataUrl);
                }
            });
        } catch (URISyntaxException e) {
            return e.getMessage();
        }

        // We're capturing a sessionId returned by the streamer and use it to request VAST metadata
        final String[] sessionIdArray = new String[]{null};

        // Download the stream first
        String error = download(OblenoSDK.decorateURL(urls[0]), null, filePath, new ProgressCallback() {
            @Override
            public void onProgress(HttpURLConnection connection, DownloadProgress progress) {
                // The id is taken once, from the connection's URL at the first progress call, and
                // later calls keep it.
                if (sessionIdArray[0] == null)
                    sessionIdArray[0] = extractSessionId(connection.getURL().toString());
                publishProgress(progress);
            }
        });

        if (error != null) return error;

        // An empty id is treated the same as a missing one.
        if (sessionIdArray[0] == null || sessionIdArray[0].isEmpty()) {
            error = "no sessionId found to use in VAST request";
            OblenoSDK.reportError(error);
            return error;
        }

        // Up to three metadata attempts with no delay between them. If all fail, the last error is
        // returned.
        final int maxPollAttempts = 3;

        for (int i = 0; i < maxPollAttempts; ++i) {
            // Try download the metadata (VAST)
            String metadataFilePath = PodcastManager.getCachePath(filePath);
            error = download(
                    metadataUrl,
                    "AISSessionId=" + sessionIdArray[0],
                    metadataFilePath,
                    null);

            if (error == null) {
                break;
            } else {
                String message = "Unable to download VAST: " + error;
                // "retrying" is appended only when another attempt follows.
                if (i < maxPollAttempts - 1) {
                    message += ", retrying";
                }
                OblenoSDK.reportError(message);
                Log.e("PodcastDownloadTask", message);
            }
        }

        return error;
    }

    @Override
    protected String doInBackground(String... strings) {
        return downloadPodcast(strings);
    }

    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        super.onProgressUpdate(values);
        // AsyncTask calls this on the main thread. Without a callback, progress is dropped.
        if (callback != null)
            for (DownloadProgress data : values)
                callback.onProgressUpdate(data.received, data.total);
    }

    @Override
    protected void onPostExecute(String s) {
        if (callback != null)
            callback.onPostExecute(s);
    }
}
