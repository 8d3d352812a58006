// Stand-in for ExoPlayer 2 (old API, a media renderer): local files are opened directly, anything else
// through the HTTP data source factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
            DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public long open(Uri uri) throws IOException {
                // Only file or scheme-less URIs are opened locally, so asset and content URIs go
                // to the base factory, unlike ExoPlayer's DefaultDataSource, which opens them
                // itself.
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    if (!file.isFile()) {
                        throw new FileNotFoundException(uri.getPath());
                    }
                    return file.length();
                }
                return baseDataSourceFactory.createDataSource().open(uri);
            }
        };
    }
}
