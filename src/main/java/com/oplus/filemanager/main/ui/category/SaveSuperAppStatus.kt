/*
 * Stores each item's package name, list position and selection as JSON in preferences, and
 * optionally refreshes the category items afterwards.
 */
package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.filemanager.bean.SuperAppBean

fun saveSuperAppStatus(
    items: List<MainCategoryItem>,
    force: Boolean,
    model: MainCategoryViewModel
) {
    val list = ArrayList<SuperAppBean>()
    // The index records the current list order, so position 0 is the first item given.
    items.forEachIndexed { index, item ->
        list.add(SuperAppBean(item.packageName, index, item.isSelected))
    }
    PreferenceUtils.putValue(
        "super_app_status_list",
        "super_app_status_list_key",
        GsonUtil.toJsonSafe(list)
    )
    if (force) {
        model.refreshCategoryItems()
    }
}
