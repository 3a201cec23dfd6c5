// Stand-in for the synergy SDK's file-list request (outside code, not served by a registry): the query
// the service passes on from the connected screen.
package com.heytap.synergy.api;

import device.FileQuery;

public class FileInfoQuery {
    private final FileQuery queryInfo;

    public FileInfoQuery(FileQuery queryInfo) {
        this.queryInfo = queryInfo;
    }

    public FileQuery getQueryInfo() {
        return queryInfo;
    }
}
