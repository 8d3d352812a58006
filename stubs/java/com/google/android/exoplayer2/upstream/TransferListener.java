// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in reports no transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
