/*
 * Builds the HTTP data sources that ExoPlayer opens for network media, giving each one the
 * configured user agent, timeouts, redirect policy and transfer listener. ExoMediaPlayer passes
 * its bandwidth meter as that listener, so bytes loaded over HTTP feed the shared bandwidth
 * estimate.
 */
package com.obleno.sdk.player.engine.exoplayer.http;

import com.obleno.sdk.player.impl.MediaPlayerImpl;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * An {@link HttpDataSource.Factory} that produces {@link DefaultHttpDataSource} instances
 * and keeps a reference to the last one it created in {@link #lastDataSource}.
 */
public class BandwidthHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    /**
     * Notified of the transfers made by each created source.
     */
    private final TransferListener<? super DataSource> listener;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * Overwritten by every createDataSource call, so only the most recent source is referenced.
     */
    private DefaultHttpDataSource lastDataSource;

    public BandwidthHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        // Connect and read timeouts both use MediaPlayerImpl.DEFAULT_TIMEOUT_MS, and redirects
        // between http and https are followed.
        this(userAgent, listener, MediaPlayerImpl.DEFAULT_TIMEOUT_MS, MediaPlayerImpl.DEFAULT_TIMEOUT_MS,
                true /* allowCrossProtocolRedirects */);
    }

    public BandwidthHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener,
                                    int connectTimeoutMillis, int readTimeoutMillis,
                                    boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    protected DefaultHttpDataSource createDataSource(HttpDataSource.RequestProperties defaultRequestProperties) {
        // A null content type predicate means responses are not rejected for their content type.
        lastDataSource = new DefaultHttpDataSource(userAgent,
                /* contentTypePredicate= */ null, listener, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects, defaultRequestProperties);
        return lastDataSource;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        // BaseFactory calls this hook with its default request properties, so all creation goes
        // through createDataSource and updates lastDataSource.
        return createDataSource(defaultRequestProperties);
    }
}
