// Stand-in for ExoPlayer 2 (old API, a media renderer): opens the media with an HTTP GET, sending the
// user agent and following redirects, and reads only its length.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    /**
     * Ignores contentTypePredicate, listener, allowCrossProtocolRedirects and
     * defaultRequestProperties, which ExoPlayer applies.
     */
    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate,
            TransferListener<? super DefaultHttpDataSource> listener, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public long open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("Response code: " + responseCode);
            }
            return connection.getContentLengthLong();
        } finally {
            // Disconnects at once; ExoPlayer keeps the connection open to read the body.
            connection.disconnect();
        }
    }
}
