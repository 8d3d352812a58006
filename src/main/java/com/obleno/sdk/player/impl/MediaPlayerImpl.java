/*
 * Adapts a PlayerControl engine to the OblenoMediaPlayer interface and reports playback to
 * OblenoSDK. The play methods set playWhenReady, then a prepare overload stops the engine, records
 * the playback type and current media, and loads the source. Engine callbacks arrive at
 * internalListener, which updates the cached player state and forwards the event to registered
 * listeners. When reporting is on and the SDK is initialized, it also calls the SDK hook that
 * matches the playback type. playbackType and currentMedia are read when a callback runs, so SDK
 * events name whatever media was loaded last.
 */
package com.obleno.sdk.player.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.engine.PlayerControl;
import com.obleno.sdk.player.engine.PlayerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MediaPlayerImpl implements OblenoMediaPlayer {

    public static int DEFAULT_TIMEOUT_MS = 8000;

    private boolean playWhenReady = false;
    /**
     * Cached state, changed only by internalListener callbacks; getPlaybackState and isPlaying
     * read this value rather than asking the engine.
     */
    private PlayerState playerState = PlayerState.IDLE;
    /**
     * Set by each playAISURL whose configuration has a listener; while it is set, metadata is not
     * forwarded to the SDK.
     */
    private boolean hasCustomListener;

    /**
     * Holds either a String URL or an AdResponse; onStarted casts it according to playbackType, so
     * both must be set together, as each prepare overload does.
     */
    private Object currentMedia;

    private Context context;
    private PlayerControl engine;
    private PlaybackType playbackType = PlaybackType.OTHER;

    private boolean launchIntentEnabled = false;
    /**
     * Gates the SDK reports in internalListener and seekTo; app listeners are notified regardless.
     */
    private boolean reportToSdk = true;

    /**
     * Callbacks iterate over a snapshot, so a listener may add or remove listeners during a
     * callback without a ConcurrentModificationException; adding the same listener twice keeps one
     * entry.
     */
    private final Set<PlaybackListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * All field initializers, including internalListener below, run before this body, so the
     * engine never receives a null listener.
     */
    public MediaPlayerImpl(Context context) {
        this.context = context;
        this.engine = PlayerFactory.create(this.context, internalListener);
    }

    /**
     * Passed to the engine in setView; a tap counts only when the SDK is initialized and the
     * current media is an AdResponse, not a plain URL.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (OblenoSDK.isInitialized() && currentMedia instanceof AdResponse) {
                OblenoSDK.onClickAd((AdResponse) currentMedia);
                // The browser opens only for a non-empty click-through URL and when setView
                // enabled intents; the click is reported either way.
                if (!((AdResponse) currentMedia).clickThru.isEmpty() && launchIntentEnabled) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((AdResponse) currentMedia).clickThru));
                        // Lets startActivity work even when the view's context is not an Activity.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(browserIntent);
                    } catch (Exception e) {
                        // A launch failure, such as no app handling the URL, is logged and
                        // swallowed so the tap never crashes playback.
                        Logger.log(LoggingBehavior.ERRORS, OblenoMediaPlayer.TAG, "Could not launch intent with reason: " + e.getMessage());
                    }
                }
            }
        }
    };


    private PlaybackListener internalListener = new PlaybackListener() {
        @Override
        public void onMetadata(List<MetadataItem> metadataList) {
            // Metadata skips the SDK while a playAISURL configuration supplied its own listener;
            // app listeners always receive it.
            if (reportToSdk && OblenoSDK.isInitialized() && !hasCustomListener) {
                OblenoSDK.onMetadata(metadataList);
            }
            for (PlaybackListener listener : listeners) {
                listener.onMetadata(metadataList);
            }
        }

        @Override
        public void onStarted(String url) {
            // State is set before listeners run, so a listener calling isPlaying already sees
            // true.
            playerState = PlayerState.PLAYING;
            for (PlaybackListener listener : listeners) {
                listener.onStarted(url);
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                // Chooses the SDK start hook by type; e.g. after playPodcast("u"), currentMedia is
                // "u" and onStartPlayingPodcast("u") is called, while OTHER (playStreamURL,
                // prepare(String)) reports nothing.
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onPlay((String) currentMedia);
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onStartPlayingAd((AdResponse) currentMedia);
                        break;
                    case PODCAST:
                        OblenoSDK.onStartPlayingPodcast((String) currentMedia);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onResumed() {
            playerState = PlayerState.PLAYING;
            for (PlaybackListener listener : listeners) {
                listener.onResumed();
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onResume();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onResumePlayingAd();
                        break;
                    case PODCAST:
                        // Podcast resume also sends the engine's current position, read at
                        // callback time.
                        OblenoSDK.onResumePlayingPodcast(engine.getCurrentPosition());
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public void onEnded() {
            // Ended, stopped, paused and error events all map to the same stop-style SDK calls per
            // type.
            playerState = PlayerState.ENDED;
            for (PlaybackListener listener : listeners) {
                listener.onEnded();
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;
                    case PODCAST:
                        OblenoSDK.onPauseOrOnStopPlayingPodcast(engine.getCurrentPosition());
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStopped() {
            // Stopping also yields ENDED, so getPlaybackState cannot tell a stop from a natural
            // end.
            playerState = PlayerState.ENDED;
            for (PlaybackListener listener : listeners) {
                listener.onStopped();
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;
                    case PODCAST:
                        OblenoSDK.onPauseOrOnStopPlayingPodcast(engine.getCurrentPosition());
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public void onPaused() {
            playerState = PlayerState.PAUSED;
            for (PlaybackListener listener : listeners) {
                listener.onPaused();
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        // A paused server-side stream is reported to the SDK as a stop, not a
                        // pause.
                        OblenoSDK.onStop();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;
                    case PODCAST:
                        OblenoSDK.onPauseOrOnStopPlayingPodcast(engine.getCurrentPosition());
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public void onPlayerError(Exception e) {
            // UNKNOWN marks an error; the event is reported as a stop and then logged.
            playerState = PlayerState.UNKNOWN;
            for (PlaybackListener listener : listeners) {
                listener.onPlayerError(e);
            }
            if (reportToSdk && OblenoSDK.isInitialized()) {
                switch (playbackType) {
                    case SERVER_SIDE:
                        OblenoSDK.onStop();
                        break;
                    case CLIENT_SIDE:
                        OblenoSDK.onPauseOrOnStopPlayingAd();
                        break;
                    case PODCAST:
                        OblenoSDK.onPauseOrOnStopPlayingPodcast(engine.getCurrentPosition());
                        break;
                    default:
                        break;
                }
            }
            Logger.log(LoggingBehavior.ERRORS, OblenoMediaPlayer.TAG, "onPlayerError", Logger.Category.AUDIO_STREAM_ACCESS, e.getMessage());
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Loading changes do not touch playerState.
            for (PlaybackListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, OblenoMediaPlayer.TAG, "onLoadingChanged", Logger.Category.AUDIO_STREAM_ACCESS,
                    new HashMap<String, Object>() {{
                        // Logged as 1 or 0 rather than a boolean.
                        put("isLoading", isLoading ? 1 : 0);
                    }});
        }

        @Override
        public void onBuffering() {
            playerState = PlayerState.BUFFERING;
            for (PlaybackListener listener : listeners) {
                listener.onBuffering();
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, OblenoMediaPlayer.TAG, "onBuffering", Logger.Category.AUDIO_STREAM_ACCESS);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, PlayerState playbackState) {
            // Overwrites the cache with the engine's own normalized state, which may differ from
            // what the specific callbacks set.
            playerState = playbackState;
            for (PlaybackListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
            Logger.log(LoggingBehavior.INFORMATIONAL, OblenoMediaPlayer.TAG, "onPlayerStateChanged", Logger.Category.AUDIO_STREAM_ACCESS, playbackState.toString());
        }
    };

    /**
     * Forcing playWhenReady to true makes load begin playback immediately; the flag stays true for
     * later prepare calls.
     */
    private void startPlayback(String url, PlaybackType playbackType) {
        this.playWhenReady = true;
        prepare(url, playbackType);
    }

    @Override
    public synchronized void addListener(PlaybackListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public long getBufferedPosition() {
        return this.engine.getBufferedPosition();
    }

    @Override
    public long getCurrentPosition() {
        return this.engine.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return this.engine.getDuration();
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    @Override
    public PlayerState getPlaybackState() {
        return playerState;
    }

    @Override
    public boolean isLoading() {
        return this.engine.isLoading();
    }

    @Override
    public boolean isPlaying() {
        return playerState == PlayerState.PLAYING;
    }

    @Override
    public void pause() {
        this.engine.pause();
    }

    @Override
    public void playAISURL(String aisURL, OblenoPlaybackSessionConfiguration configuration) {
        // A null configuration is replaced by a default one, and a missing player is filled with
        // this instance before the SDK decorates the URL.
        if (configuration == null) {
            configuration = new OblenoPlaybackSessionConfiguration();
        }
        if (configuration.player == null) {
            configuration.player = this;
        }
        // Recomputed on every call, so a later session without a listener restores SDK metadata
        // reporting.
        hasCustomListener = configuration.listener != null;
        startPlayback(OblenoSDK.decorateURL(aisURL, configuration), PlaybackType.SERVER_SIDE);
    }

    @Override
    public void playAdResponse(AdResponse adResponse) {
        // Same as startPlayback but with an ad, whose source comes from its media files.
        this.playWhenReady = true;
        prepare(adResponse, PlaybackType.CLIENT_SIDE);
    }

    @Override
    public void playPodcast(String mediaURL) {
        this.playWhenReady = true;
        prepare(mediaURL, PlaybackType.PODCAST);
    }

    @Override
    public void playStreamURL(String aisURL) {
        startPlayback(aisURL, PlaybackType.OTHER);
    }

    @Override
    public void prepare(AdResponse adResponse, PlaybackType playbackType) {
        // The current media is stopped, and reported, under its own type before the switch.
        engine.stop();
        this.playbackType = playbackType;
        this.currentMedia = adResponse;
        // Only the first media file is played; an AdResponse with an empty mediaFiles list makes
        // get(0) throw.
        engine.load(adResponse.mediaFiles.get(0).source, this.playWhenReady);
    }

    @Override
    public void prepare(String mediaUrl) {
        engine.stop();
        // This overload always uses OTHER, so no SDK start, resume or stop reports follow.
        this.playbackType = PlaybackType.OTHER;
        this.currentMedia = mediaUrl;
        engine.load(mediaUrl, this.playWhenReady);
    }

    @Override
    public void prepare(String mediaUrl, PlaybackType playbackType) {
        engine.stop();
        this.playbackType = playbackType;
        this.currentMedia = mediaUrl;
        this.engine.load(mediaUrl, this.playWhenReady);
    }

    @Override
    public void release() {
        // Only stops the engine; the engine and registered listeners stay in place.
        this.engine.stop();
    }

    @Override
    public synchronized void removeListener(PlaybackListener listenerToRemove) {
        this.listeners.remove(listenerToRemove);
    }

    @Override
    public void resume() {
        this.engine.resume();
    }

    @Override
    public void seekTo(long timeMillis) {
        // Only podcasts report the new position to the SDK; other types just seek.
        this.engine.seekTo(timeMillis);
        if (reportToSdk && OblenoSDK.isInitialized()) {
            switch (playbackType) {
                case PODCAST:
                    OblenoSDK.onPodcastPositionChange(timeMillis);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Read only by the prepare overloads when loading, so changing it does not affect media
        // already loaded.
        this.playWhenReady = playWhenReady;
    }

    @Override
    public void setView(FrameLayout renderView, boolean showController, boolean launchIntent) {
        // Clears earlier content so the engine's view is the only child, and wires the ad click
        // handler.
        renderView.removeAllViews();
        engine.setView(renderView, showController, clickListener);
        // Read on every tap, so it takes effect for the current media too.
        launchIntentEnabled = launchIntent;
    }

    @Override
    public void start() {
        // Does not change playWhenReady; playback state follows from engine callbacks.
        this.engine.play();
    }

    @Override
    public void stop() {
        // Resets the engine instead of merely stopping it; playerState changes only when the
        // engine reports back.
        this.engine.reset();
    }
}
