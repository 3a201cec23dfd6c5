/*
 * Decides whether a dragged item may be dropped into the DFS root, and then carries out the drop
 * into that root's Downloads directory by cutting, pasting or sharing. Both methods check
 * conditions in the same order: a missing DFS root, a drag from Mac, a non-null drag tag, a
 * content URI as the first entry, and then share versus other payloads. resolveDropMode only
 * classifies, returning 1 or 2. handleDropAction repeats the same checks and acts through
 * FileOperations obtained from Injector, so a branch changed in one method needs the matching
 * change in the other.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.os.Environment
import android.view.DragEvent
import android.view.View
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.filemanager.dfm.DfmManager
import dragdata.DragDataUtils
import app.filebrowser.FileBrowserLauncher
import app.filelist.RemoteFileBean
import app.filemanager.ops.FileOperations
import storage2.StoragePaths
import java.io.File

object DropDfsAction {

    /**
     * Returns 1 when the drop can be handled here and 2 when it is rejected.
     */
    fun resolveDropMode(
        dragEvent: DragEvent,
        dragTag: String?,
        position: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Int {
        // Without a DFS root there is no target, so the drop is rejected before the payload is
        // read.
        val dfsRootPath = DfmManager.getDfsRootPath()
        if (dfsRootPath == null) {
            return 2
        }
        // Mac drags are accepted up front because their files are downloaded only at drop time.
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 1
        }
        if (dragTag != null) {
            return 1
        }
        val dragData = DragDataUtils.getDragPayload(dragEvent)
        // Only the first URI decides the route, so a list starting with a content URI is
        // classified as cloud content even if later entries differ.
        val cloudUri = dragData.uris.getOrNull(0)
        if (cloudUri != null && DragDataUtils.isContentUri(cloudUri)) {
            val cloudData = DragDataUtils.buildPayload(activity.applicationContext, dragData.uris)
            // A payload with URIs plus media or private files is rejected, URIs alone or files
            // alone are accepted, and a payload with none of these is rejected.
            return when {
                cloudData.uris.isNotEmpty() &&
                    (cloudData.mediaFiles.isNotEmpty() || cloudData.privateFiles.isNotEmpty()) -> 2
                cloudData.uris.isNotEmpty() -> 1
                cloudData.mediaFiles.isNotEmpty() || cloudData.privateFiles.isNotEmpty() -> 1
                else -> 2
            }
        }
        // Any remaining payload is accepted whether or not it is a share.
        return if (dragData.isShare) {
            1
        } else {
            1
        }
    }

    fun handleDropAction(
        dragEvent: DragEvent,
        dragTag: String?,
        position: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        val dfsRootPath = DfmManager.getDfsRootPath()
        LogUtils.debugWithTag("DropDfsAction", "handleDropAction -> dfsRootPath $dfsRootPath dragTag $dragTag dropSideItem $dropSideItem")
        if (dfsRootPath == null) {
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }
        // If the root is "/dfs", destPath becomes "/dfs/Download".
        val destPath = dfsRootPath + File.separator + Environment.DIRECTORY_DOWNLOADS
        LogUtils.debugWithTag("DropDfsAction", "handleDropAction -> destPath $destPath")
        val dragData = DragDataUtils.getDragPayload(dragEvent)
        // This branch returns true at once, while the download finishes later in the callback;
        // when clipData is null nothing is launched, but it still returns true.
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            dragData.macDownload = true
            val clipData = dragEvent.clipData
            if (clipData != null) {
                MacDragUtil.launchDownload(
                    activity,
                    StoragePaths.remotePcDir,
                    { isSuccess: Boolean, dragFiles: ArrayList<RemoteFileBean> ->
                        if (isSuccess) {
                            // The original entries are replaced by the downloaded copies under
                            // remotePcDir, so cutMediaFile moves those copies into destPath.
                            dragData.filePaths.clear()
                            for (child in dragFiles) {
                                dragData.filePaths.add(StoragePaths.remotePcDir + File.separator + child.fileName)
                            }
                            Injector.injectFactory<FileOperations>()?.cutMediaFile(activity, dragData, destPath, position, false, false)
                            // The snackbar action opens the file browser at destPath.
                            SnackBarUtils.showSnackBarFromResource(activity, StringRes.drag_in_success) { view: View ->
                                Injector.injectFactory<FileBrowserLauncher>()?.toFileBrowserActivity(activity, destPath, true, true)
                            }
                            LogUtils.debugWithTag("DropDfsAction", "onDragMacResult true")
                        } else {
                            LogUtils.debugWithTag("DropDfsAction", "onDragMacResult false")
                        }
                    },
                    clipData.description
                )
            }
            return true
        }
        if (dragTag != null) {
            // A tagged drag is pasted into destPath without inspecting its URIs.
            Injector.injectFactory<FileOperations>()?.pasteFile(activity, dragData, destPath)
            return true
        }
        val cloudUri = dragData.uris.getOrNull(0)
        if (cloudUri != null && DragDataUtils.isContentUri(cloudUri)) {
            val cloudData = DragDataUtils.buildPayload(activity.applicationContext, dragData.uris)
            // These cases follow the same rules as resolveDropMode; the mixed case shows a toast
            // and reports failure.
            return when {
                cloudData.uris.isNotEmpty() &&
                    (cloudData.mediaFiles.isNotEmpty() || cloudData.privateFiles.isNotEmpty()) -> {
                    ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                    LogUtils.debugWithTag("DropDfsAction", "drag out media and private files, return!")
                    false
                }
                cloudData.uris.isNotEmpty() -> {
                    Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
                    true
                }
                cloudData.mediaFiles.isNotEmpty() || cloudData.privateFiles.isNotEmpty() -> {
                    // This branch pastes the resolved cloudData, not the raw dragData.
                    Injector.injectFactory<FileOperations>()?.pasteFile(activity, cloudData, destPath)
                    true
                }
                else -> false
            }
        }
        // Non-share payloads go to dispatchDrop, which picks either the paste or the share lambda;
        // both return true, and dispatchDrop's result is returned.
        return if (dragData.isShare) {
            Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
            true
        } else {
            DragDataUtils.dispatchDrop(
                dragData,
                activity,
                { Injector.injectFactory<FileOperations>()?.pasteFile(activity, dragData, destPath); true },
                { Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath); true }
            )
        }
    }
}
