package com.velvatra.common.utils

import android.graphics.Typeface

/**
 * The typeface of the path bar's buttons: the medium weight of the system sans-serif family.
 */
object FontUtils {
    private val mediumTypeface: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

    @JvmStatic
    fun getTypeface(): Typeface = mediumTypeface
}
