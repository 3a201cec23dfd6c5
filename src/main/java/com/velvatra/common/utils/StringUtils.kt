/*
 * Treats a name as simple when it is null, empty or blank, or when it is a single character from
 * the allowed class. For example, "a" and "   " give true, while "ab" gives false.
 */
package com.velvatra.common.utils

import android.text.TextUtils

object StringUtils {
    private const val SIMPLE_WORD_REGEX = "^[A-Za-z0-9_.()~!@#$%^&*+=-]"

    @JvmStatic
    fun isSimpleWord(name: String?): Boolean {
        var isSimpleWord = true
        if (TextUtils.isEmpty(name)) {
            return isSimpleWord
        }
        val regex = SIMPLE_WORD_REGEX.toRegex()
        isSimpleWord = false
        if (name != null) {
            // matches() must cover the whole string, and the pattern holds one character class, so
            // only length-1 names can match.
            if (name.length == 1 && name.matches(regex)) {
                isSimpleWord = true
            }
            if (name.trim() == "") {
                isSimpleWord = true
            }
        }
        FileManagerLog.debugWithTag("Utils", "isSimpleWord $isSimpleWord")
        return isSimpleWord
    }
}
