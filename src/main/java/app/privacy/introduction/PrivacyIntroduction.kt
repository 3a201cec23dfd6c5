package app.privacy.introduction

import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.R

/**
 * What the personal-information detail page says about one collected category (a key such as
 * "category_phone_number"): why and when it is used, the count shown before the records load and
 * the collected content.
 */
class PrivacyIntroduction(private val category: String) {

    /** Nothing has been counted before the records are read. */
    fun count(): Int = 0

    fun usePurpose(): String = string(R.string.personal_info_use_purpose)

    fun useScene(): String = string(R.string.personal_info_use_scene)

    /** The collected values joined with ";", or "/" when there are none. */
    fun infoContent(context: Context, values: List<String>?): String {
        if (values.isNullOrEmpty()) {
            return "/"
        }
        val labelMapper = CategoryLabels.labelMapper(category)
        return values.joinToString(";") { labelMapper.apply(it) }
    }

    private fun string(resId: Int): String =
        MyApplication.getAppContext().resources.getString(resId)
}
