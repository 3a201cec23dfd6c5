/*
 * Persists the category order on the IO dispatcher as a JSON list of each item's icon resource id,
 * together with a flag marking that list as needing to be loaded.
 */
package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.GsonUtil
import kotlinx.coroutines.Dispatchers
import preference.SpUtils
import kotlinx.coroutines.withContext

/**
 * 在IO线程保存分类条目信息
 */
internal class ClassItemSaveTask(private val items: MutableList<MainCategoryItem>) {
    suspend operator fun invoke() {
        // The caller suspends until both preference writes finish. The flag is written before the
        // list.
        withContext(Dispatchers.IO) {
            val iconIds = ArrayList<Int>()
            for (categoryItem in items) {
                iconIds.add(categoryItem.iconResId)
            }
            SpUtils.put(MyApplication.appContext, "class_item_type_is_need_load", true)
            SpUtils.put(
                MyApplication.appContext, "class_item_type", GsonUtil.toJson2(iconIds)
            )
        }
    }
}
