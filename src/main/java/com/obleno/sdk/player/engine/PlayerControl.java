/*
 * Engine-level control contract on top of OblenoSimpleMediaPlayer: loading a URL, transport
 * controls, attaching a view, and queries for loading state, buffered position, duration and the
 * current URL.
 */
package com.obleno.sdk.player.engine;

import android.view.View;
import android.widget.FrameLayout;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

public interface PlayerControl extends OblenoSimpleMediaPlayer {

    void stop();

    void seekTo(long milliseconds);

    void setView(FrameLayout playerContainer, boolean showControls, View.OnClickListener clickListener);

    void load(String url, boolean playWhenReady);

    void play();

    void reset();

    void pause();

    void resume();

    boolean isLoading();

    long getBufferedPosition();

    long getDuration();

    String getUrl();
}
