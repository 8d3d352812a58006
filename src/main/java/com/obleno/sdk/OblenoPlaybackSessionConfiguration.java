package com.obleno.sdk;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

/**
 * Plain holder with public fields. Nothing here validates or requires either value.
 */
public class OblenoPlaybackSessionConfiguration {
    public MetadataConnectionListener listener;
    public OblenoSimpleMediaPlayer player;
}
