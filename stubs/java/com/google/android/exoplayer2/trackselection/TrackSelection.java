// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in selects no tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
