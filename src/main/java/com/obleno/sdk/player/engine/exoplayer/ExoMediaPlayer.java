/*
 * Drives an ExoPlayer instance for one media URL at a time, turning PlayerControl calls into
 * playWhenReady, seek and prepare calls on it. load tears down any previous player and builds a
 * new one with an adaptive track selector and an HTTP data source, both sharing one static
 * bandwidth meter. It then prepares an HLS or extractor-based source chosen from the URL. A
 * PlayerEventListener built with each player receives its events and forwards them to the playback
 * listener. View settings given to setView are kept, so a player built afterwards is attached to
 * the same container.
 */
package com.obleno.sdk.player.engine.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.engine.BasePlayer;
import com.obleno.sdk.player.engine.exoplayer.http.BandwidthHttpDataSourceFactory;
import com.obleno.sdk.player.engine.exoplayer.http.PlayerEventListener;
import com.obleno.sdk.player.impl.UserAgent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * ExoPlayer-backed engine. The SimpleExoPlayer is created on load, or lazily by any control
 * call, and released by stop. Every call null-checks it because creation can fail.
 */
public class ExoMediaPlayer extends BasePlayer {
    private static final String LOG_TAG = ExoMediaPlayer.class.getSimpleName();
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private Handler mainHandler;
    private PlayerEventListener eventListener;
    private BandwidthHttpDataSourceFactory httpDataSourceFactory;
    private String url;
    /**
     * The position at the last stop, reported while no player exists.
     */
    private long stoppedPosition = -1;

    /**
     * Display settings from setView, kept so initPlayer can attach a rebuilt player to the same
     * container.
     */
    private FrameLayout playerContainer;
    private SimpleExoPlayerView playerView;
    private boolean controlsShown;
    private boolean playWhenReady;
    private View.OnClickListener clickListener;
    /**
     * Static, so every engine instance shares one bandwidth estimate; it both observes HTTP
     * transfers and drives adaptive track choice.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private DataSource.Factory dataSourceFactory;

    public ExoMediaPlayer(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        super(context, listener);
        // Handler on the main looper, through which media sources deliver their events to the
        // event listener.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // With no override the type is inferred from the URI, so a path ending in .m3u8 gives
        // TYPE_HLS; an override such as "mp4" becomes ".mp4" and is inferred the same way.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory,
                        mainHandler, eventListener);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ExtractorMediaSource(uri,
                        dataSourceFactory,
                        new DefaultExtractorsFactory(), mainHandler, eventListener);
                break;
            // DASH and SmoothStreaming URIs end up here and throw; load does not catch this, so it
            // reaches load's caller.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }

    private void attachPlayerView(FrameLayout parent) {
        try {
            // Clearing the container first keeps repeated attachments from stacking several player
            // views.
            parent.removeAllViews();
            playerView = new SimpleExoPlayerView(parent.getContext());
            // A negative timeout keeps the controller visible until it is hidden, instead of
            // auto-hiding it.
            playerView.setControllerShowTimeoutMs(-1);
            playerView.setControllerAutoShow(controlsShown);
            playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(playerView);

            playerView.setPlayer(this.player);
            // The click listener goes on the video surface, so it fires on taps on the video
            // itself.
            playerView.getVideoSurfaceView().setOnClickListener(clickListener);
        } catch (Throwable e) {
            Logger.log(LoggingBehavior.ERRORS, LOG_TAG, " Error setting a PlayerView with reason: " + e.getMessage());
        }
    }

    private void initPlayer() {
        try {
            // The data source factory must exist before load builds a media source from it;
            // building it also replaces httpDataSourceFactory.
            dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            this.trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // The event listener is created before the player so it can be registered on it at
            // once; it receives this engine, the track selector and the playback listener.
            this.eventListener = new PlayerEventListener(this, trackSelector, listener);
            this.player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            player.addListener(eventListener);
            player.setAudioDebugListener(eventListener);
            player.setVideoDebugListener(eventListener);
            player.setMetadataOutput(eventListener);

            // Attaches only when setView has already supplied a container; otherwise setView
            // attaches later.
            if (this.playerContainer != null) {
                attachPlayerView(this.playerContainer);
            }
        } catch (Throwable e) {
            // The API level check only picks which message is logged; either way the listener gets
            // the error, and player stays null if newSimpleInstance was the step that failed.
            int MIN_API_VERSION_REQUIRED = 16;
            if (Build.VERSION.SDK_INT < MIN_API_VERSION_REQUIRED) {
                Logger.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, " API level " + MIN_API_VERSION_REQUIRED + " required to use " + LOG_TAG);
            } else {
                Logger.log(LoggingBehavior.ERRORS, LOG_TAG, e.getMessage());
            }
            listener.onPlayerError(new Exception(e));
        }
    }

    /**
     * Recreates the player after stop, so a control call after stop builds a fresh, unloaded
     * player.
     */
    private void ensurePlayer() {
        if (this.player == null) {
            initPlayer();
        }
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Local schemes such as file, asset and content are read directly, while http and https
        // are delegated to the bandwidth-reporting HTTP factory.
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    @Override
    public void stop() {
        if (player != null) {
            // The position is read before release because getCurrentPosition falls back to
            // stoppedPosition once player is null.
            stoppedPosition = getCurrentPosition();
            player.release();
            player = null;
            // onStopped fires only when a player was actually released, so a second stop, or a
            // stop before any load, is silent.
            listener.onStopped();
        }
        // Cleared even when no player exists, since initPlayer rebuilds both each time.
        trackSelector = null;
        eventListener = null;
    }

    @Override
    public void seekTo(long milliseconds) {
        ensurePlayer();
        if (player != null) {
            player.seekTo(milliseconds);
        }
    }

    @Override
    public void setView(FrameLayout playerContainer, boolean showControls, View.OnClickListener clickListener) {
        // Settings are stored even without a player so the next initPlayer uses them.
        this.playerContainer = playerContainer;
        this.controlsShown = showControls;
        this.clickListener = clickListener;

        if (player != null) {
            attachPlayerView(playerContainer);
        }
    }

    @Override
    public void load(String url, boolean playWhenReady) {
        this.url = url;
        this.playWhenReady = playWhenReady;

        // Releases any previous player first, firing onStopped if one existed, so each load starts
        // from a new player and a new listener chain.
        stop();
        initPlayer();

        if (player != null) {
            // Set before prepare so that, when true, playback starts as soon as enough media is
            // buffered.
            player.setPlayWhenReady(this.playWhenReady);
            Uri mediaUri = Uri.parse(this.url);
            // No override extension is given, so the content type comes from the URL alone.
            MediaSource mediaSource = buildMediaSource(mediaUri, null);
            player.prepare(mediaSource);
        }
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent names the SDK player class and the ExoPlayer library; the factory is
        // stored in httpDataSourceFactory as well as returned.
        httpDataSourceFactory = new BandwidthHttpDataSourceFactory(UserAgent.buildUserAgent(context, OblenoMediaPlayer.class.getSimpleName(), "ExoPlayerLib/2.5.3"), bandwidthMeter);
        return httpDataSourceFactory;
    }

    @Override
    public void play() {
        ensurePlayer();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void reset() {
        // Same as stop: the player is released while the URL and view settings are kept.
        stop();
    }

    @Override
    public void pause() {
        ensurePlayer();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void resume() {
        ensurePlayer();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public boolean isLoading() {
        // Reports false while no player exists, as after stop.
        return player != null ? player.isLoading() : false;
    }

    @Override
    public long getBufferedPosition() {
        // -1 is returned when no player exists.
        long bufferedPosition = -1;
        if (player != null) {
            bufferedPosition = player.getBufferedPosition();
            Timeline currentTimeline = player.getCurrentTimeline();
            if (!currentTimeline.isEmpty()) {
                // Subtracting the period's offset in its window turns the window position into a
                // position within the period: 10000 ms with the period starting 2000 ms into the
                // window gives 8000 ms.
                bufferedPosition -= currentTimeline
                        .getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            }
        }
        return bufferedPosition;
    }

    @Override
    public long getCurrentPosition() {
        // Without a player this is the position captured at the last stop, or -1 if stop has never
        // released a player.
        long currentPosition = stoppedPosition;
        if (player != null) {
            currentPosition = player.getCurrentPosition();
            Timeline currentTimeline = player.getCurrentTimeline();
            if (!currentTimeline.isEmpty()) {
                // Same window-to-period correction as in getBufferedPosition.
                currentPosition -= currentTimeline
                        .getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            }
        }
        return currentPosition;
    }

    @Override
    public long getDuration() {
        // -1 while no player exists.
        return player != null ? player.getDuration() : -1;
    }

    @Override
    public String getUrl() {
        // The last URL given to load; stop does not clear it.
        return url;
    }
}
