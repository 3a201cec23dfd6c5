package app.privacy.introduction

import android.content.Context
import com.oplus.filemanager.provider.CollectPrivacyHelper
import com.velvatra.common.R

object PrivacyTextFormatter {

    /** The collection line: how many files of a counted category, otherwise how many times it was collected. */
    @JvmStatic
    fun format(context: Context, category: String, count: Int): String {
        val resId = if (CollectPrivacyHelper.isCountedCategory(category)) {
            R.string.personal_info_count_items
        } else {
            R.string.personal_info_count_times
        }
        return context.resources.getString(resId, count)
    }
}
