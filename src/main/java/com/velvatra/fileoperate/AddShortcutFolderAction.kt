/*
 * Adds the given paths as shortcut folders through an injected API, then tells the current
 * listener on the main thread whether it worked.
 */
package com.velvatra.fileoperate

import com.velvatra.common.utils.InjectorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shortcut.ShortcutFolderApi

internal suspend fun NormalFileOperateController.addShortcutFolder(list: List<String>?) {
    val shortcutFolderApi = InjectorUtils.injectFactory<ShortcutFolderApi>()
    val ids = shortcutFolderApi?.addShortcutFolders(list)
    // A missing API or an empty id list gives -1, which is reported as failure along with the
    // first path.
    val id = ids?.getOrNull(0) ?: -1L
    withContext(Dispatchers.Main) {
        this@addShortcutFolder.getCurrentListener()?.onActionDone(20, id != -1L, (id to list?.getOrNull(0)))
    }
}
