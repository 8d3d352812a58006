// Stand-in for ExoPlayer 2 (old API, a media renderer): a source of media bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Takes a Uri here; ExoPlayer's open takes a DataSpec.
 */
public interface DataSource {
    /** Opens the media and returns its length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
