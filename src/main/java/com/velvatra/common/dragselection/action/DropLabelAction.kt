/*
 * Handles a drop of dragged files onto a label target and moves the resulting paths to that label
 * in the background. handleDrop classifies the drag by its tag, by whether a Mac drag is in
 * progress and by the first URI of the payload. It then rejects the drop with a toast, downloads
 * Mac files first, or rebuilds the payload before handing it to addLabel. resolveDropType walks
 * the same order of checks without toasts, downloads or moves, and returns 0 or 2. addLabel runs
 * on Dispatchers.IO in the activity's lifecycleScope, so a true from handleDrop means the drop was
 * accepted, not that files were already moved.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.view.DragEvent
import androidx.lifecycle.lifecycleScope
import app.activity.ActivityCallbacks
import app.filemanager.ops.FileOperations
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import storage2.StoragePaths
import dragdata.DragDataUtils
import java.io.File

object DropLabelAction {

    /**
     * @param dragTag 拖动数据的TAG
     * @param categoryType 分类类型
     * @param activity 拖动上下文
     * @param dropSideItem 确定拖动到放置区域，查区分放置在item范围还是item上
     */
    fun handleDrop(
        dragEvent: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean,
    ): Boolean {
        FileManagerLog.debugWithTag("DropLabelAction", "handleDropAction dragTag $dragTag dropSideItem $dropSideItem categoryType $categoryType")

        // This tag is checked before the payload is read, so a drag with this tag is refused
        // without touching its data.
        if (dragTag == "drag_from_fragment_2054") {
            ToastUtils.showToast(StringRes.drag_not_support_position)
            return false
        }
        val dragData = DragDataUtils.getDragPayload(dragEvent)
        // For a Mac drag, true is returned at once, even when clipData is null and no download
        // starts. The label is added later, inside the download callback.
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            if (dragEvent.clipData != null) {
                dragEvent.clipData?.let {
                    MacDragUtil.launchDownload(activity, callback = { isSuccess, files ->
                        if (isSuccess) {
                            FileManagerLog.debugWithTag("DropLabelAction", "onDragMacResult true")
                            val localPaths = mutableListOf<String>()
                            // Each downloaded file is addressed as remotePcDir plus the separator
                            // plus its file name. The payload's own paths are then replaced by
                            // these, so addLabel sees only the downloaded copies.
                            files.forEach { localPaths.add(StoragePaths.remotePcDir + File.separator + it.fileName) }
                            dragData.filePaths.clear()
                            dragData.filePaths.addAll(localPaths)
                            addLabel(activity, categoryType, dragData, dropSideItem)
                        } else {
                            FileManagerLog.debugWithTag("DropLabelAction", "onDragMacResult false")
                        }
                    }, description = it.description)
                }
            }
            return true
        }
        //同窗口文件拖动
        if (dragTag != null) {
            // Any other non-null tag goes straight to addLabel with the payload as received,
            // without the URI checks below.
            addLabel(activity, categoryType, dragData, dropSideItem)
            return true
        }
        // Only the first URI decides whether the whole payload is treated as content-URI data. An
        // empty list yields null and skips this branch.
        val urisDragOut = dragData.uris.getOrNull(0)
        val isFromLocal = urisDragOut != null && DragDataUtils.isContentUri(urisDragOut)
        if (isFromLocal) {
            // If the rebuilt payload still holds URIs, the drop is refused. It is also refused
            // when the rebuilt payload has neither file paths nor private files. For example, one
            // content URI that resolves to a single file path reaches addLabel.
            val newPayload = DragDataUtils.buildPayload(activity.applicationContext, dragData.uris)
            if (newPayload.uris.isNotEmpty()){
                ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                FileManagerLog.debugWithTag("DropLabelAction", "drag out private files, return!")
                return false
            }
            //没有可添加的文件
            if (newPayload.filePaths.isEmpty() && newPayload.privateFiles.isEmpty()) {
                return false
            }
            addLabel(activity, categoryType, newPayload, dropSideItem)
            return true
        }
        // dispatchDrop chooses which lambda runs and returns its result. The first adds the label
        // and gives true, the second shows a toast and gives false.
        return DragDataUtils.dispatchDrop(
            dragData,
            activity,
            {
                addLabel(activity, categoryType, dragData, dropSideItem)
                true
            },
            {
                ToastUtils.showToast(StringRes.drag_not_support_position)
                false
            },
        )
    }

    /**
     * Follows handleDrop's order of checks with no side effects apart from logging and
     * buildPayload. It returns 2 for the tag, Mac and refused URI cases and 0 otherwise.
     */
    fun resolveDropType(
        dragEvent: DragEvent,
        dragTag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean,
    ): Int {
        FileManagerLog.debugWithTag("DropLabelAction", "handleDropAction dragTag $dragTag dropSideItem $dropSideItem categoryType $categoryType")
        if (dragTag == "drag_from_fragment_2054") {
            return 2
        }
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 2
        }
        //同窗口文件拖动
        if (dragTag != null) {
            return 0
        }
        val dragData = DragDataUtils.getDragPayload(dragEvent)
        val urisDragOut = dragData.uris.getOrNull(0)
        val isFromLocal = urisDragOut != null && DragDataUtils.isContentUri(urisDragOut)
        if (isFromLocal) {
            val newPayload = DragDataUtils.buildPayload(activity.applicationContext, dragData.uris)
            if (newPayload.uris.isNotEmpty()) {
                return 2
            }
            //没有可添加的文件
            if (newPayload.filePaths.isEmpty() && newPayload.privateFiles.isEmpty()) {
                return 2
            }
            return 0
        }
        return 0
    }

    /**
     * activity must be a BaseVMActivity, or the cast throws before anything is launched.
     */
    fun addLabel(activity: Activity,categoryType :Int,dragData: DragPayload,dropSideItem: Boolean){
        FileManagerLog.debugWithTag("DropLabelAction", "addLabel categoryType $categoryType dropSideItem $dropSideItem")
        (activity as BaseVMActivity).lifecycleScope.launch(Dispatchers.IO) {
            val fileOperations = Injector.injectFactory<FileOperations>()
            // A missing FileOperations yields an empty list, and a null result from
            // filterValidFiles falls back to the unfiltered paths.
            val srcPaths = fileOperations?.collectSelectedPaths(activity, dragData, true) ?: arrayListOf<Any?>()
            val paths = Injector.injectFactory<FileOperations>()?.filterValidFiles(srcPaths) ?: srcPaths
            val callbacks = Injector.injectFactory<ActivityCallbacks>()
            // dropSideItem picks the item's id for categoryType over the activity's id.
            val dragLabelID = if (dropSideItem) {
                callbacks?.getItemId(activity, categoryType)
            } else {
                callbacks?.getActivityId(activity)
            }
            // With no id, nothing is moved.
            if (dragLabelID == null) {
                FileManagerLog.debugWithTag("DropLabelAction", "addLabel -> labelId is null ,return!")
                return@launch
            } else {
                FileManagerLog.debugWithTag("DropLabelAction", "addLabel labelId $dragLabelID")
                Injector.injectFactory<FileOperations>()?.moveFiles(activity, dragLabelID, paths)
            }
        }
    }
}
