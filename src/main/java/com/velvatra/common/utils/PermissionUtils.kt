/*
 * Checks and requests notification, all-files storage and installed-apps permissions, choosing
 * APIs by SDK level through VersionUtils. It also opens the matching settings or privacy screens.
 * The request helpers return whether the launch or request was issued, not whether the user
 * granted it. Grant results arrive later through activity callbacks, or for openNotifySettings
 * through a Consumer after the state is checked again. hasAllFilesPermission and
 * openPermissionSetting both build on hasStoragePermission and requestStoragePermission.
 */
package com.velvatra.common.utils

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import app.compat.FeatureCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import privacy2.PrivacyPolicyOpener
import java.util.function.Consumer

object PermissionUtils {

    /**
     * 判断通知权限是否授予
     */
    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // From API 33 the runtime POST_NOTIFICATIONS grant decides; earlier versions use the app's
        // notifications-enabled switch instead.
        return if (VersionUtils.isSdkAtLeast33()) {
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            // 用于Android13之前，仍然判断通知
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * 判断是否有访问所有文件的权限
     *
     * @param context
     * @return 是否有权限
     */
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean {
        try {
            if (VersionUtils.isSdkAtLeast30()) {
                val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // noteOpNoThrow returns the app-op mode instead of throwing on denial. Any mode
                // other than DEFAULT or ALLOWED, such as MODE_IGNORED or MODE_ERRORED, yields
                // false.
                return when (manager.noteOpNoThrow(
                    "android:manage_external_storage",
                    Process.myUid(),
                    context.packageName,
                    null,
                    null
                )) {
                    // MODE_DEFAULT means the op itself does not decide, so the manifest permission
                    // check for this process and uid is used instead.
                    AppOpsManager.MODE_DEFAULT -> {
                        context.checkPermission(
                            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                            Process.myPid(),
                            Process.myUid()
                        ) == PackageManager.PERMISSION_GRANTED
                    }
                    AppOpsManager.MODE_ALLOWED -> true
                    else -> false
                }
            } else {
                // Below API 30, the WRITE_EXTERNAL_STORAGE runtime grant stands in for all-files
                // access.
                return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED
            }
        } catch (exception: Exception) {
            FileManagerLog.errorWithTag(
                "PermissionUtils",
                "Failed to check storage permission: ${exception.message}"
            )
            // Any exception during the check is reported as not granted.
            return false
        }
    }

    /**
     * 打开通知设置
     * @param activity
     * @param callback 弹窗结束后的回调
     */
    @JvmStatic
    fun openNotifySettings(activity: Activity, callback: Consumer<Boolean>?) {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        // Only BaseVMActivity can launch with a result lambda; for any other Activity nothing
        // opens and callback is never called.
        if (activity is BaseVMActivity) {
            activity.launchIntent(intent) { result: ActivityResult ->
                val hasPermission = hasNotificationPermission(activity)
                FileManagerLog.debugWithTag(
                    "PermissionUtils",
                    "openNotifySettings onActivityResult:$result grant:$hasPermission"
                )
                callback?.accept(hasPermission)
            }
        }
    }

    /**
     * 跳转到权限申请界面，走界面回调获取申请结果
     * @param activity 上下文Activity
     * @param mask 设置到跳转 Intent 上的 flags
     * @return 跳转是否成功
     */
    @JvmStatic
    fun requestStoragePermission(activity: Activity, mask: Int? = null): Boolean {
        var result = false
        try {
            if (VersionUtils.isSdkAtLeast30()) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                val uri = Uri.parse("package:${activity.packageName}")
                intent.data = uri
                // Pinning the settings package makes the intent explicit. A non-null mask replaces
                // every existing flag on the intent rather than adding to them.
                intent.`package` = "com.android.settings"
                if (mask != null) {
                    intent.flags = mask
                }
                activity.startActivity(intent)
            } else {
                // The user's choice arrives in onRequestPermissionsResult with request code 9090.
                activity.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    9090
                )
            }
            // true only means no exception occurred while launching or requesting.
            result = true
        } catch (exception: Exception) {
            FileManagerLog.errorWithTag(
                "PermissionUtils",
                "Failed to requestStoragePermission: ${exception.message}"
            )
        }
        return result
    }

    fun isBootWizardDisabled(activity: Activity): Boolean {
        // Returns ensureAppEnabled's result unchanged; showPrivacyStatement continues to the
        // statement page only when it is true.
        return KtAppUtils.ensureAppEnabled(
            activity, "com.coloros.bootreg", StringRes.boot_wizard_disable_message
        )
    }

    fun hasInstalledAppsPermission(): Boolean {
        // true when the device defines the GET_INSTALLED_APPS permission; an undefined permission
        // throws NameNotFoundException and gives false.
        return try {
            MyApplication
                .getContext()
                .packageManager
                .getPermissionInfo(
                    "com.android.permission.GET_INSTALLED_APPS", 0
                ) != null
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.debugWithTag("PermissionUtils", "permission GET_INSTALLED_APPS not find")
            false
        }
    }

    fun canGetInstalledApps(): Boolean {
        // Access is allowed on large-screen OS builds, when the permission is not defined, or when
        // it is granted. For example, a defined but ungranted permission on another device gives
        // false.
        return FeatureCompat.isLargeScreenOs() ||
                !hasInstalledAppsPermission() ||
                MyApplication.getContext().checkSelfPermission("com.android.permission.GET_INSTALLED_APPS") == PackageManager.PERMISSION_GRANTED
    }

    fun hasAllFilesPermission(): Boolean {
        return hasStoragePermission(MyApplication.getContext())
    }

    /**
     * 打开 APP 详情界面，使用可能的方式打开权限界面
     * @param activity 作为界面请求的上下文 Activity
     * @return 跳转是否成功
     */
    fun openPermissionSetting(activity: Activity): Boolean {
        var result = false
        try {
            val permissionIntent = Intent()
            // From API 30 this reuses the all-files request without flags. Below 30 it opens the
            // app-permissions page on large-screen builds, otherwise the app details page, with
            // results going to onActivityResult under 9090.
            if (VersionUtils.isSdkAtLeast30()) {
                result = requestStoragePermission(activity)
            } else {
                if (FeatureCompat.isLargeScreenOs()) {
                    permissionIntent.action = "android.intent.action.MANAGE_APP_PERMISSIONS"
                    permissionIntent.putExtra("android.intent.extra.PACKAGE_NAME", activity.packageName)
                } else {
                    permissionIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    permissionIntent.data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivityForResult(permissionIntent, 9090)
                result = true
            }
        } catch (exception: Exception) {
            FileManagerLog.errorWithTag(
                "PermissionUtils",
                "Failed to openPermissionSetting: ${exception.message}"
            )
        }
        return result
    }

    /**
     * 显示隐私声明
     */
    fun showPrivacyStatement(activity: Activity) {
        // Repeated taps inside the fast-click window are dropped before anything opens.
        if (CommonUtils.isFastClick()) {
            return
        }

        var result = false
        // 显示OP隐私协议
        if (KtAppUtils.isOwnerOnePlus()) {
            result = PrivacyPolicyOpener.openPrivacyPolicy(activity)
        }
        if (result) {
            return
        }
        if (!isBootWizardDisabled(activity)) {
            return
        }

        // 跳转到隐私界面
        try {
            val privacyIntent = Intent("com.coloros.bootreg.activity.statementpage")
            privacyIntent.putExtra("statement_intent_flag", 2)
            // The package is pinned and reported to CollectPrivacyUtils only on API 30 and later;
            // below that the intent stays implicit.
            if (VersionUtils.isSdkAtLeast30()) {
                privacyIntent.`package` = "com.coloros.bootreg"
                CollectPrivacyUtils.collectPackageName("com.coloros.bootreg")
            }
            activity.startActivity(privacyIntent)
        } catch (exception: Exception) {
            FileManagerLog.errorWithTag(
                "PermissionUtils",
                "Failed to open privacy page: ${exception.message}"
            )
        }
    }

    /**
     * The request is issued only from API 30, with results under code 9092; earlier versions
     * return false without asking.
     */
    fun requestInstalledAppsPermission(activity: Activity): Boolean {
        if (VersionUtils.isSdkAtLeast30()) {
            activity.requestPermissions(
                arrayOf("com.android.permission.GET_INSTALLED_APPS"), 9092
            )
            return true
        }
        return false
    }
}
