// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in renders no audio, so reports none.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
