/*
 * Collects each bean's lastUpdateTime in list order and passes the list to the injected
 * ShortcutFolderApi's saveShortcuts, all on the IO dispatcher.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.utils.InjectorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shortcut.ShortcutFolderApi
import app.sidebar2.SideCategoryBean

// com.oplus.filemanager.parentchild.ui

internal suspend fun MainParentFragment.launchItemDragged(
    categoryIds: List<SideCategoryBean>
) {
    withContext(Dispatchers.IO) {
        val ids = ArrayList<Long>()
        for (sideCategoryBean in categoryIds) {
            ids.add(sideCategoryBean.lastUpdateTime)
        }
        val api = InjectorUtils.injectFactory<ShortcutFolderApi>()
        // When no ShortcutFolderApi is injected, nothing is saved and no error is raised.
        api?.saveShortcuts(ids)
    }
}
