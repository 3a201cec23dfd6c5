/*
 * Handles a drop onto a shortcut folder or side item. handleDropAction gets the destination from
 * getShortcutDestPath, reads the drag payload, and routes it by drag tag, Mac origin and payload
 * kind to a cut, paste or share call on the injected FileOperations. getCornerMarkStateCode
 * follows the same branch order without starting any file operation and returns 0, 1 or 2. Both
 * read DragUtils.dragFinished and the Mac drag state, so a branch changed in one must be changed
 * in the other.
 */
package com.velvatra.common.dragselection.action

import app.activity.ActivityCallbacks
import android.app.Activity
import android.view.DragEvent
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog as FMLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import dragdata.DragDataUtils
import app.filebrowser.FileBrowserLauncher
import app.filemanager.ops.FileOperations

object DropShortFolderAction {
    /**
     * Returns true when the drop is taken, even if FileOperations is not injected, because every
     * ?. call is then skipped. Returns false for a finished drag, for a null, empty or
     * Android/data destination, and for a media drop that resolves to no files.
     */
    fun handleDropAction(
        dragEvent: DragEvent,
        dragTag: String?,
        convertPosition: Int,
        activity: Activity,
        dropSideItem: Boolean,
    ): Boolean {
        FMLog.d(TAG, "handleDropAction dragTag $dragTag dropSideItem $dropSideItem")
        // Checked before the payload is read, so a set flag rejects any drop with a toast.
        if (DragUtils.dragFinished) {
            ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
            FMLog.w(TAG, "handleDropAction hasAndroidDataFile")
            return false
        }
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        val fileOperations: FileOperations? = Injector.injectFactory<FileOperations>()
        val destPath = getShortcutDestPath(activity, convertPosition, dropSideItem)
        FMLog.d(TAG, "handleDropAction destPath $destPath")
        // A destination that fails this test skips every branch and falls to the toast at the end.
        if (!destPath.isNullOrEmpty() && !AndroidDataHelper.startsWithAndroidData(destPath)) {
            if (MacDragUtil.DragState.isDraggingFromMac()) {
                //mac文件拖拽进安卓
                dragEvent.clipData?.let {
                    MacDragUtil.launchDownload(activity, destPath, { result, _ ->
                        if (result) {
                            // The snackbar appears only when the callback reports success; its
                            // action opens the file browser at destPath.
                            SnackBarUtils.showSnackBarFromResource(activity, StringRes.drag_in_success) {
                                Injector.injectFactory<FileBrowserLauncher>()
                                    ?.toFileBrowserActivity(activity, destPath, true, true)
                            }
                        } else {
                            FMLog.d(TAG, "onDragMacResult false")
                        }
                    }, it.description)
                }
                // Returns true even when clipData is null and no download starts.
                return true
            }
            val isLocalShareFolder =
                dropSideItem && DragDataUtils.isDragTagValid(dragTag)
            val mode = DragDataUtils.getDragCategory(dragTag)
            // The tag "drag_from_fragment_2054" is excluded here so that it reaches pasteFile. Any
            // other non-null tag dropped on a non-side item skips the media branch, which needs a
            // null tag, and goes on to the share check or dispatchDrop.
            if (dragTag != null && dragTag != "drag_from_fragment_2054" && dropSideItem) {
                fileOperations?.cutMediaFile(
                    activity,
                    dragPayload,
                    destPath,
                    mode,
                    true,
                    isLocalShareFolder
                )
                return true
            } else if (dragTag == "drag_from_fragment_2054") {
                fileOperations?.pasteFile(activity, dragPayload, destPath)
                return true
            } else if (dragTag == null && dragPayload.getUris().getOrNull(0)?.let { DragDataUtils.isMediaUri(it) } == true) {
                // 媒体拖进文管
                val dragData = DragDataUtils.buildPayload(activity.applicationContext, dragPayload.getUris())
                // If the rebuilt payload keeps URIs but holds media or private files, the drop is
                // refused with a toast yet still reported as handled. Otherwise the original
                // dragPayload, not dragData, is shared.
                if (dragData.getUris().isNotEmpty()) {
                    if (dragData.mediaFiles.isNotEmpty() || dragData.privateFiles.isNotEmpty()) {
                        ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                        FMLog.d(TAG, "drag out media and private files, return!")
                        return true
                    }
                    Injector.injectFactory<FileOperations>()
                        ?.shareFile(activity, dragPayload, destPath)
                    return true
                }
                // Reached only when dragData has no URIs. With no media or private files either,
                // the drop is declined; otherwise the rebuilt payload is cut.
                if (dragData.mediaFiles.isEmpty() && dragData.privateFiles.isEmpty()) {
                    return false
                }
                Injector.injectFactory<FileOperations>()
                    ?.cutMediaFile(activity, dragData, destPath, mode, false, false)
                return true
            } else if (dragPayload.isShare) {
                fileOperations?.shareFile(activity, dragPayload, destPath)
                return true
            }

            // The result comes from dispatchDrop. Each lambda it may call returns true whether or
            // not FileOperations was injected.
            return DragDataUtils.dispatchDrop(
                dragPayload,
                activity,
                {
                    fileOperations?.cutMediaFile(activity, dragPayload, destPath, mode, false, false)
                    true
                },
                {
                    fileOperations?.shareFile(activity, dragPayload, destPath)
                    true
                }
            )
        }

        ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
        return false
    }

    /**
     * Picks a mark code in the same branch order as handleDropAction. Unlike handleDropAction, it
     * does not check destPath for null or Android/data, and a Mac drag returns 1 before the tag is
     * examined.
     */
    fun getCornerMarkStateCode(dragEvent: DragEvent, dragTag: String?, convertPosition: Int, activity: Activity, dropSideItem: Boolean): Int {
        FMLog.d(TAG, "handleDropAction dragTag $dragTag dropSideItem $dropSideItem")
        if (DragUtils.dragFinished) {
            FMLog.w(TAG, "getCornerMarkStateCode hasAndroidDataFile")
            return 2 // 路径带有 Android/data 的标记
        }
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        val destPath = getShortcutDestPath(activity, convertPosition, dropSideItem)
        FMLog.d(TAG, "handleDropAction destPath $destPath")
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            //mac文件拖拽进安卓
            return 1 //mac拖拽的标记
        }
        if (dragTag != null && dragTag != "drag_from_fragment_2054" && dropSideItem) {
            return 0
        } else if (dragTag == "drag_from_fragment_2054") {
            return 1
        } else if (dragTag == null && dragPayload.getUris().getOrNull(0)?.let { DragDataUtils.isMediaUri(it) } == true) {
            // 媒体拖进文管
            val dragData = DragDataUtils.buildPayload(activity.applicationContext, dragPayload.getUris())
            // Same split as in handleDropAction: a refused drop maps to 2 and a share maps to 1.
            // With no URIs left, both remaining cases give 2.
            if (dragData.getUris().isNotEmpty()) {
                if (dragData.mediaFiles.isNotEmpty() || dragData.privateFiles.isNotEmpty()) {
                    return 2
                }
                return 1
            }
            if (dragData.mediaFiles.isEmpty() && dragData.privateFiles.isEmpty()) {
                return 2
            }
            return 2
        } else if (dragPayload.isShare) {
            return 1
        }

        // The dispatchDrop fallthrough maps to 0, the same code as a tagged drag onto a side item.
        return 0
    }


    /**
     * A side item uses the callback's title for convertPosition; otherwise the path of the
     * shortcut being shown is used. A null from either, or a missing ActivityCallbacks, falls back
     * to DragDataUtils.getDefaultPath.
     */
    fun getShortcutDestPath(activity: Activity, convertPosition: Int, dropSideItem: Boolean): String? {
        val destPath =
            if (dropSideItem) Injector.injectFactory<ActivityCallbacks>()
                ?.getTitle(activity, convertPosition)
            else Injector.injectFactory<ActivityCallbacks>()?.getShowingShortCutFilePath(activity)
        return destPath ?: DragDataUtils.getDefaultPath()
    }

    private const val TAG = "DropShortFolderAction"
}
