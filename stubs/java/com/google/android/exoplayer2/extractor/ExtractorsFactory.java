// Stand-in for ExoPlayer 2 (old API, a media renderer).
package com.google.android.exoplayer2.extractor;

/**
 * Lacks ExoPlayer's createExtractors method.
 */
public interface ExtractorsFactory {
}
