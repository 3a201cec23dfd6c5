/*
 * Resolves strings and string arrays through the application context's Resources, which are
 * fetched anew on each access of resources2. getString delegates to getString2, and
 * getFormattedString fills the string's format placeholders from formatArgs.
 */
package com.velvatra.common.utils

import android.content.res.Resources
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import com.velvatra.common.MyApplication

object ResourceUtils {

    @JvmStatic
    val resources2: Resources
        get() = MyApplication.getContext().resources

    @JvmStatic
    fun getStringArray2(@ArrayRes id: Int): Array<String> =
        resources2.getStringArray(id)

    @JvmStatic
    fun getString2(@StringRes id: Int): String {
        return resources2.getString(id)
    }

    @JvmStatic
    fun getString(@StringRes id: Int): String = getString2(id)

    @JvmStatic
    fun getFormattedString(@StringRes id: Int, vararg formatArgs: Any): String {
        return resources2.getString(id, *formatArgs)
    }
}
