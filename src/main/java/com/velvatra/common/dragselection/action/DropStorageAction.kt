/*
 * Decides the corner mark code shown while a drag hovers over a storage target, and carries out
 * the drop when it lands. Both methods test the same cases in nearly the same order: a drag from a
 * Mac, the drag tag, the DragUtils.dragFinished flag, a share payload, and finally a payload whose
 * first URI is a content URI, which is rebuilt with DragDataUtils.buildPayload. Before acting,
 * handleDrop also resolves a destination path and rejects an empty one or one under Android data.
 * The two methods share no state except that flag and the Mac drag state, so their branches must
 * be kept in step by hand.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.view.DragEvent
import app.activity.ActivityCallbacks
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import dragdata.DragDataUtils
import app.filebrowser.FileBrowserLauncher
import app.filemanager.ops.FileOperations

object DropStorageAction {

    /**
     * Returns the corner mark state code shown while dragging over a storage target.
     */
    fun resolveDropType(
        dragEvent: DragEvent,
        dragTag: String?,
        categoriesType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Int {
        // A Mac drag takes precedence over every tag and payload check and gives 1; handleDrop
        // likewise starts a download for any Mac drag once it has a valid path.
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 1
        }

        // A tag other than the fragment tag over a side item gives 0. Off a side item, the same
        // tag falls through; because the tag is non-null it can never reach the content URI block,
        // so it ends at 0 unless the finished flag or a share payload applies.
        if (dragTag != null && dragTag != "drag_from_fragment_2054") {
            if (dropSideItem) {
                return 0
            }
        }

        if (dragTag == "drag_from_fragment_2054") {
            return 1
        }

        val dragData = DragDataUtils.getDragPayload(dragEvent)
        // The finished flag is checked before the share flag, so a payload with both set gives 2,
        // the case handleDrop refuses with a toast.
        val hasAndroidDataFile = DragUtils.dragFinished

        if (hasAndroidDataFile) {
            LogUtils.w("DropStorageAction", "getCornerMarkStateCode hasAndroidDataFile")
            return 2
        }

        if (dragData.isShare) {
            return 1
        }

        // getOrNull keeps an empty URI list from throwing, and only the first URI's scheme is
        // tested.
        val firstMediaUri = dragData.uris.getOrNull(0)

        if (dragTag == null && firstMediaUri != null && DragDataUtils.isContentUri(firstMediaUri)) {
            val appContext = activity.applicationContext
            // The rebuilt payload chooses the code. URIs together with media or private files give
            // 2, URIs alone give 1, nothing at all gives 2, and media or private files alone give
            // 1. In the same cases, handleDrop refuses, shares, returns false or cuts.
            val myDragData = DragDataUtils.buildPayload(appContext, dragData.uris)

            if (
                myDragData.uris.isNotEmpty() &&
                (myDragData.mediaFiles.isNotEmpty() || myDragData.privateFiles.isNotEmpty())
            ) {
                return 2
            }

            if (myDragData.uris.isNotEmpty()) {
                return 1
            }

            if (myDragData.mediaFiles.isEmpty() && myDragData.privateFiles.isEmpty()) {
                return 2
            }

            return 1
        }

        return 0
    }

    fun handleDrop(
        dragEvent: DragEvent,
        dragTag: String?,
        categoriesType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        LogUtils.d(
            "DropStorageAction",
            "handleDropAction categoryType $categoriesType dragTag $dragTag dropSideItem $dropSideItem"
        )
        // The finished flag is checked before any injection or path lookup, so a refused drop
        // touches nothing else.
        val dragData = DragDataUtils.getDragPayload(dragEvent)
        val hasAndroidDataFile = DragUtils.dragFinished

        if (hasAndroidDataFile) {
            ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
            LogUtils.w("DropStorageAction", "handleDropAction hasAndroidDataFile")
            return false
        }

        // If no FileOperations is injected, the branches below skip the operation and still report
        // true.
        val fileOperations = Injector.injectFactory<FileOperations>()

        // On a side item, category 1009 maps to the SD card path, 1007 to the OTG path and
        // anything else to the default path. Off a side item, the main activity's current folder
        // is used.
        val destPath = when {
            dropSideItem -> {
                when (categoriesType) {
                    1009 -> Injector.injectFactory<ActivityCallbacks>()?.getSdCardPath(activity)
                    1007 -> Injector.injectFactory<ActivityCallbacks>()?.getOtgPath(activity)
                    else -> DragDataUtils.getDefaultPath()
                }
            }
            else -> Injector.injectFactory<ActivityCallbacks>()?.getMainActivityCurrentPath(activity)
        }

        LogUtils.d("DropStorageAction", "destPath $destPath")
        // A null path also covers a missing ActivityCallbacks. Either case shows the same toast as
        // the finished flag.
        if (destPath.isNullOrEmpty() || AndroidDataHelper.startsWithAndroidData(destPath)) {
            ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
            return false
        }

        // This returns true once the Mac state is set, whether or not clipData allowed a download
        // to start. The snack bar action then opens the destination folder.
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            val clipData = dragEvent.clipData
            if (clipData != null) {
                MacDragUtil.launchDownload(
                    activity,
                    destPath,
                    { isSuccess, _ ->
                        if (isSuccess) {
                            SnackBarUtils.showSnackBarFromResource(activity, StringRes.drag_in_success) {
                                val fileBrowserLauncher = Injector.injectFactory<FileBrowserLauncher>()
                                fileBrowserLauncher?.toFileBrowserActivity(activity, destPath, true, true)
                            }
                            LogUtils.d("DropStorageAction", "onDragMacResult true")
                        } else {
                            LogUtils.d("DropStorageAction", "onDragMacResult false")
                        }
                    },
                    description = clipData.description
                )
            }
            return true
        }

        // isInternalDrop only affects the first branch below; every other cutMediaFile call passes
        // false for both flags.
        val isInternalDrop = dropSideItem && DragDataUtils.isDragTagValid(dragTag)
        val categoryType = DragDataUtils.getDragCategory(dragTag)

        return when {
            // The order here mirrors resolveDropType: a tagged side item drop cuts, a fragment tag
            // pastes and a share payload shares.
            dragTag != null && dragTag != "drag_from_fragment_2054" && dropSideItem -> {
                fileOperations?.cutMediaFile(
                    activity,
                    dragData,
                    destPath,
                    categoryType,
                    true,
                    isInternalDrop
                )
                true
            }
            dragTag == "drag_from_fragment_2054" -> {
                fileOperations?.pasteFile(activity, dragData, destPath)
                true
            }
            dragData.isShare -> {
                fileOperations?.shareFile(activity, dragData, destPath)
                true
            }
            else -> {
                val firstMediaUri = dragData.uris.getOrNull(0)

                if (dragTag == null && firstMediaUri != null && DragDataUtils.isContentUri(firstMediaUri)) {
                    val appContext = activity.applicationContext
                    val myDragData = DragDataUtils.buildPayload(appContext, dragData.uris)

                    if (
                        myDragData.uris.isNotEmpty() &&
                        (myDragData.mediaFiles.isNotEmpty() || myDragData.privateFiles.isNotEmpty())
                    ) {
                        ToastUtils.showToast(StringRes.drag_cloud_not_support_position)
                        LogUtils.d("DropStorageAction", "drag out media and private files, return!")
                        return false
                    }

                    if (myDragData.uris.isNotEmpty()) {
                        Injector.injectFactory<FileOperations>()?.shareFile(activity, dragData, destPath)
                        return true
                    }

                    // This cut uses the rebuilt myDragData, unlike the other calls, which pass the
                    // raw payload.
                    if (myDragData.mediaFiles.isNotEmpty() || myDragData.privateFiles.isNotEmpty()) {
                        Injector.injectFactory<FileOperations>()?.cutMediaFile(
                            activity,
                            myDragData,
                            destPath,
                            categoryType,
                            false,
                            false
                        )
                        return true
                    }

                    return false
                }

                // dispatchDrop receives a cut callback and a share callback, each reporting true.
                // Its return value becomes the method's result.
                DragDataUtils.dispatchDrop(
                    dragData,
                    activity,
                    {
                        fileOperations?.cutMediaFile(
                            activity,
                            dragData,
                            destPath,
                            categoryType,
                            false,
                            false
                        )
                        true
                    },
                    {
                        fileOperations?.shareFile(activity, dragData, destPath)
                        true
                    }
                )
            }
        }
    }
}
