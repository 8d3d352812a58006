package com.obleno.sdk.player;

import android.widget.FrameLayout;

import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.csapi.AdResponse;

import java.util.List;

/**
 * Contract for a player that plays AIS URLs, plain streams, podcasts and ad responses, and reports
 * what happens through PlaybackListener callbacks. In MediaPlayerImpl, playback reporting to the
 * SDK depends on the PlaybackType chosen when a source is prepared.
 */
public interface OblenoMediaPlayer extends OblenoSimpleMediaPlayer {

    /**
     * Interface fields are implicitly public static final. MediaPlayerImpl logs under this tag
     * rather than its own class name, so all player log lines share it.
     */
    String TAG = OblenoMediaPlayer.class.getSimpleName();

    /**
     * Returns whether the player should start playback if it is considered ready to start
     */
    boolean getPlayWhenReady();

    /**
     * Sets whether the player should start playback if it is considered ready to start
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Returns the duration of the currently loaded media.
     */
    long getDuration();

    /**
     * Returns the estimated position, in milliseconds, up to which data is buffered
     */
    long getBufferedPosition();

    /**
     * Returns whether the player is currently loading media
     */
    boolean isLoading();

    /**
     * Returns whether the player is currently playing
     */
    boolean isPlaying();

    /**
     * Returns normalized state of the player
     */
    PlayerState getPlaybackState();

    /**
     * Starts playback of the prepared source
     */
    void start();

    /**
     * Pauses playback
     */
    void pause();

    /**
     * Resumes playback after a pause
     */
    void resume();

    /**
     * Stops playback
     */
    void stop();

    /**
     * Seeks to the given position
     * @param timeMillis <code>long</code> position in milliseconds
     */
    void seekTo(long timeMillis);

    /**
     * Attaches a <code>FrameLayout</code> view to the player
     * @param renderView <code>FrameLayout</code> The view which should hold the content.
     * @param showController <code>boolean</code> if the default controller should be shown
     * @param launchIntent <code>boolean</code> if an intent should be launched from the playback-view
     * */
    void setView(FrameLayout renderView, boolean showController, boolean launchIntent);

    /**
     * Method to play at AIS URL while optionally passing a configuration for the session
     * @param aisURL <code>String</code>
     * @param configuration <code>OblenoPlaybackSessionConfiguration</code>
     * */
    void playAISURL(String aisURL, OblenoPlaybackSessionConfiguration configuration);

    /**
     * Method to play a stream URL
     * @param aisURL <code>String</code>containing the URL to play
     * */
    void playStreamURL(String aisURL);

    /**
     * Method to play podcasts.
     * @param mediaURL <code>String</code> containing the podcast to play
     * */
    void playPodcast(String mediaURL);

    /**
     * Method to play an AdResponse
     * @param adResponse <code>AdResponse</code> to play
     * */
    void playAdResponse(AdResponse adResponse);

    /**
     * Method to add a listener for player events
     * @param listener {@link PlaybackListener} to add
     */
    void addListener(PlaybackListener listener);

    /**
     * Method to remove a listener for player events
     * @param listenerToRemove {@link PlaybackListener} to remove
     */
    void removeListener(PlaybackListener listenerToRemove);

    /**
     * Method to release the player.
     */
    void release();

    /**
     * Method to prepare the player for another source.
     * @param mediaUrl <code>String</code> containing the URL of the source
     */
    void prepare(String mediaUrl);

    /**
     * Method to prepare the player with a specified media-url and playback type
     * @param mediaUrl <code>String</code>
     * @param playbackType {@link PlaybackType}
     */
    void prepare(String mediaUrl, PlaybackType playbackType);
    /**
     * Method to prepare the player for an AdResponse
     * @param adResponse <code>AdResponse</code> containing the source URL
     * @param playbackType {@link PlaybackType}
     */
    void prepare(AdResponse adResponse, PlaybackType playbackType);

    /**
     * Enumeration values representing the sources of different ads.
     */
    enum PlaybackType {
        /**
         * Used if no type was set
         */
        OTHER,
        /**
         * Used for podcasts originating in the client
         */
        PODCAST,
        /**
         * Used for ads delivered through the client
         */
        CLIENT_SIDE,
        /**
         * Used for ads delivered by the server
         */
        SERVER_SIDE
    }

    /**
     * Normalized value representing the state of the player.
     */
    enum PlayerState {
        /**
         * MediaPlayerImpl starts in IDLE and otherwise sets its state only from engine callbacks.
         * onStarted and onResumed give PLAYING, onPaused gives PAUSED, onBuffering gives
         * BUFFERING, and onPlayerStateChanged stores whatever value the engine reports.
         */
        IDLE,
        /**
         * The loading flag is reported separately and never changes the state, so a player can be
         * loading without being in BUFFERING.
         */
        BUFFERING,
        READY,
        /**
         * Both a natural end and an explicit stop lead here, so ENDED alone cannot tell them
         * apart.
         */
        ENDED,
        PAUSED,
        PLAYING,
        /**
         * Set after an engine error; no later call in MediaPlayerImpl clears it except another
         * engine callback.
         */
        UNKNOWN
    }

    /**
     * Player event listener
     */
    interface PlaybackListener {

        /**
         * Callback fired if metadata is received from the stream
         * @param metadataList <code>List</code> containing all metadata objects
         */
        void onMetadata(List<MetadataItem> metadataList);

        /**
         * Callback fired when the music stream has started playing
         * @param url <code>String</code> containing the URL
         */
        void onStarted(String url);

        /**
         * Callback fired when the music stream has resumed after a pause
         */
        void onResumed();

        /**
         * Callback fired when the music stream has ended
         */
        void onEnded();

        /**
         * Callback fired when the music stream has been stopped
         */
        void onStopped();

        /**
         * Callback fired if the music stream has been paused
         */
        void onPaused();

        /**
         * This is triggered whenever an engine error occurs
         * @param exception <code>Exception</code> containing the error
         */
        void onPlayerError(Exception exception);

        /**
         * Callback fired if the loading state of a player changes
         * @param loadingChanged <code>boolean</code> flag indicating whether the player is loading
         */
        void onLoadingChanged(boolean loadingChanged);

        /**
         * Callback fired if the buffering state of a player changes
         */
        void onBuffering();

        /**
         *
         * Callback fired if the player state changes.
         * @param playWhenReady true if the player is set up to playback immediately
         * @param playerState {@link PlayerState} normalized state of the player
         */
        void onPlayerStateChanged(boolean playWhenReady, PlayerState playerState);
    }
}
