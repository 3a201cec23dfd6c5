package com.oplus.filemanager.category.remotedevice.download

/**
 * Reaches the running download service's task queue, so the remote file screen can drop the
 * tasks still queued when the device's connection is checked again. The service registers how its
 * dispatcher clears them while it runs.
 */
object RemoteDownloadManager {
    @Volatile
    private var clearTasks: (() -> Unit)? = null

    fun register(clear: (() -> Unit)?) {
        clearTasks = clear
    }

    fun clearDownloadTasks() {
        clearTasks?.invoke()
    }
}
