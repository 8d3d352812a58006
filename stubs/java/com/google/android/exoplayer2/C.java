// Stand-in for ExoPlayer 2 (old API, a media renderer): constants.
package com.google.android.exoplayer2;

public final class C {
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
