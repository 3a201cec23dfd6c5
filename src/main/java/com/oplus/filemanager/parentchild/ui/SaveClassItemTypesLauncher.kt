/*
 * Stores each bean's rowCount, in list order, as a JSON array under the class_item_type preference
 * key.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.GsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import preference.SpUtils
import app.sidebar2.SideCategoryBean

// com.oplus.filemanager.parentchild.ui

internal suspend fun MainParentFragment.saveClassItemTypes(
    classItemTypes: List<SideCategoryBean>
) {
    // The collection and the preference write both run on the IO dispatcher, so the calling thread
    // is not blocked while they complete.
    withContext(Dispatchers.IO) {
        val types = ArrayList<Int>()
        for (sideCategoryBean in classItemTypes) {
            types.add(sideCategoryBean.rowCount)
        }
        SpUtils.putValue(
            MyApplication.appContext,
            "class_item_type",
            GsonUtil.toJson2(types)
        )
    }
}
