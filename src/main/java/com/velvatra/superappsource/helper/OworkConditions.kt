/*
 * Decides whether the Owork feature is offered. The answer is true only when all four checks pass:
 * the Owork package is installed, at least one download directory exists, the show preference is
 * on, and the app reports ready. An unset preference counts as on. All four checks run on every
 * call, and their results are logged except readiness.
 */
package com.velvatra.superappsource.helper

import android.content.Context
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppUtils
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import storage2.StoragePaths

abstract class OworkConditions {
    companion object {
        private const val TAG = "SupperAppConditions"
        private const val OWORK_PKG_NAME = "com.oplus.owork"
        private const val PREF_OWORK_FUNCTION_SHOW = "owork_function_show"

        fun isOworkAvailable(context: Context): Boolean {
            val exists = FileManagerAppUtils.isPackageInstalled(context, OWORK_PKG_NAME)
            val anyPathExists =
                JavaFileHelper.anyPathExists(StoragePaths.downloadDirs)
            val show = PreferenceUtils.getBoolean(key = PREF_OWORK_FUNCTION_SHOW, defaultValue = true)
            val appReady = FileManagerAppUtils.isAppReady(context)
            FileManagerLog.debugWithTag(
                TAG,
                "check owork condition: installed = $exists - dirExists = $anyPathExists - funcShow = $show"
            )
            return exists && anyPathExists && show && appReady
        }
    }
}
