/*
 * Handles files dropped on a cloud-disk target. handleDrop first checks the sync account login and
 * shows a bottom login dialog when it is missing. It then turns the drag payload into URIs, turns
 * down drops with a private directory or no file URLs (showing a toast) and passes the rest to the
 * injected upload controller. Every controller comes from Injector.injectFactory. A null
 * controller counts as not logged in or not supported, and the call on it is skipped.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.DragEvent
import android.view.Gravity
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import sync.UploadController
import java.io.File
import java.util.ArrayList
import sync.SyncController
import dragdata.DragDataUtils
import app.helper.getAnimationStyle
import com.velvatra.common.R
import dialog.AlertDialogBuilder

object DropCloudDiskAction {
    private const val TAG = "DropCloudDiskAction"

    /**
     * One instance handles cancel and all three buttons of the login dialog. Only the positive
     * button starts the sync controller, and every click dismisses the dialog.
     */
    class LoginConfirmDialogListener : DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            dialog?.dismiss()
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val syncController = Injector.injectFactory<SyncController>()
                syncController?.start(MyApplication.getAppContext(), true) { result ->
                    FileManagerLog.debugWithTag(TAG, "login result = $result")
                }
            }
            dialog?.dismiss()
        }

    }

    fun getDropOperation(
        event: DragEvent,
        dragTag: String?,
        position: Int,
        activity: Activity,
        dropSelfDirectory: Boolean
    ): Int {
        // Returns 1 whatever the event, position or directory flag.
        return 1
    }

    /**
     * Turns each path into a file-scheme URI in the same order. An empty list gives an empty list.
     */
    fun toUriList(list: ArrayList<String>): ArrayList<Uri> {
        val uriList = arrayListOf<Uri>()
        for (item in list) {
            uriList.add(Uri.fromFile(File(item)))
        }
        return uriList
    }

    fun handleDrop(
        event: DragEvent,
        dragTag: String?,
        position: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "handleDropAction dragTag $dragTag dropSideItem $dropSideItem")
        // When the account is not logged in, the login dialog has already been shown before this
        // returns false.
        if (!isAccountLogin(activity)) {
            return false
        }
        val dragParseResult = DragDataUtils.getDragPayload(event)
        // This is the payload's own list. File paths are appended to it in place, so parsed URIs
        // come first and converted paths after them.
        val uriList = dragParseResult.uriList
        if (dragParseResult.filePaths.isNotEmpty()) {
            uriList.addAll(toUriList(dragParseResult.filePaths))
        }
        FileManagerLog.debugWithTag(TAG, "handleDropAction uris = ${uriList.toTypedArray().contentToString()}")
        // Runs before filtering, so one private directory turns down the whole drop.
        if (DragDataUtils.containsPrivateDirectory(uriList, activity.applicationContext)) {
            FileManagerLog.debugWithTag(TAG, "handleDropAction exist private directory")
            ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
            return false
        }
        val fileUrls = DragDataUtils.filterFileUrls(uriList)
        // If nothing is left after filtering, the drop is turned down with a toast instead of
        // uploading an empty list.
        if (fileUrls.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "handleDropAction fileUrls is empty")
            ToastUtils.showToast(StringRes.drag_cloud_not_support_emptry_folder)
            return false
        }
        startUpload(activity, fileUrls)
        // True means the upload was handed off, not that it finished.
        return true
    }

    fun startUpload(activity: Activity, uriList: ArrayList<Uri>) {
        // If uploading is supported, the controller uploads with the application context.
        // Otherwise the activity-based upload is used.
        if (isSupportUpload(activity.applicationContext)) {
            val uploadController = Injector.injectFactory<UploadController>()
            uploadController?.upload(activity.applicationContext, uriList, null)
        } else {
            val uploadController = Injector.injectFactory<UploadController>()
            uploadController?.uploadFromActivity(activity, uriList)
        }
    }

    fun isAccountLogin(context: Context): Boolean {
        val syncController = Injector.injectFactory<SyncController>()
        // A missing controller or a disabled account both give false.
        val isLogin = syncController?.isEnabled(context) ?: false
        FileManagerLog.debugWithTag(TAG, "isLogin: $isLogin")
        if (!isLogin) {
            showLoginDialog(context)
        }
        return isLogin
    }

    fun isSupportUpload(context: Context): Boolean {
        val uploadController = Injector.injectFactory<UploadController>()
        // If this is false, startUpload falls back to uploadFromActivity.
        val isSupported = uploadController?.isSupported(context) ?: false
        FileManagerLog.debugWithTag(TAG, "isSupportUpload: $isSupported")
        return isSupported
    }

    fun showLoginDialog(context: Context) {
        // One listener is shared by the cancel action and both buttons.
        val confirmDialogListener = DropCloudDiskAction.LoginConfirmDialogListener()
        AlertDialogBuilder(context, R.style.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setWindowAnimStyle(getAnimationStyle(context))
            .setTitle(StringRes.drag_cloud_not_login)
            .setMessage(StringRes.drag_cloud_login_to_upload)
            .setOnCancelListener(confirmDialogListener)
            .setPositiveButton(StringRes.drag_cloud_to_login, confirmDialogListener)
            .setNegativeButton(StringRes.alert_dialog_no, confirmDialogListener)
            .show()
    }
}
