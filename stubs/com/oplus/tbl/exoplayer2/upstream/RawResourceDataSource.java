// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// raw resource data source: only its exception type is used here.
package com.oplus.tbl.exoplayer2.upstream;

import java.io.IOException;

public final class RawResourceDataSource {
    private RawResourceDataSource() {
    }

    public static class RawResourceDataSourceException extends IOException {
    }
}
