/*
 * Requests the permission to read the list of installed apps for a lifecycle-bound screen. After
 * repeated denials it instead shows a dialog that sends the user to a settings page.
 * checkInstalledAppsPermission is the entry point called by PermissionControllerR; it either
 * succeeds, shows the hint dialog, or requests the permission and passes the wait state back to
 * that controller. onPermissionsResultReturn counts denials in preferences, and isRejectedTooOften
 * uses that counter to choose between requesting again and showing the hint. Lifecycle callbacks
 * close the hint on resume once access exists and release the held references on destroy.
 */
package com.velvatra.common.compat.compat30

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.PermissionController
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import app.callback.ColumnCountProvider
import dialog.AlertDialogBuilder
import java.util.ArrayList

class PermissionInstalledAppsControllerR(
    lifecycle: Lifecycle?,
    permissionController: PermissionController?,
    listener: PermissionController.PermissionListener?
) : LifecycleObserver {

    private var mLifecycle: Lifecycle? = lifecycle

    private var mPermissionController: PermissionController? = permissionController

    private var mListener: PermissionController.PermissionListener? = listener

    /**
     * Holds the last hint dialog shown, so onResume and onDestroy can dismiss it.
     */
    private var mDialog: AlertDialog? = null

    /**
     * Set once a matching permission result arrives. PermissionControllerR reads it to avoid
     * reporting success a second time.
     */
    private var mPermissionHandled = false

    /**
     * True from showInstalledDialog until that dialog is dismissed. While it is set,
     * checkInstalledAppsPermission returns without doing anything.
     */
    private var mIsShowStatus = false

    init {
        mLifecycle?.addObserver(this)
    }

    companion object {
        private const val TAG = "PermissionInstalledAppsControllerR"

        private const val INSTALLED_PERMISSION_TAG = "com.android.permission.GET_INSTALLED_APPS"

        private const val PERMISSION_REJECT_TIMES = "reject_time_installed_permission"

        private const val HAVE_CHECK_REJECTED_TOO_OFTEN = 2

        private const val INSTALL_APP_REQUEST_CODE = 9092
        private const val SETTINGS_PACKAGE_NAME = "com.android.settings"

        const val INSTALL_APPS_PERMISSION_REQUEST_CODE = INSTALL_APP_REQUEST_CODE

        /**
         * Kept in the companion, so the lookup in canNavigateToAppPermissions runs at most once
         * per process and its result is shared by all instances.
         */
        private var hasSetCanNavigateToAppPermissions = false

        private var canNavigateToAppPermissions = false

    }

    fun isPermissionResultHandled(): Boolean {
        return mPermissionHandled
    }

    /**
     * Writes the given value (false by default) under both hint keys, so after access is granted
     * those hints start from a reset state.
     */
    private fun clearInstalledHints(isShowOnceInMainActivity: Boolean = false) {
        PreferenceUtils.putValueWithContext(
            null,
            "apk_have_show_installed_hint",
            isShowOnceInMainActivity
        )
        PreferenceUtils.putValueWithContext(
            null,
            "browser_have_show_installed_hint",
            isShowOnceInMainActivity
        )
    }


    /**
     * With isMainShow true, the permission is requested at most once, guarded by the
     * main_activity_show_only_once preference. showInstalledHint uses the same key, so once the
     * main screen has either requested or shown the hint, it does neither again. Other callers
     * request on every check until the denial limit is reached.
     */
    fun checkInstalledAppsPermission(activity: Activity, isMainShow: Boolean) {
        if (AndroidCompatUtils.isActivityDestroyed(activity)) {
            FileManagerLog.debugWithTag(
                TAG, "activity invalid, not checked GetInstalledApps Permission"
            )
            return
        }

        if (mIsShowStatus) {
            return
        }
        FileManagerLog.debugWithTag(TAG, "checkGetInstalledAppsPermission isMainShow $isMainShow")
        if (PermissionUtils.canGetInstalledApps()) {
            clearInstalledHints()
            mListener?.onPermissionSuccess(true)
            return
        }
        // 获取已安装应用列表权限请求 这个权限不允许被拒绝过多次
        if (isRejectedTooOften(activity, isMainShow)) {
            return
        }
        // 进行Android11权限申请
        if (isMainShow) {
            if (!PreferenceUtils.getBoolean(
                    "filemanager_preferences",
                    "main_activity_show_only_once",
                    false
                )
            ) {
                val waitingForGrant = PermissionUtils.requestInstalledAppsPermission(activity)
                mPermissionController?.setWaitingForGrantResult(waitingForGrant)
                PreferenceUtils.putValue(
                    "filemanager_preferences",
                    "main_activity_show_only_once",
                    true
                )
            }
            return
        }
        val waitingForGrant = PermissionUtils.requestInstalledAppsPermission(activity)
        mPermissionController?.setWaitingForGrantResult(waitingForGrant)
    }

    /**
     * Reads a boolean from the meta-data of another installed package; if that package is missing,
     * the result stays false. The answer is cached in the companion fields, so later calls return
     * the first result even if that package changes.
     */
    fun canNavigateToAppPermissions(activity: Activity): Boolean {
        FileManagerLog.errorWithTag(TAG, "hasInitCanNavigateToAppPermissions $hasSetCanNavigateToAppPermissions")
        if (hasSetCanNavigateToAppPermissions) {
            return canNavigateToAppPermissions
        }
        var container: ApplicationInfo? = null
        try {
            container = activity.packageManager.getApplicationInfo(
                "com.oplus.securitypermission", PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.errorWithTag(TAG, "securitypermission not found")
        }
        if (container != null) {
            canNavigateToAppPermissions =
                container.metaData.getBoolean("navigateToAppPermissions", false)
        }

        hasSetCanNavigateToAppPermissions = true
        FileManagerLog.errorWithTag(
            TAG,
            "canNavigateToAppPermissions $canNavigateToAppPermissions"
        )
        return canNavigateToAppPermissions
    }


    private fun isRejectedTooOften(activity: Activity, isMainShow: Boolean): Boolean {
        // The denial counter is raised in onPermissionsResultReturn. For example, at 0 and then 1
        // the permission is requested; after the second denial it reaches 2 and only the hint is
        // shown.
        val rejectTime = PreferenceUtils.getIntWithContext(
            null, PERMISSION_REJECT_TIMES, 0
        )
        if (rejectTime >= HAVE_CHECK_REJECTED_TOO_OFTEN) {
            showInstalledHint(activity, isMainShow)
            return true
        }
        return false
    }


    /**
     * Opens this app's details page in the settings package using a package: URI. The target
     * package is recorded through CollectPrivacyUtils before the activity starts.
     */
    fun jumpToAppDetailSetting(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "jumpToAppDetailSetting")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val packageUri = "package:${activity.packageName}"
        intent.data = Uri.parse(packageUri)
        intent.setPackage(SETTINGS_PACKAGE_NAME)
        CollectPrivacyUtils.collectPackage(SETTINGS_PACKAGE_NAME)
        activity.startActivity(intent)
    }


    /**
     * When the dedicated permission page is supported, it is opened with this package name and a
     * one-item permission list. Any exception while starting it falls back to the app details
     * page.
     */
    fun jumpToPermissionSetting(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "jumpToPermissionSetting")

        val canNavigateToAppPermissions = canNavigateToAppPermissions(activity)
        if (canNavigateToAppPermissions) {
            FileManagerLog.debugWithTag(TAG, "NavigateToAppPermissions")
            val oplusPermissionIntent =
                Intent("oplus.intent.action.PERMISSION_APP_DETAIL")
            val packageName = MyApplication.getAppContext().packageName
            val bundle = Bundle()
            val permissionList = ArrayList<String>()
            permissionList.add(INSTALLED_PERMISSION_TAG)
            bundle.putStringArrayList("permissionList", permissionList)
            bundle.putString("packageName", packageName)
            oplusPermissionIntent.putExtras(bundle)
            try {
                activity.startActivity(oplusPermissionIntent)
            } catch (e: java.lang.Exception) {
                FileManagerLog.errorWithTag(TAG, "Exception ${e.message}")
                jumpToAppDetailSetting(activity)
            }
        } else {
            jumpToAppDetailSetting(activity)
        }
    }

    /**
     * Handles only request code 9092. Because of the break, the denial counter rises by at most
     * one per result. For example, a stored 1 becomes 2, and the next check then shows the hint
     * instead of requesting. onPermissionSuccess is called whether or not the permission was
     * denied, and hints are cleared only when it was granted.
     */
    fun onPermissionsResultReturn(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        FileManagerLog.debugWithTag(TAG, "onPermissionsResultReturn(): start")
        if (INSTALL_APPS_PERMISSION_REQUEST_CODE != requestCode) {
            return
        }
        if (permissions.isNullOrEmpty() || grantResults == null || grantResults.isEmpty()) {
            FileManagerLog.debugWithTag(
                TAG,
                "Failed requestPermissionsResult: grantResults is null or empty"
            )
            return
        }
        var reject = false
        for (index in grantResults.indices) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                reject = true
                var alwaysRejectedTimes = PreferenceUtils.getIntWithContext(
                    null, PERMISSION_REJECT_TIMES, 0
                )
                FileManagerLog.debugWithTag(TAG, "alwaysRejectedTimes =$alwaysRejectedTimes ")
                alwaysRejectedTimes += 1
                PreferenceUtils.putValueWithContext(
                    null, PERMISSION_REJECT_TIMES, alwaysRejectedTimes
                )
                break
            }
        }
        if (!reject) {
            clearInstalledHints()
        }

        FileManagerLog.debugWithTag(TAG, "onPermissionsResultReturn(): reject=$reject")

        mPermissionHandled = true
        mListener?.onPermissionSuccess()
    }


    /**
     * The dialog is shown before the dismiss listener is attached. mIsShowStatus is then set, so
     * further checks wait until the dialog closes. hintKey is written as true only when
     * needShowHints is true.
     */
    private fun showInstalledDialog(
        activity: Activity,
        hintKey: String,
        needShowHints: Boolean = true
    ): AlertDialog {
        val getInstalledPermissionHint = StringRes.get_installed_permission_des_new
        val builder = AlertDialogBuilder(activity)
        builder.setTitle(StringRes.get_installed_permission_title)
        builder.setMessage(getInstalledPermissionHint)
        builder.setCancelable(false)
        builder.setNegativeButton(
            StringRes.dialog_cancel,
            { dialog: DialogInterface?, which: Int ->
                dismissDialog(dialog)
            })
        builder.setPositiveButton(StringRes.set_button_text,
            { dialog: DialogInterface?, which: Int ->
                onStartSettingClick(activity, dialog)
            })
        val dialog = builder.create()
        dialog.show()
        dialog.setOnDismissListener { onDialogDismissed(it) }
        mIsShowStatus = true
        if (needShowHints) {
            PreferenceUtils.putValue(
                "filemanager_preferences",
                hintKey,
                true
            )
        }
        return dialog
    }


    private fun dismissDialog(dialog: DialogInterface?) {
        dialog?.dismiss()
    }

    /**
     * Also catches failures of the fallback start, since jumpToPermissionSetting only guards its
     * first startActivity.
     */
    private fun onStartSettingClick(activity: Activity, dialog: DialogInterface?) {
        try {
            jumpToPermissionSetting(activity)
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "start setting failed")
        }
    }

    private fun onDialogDismissed(dialog: DialogInterface?) {
        mIsShowStatus = false
    }

    private fun showInstalledHint(activity: Activity, isMainShow: Boolean) {
        // The main-screen dialog is also stored in mDialog, so onResume and onDestroy can
        // dismiss it.
        if (isMainShow) {
            if (!PreferenceUtils.getBoolean(
                    "filemanager_preferences",
                    "main_activity_show_only_once",
                    false
                )
            ) {
                mDialog = showInstalledDialog(activity, "main_activity_show_only_once")
            }
            return
        }

        // Activities that do not provide a column count use 0 and fall into the else branch.
        val columnCount = if (activity is ColumnCountProvider) {
            activity.getColumnCount()
        } else 0

        // Column counts 1, 2 and any other value record a hint key. Counts 3 and 4 pass
        // needShowHints false, so their keys are never written. For example, a count of 7 behaves
        // like 1.
        mDialog = when (columnCount) {
            1 -> showInstalledDialog(activity, "apk_have_show_installed_hint")
            2 -> showInstalledDialog(activity, "browser_have_show_installed_hint")
            3 -> showInstalledDialog(activity, "file_open_have_show_installed_hint", false)
            4 -> showInstalledDialog(activity, "super_file_preview_open_have_show_installed_hint", false)
            else -> showInstalledDialog(activity, "apk_have_show_installed_hint")
        }
    }

    /**
     * Dismisses the dialog and drops the lifecycle, listener and dialog references, so the
     * instance stops observing and calling back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        FileManagerLog.debugWithTag(TAG, "onDestroy()")
        mDialog?.dismiss()
        mDialog = null
        mLifecycle?.removeObserver(this)
        mLifecycle = null
        mListener = null
    }

    /**
     * If access was granted while the user was away, for example in settings, the hint dialog is
     * dismissed. The dismiss listener then also clears mIsShowStatus.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        FileManagerLog.debugWithTag(TAG, "onResume")
        if (mDialog != null && PermissionUtils.canGetInstalledApps()) {
            mDialog?.dismiss()
        }
    }

}
