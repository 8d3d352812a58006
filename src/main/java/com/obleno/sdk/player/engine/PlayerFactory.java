/*
 * Each call returns a new ExoPlayer-based engine bound to the given context and listener, typed
 * only as PlayerControl.
 */
package com.obleno.sdk.player.engine;

import android.content.Context;

import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.engine.exoplayer.ExoMediaPlayer;

public class PlayerFactory {

    public static PlayerControl create(Context context, OblenoMediaPlayer.PlaybackListener listener) {
        return new ExoMediaPlayer(context, listener);
    }
}
