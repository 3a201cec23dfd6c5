/*
 * Decides whether a dragged item may be dropped into the private safe and, on drop, hands the
 * dragged files to a file operation that moves them there. getCornerMarkStateCode and
 * handleDropAction screen the drag in almost the same order: a blocked source tag, the
 * dragFinished flag, a Mac source, unsupported payloads on side items, then content URIs checked
 * through a rebuilt payload. Accepted drops reach encryptFiles. It collects selected paths off the
 * main thread, then on the main thread wraps them in a DropFileListViewModel and an operation
 * callback. showEncryptDialog attaches the result listener before canCut starts the operation.
 */
package com.velvatra.common.dragselection.action

import app.filelist.FileItem2
import android.app.Activity
import android.content.Intent
import android.view.DragEvent
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import dragdata.DragDataUtils
import app.filelist2.FileActionCallback
import app.filemanager.ops.FileOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import storage2.StoragePaths
import java.io.File

/**
 * 文件放入保险箱的Drop事件处理业务类
 **/
object DropPrivacySafeAction {
    private const val TAG = "DropPrivacySafeAction"

    /**
     * 0: drop accepted, 1: dragging from Mac, 2: drop not supported
     */
    fun getCornerMarkStateCode(
        dragEvent: DragEvent,
        tag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Int {
        FileManagerLog.d(TAG, "handleDropAction dragTag $tag dropSideItem categoryType $categoryType $dropSideItem")
        // Unlike handleDropAction, the Mac check here comes before the dragFinished check, so a
        // Mac drag shows code 1 even when dragFinished is set.
        if ("drag_from_fragment_2054" == tag) {
            return 2
        }
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            return 1
        }
        if (DragUtils.dragFinished) {
            FileManagerLog.w(TAG, "getCornerMarkStateCode hasAndroidDataFile")
            return 2
        }
        val payload = DragDataUtils.getDragPayload(dragEvent)
        // An unsupported payload is rejected only for side-item drops; elsewhere screening
        // continues.
        if (payload.isNotSupported() && dropSideItem) {
            return 2
        }
        // Any non-null tag is accepted here even with no URIs, while handleDropAction also
        // requires a non-empty URI list.
        if (tag != null) {
            return 0
        }
        val firstFile = payload.uris.firstOrNull()
        if (firstFile != null && DragDataUtils.isContentUri(firstFile)) {
            // Rebuilding sorts the content URIs. Leftover URIs and unsupported files both give 2,
            // resolved file paths give 0, and an empty result gives 2.
            val tempPayload = DragDataUtils.buildPayload(activity.applicationContext, payload.uris)
            if (tempPayload.uris.isNotEmpty()) {
                return 2
            }
            if (tempPayload.unsupportedFiles.isNotEmpty()) {
                return 2
            }
            if (tempPayload.filePaths.isNotEmpty()) {
                return 0
            }
            return 2
        }
        // Reached for an empty URI list or a first URI that is not a content URI.
        return 0
    }

    fun handleDropAction(
        dragEvent: DragEvent,
        tag: String?,
        categoryType: Int,
        activity: Activity,
        dropSideItem: Boolean
    ): Boolean {
        FileManagerLog.d(TAG, "handleDropAction dragTag $tag dropSideItem categoryType $categoryType $dropSideItem")
        if ("drag_from_fragment_2054" == tag) {
            ToastUtils.show(StringRes.drag_not_support_position)
            return false
        }
        if (DragUtils.dragFinished) {
            ToastUtils.show(StringRes.drag_cloud_not_support_position)
            FileManagerLog.w(TAG, "handleDropAction hasAndroidDataFile")
            return false
        }
        val payload = DragDataUtils.getDragPayload(dragEvent)
        val files = payload.uris
        var showDialog = false
        // Only side-item drops with a valid tag set this. It makes the listener refresh the
        // activity after the operation.
        if (dropSideItem  && DragDataUtils.isDragTagValid(tag)) {
            showDialog = true
        }
        if (MacDragUtil.DragState.isDraggingFromMac()) {
            val clipData = dragEvent.clipData
            // Without clip data there is nothing to download, but the drop is still reported as
            // handled.
            if (clipData == null) {
                return true
            }
            MacDragUtil.launchDownload(activity, callback = { isSuccess, fileList ->
                if (isSuccess) {
                    FileManagerLog.d(TAG, "onDragMacResult true")
                    val filePaths = ArrayList<String>()
                    for (remoteFileBean in fileList) {
                        filePaths.add(
                            StoragePaths.remotePcDir + File.separator + remoteFileBean.remoteId
                        )
                    }
                    // The downloaded files replace the payload paths; a remoteId of 42 becomes
                    // remotePcDir + separator + "42".
                    payload.filePaths.clear()
                    payload.filePaths.addAll(filePaths)
                    encryptFiles(activity, payload,  false,  true)
                } else {
                    FileManagerLog.d(TAG, "onDragMacResult false")
                }
            }, description = clipData.description)
            return true
        }
        if (payload.isNotSupported() && dropSideItem) {
            ToastUtils.show(StringRes.drag_not_support_position)
            return false
        }

        // A tag with no URIs falls through, and with a null first file it ends in dispatchDrop.
        if (tag != null && files.isNotEmpty()) {
            encryptFiles(activity, payload, showDialog,  true)
            return true
        }

        val firstFile = files.firstOrNull()
        if (firstFile != null && DragDataUtils.isContentUri(firstFile)) {
            val tempPayload = DragDataUtils.buildPayload(activity.applicationContext, payload.uris)
            if (tempPayload.uris.isNotEmpty()) {
                ToastUtils.show(StringRes.drag_cloud_not_support_position)
                FileManagerLog.d(TAG, "drag out private files, return!")
                return false
            } else if (tempPayload.unsupportedFiles.isNotEmpty()) {
                ToastUtils.show(StringRes.drag_not_support_position)
                return false
            } else if (tempPayload.filePaths.isNotEmpty()) {
                // The rebuilt payload is passed on rather than the original, because only it holds
                // the resolved file paths.
                encryptFiles(activity, tempPayload, false, false)
                return true
            }
            return false
        }
        // dispatchDrop picks one of the two lambdas, and its Boolean becomes the drop result.
        return DragDataUtils.dispatchDrop(
            payload,
            activity,
            {
                encryptFiles(activity, payload,  false,  false)
                true
            },
            {
                ToastUtils.show(StringRes.drag_not_support_position)
                false
            }
        )
    }

    /**
     * 任意地方或就近拖入到隐藏空间的文件操作
     */
    private fun encryptFiles(activity: Activity, payload: DragPayload, shouldShowDialog: Boolean, needDecrypt: Boolean) {
        // The activity must be a BaseVMActivity, otherwise this cast throws ClassCastException
        // before any work starts.
        val baseActivity = activity as BaseVMActivity
        baseActivity.lifecycleScope.launch(Dispatchers.Default) {
            // An injection failure is logged and gives null, so the path list falls back to an
            // empty list.
            val fileOperations: FileOperations? = runCatching {
                val injected: FileOperations by Injector.inject()
                injected
            }.onFailure {
                FileManagerLog.e("Injector", "inject has error:${it.message}")
            }.getOrNull()
            val filePathList = fileOperations?.collectSelectedPaths(activity, payload, true) ?: ArrayList<Any?>()

            withContext(Dispatchers.Main) {
                // Unchecked cast: the collected list is assumed to hold FileItem2 entries.
                val viewModel = DropFileListViewModel(filePathList as ArrayList<FileItem2>)
                viewModel.onDelayedLoad()

                val lifly = baseActivity.lifecycle
                // FileOperations is injected again on the main thread, with the same logging and
                // null fallback.
                val fileOperations: FileOperations? = runCatching {
                    val injected: FileOperations by Injector.inject()
                    injected
                }.onFailure {
                    FileManagerLog.e("Injector", "inject has error:${it.message}")
                }.getOrNull()
                // When injection failed the callback is null. showEncryptDialog then returns at
                // once, and the safe call skips canCut.
                val callback = fileOperations?.createNormalFileOperate(lifly, 1003, viewModel, null)
                // The listener is attached before canCut so that the operation's result is
                // delivered to it.
                showEncryptDialog(baseActivity, callback, shouldShowDialog, needDecrypt)
                callback?.canCut(baseActivity)
            }
        }
    }

    private fun showEncryptDialog(
        activity: BaseVMActivity, callback: FileActionCallback?,
        shouldShowDialog: Boolean, needDecrypt: Boolean
    ) {

        if (callback == null) return
        callback.setOperationListener(object : FileActionCallback.FileOperationListener {
            override fun onResult(type: Int, success: Boolean, data: Any?) {
                super.onResult(type, success, data)
                if (shouldShowDialog) {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        // The refresh waits 300 ms after the result before reloading the
                        // activity's data.
                        delay(300L)
                        activity.onRefreshData()
                    }
                }

                // Only drops with needDecrypt false send this broadcast: resolved content URIs and
                // the dispatchDrop route. It carries the package name and needs the given
                // permission to be received.
                if (!needDecrypt) {
                    val intent = Intent("oplus.intent.action.ACTION_DRAG_FILE_CHANGED")
                    intent.putExtra("DRAG_APP_PACKAGE", activity.packageName)
                    activity.sendBroadcast(intent, "com.oplus.permission.safe.PROTECT")
                }
            }
        })
    }
}
