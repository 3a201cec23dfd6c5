package com.oplus.filemanager.cardwidget.recent.usecase

import category.CategoryProvider
import category.MainCategoryItem
import com.oplus.filemanager.cardwidget.recent.data.RecentPreviewItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector

/** The sources a recent files card can show: the category items the main page lists. */
class RecentCardUseCase {
    fun loadList(): List<RecentPreviewItem> =
        Injector.injectFactory<CategoryProvider>()?.getCategoryItems(MyApplication.getAppContext())
            ?.filterIsInstance<MainCategoryItem>()
            ?.mapNotNull { item -> item.itemType?.let { RecentPreviewItem(it, item.name ?: "") } }
            ?: emptyList()
}
