/*
 * Adds shortcuts built from each bean's lastUpdateTime and stores the first returned id as
 * targetCategoryId. It then asks the view model to reload the shortcut folders.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.utils.InjectorUtils
import shortcut.ShortcutFolderApi
import app.sidebar2.SideCategoryBean

// com.oplus.filemanager.parentchild.ui

internal suspend fun MainParentFragment.selectShortcutFolder(
    shortcutList: List<SideCategoryBean>
) {
    val api = InjectorUtils.injectFactory<ShortcutFolderApi>()
    // -1 when no folder id could be resolved
    val categoryId: Long = if (api == null) {
        -1L
    } else {
        (api.addShortcuts(shortcutList.map { it.lastUpdateTime }.toMutableList()) as? List<*>)?.getOrNull(0) as? Long ?: -1L
    }
    // A result of [7L, 9L] gives 7, while a null or empty result, or a first entry that is not a
    // Long, gives -1.
    targetCategoryId = categoryId
    categoryViewModel?.loadShortcutFolders()
}
