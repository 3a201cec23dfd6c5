// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// data source of an open file descriptor: only its exception type is used here.
package com.oplus.tblplayer.upstream;

import java.io.IOException;

public final class FileDescriptorDataSource {
    private FileDescriptorDataSource() {
    }

    public static class FileDescriptorDataSourceException extends IOException {
    }
}
