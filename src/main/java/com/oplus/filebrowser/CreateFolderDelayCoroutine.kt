/*
 * Waits 300 ms off the main thread, then switches to Main to highlight and refresh the newly
 * created folder's row.
 */
package com.oplus.filebrowser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun createFolderDelayCoroutine(
        position: Int, fragment: FileBrowserFragment, 
        viewModel: FileBrowserViewModel
) {
    delay(300)
    withContext(Dispatchers.Main) { createFolderScrollCoroutine(position, fragment, viewModel) }
}
