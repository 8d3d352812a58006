package com.obleno.sdk.csapi.player.volume;

/**
 * Player volume reported to trackers: 1 is full volume, 0 muted.
 */
public class VolumeConfig {
    public static int volume = 1;
}
