// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in decodes no in-stream metadata.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    public interface Output {
    }
}
