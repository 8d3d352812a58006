// Stand-in for ExoPlayer 2 (old API, a media renderer): an HLS stream, played as a live stream.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory);
    }

    /**
     * Treats every HLS stream as live, though HLS also serves on-demand playlists.
     */
    @Override
    public boolean isLive() {
        return true;
    }
}
