/*
 * Drives the storage permission flow for one screen by calling into PermissionUtils and reporting
 * to the inherited listener. internalCheckPermission is the entry point. It succeeds at once when
 * all-files access exists; otherwise it requests the permission or, once the user has permanently
 * denied it, shows a dialog leading to the settings page. onPermissionsResultReturn stores in
 * lastAlwaysRejected whether the last denial was permanent, and that value decides the branch
 * taken on the next check. setWaitingForGrantResult(false) re-checks access when a wait ends and
 * reports success if access was granted.
 */
package com.velvatra.common.compat.compat29

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import com.velvatra.common.StringRes
import com.velvatra.common.controller.PermissionController
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import dialog.AlertDialogBuilder

class PermissionControllerQ(
    lifecycle: Lifecycle,
    listener: PermissionController.PermissionListener
) : PermissionController(lifecycle, listener) {

    companion object {
        private const val TAG = "PermissionControllerQ"
    }

    /**
     * Null until a result or grant is seen. Null and false both lead to a normal request; only
     * true leads to the settings dialog.
     */
    private var lastAlwaysRejected: Boolean? = null

    override fun ensurePermissions(activity: Activity, isCheckContent: Boolean) {
        FileManagerLog.debugWithTag(TAG, "checkGetInstalledAppsPermission")
    }

    override fun internalCheckPermission(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "internalCheckPermission")
        if (PermissionUtils.hasAllFilesPermission()) {
            lastAlwaysRejected = false
            mListener?.onPermissionSuccess()
            return
        }
        if (AndroidCompatUtils.isActivityDestroyed(activity)) {
            FileManagerLog.debugWithTag(TAG, "checkShowSettingGuildDialog: activity invalid")
            return
        }
        if (lastAlwaysRejected != true) {
            setWaitingForGrantResult(PermissionUtils.requestStoragePermission(activity))
        } else if (mOuterView == null && (mDialog == null || mDialog?.isShowing == false)) {
            mDialog = createSettingGuildDialog(activity,
                object : PermissionController.GuildResultListener {
                    // The settings page is opened only when the positive button reports showGuild
                    // true. The cancel button has no listener, so nothing is reported on cancel.
                    override fun onPermissionGuildResult(showGuild: Boolean, appendGuild: Boolean) {
                        if (!showGuild) {
                            return
                        }
                        setWaitingForGrantResult(PermissionUtils.openPermissionSetting(activity))
                    }
                }
            )
            mDialog?.show()
        }
    }

    private fun createSettingGuildDialog(
        activity: Activity,
        guildListener: PermissionController.GuildResultListener
    ): Dialog {
        FileManagerLog.debugWithTag(TAG, "createSettingGuildDialog()")
        val dialog = AlertDialogBuilder(activity)
            .setTitle(StringRes.open_storage_permission)
            .setMessage(StringRes.storage_permission_descrption)
            .setPositiveButton(StringRes.goto_permission_setting) { _: DialogInterface, _: Int ->
                guildListener.onPermissionGuildResult(true)
            }
            .setNegativeButton(StringRes.dialog_cancel, null)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Handles only request code 9090. Because of the break, only the first non-granted entry is
     * examined. For example, grantResults [GRANTED, DENIED] with no rationale for the second
     * permission gives reject=true and alwaysRejected=true, so the next internalCheckPermission
     * shows the settings dialog instead of requesting again.
     */
    override fun onPermissionsResultReturn(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        var reject = false
        var alwaysRejected = false
        FileManagerLog.debugWithTag(TAG, "onPermissionsResultReturn(): start")
        if (9090 != requestCode) {
            return
        }
        if (permissions.isNullOrEmpty() || grantResults == null || grantResults.isEmpty()) {
            FileManagerLog.debugWithTag(
                TAG,
                "Failed requestPermissionsResult: grantResults is null or empty"
            )
            return
        }
        for (index in grantResults.indices) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                reject = true
                alwaysRejected = !activity.shouldShowRequestPermissionRationale(permissions[index])
                break
            }
        }
        FileManagerLog.debugWithTag(
            TAG,
            "onPermissionsResultReturn(): reject=$reject, alwaysReject=$alwaysRejected"
        )
        lastAlwaysRejected = alwaysRejected
        if (reject) {
            mListener?.onPermissionFailed(alwaysRejected)
        } else {
            mListener?.onPermissionSuccess()
        }
    }

    /**
     * After the base class updates its state, a finished wait (false) re-checks all-files access
     * and reports success. This path runs independently of onPermissionsResultReturn, so returning
     * with access granted completes the flow either way.
     */
    override fun setWaitingForGrantResult(waiting: Boolean) {
        super.setWaitingForGrantResult(waiting)
        if (waiting) {
            return
        }
        if (PermissionUtils.hasAllFilesPermission()) {
            lastAlwaysRejected = false
            mListener?.onPermissionSuccess()
        }
    }

    override fun showSettingGuildDialog(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "showSettingGuildDialog")
    }
}
