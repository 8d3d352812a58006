package com.obleno.sdk.interactiveAds;

/**
 * The feedback played when an interaction is detected.
 */
public enum NotificationType {
    SOUND,
    VIBRATE,
    SOUND_AND_VIBRATE
}
