/*
 * Handles a tap on a file item. A missing file gives a toast, and a touch consumed by the PC
 * connection stops the click; otherwise the click is reported for statistics. A type 128 file that
 * checkExistAndOpen does not handle is previewed through PreviewCompressController. A successful
 * preview restores the preview cache and then opens the compress preview or restores state 33. Any
 * other file opens through FileActionOpen. The started action is stored with setCurrentAction, and
 * the listener is told of progress under action codes 3 or 13.
 */
package com.velvatra.fileoperate

import app.activity.ActivityCallbacks
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import app.preview.PasswordDecompressObserver
import app.preview.PreviewCache
import app.preview.PreviewCompressController
import app.filelist.FileItem2
import app.upgrade.FileExistChecker
import preview.PreviewApi

internal suspend fun NormalFileOperateController.onFileClick(
    file: FileItem2,
    event: MotionEvent?,
    activity: ComponentActivity,
    list: ArrayList<FileItem2>
) {
    // For a missing file on a Dfm path, a connection check chooses between a device-disconnected
    // toast and a not-exist toast.
    if (!file.exists()) {
        val path = file.path
        if (StorageUtils.isDfmPath(path) && path != null) {
            val connected = checkDfmConnection(path)
            if (!connected) {
                ToastUtils.show(StringRes.open_failed_by_device_disconnect)
            } else {
                ToastUtils.show(StringRes.toast_file_not_exist)
            }
        } else {
            ToastUtils.show(StringRes.toast_file_not_exist)
        }
        return
    }
    // A touch that the PC connection consumes ends the click here, so it is never reported for
    // statistics.
    if (PCConnectAction.dispatchFileTouch(file, event)) {
        return
    }
    OptimizeStatisticsUtil.reportClickEachCategoryFile(file, getStatisticsSource(activity))
    // Type 128 goes to the compress preview
    if (file.fileType == 128) {
        // When checkExistAndOpen returns true, no preview is started.
        if (!FileExistChecker.checkExistAndOpen(activity, file)) {
            // This decompress observer reports under action code 3 and goes to
            // PreviewCompressController. The password observer below reports under 13.
            val observer = object : FileDecompressObserver(activity) {
                override fun onActionDone(result: Boolean, bodyParamOb: Any?) {
                    getCurrentListener()?.onActionDone(3, result, bodyParamOb)
                }

                override fun onDismissed() {
                    getCurrentListener()?.onActionReloadData(3)
                }

                override fun onFinished() {
                    getCurrentListener()?.onActionCancelled(3)
                }
            }
            setCurrentAction(PreviewCompressController(activity.lifecycle, file, observer).execute(object : PasswordDecompressObserver(activity) {
                override fun showErrorMessage(message: String) {
                    // On an error message, the file is queued as pending and offered in the
                    // decompress sheet instead of previewed.
                    pendingFile = file
                    showDecompressDialog(activity)
                }

                override fun onActionDone(result: Boolean, bodyParamOb: Any?) {
                    FileManagerLog.debugWithTag("BaseFileActionObserver", "FileActionPreviewCompress onActionDone $result")
                    // The cache is restored only on success with a Pair result whose second is a
                    // map or null. A null map passes through as null.
                    if (result && bodyParamOb != null && bodyParamOb is Pair<*, *>) {
                        val info = bodyParamOb.second
                        if (info is Map<*, *>?) {
                            @Suppress("UNCHECKED_CAST")
                            PreviewCache.restoreCache(info as Map<String, Any?>?)
                            val activityCallbacks = InjectorUtils.injectFactory<ActivityCallbacks>()
                            // The compress preview opens directly only when callbacks exist and
                            // the activity is not in multi-window. In multi-window, state 33 is
                            // restored with the path as CurrentDir. With null callbacks, nothing
                            // opens.
                            if (activityCallbacks != null && !activityCallbacks.isInMultiWindow(activity)) {
                                val previewApi = InjectorUtils.injectFactory<PreviewApi>()
                                previewApi?.openCompressPreview(activity, file.path)
                            } else {
                                val bundle = Bundle().apply { putString("CurrentDir", file.path) }
                                activityCallbacks?.onRestoreState(33, activity, bundle)
                            }
                        }
                    }
                    // The listener gets code 13 for every result, before any failure toast.
                    getCurrentListener()?.onActionDone(13, result, bodyParamOb)
                    if (!result) {
                        ToastUtils.show(StringRes.compress_preview_failed)
                    }
                }

                override fun onDismissed() {
                    getCurrentListener()?.onActionReloadData(13)
                }

                override fun onFinished() {
                    getCurrentListener()?.onActionCancelled(13)
                }
            }))
        }
        return
    }
    // All other types open through FileActionOpen with the current open mode.
    setCurrentAction(FileActionOpen.Companion.Builder(activity, file).setSortType(openMode).build()
        .execute(OpenCallback(activity)))
}
