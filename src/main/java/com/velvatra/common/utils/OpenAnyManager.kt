/*
 * Decides whether a separate document-reader app is available. The app counts as available when
 * PackageUtils reports its package installed, or when the vendor package manager reports
 * removable-app info for it. hasCreateFileFunction adds one more requirement: the installed
 * package must resolve an activity for a file-creation action. The removable check runs lazily
 * through EvsaTixProbe on first access and is cached in removableCheck for the life of the
 * process.
 */
package com.velvatra.common.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.OplusPackageManager
import android.content.pm.PackageManager
import com.velvatra.common.MyApplication
import com.oplus.content.OplusRemovableAppInfo

object OpenAnyManager {
    private const val OPEN_ANY_PACKAGE_NAME = "andes.oplus.documentsreader"

    /**
     * 独立 APK 是否可卸载
     * 在 Android S 以下版本，不支持可卸载应用功能，故此判断恒为 false
     */
    private val removableCheck = lazy(EvsaTixProbe)
    fun hasCreateFileFunction(): Boolean {
        // Holds the same package string as OPEN_ANY_PACKAGE_NAME.
        val targetPackage = "andes.oplus.documentsreader"
        val hasInstalled =
            PackageUtils.isPackageInstalled(
                MyApplication.getAppContext(),
                targetPackage
            )
        FileManagerLog.debugWithTag(
            "OpenAnyManager",
            "hasCreateFileFunctionInOpenAnyApp -> installed $hasInstalled"
        )
        // Resolving the action is skipped when the package is absent, so an uninstalled app
        // returns false without querying.
        if (!hasInstalled) return false
        val intent = Intent().apply {
            setPackage(targetPackage)
            action = "oplus.intent.action.FILE_CREATE_BY_YOZO_SOFT"
        }
        try {
            val pm = MyApplication.getAppContext().packageManager
            // MATCH_DEFAULT_ONLY limits results to activities that declare CATEGORY_DEFAULT, the
            // ones an implicit startActivity could launch; an empty list means the action is
            // unsupported.
            val resultList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resultList.isEmpty()) {
                FileManagerLog.debugWithTag(
                    "OpenAnyManager",
                    "hasCreateFileFunctionInOpenAnyApp -> resultList isEmpty"
                )
                return false
            }
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.errorWithTag("OpenAnyManager", e.message)
            return false
        }
        return true
    }

    fun hasIndependentApk(): Boolean {
        var hasIndependentInstall = PackageUtils.isPackageInstalled(
            MyApplication.getAppContext(),
            OPEN_ANY_PACKAGE_NAME
        )
        if (hasIndependentInstall) {
            FileManagerLog.info("OpenAnyManager", "Independent app has installed")
        }
        // 可卸载应用也视为已有独立 APK
        if (isIndependentAppRemovable()) {
            FileManagerLog.info("OpenAnyManager", "Independent app is removable and return.")
            hasIndependentInstall = true
        }
        FileManagerLog.debugWithTag("OpenAnyManager", "hasIndependentApk result:$hasIndependentInstall")
        return hasIndependentInstall
    }

    /**
     * 独立 APK 是否可卸载，结果在首次检查后缓存
     */
    fun isIndependentAppRemovable(): Boolean {
        return removableCheck.value
    }

    /**
     * Below API 31 returns false without calling the vendor API; from 31 on, the result is true
     * exactly when removable-app info exists for the package.
     */
    private object EvsaTixProbe : () -> Boolean {
        override fun invoke(): Boolean {
            if (!VersionUtils.isSdkAtLeast31()) {
                FileManagerLog.warnWithTag("OpenAnyManager", "removable app is under Android S")
                return false
            }
            // 判断 APP 是否可卸载
            val evsaTixInfo: OplusRemovableAppInfo? =
                OplusPackageManager.getOplusPackageManager(MyApplication.getAppContext())
                    .getEvsaTixInfo(OPEN_ANY_PACKAGE_NAME)
            evsaTixInfo?.let {
                FileManagerLog.info(
                    "OpenAnyManager",
                    "removable app: ${it.getPackageName()} ${it.getVersionName()}"
                )
            }
            return evsaTixInfo != null
        }
    }
}
