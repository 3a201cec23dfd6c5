/*
 * Classifies and carries out drops onto the file manager: getDropOperation reports a code of 1 or
 * 2 for a drag in progress, getDestFilePath chooses the target folder, and handleDropAction
 * performs the drop into that folder. Both getDropOperation and handleDropAction test the same
 * cases in the same order: a drag from a Mac first, then a non-null dragTag, then a first URI that
 * is a content URI, with every other drag last. Keeping that order the same in both methods keeps
 * the reported code in line with what the drop actually does.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.os.Environment
import android.view.DragEvent
import android.view.View
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import dragdata.DragDataUtils
import storage2.StoragePaths
import app.filebrowser.FileBrowserLauncher
import app.filemanager.ops.FileOperations
import app.activity.ActivityCallbacks
import java.io.File

object DropSourceAction {

    /**
     * Never inspects the drop position. A content-URI drag returns 1 only when buildPayload yields
     * no URIs but does yield media or private files, and returns 2 otherwise.
     */
    fun getDropOperation(
        dragEvent: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Int {
        FileManagerLog.debugWithTag(
            "DropSourceAction",
            "handleDropAction dragTag $dragTag dropSideItem $dropSideItem categoryType $categoryType"
        )
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 1
        }
        dragTag?.let {
            return 1
        }
        val rawDragPayload = DragDataUtils.getDragPayload(dragEvent)
        val uri0 = rawDragPayload.uris.getOrNull(0)
        // Only the first URI is checked; a mixed list is classified by its first entry alone.
        if (uri0 != null && DragDataUtils.isContentUri(uri0)) {
            val dragPayload =
                DragDataUtils.buildPayload(activity.applicationContext, rawDragPayload.uris)
            // The first two branches both return 2, so any non-empty uris list decides the result
            // before mediaFiles or privateFiles are looked at.
            if (dragPayload.uris.isNotEmpty() && (dragPayload.mediaFiles.isNotEmpty() || dragPayload.privateFiles.isNotEmpty())) {
                return 2
            } else if (dragPayload.uris.isNotEmpty()) {
                return 2
            } else if (!dragPayload.mediaFiles.isEmpty() || !dragPayload.privateFiles.isEmpty()) {
                return 1
            } else {
                return 2
            }
        }
        return 1
    }

    fun getDestFilePath(
        activity: Activity,
        categoryType: Int,
        dropSideItem: Boolean
    ): String {
        // When dropSideItem is true, candidate folders come from the paths allowed for
        // categoryType; otherwise they come from the paths currently shown. Either list can be
        // null if no ActivityCallbacks is injected.
        val downloadSavePath = run {
            val permissions = if (dropSideItem) {
                Injector.injectFactory<ActivityCallbacks>()?.getPermissionsFor(activity, categoryType)
            } else {
                Injector.injectFactory<ActivityCallbacks>()?.getShowingSuperAppFilePaths(activity)
            }
            val rootPath = Environment.DIRECTORY_DOWNLOADS + File.separator
            // Prefers the last candidate containing the downloads directory name followed by a
            // separator, compared case-sensitively, and falls back to the first candidate. The
            // result is null for a null or empty list.
            permissions?.findLast { it.contains(rootPath, false) } ?: permissions?.getOrNull(0)
        }
        // A chosen candidate is treated as relative to StoragePaths.downloadRoot; with no
        // candidate, DragDataUtils.getDefaultPath() is used instead.
        val destFilePath = downloadSavePath?.let { savePath ->
            StoragePaths.downloadRoot + File.separator + savePath
        } ?: run {
            DragDataUtils.getDefaultPath()
        }
        FileManagerLog.debugWithTag(
            "DropSourceAction",
            "getDestFilePath -> downloadSavePath : $downloadSavePath destPath : $destFilePath"
        )
        return destFilePath
    }

    fun handleDropAction(
        dragEvent: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        FileManagerLog.debugWithTag(
            "DropSourceAction",
            "handleDropAction dragTag $dragTag dropSideItem $dropSideItem categoryType $categoryType"
        )
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        // Computed before the Mac check because the Mac download and the snackbar action both need
        // the destination.
        val destFilePath = getDestFilePath(activity, categoryType, dropSideItem)
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            dragEvent.clipData?.also {
                // The clip description is passed along with the destination. On success, the
                // snackbar action opens the file browser at destFilePath. When clipData is null
                // nothing is started, yet the method still returns true.
                MacDragUtil.launchDownload(activity, destFilePath, { success, _ ->
                    if (success) {
                        SnackBarUtils.showSnackBarFromResource(
                            activity,
                            StringRes.drag_in_success,
                            View.OnClickListener {
                                Injector.injectFactory<FileBrowserLauncher>()?.toFileBrowserActivity(
                                    activity,
                                    destFilePath,
                                    true,
                                    true
                                )
                            })
                        FileManagerLog.debugWithTag(
                            "DropSourceAction",
                            "onDragMacResult true"
                        )
                    } else {
                        FileManagerLog.debugWithTag(
                            "DropSourceAction",
                            "onDragMacResult false"
                        )
                    }
                }, it.description)
            }
        } else {
            // A non-null dragTag skips the URI checks entirely and pastes the raw payload.
            if (dragTag != null) {
                Injector.injectFactory<FileOperations>()?.pasteFile(activity, dragPayload, destFilePath)
            } else {
                val uri0 = dragPayload.uris.getOrNull(0)
                if (uri0 != null && DragDataUtils.isContentUri(uri0)) {
                    val dragPayloadForUris =
                        DragDataUtils.buildPayload(activity.applicationContext, dragPayload.uris)
                    // Media or private files mixed with URIs are rejected with a toast, and the
                    // method reports that the drop was not handled.
                    if (dragPayloadForUris.uris.isNotEmpty() && (dragPayloadForUris.mediaFiles.isNotEmpty() || dragPayloadForUris.privateFiles.isNotEmpty())) {
                        ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                        FileManagerLog.debugWithTag("DropSourceAction","drag out media and private files, return!")
                        return false
                    } else if (dragPayloadForUris.uris.isNotEmpty()) {
                        // Shares the original payload rather than the rebuilt one, then returns
                        // false.
                        Injector.injectFactory<FileOperations>()?.shareFile(activity, dragPayload, destFilePath)
                        return false
                    } else if (dragPayloadForUris.mediaFiles.isNotEmpty() || dragPayloadForUris.privateFiles.isNotEmpty()) {
                        // Only here is the rebuilt payload pasted, and this is the one content-URI
                        // case that returns true.
                        Injector.injectFactory<FileOperations>()?.pasteFile(activity, dragPayloadForUris, destFilePath)
                        return true
                    } else {
                        return false
                    }
                }
                // dispatchDrop receives a paste callback and a share callback, and both report
                // true; its own return value becomes the result.
                return DragDataUtils.dispatchDrop(dragPayload, activity, {
                    Injector.injectFactory<FileOperations>()?.pasteFile(activity, dragPayload, destFilePath)
                    true
                }, {
                    Injector.injectFactory<FileOperations>()?.shareFile(activity, dragPayload, destFilePath)
                    true
                })
            }
        }
        // Reached by the Mac path and the dragTag path.
        return true
    }
}
