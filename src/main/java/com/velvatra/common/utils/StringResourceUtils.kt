/*
 * Looks up string resources so that a failed lookup is logged instead of thrown to the caller.
 */
package com.velvatra.common.utils

import android.content.Context

object StringResourceUtils {

    /**
     * Safely get string resource with exception handling.
     */
    @JvmStatic
    fun getStringSafely(context: Context, resId: Int): String {
        // A missing id's NotFoundException is caught here and becomes an empty string.
        return runCatching {
            context.getString(resId)
        }.getOrElse { throwable ->
            FileManagerLog.errorWithTag("ResourceUtils", "getResString : it = ${throwable.message}")
            ""
        }
    }
}
