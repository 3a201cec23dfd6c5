// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// source of media bytes: opened on a DataSpec, read, closed (failing with one of its sources'
// exceptions); listeners hear of each transfer.
package com.oplus.tbl.exoplayer2.upstream;

import android.net.Uri;

import com.oplus.tbl.exoplayer2.upstream.cache.CacheDataSink;
import com.oplus.tblplayer.upstream.FileDescriptorDataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    void close() throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
            FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException,
            RawResourceDataSource.RawResourceDataSourceException, CacheDataSink.CacheDataSinkException,
            FileDescriptorDataSource.FileDescriptorDataSourceException;
}
