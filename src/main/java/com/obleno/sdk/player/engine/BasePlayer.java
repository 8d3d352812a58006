/*
 * Abstract base for playback engines, holding the Android context and the playback listener that
 * subclasses use to build players and report events.
 */
package com.obleno.sdk.player.engine;

import android.content.Context;

import com.obleno.sdk.player.OblenoMediaPlayer;

public abstract class BasePlayer implements PlayerControl {

    protected OblenoMediaPlayer.PlaybackListener listener;

    protected Context context;

    public BasePlayer(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
