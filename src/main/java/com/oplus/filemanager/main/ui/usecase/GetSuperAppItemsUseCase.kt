/*
 * Collects the category items from an injected CategoryProvider on a background dispatcher. It
 * then passes the injected cloud document API to CloudDriveNotifier before returning the list.
 */
package com.oplus.filemanager.main.ui.usecase

import android.content.Context
import category.CategoryProvider
import category.MainCategoryItem
import cloud.CloudDocumentApi
import cloud.CloudDriveNotifier
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetSuperAppItemsUseCase(
    private val context: Context,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    companion object {
        private const val TAG = "GetSuperAppItemsUseCase"
    }

    /**
     * Neither context nor items is read or changed here; the only effect is handing the injected
     * API to the notifier and logging.
     */
    private fun addThirdCloudDocumentItem(context: Context, items: MutableList<MainCategoryItem>) {
        val api = Injector.injectFactory<CloudDocumentApi>()
        CloudDriveNotifier.notifyCloudDocumentApi(api)
        FileManagerLog.debugWithTag(TAG, "addThirdCloudDocumentItem -> not support cloud drive")
    }

    suspend fun loadSuperAppItems(): List<MainCategoryItem> = withContext(defaultDispatcher) {
        val items = mutableListOf<MainCategoryItem>()
        // A missing provider or a null result leaves the list empty, while the cast throws if the
        // provider returns an item that is not a MainCategoryItem.
        Injector.injectFactory<CategoryProvider>()?.getCategoryItems(context)?.forEach { item ->
            items.add(item as MainCategoryItem)
        }
        addThirdCloudDocumentItem(context, items)
        items
    }

}
