// Stand-in for ExoPlayer 2's SimpleExoPlayer (old API, a media renderer). It decodes nothing, but behaves
// as a player towards its listeners, on the main looper: prepare opens the media (an HTTP GET or a local
// file) and reports BUFFERING, then READY with the current play-when-ready, or an error; changing
// play-when-ready reports READY again; the position advances with play time; a media of known length,
// taken as 128 kbit/s audio, reports ENDED when played through; release ends it silently.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private static final long BYTES_PER_SECOND = 128000 / 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            playingSince = -1;
            state = Player.STATE_ENDED;
            reportState();
        }
    };
    private MediaSource source;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long playingSince = -1;
    private boolean released;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * In this stub the audio and video debug listeners and the metadata output are ignored, so
     * unlike ExoPlayer they never receive events.
     */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    public void prepare(final MediaSource mediaSource) {
        source = mediaSource;
        state = Player.STATE_BUFFERING;
        reportState();
        setLoading(true);
        new Thread("ExoPlayerStandInLoader") {
            @Override
            public void run() {
                try {
                    final long length = mediaSource.open();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onOpened(mediaSource, length);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && source == mediaSource) {
                                setLoading(false);
                                state = Player.STATE_IDLE;
                                for (Player.EventListener listener : listeners) {
                                    listener.onPlayerError(new ExoPlaybackException(e));
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void onOpened(MediaSource mediaSource, long length) {
        if (released || source != mediaSource) {
            return;
        }
        // Unlike ExoPlayer, which reads the duration from the media, this stub derives it from the
        // byte count. For example, 1,600,000 bytes gives 1,600,000 × 1000 / 16,000 = 100,000 ms. A
        // live source or a negative length leaves the duration unset.
        durationMs = mediaSource.isLive() || length < 0 ? C.TIME_UNSET : length * 1000 / BYTES_PER_SECOND;
        setLoading(false);
        state = Player.STATE_READY;
        if (playWhenReady) {
            playingSince = SystemClock.elapsedRealtime();
        }
        reportState();
        scheduleEnd();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        playingSince = playWhenReady && state == Player.STATE_READY ? SystemClock.elapsedRealtime() : -1;
        this.playWhenReady = playWhenReady;
        if (state == Player.STATE_READY) {
            reportState();
            scheduleEnd();
        }
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (playingSince >= 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        scheduleEnd();
    }

    public void release() {
        released = true;
        handler.removeCallbacks(endOfMedia);
        listeners.clear();
        state = Player.STATE_IDLE;
        playingSince = -1;
    }

    public boolean isLoading() {
        return loading;
    }

    public long getCurrentPosition() {
        long position = positionMs + (playingSince >= 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public long getBufferedPosition() {
        // Once the length is known, this stub reports the whole media as buffered; ExoPlayer
        // reports only what has been loaded.
        return durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    public long getDuration() {
        return durationMs;
    }

    public Timeline getCurrentTimeline() {
        return source == null ? Timeline.EMPTY : Timeline.SINGLE_PERIOD;
    }

    public int getCurrentPeriodIndex() {
        return 0;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (playingSince >= 0 && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void setLoading(boolean isLoading) {
        loading = isLoading;
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(isLoading);
        }
    }

    private void reportState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
