// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// description of the bytes to read: the uri, the position to start at and the length (-1: to the end).
package com.oplus.tbl.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}
