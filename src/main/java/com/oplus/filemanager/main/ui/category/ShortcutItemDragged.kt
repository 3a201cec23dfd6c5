package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import com.velvatra.common.utils.InjectorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shortcut.ShortcutFolderApi

/**
 * Hands the values of the dragged shortcut items to the shortcut folder module on the IO dispatcher.
 */
internal suspend fun saveDraggedShortcuts(mainCategoryItems: List<MainCategoryItem>) {
    withContext(Dispatchers.IO) {
        // Only the db ids are saved, in list order; an empty input saves an empty list.
        val values = mainCategoryItems.mapTo(ArrayList()) { it.dbId }
        // When the API cannot be injected, nothing is saved and no error is raised.
        InjectorUtils.injectFactory<ShortcutFolderApi>()?.saveShortcuts(values)
    }
}
