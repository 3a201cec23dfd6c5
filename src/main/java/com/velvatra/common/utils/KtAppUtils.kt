/*
 * Groups checks and launchers for other installed apps. checkAppForceEnabled reads an app's
 * ApplicationInfo and turns it into a ConnectionResult, counting a frozen app as usable through
 * isAppFrozen. checkAppEnabled and ensureAppEnabled run that check through
 * JavaFileHelper.runWithTimeout, and they show a dialog only for DISABLED; the dialog's positive
 * button opens the system app-details page. Device flags are computed once in lazy values and
 * cached for the life of the process. startOWork and startPhoneManager build package-targeted
 * intents, record the access with CollectPrivacyUtils, and log an ActivityNotFoundException
 * instead of throwing it.
 */
package com.velvatra.common.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.OplusPackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.compat.ApiSelector
import app.compat.FeatureCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.fileutils.JavaFileHelper
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import dialog.AlertDialogBuilder
import appfreeze.AppFreezeState
import appfreeze.AppFreezeStateResolver

object KtAppUtils {

    /**
     * Cached after the first read. Together with nonOwnerOnePlus it splits the ROM-name match by
     * FeatureCompat.isLargeScreenOs, so at most one of the two is true, and both are false when
     * the ROM name differs.
     */
    private val ownerOnePlus: Lazy<Boolean> = lazy {
        isOnePlus() && FeatureCompat.isLargeScreenOs()
    }

    private val nonOwnerOnePlus: Lazy<Boolean> = lazy {
        isOnePlus() && !FeatureCompat.isLargeScreenOs()
    }

    /**
     * True when FeatureCompat.getVersionPair returns a pair. startPhoneManager reads that same
     * pair directly, using first as the package and second as the intent action.
     */
    private val phoneManagerPresent:Lazy<Boolean> = lazy {
        FeatureCompat.getVersionPair() != null
    }

    private val onePlus = lazy {
        // The ROM name is compared exactly, so any other spelling or casing counts as no match.
        MyApplication.getRomName() == "oneplus"
    }

    private const val K_TAG = "KtAppUtils"

    fun checkAppForceEnabled(packageName: String): ConnectionResult {
        // An empty name skips the lookup. Any exception from getApplicationInfo, such as for a
        // package that is not installed, is logged and also gives MISSED.
        if (packageName.isEmpty()) return ConnectionResult.MISSED
        return try {
            return MyApplication.getContext().packageManager.getApplicationInfo(packageName, 0)
                .run {
                    // A frozen app reports SUCCESS even when enabled is false, so only an app that
                    // is disabled and not frozen reaches DISABLED.
                    if (enabled || isAppFrozen(this)) {
                        ConnectionResult.SUCCESS
                    } else {
                        ConnectionResult.DISABLED
                    }
                }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(K_TAG, "checkAppForceEnabled error: $e")
            ConnectionResult.MISSED
        }
    }

    fun getAppName(packageName: String): String {
        return try {
            MyApplication.getContext().packageManager.run {
                // Any lookup failure is logged and gives an empty string, so
                // checkAppEnabledWithDialog formats that into its texts instead of failing.
                return this.getApplicationLabel(
                    this.getApplicationInfo(packageName, 0)
                ).toString()
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(K_TAG, "getAppName: exception : $e")
            ""
        }
    }


    /**
     * 检测app是否被禁用，通常需要配合Dialog使用
     * @param context 作用主体，需传入Activity才会弹出Dialog
     * @return 当app被禁用时可能返回Dialog，可以根据返回值做点什么
     */
    @JvmStatic
    fun checkAppEnabled(context: Context, pkgName: String, @StringRes messageId: Int): AlertDialog? {

        // MISSED is passed to runWithTimeout as the fallback result. Only DISABLED leads to a
        // dialog, and that call also returns null when the context is not an Activity.
        return when(JavaFileHelper.runWithTimeout({
            checkAppForceEnabled(pkgName)
        }, ConnectionResult.MISSED)) {
            ConnectionResult.DISABLED -> {
                checkAppEnabledWithDialog(context, pkgName, messageId)
            }
            ConnectionResult.SUCCESS -> {
                null
            }
            ConnectionResult.MISSED -> {
                null
            }
        }


    }

    fun isNonOwnerOnePlus() = nonOwnerOnePlus.value

    fun isOwnerOnePlus() = ownerOnePlus.value

    fun isOnePlus() = onePlus.value

    /**
     * 检查app是否可用，被禁用时弹出提示Dialog
     */
    fun ensureAppEnabled(context: Context, pkgName: String, @StringRes messageRes: Int): Boolean {
        // Unlike checkAppEnabled, this returns a yes or no. MISSED gives false without any UI,
        // while DISABLED gives false after offering the enable dialog.
        return when(JavaFileHelper.runWithTimeout({
            checkAppForceEnabled(pkgName)
        }, ConnectionResult.MISSED)) {
            ConnectionResult.SUCCESS -> {
                true
            }
            ConnectionResult.MISSED -> {
                false
            }
            ConnectionResult.DISABLED -> {
                checkAppEnabledWithDialog(context, pkgName, messageRes)
                false
            }
        }
    }



    /**
     * Both when expressions over this enum have no else branch, so any new constant must be
     * handled in checkAppEnabled and ensureAppEnabled.
     */
    enum class ConnectionResult {
        /**
         * 应用可用
         */
        SUCCESS,

        /**
         * 应用已禁用
         */
        DISABLED,

        /**
         * 应用未正常安装或检查失败
         */
        MISSED
    }

    /**
     * Example: ("oneplus", "export") gives "com.ixlalor.filemanager", while ("oneplus",
     * "domestic") and any other brand give "com.coloros.filemanager".
     */
    @JvmStatic
    fun getApplicationId(flavorBand: String = MyApplication.getRomName(), flavorRegion: String = MyApplication.getProcessName()): String =
        (flavorBand == "oneplus" && flavorRegion != "domestic").run {
            // The default arguments are read from MyApplication on every call. Only the brand
            // match combined with a region other than domestic selects the first id.
            if (this) {
                "com.ixlalor.filemanager"
            } else {
                "com.coloros.filemanager"
            }
        }.apply {
            // apply logs the chosen id and still returns the string itself.
            FileManagerLog.debugWithTag(K_TAG, "applicationId=$this")
        }

    @JvmStatic
    fun isAppFrozen(applicationInfo: ApplicationInfo): Boolean {
        try {
            // ApiSelector picks one of the two lookups by version. If either one throws, the
            // warning is logged and the method falls through to false.
            return ApiSelector.selectByVersion(30, 0, {
                val oplusPm = OplusPackageManager.getOplusPackageManager(MyApplication.getContext())
                val currentUserId = CommonUtils.getUserId()
                // 2 表示应用处于冻结状态
                2 == oplusPm.getOplusFreezePackageState(
                    applicationInfo.packageName,
                    currentUserId)
            }) {
                AppFreezeStateResolver.resolve(applicationInfo) == AppFreezeState.FROZEN
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(K_TAG, "isAppFrozen error: $e")
        }
        return false
    }

    /**
     * and is the non-short-circuit operator, so both FeatureCompat checks run on every call.
     */
    @JvmStatic
    fun isSupportedDevice() = FeatureCompat.isLargeScreenOs() and FeatureCompat.isNotTabletOrFold()

    /** Light builds leave the large guide pictures out (the one-key move guide shows text only). */
    fun isGuideImageHidden() = FeatureCompat.isLightVersion()

    @JvmStatic
    fun checkAppEnabledWithDialog(context: Context, pkgName: String, res: Int): AlertDialog? {
        // Stays null when context is not an Activity. Otherwise it receives the dialog created
        // inside runOnUiThread.
        var result: AlertDialog? = null
        val appName = getAppName(pkgName)
        (context as? Activity)?.run {
            runOnUiThread {
                // Both strings are formatted with appName as their only argument, so res should
                // take the app name as its single format argument.
                result = AlertDialogBuilder(context)
                    .setTitle(String.format(
                        MyApplication.getContext().getString(R.string.enable_request_title), appName))
                    .setMessage(String.format(MyApplication.getContext().getString(res), appName))
                    .setPositiveButton(R.string.app_enable_button) { _, _ ->
                        startAppDetailSettings(context, pkgName)
                    }
                    .setNegativeButton(R.string.dialog_cancel) { _, _ ->
                    }
                    .create().apply {
                        show()
                    }
            }

        } ?: FileManagerLog.debugWithTag(K_TAG, " checkAppEnabledWithDialog: context is not activity")
        return result
    }

    fun isPhoneManagerPresent() = phoneManagerPresent.value

    fun getInstalledPackageMap(): HashMap<String, Boolean> {

        return HashMap<String, Boolean>().run {
            // Without the installed-apps permission the map comes back empty. Otherwise every
            // installed package name maps to true, so the map works as a membership set.
            if (PermissionUtils.canGetInstalledApps()) {
                val infoList = MyApplication.getContext().packageManager.getInstalledPackages(0)
                FileManagerLog.debugWithTag(K_TAG, "getInstalledMap info: ${infoList.size}")
                if (infoList.size > 0) {
                    for (info in infoList) {
                        this[info.packageName] = true
                    }
                }

            }
            this
        }

    }

    /**
     * 启动OWork
     */
    @JvmStatic
    fun startOWork(context: Context, entranceFlag: String = "entrance_file_manager_work_space") {
        // Only ActivityNotFoundException is caught, so any other failure from startActivity
        // reaches the caller. The access is recorded before the launch, even if the launch then
        // fails.
        try {
            Intent().run {
                setPackage("com.oplus.owork")
                //隐私上报
                CollectPrivacyUtils.recordAccess("com.oplus.owork")
                action = "oplus.intent.action.owork.OPEN_OWORK"
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("entrance_flag", entranceFlag)
                context.startActivity(this)
            }

        } catch (e: ActivityNotFoundException) {
            FileManagerLog.errorWithTag(K_TAG, "startOWork failed: $e")
        }
    }

    fun startPhoneManager(context: Context, bundle: Bundle? = null) {
       try {
            val phoneManager = FeatureCompat.getVersionPair()
            if (phoneManager != null) {
                // A disabled target shows the enable dialog and a missing one returns without a
                // message. In both cases nothing is launched.
                if (!ensureAppEnabled(context, phoneManager.first, R.string.phone_manager_disable_message)) {
                    return
                }
                Intent(phoneManager.second).apply {
                    setPackage(phoneManager.first)
                    //隐私上报
                    CollectPrivacyUtils.recordAccess(phoneManager.first)
                    this.putExtra(
                        "enter_from", context.packageName
                    )
                    this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // putExtras runs after enter_from is set, so a bundle that carries an
                    // enter_from key replaces the caller's package name.
                    if (bundle != null) {
                        this.putExtras(bundle)
                    }
                    context.startActivity(this)
                }
            }
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.errorWithTag(K_TAG, "startPhoneManager failed: $e")
        }

    }

    fun startAppDetailSettings(context: Context, pkg: String?) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData((Uri.fromParts("package", pkg, null)))
            .run {
                try {
                    // Starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK. From an Activity, the settings page opens in that
                    // Activity's own task.
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(this)

                } catch (e: Exception) {
                    // Any launch failure, including a missing settings activity, is only logged.
                    FileManagerLog.warnWithTag(K_TAG, "startAppDetailWithSetting: exception: $e")
                }
            }
    }
}
