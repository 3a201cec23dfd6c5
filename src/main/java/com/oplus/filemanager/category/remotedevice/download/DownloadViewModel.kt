/*
 * This view model runs a download of files from a remote device and publishes its state for a
 * screen to observe: the save path, a (state, progress) pair and the current per-file message.
 * startDownload runs RemoteFileDownloadAction with an observer that writes into that LiveData.
 * Pause, continue and cancel send intents through RemoteFileDownloadDispatcher after attaching the
 * shared downloadCallback, which updates the same LiveData. onProgress and onFileProgress publish
 * only after registerCallback has run, and onCleared detaches the callback. Helpers format sizes
 * and paths, compare file names, and open or jump to downloaded files.
 */
package com.oplus.filemanager.category.remotedevice.download

import android.app.PendingIntent
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.BaseViewModel
import app.filelist.FileItem2
import remotedevice.DownloadCallback
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.oplus.filemanager.category.remotedevice.download.service.RemoteFileDownloadDispatcher
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadAction
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import download.item.DownloadItem
import download.notify.DownloadNotifyManager
import java.io.File
import remote.device.OperateBase
import storage2.StoragePaths

class DownloadViewModel : BaseViewModel() {
    /**
     * Keeps the save path in preferences. setSavePath writes only the preference, so a view model
     * that has already read defaultSavePath keeps its old savePathLive value.
     */
    companion object SavePathConfig {
        private const val KEY_DOWNLOAD_PATH = "download_remote_pc_save_path"
        private const val TAG = "DownloadViewModel"

        fun setSavePath(path: String) {
            PreferenceUtils.putValue(key = KEY_DOWNLOAD_PATH, value = path)
        }

        fun resetSavePath() {
            setSavePath(StoragePaths.remotePcDir)
        }
    }

    private val downloadCallback = object : DownloadCallback {

        // Only requestType 1 is handled. A result that is neither terminated nor 1001 sets state 2
        // when paused or 1 when running, keeping the last progress number (0 if none). Any other
        // result posts (3, 1), and -2 also shows a toast first.
        override fun onResult(requestType: Int, result: Int) {
            FileManagerLog.debugWithTag(TAG, "onResult $requestType -> $result")
            if (1 == requestType) {
                FileManagerLog.debugWithTag(TAG, "start download result："+result)
                if (!OperateBase.isTerminated(result) && 1001 != result) {
                    if (OperateBase.isPaused(result)) {
                        progressLive.postValue(2 to (progressLive.value?.second ?: 0))
                    } else if (OperateBase.isRunning(result)) {
                        progressLive.postValue(1 to (progressLive.value?.second ?: 0))
                    }
                } else {
                    if (-2 == result) {
                        // The toast is launched on the main dispatcher, while LiveData updates
                        // here use postValue, which may be called from any thread.
                        this@DownloadViewModel.viewModelScope.launch(Dispatchers.Main) {
                            ToastUtils.show(StringRes.not_support_download_too_many_file)
                        }
                    }
                    progressLive.postValue(3 to 1)
                }
            }
        }

        override fun onProgress(progress: Int) {
            // Progress is dropped until registerCallback sets isRegistered. Pause, continue and
            // cancel add this callback without setting the flag, so they only see onResult
            // updates.
            if (!isRegistered) {
                return
            }
            progressLive.postValue(1 to progress)
        }

        override fun onFileProgress(msg: String?, type: Int, progress: Float) {
            if (!isRegistered) {
                return
            }
            // Messages are shown only for types that isVisibleProgress accepts, and a null message
            // becomes an empty string.
            if (DownloadCallback.isVisibleProgress(type)) {
                messageLive.postValue(msg ?: "")
            }
        }
    }

    /**
     * Read once, on first use. If getString returns null, the remote PC directory is used.
     */
    private val defaultSavePath by lazy {
        PreferenceUtils.getString(key = KEY_DOWNLOAD_PATH, defaultValue = StoragePaths.remotePcDir)
            ?: StoragePaths.remotePcDir
    }

    val savePathLive = MutableLiveData(defaultSavePath)

    /**
     * First value is the state code, second is progress. It starts at (0, 0).
     */
    val progressLive = MutableLiveData<Pair<Int, Int>>(0 to 0)

    val messageLive = MutableLiveData<String>()

    private var isRegistered = false

    /**
     * Only non-folder items are summed. For example, files of 1024 and 2048 bytes plus a folder
     * give 3072 bytes before formatting.
     */
    fun calculateTotalSize(paths: List<DownloadItem>): String {
        var totalSize = 0L
        paths.forEach {
            if (!it.isFolder()) {
                totalSize += it.size
            }
        }
        return CommonUtils.byteCountToDisplaySize(totalSize)
    }

    /**
     * The directory is created if missing before the display text is built. A path under
     * downloadRoot has that prefix replaced by the localized all-files label, so downloadRoot +
     * "/PC" shows as label + "/PC". Other paths are returned unchanged.
     */
    fun toDisplaySavePath(context: Context, path: String): String {
        // 保存目录不存在时重新创建
        val file = File(path)
        if (!file.exists()) {
            FileManagerLog.warnWithTag(TAG, "i18nSavePath $path not exist, create it")
            file.mkdirs()
        }
        // 根目录
        if (path.startsWith(StoragePaths.downloadRoot)) {
            val displayPath = path.substring(StoragePaths.downloadRoot.length)
            FileManagerLog.debugWithTag(TAG, "i18nSavePath $path -> $displayPath")
            return context.getString(StringRes.string_all_files) + displayPath
        }
        return path
    }

    fun startDownload(
        activity: AppCompatActivity, deviceId: String, downloadFiles: List<DownloadItem>,
        reqType: Int, pendingIntent: PendingIntent?
    ) {
        FileManagerLog.errorWithTag(TAG, "startDownload $deviceId")
        // Uses the current savePathLive value, or an empty string if it is null.
        val downloadAction = RemoteFileDownloadAction(
            activity, deviceId, downloadFiles, savePathLive.value ?: "", reqType, pendingIntent
        ).apply {
            execute(object : RemoteFileDownloadObserver(activity) {
                override fun onFailed(state: Boolean, msg: Any?) {
                    super.onFailed(state, msg)
                    if (!state) {
                        // A failure whose state is false marks the download with state 3 and
                        // progress 1, the same pair onResult posts on termination.
                        progressLive.postValue(3 to 1)
                    }
                }

                // Result 6 carries (state, progress), with the float progress truncated, so (6,
                // (1, 42.7f)) sets (1, 42). Result 7 carries (message, type). setValue requires
                // the main thread, so this relies on interceptResult being called there. Every
                // result still goes to super afterwards.
                override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
                    if (result.first == 6) {
                        (result.second as? Pair<*, *>)?.let {
                            val state = (it.first as Number).toInt()
                            val progress = (it.second as Number).toFloat()
                            progressLive.setValue(state to progress.toInt())
                        }
                    } else if (result.first == 7) {
                        @Suppress("UNCHECKED_CAST")
                        (result.second as? Pair<String?, Number>)?.let {
                            if (DownloadCallback.isVisibleProgress(it.second.toInt())) {
                                messageLive.setValue(it.first)
                            }
                        }
                    }
                    return super.interceptResult(context, result)
                }
            })
        }
        // Statistics are reported as soon as execute is called, whatever the download's later
        // outcome.
        statisticsDownload(downloadFiles)
    }

    fun cancelDownload(activity: AppCompatActivity, deviceId: String, taskId: Int) {
        FileManagerLog.debugWithTag(TAG, "cancelDownload $deviceId task:$taskId")
        // The callback is attached before the intent is sent, so the service's answer to the
        // request reaches downloadCallback.
        RemoteFileDownloadDispatcher.apply {
            addCallback(downloadCallback)
            val cancelIntent = createCancelIntent(activity, deviceId, taskId)
            startService(activity, cancelIntent)
        }
    }

    fun continueDownload(activity: AppCompatActivity, deviceId: String, taskId: Int) {
        FileManagerLog.debugWithTag(TAG, "continueDownload $deviceId task:$taskId")
        RemoteFileDownloadDispatcher.apply {
            addCallback(downloadCallback)
            val continueIntent = createContinueIntent(activity, deviceId, taskId)
            startService(activity, continueIntent)
        }
    }

    fun pauseDownload(activity: AppCompatActivity, deviceId: String, taskId: Int) {
        FileManagerLog.debugWithTag(TAG, "pauseDownload $deviceId task:$taskId")
        RemoteFileDownloadDispatcher.apply {
            addCallback(downloadCallback)
            val pauseIntent = createPauseIntent(activity, deviceId, taskId)
            startService(activity, pauseIntent)
        }
    }

    /**
     * Returns -1 when the dispatcher has no current task.
     */
    fun getCurrentTaskId(): Int {
        val task = RemoteFileDownloadDispatcher.getCurrentTask()
        return task?.taskId ?: -1
    }

    /**
     * True for equal paths. Otherwise the extension and parent directory must match, and the
     * longer base name must be the shorter one plus an integer. For example, "a.txt" and
     * "a(1).txt" give long "a(1)", short "a" and remainder "1", so the result is true.
     */
    fun isSameFile(path: String, otherPath: String): Boolean {
        if (path == otherPath) {
            return true
        }
        val sourcePrefix = ApkFileUtils.getFileExtension(path)
        val targetPrefix = ApkFileUtils.getFileExtension(otherPath)
        if (sourcePrefix != targetPrefix) {
            return false
        }
        val sourceFileObj = File(path)
        val targetFileObj = File(otherPath)
        if (sourceFileObj.parent != targetFileObj.parent) {
            return false
        }
        val sourceName = sourceFileObj.nameWithoutExtension
        val targetName = targetFileObj.nameWithoutExtension

        val longName: String
        val shortName: String
        if (sourceName.length > targetName.length) {
            longName = sourceName
            shortName = targetName
        } else {
            longName = targetName
            shortName = sourceName
        }
        if (!longName.startsWith(shortName)) {
            return false
        }
        // Every occurrence of the short name and of each parenthesis is removed, so "a" and "a2"
        // also match. An empty or non-numeric remainder fails toInt and yields false.
        val numberStr = longName.replace(shortName, "").replace("(", "").replace(")", "")
        FileManagerLog.debugWithTag(TAG, "isSameFile numberStr:$numberStr")
        return try {
            numberStr.toInt()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    fun jumpToRemoteFileActivity(activity: AppCompatActivity, downloadFiles: List<DownloadItem>) {
        FileManagerLog.errorWithTag(TAG, "jumpCategoryRemoteFileActivity")
        // Only the first item is used, so an empty list throws here. A null path falls back to the
        // remote PC directory, and the activity finishes after the jump.
        val firstFileName = downloadFiles[0].path ?: StoragePaths.remotePcDir
        val jumpIntent = DownloadNotifyManager.createFileIntent(firstFileName)
        activity.startActivity(jumpIntent)
        activity.finish()
    }

    fun openFile(activity: AppCompatActivity, file: FileItem2) {
        FileManagerLog.debugWithTag(TAG, "openFile $file")
        FileActionOpen.Companion.Builder(activity, file)
            .build().execute(object : OpenCallback(activity) {
                override fun onActionDone(result: Boolean, value: Any?) {
                    FileManagerLog.debugWithTag(TAG, "FileActionOpen onActionDone $result")
                    // The activity closes only when opening succeeded, so a failed open leaves the
                    // user on this screen.
                    if (result) {
                        activity.finish()
                    }
                }
            })
    }

    /**
     * Sums fileSize, not size as calculateTotalSize does, and includes folders in both the count
     * and the total.
     */
    private fun statisticsDownload(files: List<DownloadItem>) {
        val fileCount = files.size
        var fileSize = 0L
        files.forEach {
            fileSize += it.fileSize
        }
        FileManagerLog.debugWithTag(TAG, "statisticsDownload fileCount:$fileCount fileSize:$fileSize")
        OptimizeStatisticsUtil.reportRemoteFileOperate(2, fileCount, fileSize)
    }

    /**
     * The flag makes repeated calls add the callback only once, and it enables onProgress and
     * onFileProgress.
     */
    fun registerCallback() {
        if (!isRegistered) {
            isRegistered = true
            RemoteFileDownloadDispatcher.addCallback(downloadCallback)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches the shared callback so the dispatcher stops calling into this cleared view
        // model.
        RemoteFileDownloadDispatcher.removeCallback(downloadCallback)
    }
}
