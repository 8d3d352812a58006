// Stand-in for ExoPlayer 2 (old API, a media renderer): a progressive media file or stream.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends MediaSource {
    public interface EventListener {
    }

    /**
     * Ignores extractorsFactory, eventHandler and eventListener, which ExoPlayer uses for parsing
     * and events.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public boolean isLive() {
        return false;
    }
}
