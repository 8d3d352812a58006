package com.obleno.sdk.player.engine.exoplayer.http;

import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.engine.exoplayer.ExoMediaPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Turns one ExoPlayer's events into PlaybackListener calls. The state is reported first, so a
 * listener asking isPlaying() from onStarted or onResumed already sees it.
 */
public class PlayerEventListener implements Player.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, MetadataRenderer.Output, AdaptiveMediaSourceEventListener,
        ExtractorMediaSource.EventListener {

    private final ExoMediaPlayer exoMediaPlayer;
    private final OblenoMediaPlayer.PlaybackListener listener;
    private boolean started;

    public PlayerEventListener(ExoMediaPlayer exoMediaPlayer, DefaultTrackSelector trackSelector,
                               OblenoMediaPlayer.PlaybackListener listener) {
        this.exoMediaPlayer = exoMediaPlayer;
        this.listener = listener;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        listener.onLoadingChanged(isLoading);
    }

    /**
     * The first READY while playing is the start, later ones a resume; READY while not playing is
     * a pause.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.BUFFERING);
                listener.onBuffering();
                break;
            case Player.STATE_READY:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.READY);
                if (!playWhenReady) {
                    listener.onPaused();
                } else if (started) {
                    listener.onResumed();
                } else {
                    started = true;
                    listener.onStarted(exoMediaPlayer.getUrl());
                }
                break;
            case Player.STATE_ENDED:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.ENDED);
                listener.onEnded();
                break;
            default:
                listener.onPlayerStateChanged(playWhenReady, OblenoMediaPlayer.PlayerState.IDLE);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        listener.onPlayerError(error);
    }
}
