/*
 * Picks a byte source for each opened spec and routes it through a cipher source keyed with the
 * key string's bytes. Local file URIs are read through a FileDataSource created on first use; all
 * other URIs go through the upstream given at construction. createBytesSource keeps one cipher
 * wrapper and rebuilds it when the source it wraps changes. Calls must follow open, read, close.
 */
package app.crypto;

import android.content.Context;
import android.net.Uri;

import cipher.CipherDataSource;

import com.oplus.tbl.exoplayer2.upstream.AssetDataSource;
import com.oplus.tbl.exoplayer2.upstream.ContentDataSource;
import com.oplus.tbl.exoplayer2.upstream.DataSource;
import com.oplus.tbl.exoplayer2.upstream.FileDataSource;
import com.oplus.tbl.exoplayer2.upstream.HttpDataSource;
import com.oplus.tbl.exoplayer2.upstream.RawResourceDataSource;
import com.oplus.tbl.exoplayer2.upstream.TransferListener;
import com.oplus.tbl.exoplayer2.upstream.cache.CacheDataSink;
import com.oplus.tblplayer.upstream.FileDescriptorDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.oplus.tbl.exoplayer2.upstream.DataSpec;
import com.oplus.tbl.exoplayer2.util.Assertions;
import com.oplus.tbl.exoplayer2.util.Util;

public class EncryptSwitchDataSource implements DataSource {
    /**
     * Every listener added so far, replayed onto the file and cipher sources when they are created
     * later.
     */
    public final List<TransferListener> listeners;
    public final DataSource upstream;
    public final Context appContext;
    public String keyString;

    /**
     * Created on the first local-file open and reused afterwards.
     */
    public DataSource fileSource;

    public DataSource bytesSource;
    /**
     * The source the cached cipher wrapper reads from, compared by identity to decide whether to
     * rebuild the wrapper.
     */
    private DataSource bytesUpstream;
    /**
     * Non-null only between open and close; read and getUri delegate to it.
     */
    public DataSource currentSource;
    public long openedLength;


    public EncryptSwitchDataSource(String key, Context context, DataSource upstream){
        keyString = key;
        appContext = context.getApplicationContext();
        this.upstream = Assertions.checkNotNull(upstream);
        listeners = new ArrayList();
    }

    private void attachListeners(DataSource byteSource) {
        for (int i = 0; i < listeners.size(); i++) {
            byteSource.addTransferListener(listeners.get(i));
        }

    }

    private DataSource getFileSource() {
        if (fileSource == null) {
            fileSource = new FileDataSource();
            attachListeners(fileSource);
        }
        return fileSource;
    }

    private void attachListener(DataSource source, TransferListener listener) {
        if (source != null) {
            source.addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
                // A second open without a close in between fails here.
                Assertions.checkState(currentSource == null);
        if( Util.isLocalFileUri(dataSpec.uri)) {
            //  judge file scheme
            currentSource = createBytesSource(keyString, getFileSource());
        }else{
            currentSource = createBytesSource(keyString, upstream);
        }
        openedLength = currentSource.open(dataSpec);
        return openedLength;
    }

    @Override
    public void close() throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException, CacheDataSink.CacheDataSinkException, FileDescriptorDataSource.FileDescriptorDataSourceException {
        if(currentSource != null) {
            try {
                currentSource.close();
            } finally {
                // Cleared in finally so the source can be reopened even when closing the delegate
                // throws.
                currentSource = null;
            }

        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = Assertions.checkNotNull(currentSource).read(buffer, offset, length);
        // Any negative count from the delegate is reported as -1.
        if(bytesRead < 0) {
            return -1;
        } else {
           return bytesRead;
        }

    }

    @Override
    public Map getResponseHeaders() {
        return currentSource == null ? DataSource.super.getResponseHeaders() : currentSource.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // The listener goes to the upstream directly and to each wrapper that exists now; wrappers
        // built later pick it up from the list.
        upstream.addTransferListener(transferListener);
        listeners.add(transferListener);
        attachListener(fileSource, transferListener);
        attachListener(this.bytesSource, transferListener);
    }

    @Override
    public Uri getUri() {
        return currentSource == null ? null : currentSource.getUri();
    }

    /**
     * Gets or creates a byte source as appropriate.
     *
     * @param crypt The key string whose bytes are passed to the cipher source.
     */
    public final DataSource createBytesSource(String crypt, DataSource upstream) {
        // Created again whenever the upstream differs from the one the cached instance wraps;
        // otherwise the cached instance is returned and the crypt argument is ignored.
        if (bytesSource == null || bytesUpstream != upstream) {
            // getBytes uses the platform default charset, so one key string gives the same bytes
            // only where that charset is the same.
            bytesSource = new CipherDataSource(crypt.getBytes(), upstream);
            bytesUpstream = upstream;
            attachListeners(bytesSource);
        }
        return bytesSource;
    }

}
