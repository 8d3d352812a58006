// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in renders no video, so reports none.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
