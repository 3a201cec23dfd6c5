// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// sink writing into its cache: only its exception type is used here.
package com.oplus.tbl.exoplayer2.upstream.cache;

import java.io.IOException;

public final class CacheDataSink {
    private CacheDataSink() {
    }

    public static class CacheDataSinkException extends IOException {
    }
}
