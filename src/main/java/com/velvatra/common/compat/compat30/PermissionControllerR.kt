/*
 * Coordinates storage and installed-apps permissions for one screen. internalCheckPermission
 * reports success when all-files access exists; otherwise it only asks a refreshable activity to
 * reload. ensurePermissions hands the installed-apps step to a lazily created
 * PermissionInstalledAppsControllerR, which also receives permission results once it exists.
 * showSettingGuildDialog offers a dialog whose buttons either request storage access or report
 * failure. setWaitingForGrantResult(false) turns the final all-files state into success or
 * failure.
 */
package com.velvatra.common.compat.compat30

import android.app.Activity
import android.content.DialogInterface
import androidx.lifecycle.Lifecycle
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.PermissionController
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import app.callback.ColumnCountProvider
import dialog.AlertDialogBuilder

class PermissionControllerR(
    lifecycle: Lifecycle,
    listener: PermissionController.PermissionListener
) : PermissionController(lifecycle, listener) {

    /**
     * Created on the first ensurePermissions call from a ColumnCountProvider activity and reused
     * afterwards. While it is null, permission results are ignored.
     */
    private var mPermissionControllerInstalledApp: PermissionInstalledAppsControllerR? = null

    companion object {
        private const val TAG = "PermissionControllerR"
    }

    /**
     * Activities that are not a ColumnCountProvider skip the installed-apps check and succeed at
     * once.
     */
    override fun ensurePermissions(activity: Activity, isCheckContent: Boolean) {
        if (activity is ColumnCountProvider) {
            if (mPermissionControllerInstalledApp == null) {
                mPermissionControllerInstalledApp = PermissionInstalledAppsControllerR(
                    lifecycle = lifecycle, permissionController = this, listener = mListener
                )
            }
            mPermissionControllerInstalledApp?.checkInstalledAppsPermission(activity, isCheckContent)
        } else {
            mListener?.onPermissionSuccess()
        }
    }

    override fun internalCheckPermission(activity: Activity) {
        val shouldShowStorage = !PermissionUtils.hasAllFilesPermission()
        if (shouldShowStorage) {
            FileManagerLog.debugWithTag(TAG, "internalCheckPermission shouldShowStorage")
            ensureStoragePermission(activity)
        } else {
            FileManagerLog.debugWithTag(TAG, "internalCheckPermission hasStoragePermission")
            mListener?.onPermissionSuccess()
        }
    }

    private fun ensureStoragePermission(activity: Activity) {
        if (activity is BaseVMActivity.RefreshListener) {
            activity.onDataRefresh()
        }
    }

    override fun onPermissionsResultReturn(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        mPermissionControllerInstalledApp?.onPermissionsResultReturn(
            activity, requestCode, permissions, grantResults
        )
    }

    /**
     * When a wait ends with access present, success is skipped if the installed-apps helper has
     * already handled a result, because that helper has already called onPermissionSuccess.
     * Without access, the listener gets onPermissionFailed(true).
     */
    override fun setWaitingForGrantResult(waiting: Boolean) {
        super.setWaitingForGrantResult(waiting)

        if (waiting) {
            return
        }
        if (PermissionUtils.hasAllFilesPermission()) {
            if (mPermissionControllerInstalledApp == null ||
                mPermissionControllerInstalledApp?.isPermissionResultHandled() == false
            ) {
                mListener?.onPermissionSuccess()
            }
        } else {
            mListener?.onPermissionFailed(true)
        }
    }


    private fun onCancelClick(dialog: DialogInterface?) {
        setPermissionFlag(false)
        mListener?.onPermissionFailed(true)
    }

    /**
     * If access was granted in the meantime, the flow moves on to the installed-apps check with
     * isCheckContent true. Otherwise storage access is requested, and the wait state follows the
     * request's return value.
     */
    private fun onSetClick(activity: Activity, dialog: DialogInterface?) {
        setPermissionFlag(false)
        if (PermissionUtils.hasAllFilesPermission()) {
            ensurePermissions(activity, true)
        } else {
            setWaitingForGrantResult(PermissionUtils.requestStoragePermission(activity))
        }
    }

    /**
     * The dialog is built once and reused, and a second call while it is showing returns early.
     * setPermissionFlag(true) runs after showing, and both buttons reset the flag to false.
     */
    override fun showSettingGuildDialog(activity: Activity) {
        if (AndroidCompatUtils.isActivityDestroyed(activity)) {
            FileManagerLog.debugWithTag(
                TAG, "showSettingGuildDialog: activity invalid, not show mStatementDialog"
            )
            return
        }
        if (mDialog == null) {
            FileManagerLog.debugWithTag(TAG, "createGuildDialogAfterR()")
            mDialog = AlertDialogBuilder(activity)
                .setTitle(StringRes.manage_files_permission_title)
                .setMessage(StringRes.manage_files_permission_desc_normal)
                .setPositiveButton(StringRes.set_button_text, { dialog: DialogInterface?, _ ->
                    onSetClick(activity, dialog)
                })
                .setNegativeButton(StringRes.dialog_cancel, { dialog: DialogInterface?, _ ->
                    onCancelClick(dialog)
                })
                .setCancelable(false)
                .create()
            mDialog!!.setCanceledOnTouchOutside(false)
        } else {
            if (mDialog?.isShowing == true) {
                return
            }
        }

        mDialog?.show()
        setPermissionFlag(true)
    }
}
