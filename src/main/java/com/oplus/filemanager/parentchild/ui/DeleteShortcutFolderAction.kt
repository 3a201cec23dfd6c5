package com.oplus.filemanager.parentchild.ui

import java.util.function.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The callback is passed through to deleteShortcutFolder unchanged.
 */
class DeleteShortcutFolderAction(
    private val shortcutFolderId: Long,
    private val callback: Consumer<*>
) {
    // Runs the shortcut folder deletion off the calling thread.
    suspend fun run() {
        // Suspends the caller until the deletion has finished on the IO pool.
        withContext(Dispatchers.IO) {
            @Suppress("UNCHECKED_CAST")
            deleteShortcutFolder(shortcutFolderId, callback as Consumer<Boolean>)
        }
    }
}
