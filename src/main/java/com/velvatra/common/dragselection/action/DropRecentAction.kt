/*
 * Decides how a drag over a recent-files target is treated and carries out the drop. getDropStatus
 * returns a status code from the same checks, in the same order, that handleDropAction uses: a
 * drag from a Mac, a non-null sortType, then a private first URI. handleDropAction then starts a
 * download, rejects with a toast, shares the payload, or hands off to DragDataUtils.dispatchDrop
 * with two callbacks.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.content.ClipData
import android.view.DragEvent
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import app.filemanager.ops.FileOperations
import dragdata.DragDataUtils

object DropRecentAction {

    fun getDropStatus(
        dragEvent: DragEvent,
        sortType: String?,
        dropCategoryId: Int,
        activity: Activity,
        canAddShortcut: Boolean
    ): Int {
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 1
        }
        // Any non-null sortType, even an empty string, gives 2, the code these checks return for
        // drops that handleDropAction rejects.
        if (sortType != null) {
            return 2
        }
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        // Only the first URI is tested; with an empty list getOrNull yields null, so the
        // comparison is false and the checks go on.
        if (dragPayload.uris.getOrNull(0)?.let { DragDataUtils.isPrivateUri(it) } == true) {
            return 2
        }
        return if (dragPayload.isShare) {
            1
        } else {
            1
        }
    }


    fun handleDropAction(
        dragEvent: DragEvent,
        sortType: String?,
        dropCategoryId: Int,
        activity: Activity,
        canAddShortcut: Boolean
    ) : Boolean {
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            // A Mac drag with no clip data still returns true, but no download starts.
            val clipData: ClipData = dragEvent.clipData ?: return true
            MacDragUtil.launchDownload(activity, callback = null, description = clipData.description)
            return true
        }
        if (sortType != null) {
            FileManagerLog.debugWithTag("DropRecentAction", "handleDropAction -> not support handle, return!")
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)


        if (dragPayload.uris.getOrNull(0)?.let { DragDataUtils.isPrivateUri(it) } == true) {
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }

        if (dragPayload.isShare) {
            val fileOperations = Injector.injectFactory<FileOperations>()
            // If the injector yields null, nothing is shared and false is still returned.
            fileOperations?.shareFile(activity, dragPayload, DragDataUtils.getDefaultPath())
            return false
        }

        // Local function capturing activity and dragPayload, passed to dispatchDrop as a function
        // reference.
        fun privacyFileCallback(): Boolean {
            val fileOperations = Injector.injectFactory<FileOperations>()
            fileOperations?.shareFile(activity, dragPayload, DragDataUtils.getDefaultPath())
            return true
        }

        return DragDataUtils.dispatchDrop(
            dragPayload,
            activity,
            DragNotSupportedCallback,
            ::privacyFileCallback,
        )
    }

    /**
     * Singleton callback that shows the not-supported toast and reports false.
     */
    private object DragNotSupportedCallback : () -> Boolean {
        override fun invoke(): Boolean {
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }
    }
}
