/*
 * Sends one source_switch statistics event per item, carrying its package name and its selection
 * as "1" or "0". An empty list sends nothing, and now appears only in the log.
 */
package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils

fun reportSourceSwitch(
    items: List<MainCategoryItem>,
    now: Long
) {
    items.forEach { item ->
        FileManagerLog.info("MainCategoryViewModel", "do source switch status upload, $now")
        val map = hashMapOf("source_switch_first_status" to
            if (item.isSelected) "1"
            else "0"
        )
        map["source_switch_name"] = item.packageName
        StatisticsUtils.statisticsMapEvent(MyApplication.getAppContext(), "source_switch", map)
    }
}
