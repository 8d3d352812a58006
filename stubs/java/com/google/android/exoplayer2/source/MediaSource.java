// Stand-in for ExoPlayer 2 (old API, a media renderer): a media at a URI, opened through a data source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * An abstract class here, whereas ExoPlayer 2 declares MediaSource as an interface.
 */
public abstract class MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Opens the media and returns its length in bytes, or -1 when unknown. */
    public long open() throws IOException {
        return dataSourceFactory.createDataSource().open(uri);
    }

    public abstract boolean isLive();
}
