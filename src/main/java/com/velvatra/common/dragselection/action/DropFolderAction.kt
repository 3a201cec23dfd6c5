/*
 * Handles a drop onto a destination folder by deciding from the drag's local state and payload
 * whether to refuse it, hand it to the MacDragUtil download, move it with cutMediaFile or share it
 * into the folder. handleDropFolderAction treats a String local state as a tag: a tag means the
 * drag came from this app, and no tag means it came from outside, so drop permissions are
 * requested first. Refused and handled drops both return true, and false comes only when the event
 * or path is null. The MacDragUtil branch goes through macDropFolderAction, which reports a
 * finished download with a snackbar.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.view.DragEvent
import com.velvatra.common.R
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import dragdata.DragDataUtils
import app.filebrowser.FileBrowserLauncher
import app.filemanager.ops.FileOperations

object DropFolderAction {
    fun handleDropFolderAction(activity: Activity, dragEvent: DragEvent?, destPath: String?): Boolean {
        // The local state only counts as a tag when it is a String; any other object gives null,
        // so the drag is handled as external.
        val dragTag = dragEvent?.localState as? String
        LogUtils.debugWithTag("DropFolderAction", "handleDropFolderAction dragTag $dragTag dragEvent $dragEvent destPath $destPath")
        if (dragEvent != null && destPath != null) {
            runCatching {
                // Drags without a local tag come from other apps and need permission for their URIs
                if (dragTag == null) {
                    activity.requestDragAndDropPermissions(dragEvent)
                }
            }.onFailure {
                LogUtils.errorWithTag("DropFolderAction", "handleDragDrop $it")
            }
            // A finished drag or a destination under the Android data area is refused with a
            // toast, but true is still returned so the event counts as consumed.
            if (DragUtils.dragFinished || AndroidDataHelper.startsWithAndroidData(destPath)) {
                ToastUtils.showToast(R.string.drag_cloud_not_support_position)
                LogUtils.warnWithTag("DropFolderAction", "handleDropFolderAction hasAndroidDataFile")
                return true
            }
            val dragData = DragDataUtils.getDragPayload(dragEvent)
            val dragType = DragDataUtils.getDragCategory(dragTag)
            // The last argument is "true" for tagged drags and "false" otherwise.
            OptimizeStatisticsUtil.dragFolderResult(activity, dragEvent, destPath, (dragTag != null).toString())
            // This check runs before the tag check, so a MacDragUtil drag takes this branch even
            // when it carries a tag.
            if (MacDragUtil.DragState.isDraggingFromMac()) {
                macDropFolderAction(dragEvent, activity, destPath)
                return true
            }
            // Tagged drags call cutMediaFile with the fourth flag true, while the untagged calls
            // below pass false.
            if (dragTag != null) {
                Injector.injectFactory<FileOperations>()?.cutMediaFile(activity, dragData, destPath, dragType, true, false)
                return true
            }
            // Only the first URI decides whether the content-URI branch applies.
            val uri = dragData.uris.getOrNull(0)
            if (uri != null && DragDataUtils.isContentUri(uri)) {
                val context = activity.applicationContext
                val fileClassifierResult = DragDataUtils.buildPayload(context, dragData.uris)
                // Non-empty uris are shared only when no private or media files were found. With
                // empty uris, an empty classification ends the drop with nothing done; otherwise
                // the classified result goes to cutMediaFile in place of the raw payload.
                if (fileClassifierResult.uris.isNotEmpty()) {
                    if (fileClassifierResult.privateFiles.isNotEmpty() || fileClassifierResult.mediaFiles.isNotEmpty()) {
                        ToastUtils.showToast(R.string.drag_cloud_not_support_position)
                        LogUtils.debugWithTag("DropFolderAction", "drag out media and private files, return!")
                        return true
                    }
                    Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
                    return true
                }
                if (fileClassifierResult.privateFiles.isEmpty() && fileClassifierResult.mediaFiles.isEmpty()) {
                    return true
                }
                Injector.injectFactory<FileOperations>()?.cutMediaFile(activity, fileClassifierResult, destPath, dragType, false, false)
                return true
            }
            if (dragData.isShare) {
                Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
                return true
            }
            // Remaining drops go to dispatchDrop with a cut callback and a share callback, and its
            // return value becomes this method's result.
            return DragDataUtils.dispatchDrop(dragData, activity, {
                Injector.injectFactory<FileOperations>()?.cutMediaFile(activity, dragData, destPath, dragType, false, false)
                true
            }, {
                Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
                true
            })
        }
        return false
    }

    fun macDropFolderAction(dragEvent: DragEvent, activity: Activity, destPath: String) {
        val clipData = dragEvent.clipData
        // Without clip data nothing is downloaded and no feedback is shown.
        if (clipData != null) {
            MacDragUtil.launchDownload(activity, destPath, { result, _ ->
                if (result) {
                    // On success, the snackbar's action opens the file browser at the destination
                    // folder; a failure is only logged.
                    SnackBarUtils.showSnackBarFromResource(activity, R.string.drag_in_success, {
                        Injector.injectFactory<FileBrowserLauncher>()?.toFileBrowserActivity(activity, destPath, true, true)
                    })
                    LogUtils.debugWithTag("DropFolderAction", "onDragMacResult true")
                } else {
                    LogUtils.debugWithTag("DropFolderAction", "onDragMacResult false")
                }
            }, clipData.description)
        }
    }
}
