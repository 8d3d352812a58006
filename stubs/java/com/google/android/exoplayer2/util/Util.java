// Stand-in for ExoPlayer 2 (old API, a media renderer): the stand-in plays HLS or progressive media.
package com.google.android.exoplayer2.util;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class Util {
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? C.TYPE_OTHER : inferContentType(path);
    }

    public static int inferContentType(String fileName) {
        // Only .m3u8 is recognized; ExoPlayer also detects DASH and SmoothStreaming.
        return fileName.toLowerCase().endsWith(".m3u8") ? C.TYPE_HLS : C.TYPE_OTHER;
    }
}
