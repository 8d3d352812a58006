package com.obleno.sdk.player;

/**
 * The least a player offers the SDK: its playback position, against which stream metadata is
 * delivered.
 */
public interface OblenoSimpleMediaPlayer {
    /**
     * Returns the playback position in milliseconds.
     */
    long getCurrentPosition();
}
