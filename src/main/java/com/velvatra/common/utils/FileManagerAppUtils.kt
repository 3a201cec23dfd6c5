package com.velvatra.common.utils

import android.content.Context

/**
 * State of the file manager app itself, for features that hang on it (privacy password, OWork).
 */
object FileManagerAppUtils {

    /** True when the context's own package is installed and not disabled in the package manager. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        val packageName = context.packageName
        return isPackageInstalled(context, packageName) && AppState.isAppEnabled(context, packageName)
    }

    @JvmStatic
    fun isAppAvailable(context: Context): Boolean = isAvailable(context)

    @JvmStatic
    fun isAppReady(context: Context): Boolean = isAvailable(context)

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        PackageUtils.isPackageInstalled(context, packageName)
}
