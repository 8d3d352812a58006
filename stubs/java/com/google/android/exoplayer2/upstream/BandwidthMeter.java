// Stand-in for ExoPlayer 2 (old API, a media renderer).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
