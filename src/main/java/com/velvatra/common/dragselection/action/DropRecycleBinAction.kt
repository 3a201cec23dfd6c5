/*
 * Handles a drag dropped onto the recycle-bin target. resolveDropAction runs the same checks in
 * the same order as handleDropAction, but only returns a code and has no side effects. Checks look
 * at the drag tag first, then the shared DragUtils.dragFinished flag, then the event's URIs.
 * Accepted drops reach deleteFiles, which collects and filters paths on the IO dispatcher. Back on
 * the main thread it wraps them in a list model for a file operation, whose listener from
 * setDeleteCallback may refresh the activity and send a change broadcast.
 */
package com.velvatra.common.dragselection.action

import app.filelist.FileItem2
import android.app.Activity
import android.view.DragEvent
import androidx.lifecycle.lifecycleScope
import app.activity.ActivityCallbacks
import app.filelist2.FileActionCallback
import app.filemanager.ops.FileOperations
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dragdata.DragDataUtils

object DropRecycleBinAction {

    /**
     * Returns 2 in three cases: the fragment_1001 tag, a set dragFinished flag, or a content-URI
     * drop that is left with URIs or with no paths. Returns 0 for any other tag and any other
     * payload.
     */
    fun resolveDropAction(
        event: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Int {
        FileManagerLog.debugWithTag(
            "DropRecycleBinAction",
            "handleDropAction dragTag $dragTag dropSideItem $dropSideItem" +
                    " categoryType $categoryType"
        )

        if (dragTag == "drag_from_fragment_1001") {
            return 2
        }

        if (DragUtils.dragFinished) {
            FileManagerLog.warnWithTag(
                "DropRecycleBinAction",
                "getCornerMarkStateCode hasAndroidDataFile"
            )
            return 2
        }
        val payload = DragDataUtils.getDragPayload(event)

        if (dragTag == "drag_from_fragment_2054") {
            return 0
        }
        if (dragTag == "drag_from_fragment_1003") {
            return 0
        }
        // Any other non-null tag yields 0, including the tags that handleDropAction sends to
        // deleteFiles.
        if (dragTag != null) {
            return 0
        }

        // Only the first URI decides whether the whole payload is handled as content URIs.
        val first = payload.uris.getOrNull(0)
        if (first != null && DragDataUtils.isContentUri(first)) {
            val applicationContext = activity.applicationContext
            val uris = payload.uris
            val allFileList = DragDataUtils.buildPayload(
                applicationContext,
                uris
            )
            if (!allFileList.uris.isEmpty()) {
                return 2
            }
            if (allFileList.filePaths.isEmpty() && allFileList.folderPaths.isEmpty()) {
                return 2
            }
        }

        return 0
    }

    /**
     * Returns true when the drop is consumed, and false when it is rejected or there is nothing to
     * delete. Deletion runs asynchronously, so true does not mean files are already gone. A
     * content-URI drop that still holds URIs returns true after showing a toast.
     */
    fun handleDropAction(
        event: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        FileManagerLog.debugWithTag(
            "DropRecycleBinAction",
            "handleDropAction dragTag $dragTag dropSideItem $dropSideItem" +
                    " categoryType $categoryType"
        )

        if (dragTag == "drag_from_fragment_1001") {
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }

        if (DragUtils.dragFinished) {
            ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
            FileManagerLog.warnWithTag("DropRecycleBinAction", "handleDropAction hasAndroidDataFile")
            return false
        }
        val payload = DragDataUtils.getDragPayload(event)
        // A refresh after the operation is requested only for a drop on a side item with a valid
        // tag. The content-URI and dispatchDrop paths never refresh.
        val isFromApp = dropSideItem && DragDataUtils.isDragTagValid(dragTag)

        if (dragTag == "drag_from_fragment_2054") {
            deleteFiles(activity, payload, forRecycleBin = true, refreshOnFinish = isFromApp, suppressBroadcast = true)
            return true
        }
        // If the permission check returns true, the drop is consumed without deleting. If it fails
        // or no ActivityCallbacks is injected, control falls through to the branch below and
        // deletes with forRecycleBin false.
        if (dragTag == "drag_from_fragment_1003") {
            val callbacks = Injector.injectFactory<ActivityCallbacks>()
            if (callbacks?.checkPermission(activity, 12, null) == true) {
                return true
            }
        }
        // Any remaining tag deletes without the recycle-bin flag and without a broadcast.
        if (dragTag != null) {
            deleteFiles(activity, payload, forRecycleBin = false, refreshOnFinish = isFromApp, suppressBroadcast = true)
            return true
        }

        val first = payload.uris.getOrNull(0)
        // Content URIs are first resolved into file and folder paths. Any URIs that remain
        // unresolved stop the whole drop.
        if (first != null && DragDataUtils.isContentUri(first)) {
            val applicationContext = activity.applicationContext
            val uris = payload.uris
            val allFileList = DragDataUtils.buildPayload(
                applicationContext,
                uris
            )
            if (!allFileList.uris.isEmpty()) {
                ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                FileManagerLog.debugWithTag(
                    "DropRecycleBinAction",
                    "drag out media and private files, return!"
                )
                return true
            }
            if (allFileList.filePaths.isEmpty() && allFileList.folderPaths.isEmpty()) {
                return false
            }
            // Paths built from content URIs are deleted, and the change broadcast is sent because
            // suppressBroadcast is false.
            deleteFiles(activity, allFileList, forRecycleBin = false, refreshOnFinish = false, suppressBroadcast = false)
            return true
        }

        // Any other payload goes to dispatchDrop. Its accept lambda deletes and returns true, its
        // reject lambda shows a toast and returns false, and dispatchDrop's return value becomes
        // the result.
        return DragDataUtils.dispatchDrop(
            payload,
            activity,
            {
                deleteFiles(activity, payload, forRecycleBin = false, refreshOnFinish = false, suppressBroadcast = false)
                true
            },
            {
                ToastUtils.showToast(StringRes.drag_not_support_position)
                false
            }
        )
    }

    /**
     * The activity must be a BaseVMActivity, because the cast supplies the lifecycleScope that
     * runs the work.
     */
    private fun deleteFiles(
        activity: Activity,
        payload: DragPayload,
        forRecycleBin: Boolean,
        refreshOnFinish: Boolean,
        suppressBroadcast: Boolean
    ) {
        val baseActivity = activity as BaseVMActivity
        baseActivity.lifecycleScope.launch(Dispatchers.IO) {
            val fileOperations = Injector.injectFactory<FileOperations>()
            // With no injected FileOperations, the collected list is empty.
            val collected = fileOperations?.collectSelectedPaths(activity, payload, true) ?: arrayListOf<Any?>()
            // If no FileOperations is available, the collected list passes through unfiltered.
            val validFiles = fileOperations?.filterValidFiles(collected) ?: collected
            // Model creation, operation setup and canCreate run on the main dispatcher, only after
            // IO collection has finished.
            withContext(Dispatchers.Main) {
                val classifyFileElement = DropFileListViewModel(validFiles as ArrayList<FileItem2>)
                classifyFileElement.onDelayedLoad()
                val lifecycle = activity.lifecycle
                // Example: a drop tagged drag_from_fragment_2054 sets forRecycleBin, so
                // operationType is 2054. Every other caller passes false and gets 1003.
                val operationType = if (forRecycleBin) 2054 else 1003
                val fileOperations = Injector.injectFactory<FileOperations>()
                val callback = fileOperations?.createNormalFileOperate(
                    lifecycle,
                    operationType,
                    classifyFileElement,
                    null
                )
                // The listener is attached before canCreate is called, and a null callback skips
                // both steps.
                setDeleteCallback(activity, callback, refreshOnFinish, suppressBroadcast)
                callback?.canCreate(activity)
            }
        }
    }

    private fun setDeleteCallback(
        activity: BaseVMActivity,
        fileActionCallback: FileActionCallback?,
        refreshOnFinish: Boolean,
        suppressBroadcast: Boolean
    ) {
        fileActionCallback?.setOperationListener(object : FileActionCallback.FileOperationListener {
            // Runs on every result, whether or not it succeeded.
            override fun onResult(cmd: Int, success: Boolean, result: Any?) {
                super.onResult(cmd, success, result)
                if (refreshOnFinish) {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        // The refresh waits 300 ms and runs on the main dispatcher, within the
                        // activity's lifecycleScope.
                        delay(300L)
                        activity.onRefreshData()
                    }
                }
                if (!suppressBroadcast) {
                    val intent = android.content.Intent("oplus.intent.action.ACTION_DRAG_FILE_CHANGED")
                    intent.putExtra("DRAG_APP_PACKAGE", activity.packageName)
                    // Only receivers holding the named permission get this broadcast, which
                    // carries this app's package name.
                    activity.sendBroadcast(intent, "com.oplus.permission.safe.PROTECT")
                }
            }
        })
    }
}
