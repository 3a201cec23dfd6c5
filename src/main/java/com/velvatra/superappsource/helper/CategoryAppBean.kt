/*
 * A kept data holder that pairs a package name with a paths string; both default to empty.
 */
package com.velvatra.superappsource.helper

import androidx.annotation.Keep

@Keep
data class CategoryAppBean (
    val mPackageName: String = "",
    val mPaths: String = ""
)
