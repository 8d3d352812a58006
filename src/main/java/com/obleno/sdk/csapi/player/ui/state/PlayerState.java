package com.obleno.sdk.csapi.player.ui.state;

/**
 * Size of the player view in pixels, against which nonlinear creatives are picked.
 */
public class PlayerState {
    public static int playerSize;
}
