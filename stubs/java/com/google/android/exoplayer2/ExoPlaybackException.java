// Stand-in for ExoPlayer 2 (old API, a media renderer): a playback failure.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
