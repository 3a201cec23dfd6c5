package com.velvatra.common.utils

import android.content.res.Resources
import com.velvatra.common.StringRes

object InputErrorHelper {

    /**
     * Map error codes to localized user-friendly error messages.
     *
     * @param errorCode Error code
     * @param resources Android resources for localization
     * @return Localized error message
     */
    @JvmStatic
    fun getInputErrorMessage(errorCode: Int, resources: Resources): String {
        // Codes 9, 8, 2 and 1 have their own messages. Any other code falls back to the same
        // unsupported-character text as 2.
        return when (errorCode) {
            9 -> {
                resources.getString(StringRes.toast_folder_exist)
            }
            8 -> {
                resources.getString(StringRes.input_over_upper_limit)
            }
            2 -> {
                resources.getString(StringRes.unsupported_input_the_char)
            }
            1 -> {
                // The forbidden characters are a literal format argument and are not localized.
                // Kotlin's \\ yields a single backslash.
                resources.getString(
                    StringRes.error_symbol_in_input_text,
                    " \\ / : * ? \" < > |"
                )
            }
            else -> {
                resources.getString(StringRes.unsupported_input_the_char)
            }
        }
    }
}
