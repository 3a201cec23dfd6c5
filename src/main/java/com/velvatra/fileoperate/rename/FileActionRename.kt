/*
 * Renames one item. run() checks that the item exists, shows a name dialog, and then blocks the
 * calling thread on a shared lock. The dialog's button callback either stores a name and wakes
 * that thread or cancels the action. A valid name goes to reallyExecuteAction, which renames the
 * item through doRename and asks the media scanner to rescan the new and old paths. It then
 * reports tracking events and passes both paths to saveOpenTime. afterRun reports statistics and
 * notifies observers with a success or failure result. The one lock object serves the dialog wait,
 * cancellation and the scan listener's wait.
 */
package com.velvatra.fileoperate.rename

import app.activity.ActivityCallbacks
import android.app.Activity
import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.net.Uri

import androidx.lifecycle.LifecycleOwner

import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.tool.trackinglib.MediaType
import com.oplus.tool.trackinglib.OpType

import app.compat.MediaScannerCompat
import app.fileaction.ActionNotifier
import app.filelist.FileItem2

import java.io.File
import java.lang.ref.WeakReference

import app.fileinfo.DestPathHolder

import privacy.MediaTrackingClient
import privacy.TrackingEvent

import file.transfer.FileTransferHandler

/**
 * 文件执行操作类
 */
open class FileActionRename(
    lifecycle: LifecycleOwner,
    private var file: FileItem2,
) : ActionNotifier(lifecycle) {
    companion object {
        private const val TAG = "FileActionRename"
    }

    /**
     * 操作对话框
     */
    private var renameDialog: SourceFile.RenameDialog? = null

    /**
     * 新文件名称，由对话框按钮回调传入
     */
    private var newFileName: String? = null
    /**
     * Set to the rejected name each time validation fails in the run() loop.
     */
    private var lastFileName: String? = null
    /**
     * Shared monitor: run() waits on it for dialog input, notifyWaiter wakes it, and
     * ScanCompletedListener counts down under it and notifies it when scans finish.
     */
    private val lock: Any
    /**
     * Held weakly so this action does not keep the lifecycle owner alive. It is read only to name
     * the page in reportBuriedPoint.
     */
    private var lifecycleRef: WeakReference<LifecycleOwner>

    /** 文件路径的集合，用于上报打点 */
    private val filePaths = ArrayList<String>()
    /**
     * Only checked for emptiness in reportBuriedPoint; its contents are never reported.
     */
    private val dirPaths = ArrayList<String>()

    init {
        lock = Object()
        lifecycleRef = WeakReference(lifecycle)
    }

    /**
     * 上报打点
     */
    private fun reportBuriedPoint() {
        if (filePaths.size == 0 && dirPaths.size == 0) {
            // 没有收集到路径时不用上报
            return
        }

        // 上报的值如下：
        // op_type：重命名
        val trackEvent = MediaTrackingClient(MyApplication.getAppContext())
        // The page name is the activity class name when the owner is still alive and is an
        // Activity, otherwise "default".
        val appInfo: LifecycleOwner? = lifecycleRef.get()
        var path = "default"
        if (appInfo is Activity) {
            path = appInfo.javaClass.name
        }
        LogUtils.d(TAG, "buriedPointForMedia path = $path")
        val builder = TrackingEvent.TrackingEventBuilder()
        builder.setOpType(OpType.RENAME)
        builder.setTimestamp(System.currentTimeMillis().toString())
        builder.setPageName(path)

        // 没有文件路径时，按当前单个路径统计
        if (filePaths.size == 0) {
            // This branch is reached when only a directory was collected: filePaths is empty, so
            // the single current path is reported with the image media type.
            val filePath = file.path!!
            builder.setFilePath(filePath)
            builder.setMediaType(MediaType.MEDIA_TYPE_IMAGE)
        } else {
            builder.setFilePaths(filePaths)
        }
        // Each map returned by getTrackingMaps is sent as its own "file_operation" event.
        val eventList = trackEvent.getTrackingMaps(builder.build())
        for (map in eventList) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.getAppContext(),
                "file_operation",
                map,
            )
        }
    }

    /**
     * Wakes one thread waiting on lock so run() re-checks isCancelled() and newFileName.
     */
    private fun notifyWaiter() {
        synchronized(lock) {
            (lock as Object).notify()
        }
    }

    /**
     * Resets both lists and puts the current path into one of them, according to whether it is a
     * directory on disk. A name starting with "." leaves both lists empty, so reportBuriedPoint
     * reports nothing.
     */
    private fun collectPaths() {
        filePaths.clear()
        dirPaths.clear()
        val fileName = file.displayName!!

        if (fileName.startsWith(".")) return

        val filePath = file.path
        if (filePath != null) {
            if (!File(filePath).isDirectory) { // 文件
                filePaths.add(filePath)
            } else { // 目录
                dirPaths.add(filePath)
            }
        }
    }

    /**
     * Wakes the run() loop so it can leave its wait; the loop then checks isCancelled().
     */
    override fun onCancelled() {
        notifyWaiter()
        super.onCancelled()
    }

    override fun onDestroy() {
        renameDialog?.dismiss()
    }

    override fun run(): Boolean {
        // Precondition: the item must exist. Otherwise observers get 11 when
        // StorageUtils.isMissingDfmPath matches the path, else 9, and no dialog is shown.
        if (!canRename(file)) {
            val dfmPath = file.path
            if (StorageUtils.isMissingDfmPath(dfmPath)) {
                notifyObserver(11)
            } else {
                notifyObserver(9)
            }
            return false
        }
        showRenameDialog()
        notifyObserver(0, renameDialog)

        // Each wake-up leads to one of three outcomes: the action stops if cancelled, a valid name
        // is renamed, or a rejected name is recorded and the loop waits for the next button click.
        // For example, an empty name triggers notifyObserver(3) and another wait.
        while (!isCancelled()) {
            try {
                // An interrupt while waiting ends the action with false.
                synchronized(lock) { (lock as Object).wait() }
            } catch (e: InterruptedException) {
                LogUtils.d(TAG, "Action interrupted")
                return false
            }
            LogUtils.d(TAG, "Continue to execute: isCancelled=${isCancelled()}, filename=$newFileName")
            if (isCancelled()) {
                return false
            }
            // 校验新文件名，通过则执行重命名
            if (validateFileName(newFileName)) {
                val srcFile = file
                return reallyExecuteAction(srcFile, newFileName!!)
            }
            lastFileName = newFileName
        }
        return false
    }

    fun getRenameDialog(): SourceFile.RenameDialog? = renameDialog

    fun getNewFileName(): String? = newFileName

    fun getFile(): FileItem2 = file

    /**
     * The positive button stores the dialog result and wakes run(). Any other button clears the
     * name and cancels the action.
     */
    open fun showRenameDialog() {
        renameDialog = SourceFile.RenameDialog(2, file)
        renameDialog?.setOnButtonClickListener(
            object : BaseFileNameDialog.OnDialogButtonClickListener {

                override fun onClick(
                    dialog: androidx.appcompat.app.AlertDialog,
                    which: Int,
                    result: String?,
                ) {
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            setNewFileName(result)
                            LogUtils.d(TAG, "Positive button clicked: filename=${getNewFileName()}")
                            notifyWaiter()
                        }

                        else -> {
                            setNewFileName(null)
                            LogUtils.d(TAG, "Negative button clicked")
                            cancel()
                        }
                    }
                }
            },
        )
    }

    /**
     * The item can be renamed only if JavaFileHelper reports that it exists.
     */
    open fun canRename(file: FileItem2): Boolean = JavaFileHelper.fileExists(file)

    /** Renames [file] to [newFileName] in its folder; a new-folder action makes the folder here. */
    open fun doRename(file: FileItem2, newFileName: String): Boolean = JavaFileHelper.renameFile(file, newFileName)

    /**
     * The rename uses the parameters, but the scan paths are built from this.file and
     * this.newFileName. The list holds the new path first and the old path second. For example,
     * "/sdcard/a.txt" with "b.txt" gives ["/sdcard/b.txt", "/sdcard/a.txt"].
     */
    open fun reallyExecuteAction(
        file: FileItem2,
        newFileName: String,
    ): Boolean {
        // Runs before doRename, so the isDirectory check in collectPaths sees the old path while
        // it still exists.
        collectPaths()
        if (doRename(file, newFileName)) {
            val paths = ArrayList<String>(2)
            val curPath = this.file.path
            if (!curPath.isNullOrEmpty()) {
                if (!this.newFileName.isNullOrEmpty()) {
                    val parent = File(curPath).parent
                    paths.add(File(parent, this.newFileName!!).absolutePath)
                    paths.add(curPath)
                }
            }

            if (AndroidVersion.isSdkAtLeast30()) {
                if (paths.isNotEmpty() && !this.file.isDirectory) {
                    LogUtils.d(TAG, "reallyExecuteAction: sendMultiDirMediaScanner")
                    // The listener starts at paths.size (2 here) and notifies lock once every scan
                    // has completed.
                    val scanListener = ScanCompletedListener(paths.size, lock)
                    MediaScannerCompat.sendMultiDirMediaScanner(
                        paths,
                        "_rename",
                        scanListener,
                    )
                    try {
                        synchronized(lock) {
                            // The remaining count is checked under the same lock that the listener
                            // decrements under. A completion that happens before this point is
                            // therefore seen and is not a missed notify. The wait is capped at
                            // 2000 ms.
                            if (scanListener.remainingScans > 0) (lock as Object).wait(2000)
                        }
                    } catch (e: Exception) {
                        LogUtils.d(TAG, "reallyExecuteAction interrupted")
                    }
                } else {
                    MediaScannerCompat.sendMultiDirMediaScanner(paths, "_rename")
                }
            } else {
                // Below SDK 30, a non-directory has its media database entry pointed at the new
                // path before the scan is sent.
                if (!file.isDirectory) {
                    val path = file.path
                    if (path != null) {
                        val dfmPath = File(path)
                        val p = dfmPath.parent
                        val newFilePath = File(p, newFileName).absolutePath
                        val pathHolder = DestPathHolder(newFilePath)
                        FileMediaHelper.updateFileNameInMediaDB(context, file, pathHolder)
                    }
                }
                MediaScannerCompat.sendMultiDirMediaScanner(paths, "_rename")
            }
            reportBuriedPoint()
            val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
            // paths[1] is the old path and paths[0] is the new one. Both exist only when the
            // current path and this.newFileName are non-empty.
            activityCallbacks?.showMessage(paths[1], paths[0])

            val path = file.path
            if (path != null) {
                val oldFilePath = File(path)
                val parentFile = oldFilePath.parent
                val newFilePath = File(parentFile, newFileName)
                val selroNor = Injector.injectFactory<ISelroNor>()
                selroNor?.saveOpenTime(oldFilePath.path, newFilePath.path)
                LogUtils.d(TAG, "oldFilePath: ${oldFilePath.path} newFilePath: ${newFilePath.path}")
                // Returns true only when doRename succeeded and the item has a path.
                return true
            }
        }
        return false
    }

    fun setNewFileName(filename: String?) {
        newFileName = filename
    }

    /**
     * Rejects only a null or empty name, with code 3. Subclasses can add further checks.
     */
    open fun validateFileName(filename: String?): Boolean {
        LogUtils.d(TAG, "validateFileName, filename=$filename")
        if (filename.isNullOrEmpty()) {
            notifyObserver(3)
            return false
        }
        return true
    }

    /**
     * Returns without notifying anyone if the path or newFileName is null.
     */
    override fun afterRun(isSuccess: Boolean) {
        LogUtils.d(TAG, "Rename file: $isSuccess")
        val path = file.path ?: return
        val newFileNameTmp = newFileName ?: return
        if (isSuccess) {
            val newFile = File(File(path).parent, newFileNameTmp)
            val sourceFileExtension = FileNameUtils.getFileExtension(file.path)
            val destFileExtension = FileNameUtils.getFileExtension(newFile.absolutePath)

            StatisticsUtils.statisticsMapEvent(
                MyApplication.getAppContext(),
                "rename_file",
                mapOf(
                    "source_name" to file.displayName,
                    "source_file_type" to if (file.isDirectory) {
                        "other_file"
                    } else {
                        // A directory's type is reported as "other_file"; otherwise the extension
                        // taken from the path is used.
                        sourceFileExtension
                    },
                    "target_name" to newFile.name,
                    "target_file_type" to if (newFile.isDirectory) {
                        "other_file"
                    } else {
                        destFileExtension
                    },
                ),
            )
            // 文件重命名成功
            val transferHandler = Injector.injectFactory<FileTransferHandler>()
            // Passes the new file's parent folder to removeIds with id type 1.
            transferHandler?.removeIds(
                1,
                hashSetOf<String>(newFile.parent),
            )
            // Success is reported as -1000, together with the new absolute path and the original
            // item.
            notifyObserver(
                -1000,
                Pair(newFile.absolutePath, this.file),
            )
        } else {
            // Failure is reported as 11 when StorageUtils.isMissingDfmPath matches the path.
            // Otherwise it is reported as -1001 with the item's directory flag.
            val dfmPath = path
            if (StorageUtils.isMissingDfmPath(dfmPath)) {
                notifyObserver(11)
            } else {
                notifyObserver(-1001, file.isDirectory)
            }
        }
    }

    /**
     * Counts down once per completed scan. With two paths, the first completion leaves 1 and the
     * second reaches 0 and notifies the waiting reallyExecuteAction.
     */
    class ScanCompletedListener(var remainingScans: Int, private val mObj: Any) :
        MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {
            // The decrement is done under mObj so that it cannot interleave with the check in
            // reallyExecuteAction. Only the completion that reaches zero notifies.
            if (synchronized(mObj) { --remainingScans } == 0) {
                LogUtils.d(TAG, "onScanCompleted done")
                try {
                    synchronized(mObj) { (mObj as Object).notify() }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "onScanCompleted failed, " + e.message)
                }
            }
        }
    }
}
