// Stand-in for ExoPlayer 2's SimpleExoPlayerView (old API, a media renderer): a frame holding an empty
// surface view, since the stand-in renders nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private final View surfaceView;

    public SimpleExoPlayerView(Context context) {
        super(context);
        surfaceView = new View(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * No-op, unlike ExoPlayer, where it sets the controls' hide delay.
     */
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
    }

    /**
     * No-op; ExoPlayer renders the player into this view.
     */
    public void setPlayer(SimpleExoPlayer player) {
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
