/*
 * Holds one RemoteFileLoader load's request inputs, sorted entries, name-keyed map and error code.
 */
package com.oplus.filemanager.category.remotedevice.loader

import app.filelist.RemoteFileBean
import remote.device2.RemoteErrorCode

data class RemoteLoadResult(
    var deviceId: String?,
    var currentDir: String?,
    var currentPage: Long
) {
    /**
     * Stays -1 until the loader or its callback assigns a code.
     */
    var errorCode: Int = -1
    val isPrepareFailed: Boolean get() =  RemoteErrorCode.isPrepareFailed(errorCode)
    val isLoadAborted: Boolean  get() =  RemoteErrorCode.isLoadAborted(errorCode)

    var fileList : List<RemoteFileBean> = mutableListOf()
    var map: HashMap<Int, RemoteFileBean> = hashMapOf()
}
