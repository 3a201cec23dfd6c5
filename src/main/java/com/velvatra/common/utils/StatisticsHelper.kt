package com.velvatra.common.utils

import android.content.Context
import app.filelist.FileItem2
import com.velvatra.common.MyApplication

/**
 * The label page's statistics events: a label opened from a page, and the name a label was given.
 */
object StatisticsHelper {

    /** A label row ([label]) was opened from [source]. */
    @JvmStatic
    fun labelClick(label: FileItem2, source: String) {
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "label_click",
            mapOf("source" to source, "item_type" to label.itemType.toString())
        )
    }

    /** A label was created or renamed to [name]; nothing is sent without a name or context. */
    @JvmStatic
    fun labelNameReport(context: Context?, name: String?) {
        if (context == null || name.isNullOrEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(context, "label_name", mapOf("label_name" to name))
    }
}
