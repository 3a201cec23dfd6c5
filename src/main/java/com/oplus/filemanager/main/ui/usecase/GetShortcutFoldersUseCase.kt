/*
 * Loads the shortcut folders from an injected API on a background dispatcher and returns them,
 * followed by an "add shortcut folder" entry. A missing API, or a result that is not a list,
 * yields an empty folder list, leaving only that entry.
 */
package com.oplus.filemanager.main.ui.usecase

import category.MainCategoryItem
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import shortcut.ShortcutFolderApi
import sidecategory.CategoryItemFactory

class GetShortcutFoldersUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    companion object {
        private const val TAG = "GetQuickFoldersUseCase"
    }

    private val shortcutFolderApi: ShortcutFolderApi? by lazy { Injector.injectFactory<ShortcutFolderApi>() }

    suspend fun loadShortcutFolders() = withContext(defaultDispatcher) {
        // filterIsInstance silently drops entries that are not MainCategoryItem.
        val items = (shortcutFolderApi?.loadShortcuts() as? List<*>)?.filterIsInstance<MainCategoryItem>()
            ?: ArrayList<MainCategoryItem>()
        FileManagerLog.debugWithTag(TAG, "invoke folders: ${items.count()}")
        // number the folder items consecutively, starting at 4000001: the number is the item's
        // side category type, by which the pages find a folder's path
        items.forEachIndexed { index, categoryItem -> categoryItem.sideCategoryType = index + 4000001 }
        // Numbering runs before this existence filter, so kept items can have gaps, e.g. three
        // folders with the second one deleted keep 4000001 and 4000003.
        val result = mutableListOf<MainCategoryItem>().apply {
            items.forEach { item ->
                item.path?.takeIf { path -> path.isNotEmpty() && File(path).exists() }?.also { add(item) }
            }
        }
        // The add entry is always last, even when no folder survives.
        result.add(CategoryItemFactory.createAddShortcutFolderItem())
        result
    }

}
