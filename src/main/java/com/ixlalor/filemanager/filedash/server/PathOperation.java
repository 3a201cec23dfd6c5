/*
 * Holds a path and a flag value and passes both to ShareNetworkUtils.resetPort when execute runs.
 */
package com.ixlalor.filemanager.filedash.server;

import com.ixlalor.filemanager.share.ShareNetworkUtils;

final class PathOperation {
    private final String path;
    private final int flags;

    public PathOperation(String path, int flags) {
        this.path = path;
        this.flags = flags;
    }

    public void execute() {
        ShareNetworkUtils.resetPort(path, flags);
    }
}
