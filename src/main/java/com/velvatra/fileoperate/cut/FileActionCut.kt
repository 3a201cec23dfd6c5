/*
 * Moves a list of files into a destination folder as a long-running cut action, and reports
 * progress and outcome to observers through numeric event codes. workRun first shows up to two
 * confirmation dialogs. It blocks the worker thread with waitLock until a dialog listener calls
 * notifyLock, then runs the base class's workRun, whose hooks dealFile, onFileProgress and
 * onDealAllFilesEnd are overridden here. On the same disk each item is moved directly by
 * FileCutHelper.cutFile. Across disks it is copied through FileCopyHelper with the nested
 * CutCallback, and the source is deleted once the copy finishes. Moved paths are queued in media
 * scan batchers, and when the category and SDK allow, the final result waits for the scanner to
 * report every queued path.
 */
package com.velvatra.fileoperate.cut

import android.app.Activity
import android.content.DialogInterface
import android.media.MediaScannerConnection
import androidx.lifecycle.LifecycleOwner
import app.activity.ActivityCallbacks
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.fileaction.BaseFileActionObserver
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.fileoperate.MediaScanBatcher
import com.velvatra.fileoperate.copy.FileActionBaseCopyCut
import com.velvatra.fileoperate.copy.FileCopyHelper
import com.oplus.filemanager.dfm.DfmManager
import com.oplus.tool.trackinglib.MediaType
import com.oplus.tool.trackinglib.OpType
import file.transfer.FileTransferHandler
import java.io.File
import java.lang.ref.WeakReference
import privacy.MediaTrackingClient
import privacy.TrackingEvent

/**
 * 剪切文件的action
 */
class FileActionCut(
    lifecycle: LifecycleOwner,
    sourceFiles: List<FileItem2>,
    destFile: FileItem2,
    private val categoryType: Int
) : FileActionBaseCopyCut(
    lifecycle,
    sourceFiles,
    destFile
) {
    override val tag: String = "FileActionCut"
    /**
     * Sum of source sizes in bytes, filled only by exceptionDetection for cross-disk cuts; it is
     * the denominator of the byte-based progress in updateProgress.
     */
    private var mTotalLength: Long = 0

    /**
     * 是否同一个磁盘
     */
    private var mIsSameDisk: Boolean = false
    /**
     * Prefixes, each ending in a separator, of source directories already moved on the same disk;
     * stays null for cross-disk cuts, so isUnderSkipPath then matches nothing.
     */
    private var mSkipPaths: MutableList<String>? = null
    /**
     * Passed back to observers, paired with the destination path, in the final -1000 and -1003
     * events.
     */
    private var mIsCompleted = false

    /**
     * 是否显示跳过媒体数据库的询问弹窗
     */
    private var mSkipDialogShown = false

    /**
     * 是否包含图片
     */
    private var mHasImage = false

    /**
     * Holds a running file count on the same disk but an already-computed percentage across disks,
     * because updateProgress uses it differently in the two branches.
     */
    private var mCurProgress = 0

    /**
     * 是否移动了需要处理中的数据
     */
    private var mHasMovedFile = false

    /**
     * 是否存在成功的文件（真实有剪切成功的文件）
     */
    private var mHasSuccessFile = false

    /**
     * 正在等待刷新媒体库返回
     */
    private var mWaitMediaScan: kotlin.Boolean = false

    /**
     * 已扫描完数量
     */
    private var mScanCount = 0


    /**
     * 源路径数量
     */
    private var mPathCount = 0

    /**
     * Set by waitMediaScanComplete; the scan listener reports progress and releases the lock only
     * once this is true.
     */
    private var isDealDone = false
    /**
     * Recomputed from the destination at the start of workRun; when false, no paths are queued for
     * scanning and the result is sent without waiting for the media scan.
     */
    private var mIsOperateDatabase = true
    /**
     * Collects parent folders of moved items plus the destination path; the set is handed to the
     * transfer handler's removeIds at the end.
     */
    private val successFileList: HashSet<String?> = HashSet()
    /**
     * Held weakly so this long-running action does not keep the screen alive; it is read only to
     * name the page in tracking events.
     */
    private val mLifecycleRef: WeakReference<LifecycleOwner?> = WeakReference(lifecycle)
    /**
     * Filled by collectPaths with non-hidden operated paths; folders go to trackFolderPath and
     * everything else, including paths that no longer exist, lands here.
     */
    private val trackFilePath = ArrayList<String>()
    private val trackFolderPath = ArrayList<String>()

    /**
     * Scanner for local paths; its path count drives mPathCount and its listener drives the
     * scan-wait logic.
     */
    private val mFileScanner: Lazy<MediaScanBatcher> = lazy {
        MediaScanBatcher(
            TAG_MOVE_SCAN_BATCHER
        )
    }
    /**
     * Separate batcher for paths under /mnt/dfs/; it is flushed at the end but has no listener and
     * is not counted in mPathCount.
     */
    private val mDfsScanner: Lazy<MediaScanBatcher> = lazy {
        MediaScanBatcher(
            TAG_MOVE_SCAN_BATCHER
        )
    }

    private fun reportMoveToTrack() {
        val context = MyApplication.getAppContext()
        val client = MediaTrackingClient(context)
        // The lifecycle owner may already be collected or may not be an Activity; either case
        // yields the page name "default".
        val activity = mLifecycleRef.get()
        val path = if (activity is Activity) activity.javaClass.name else "default"
        FileManagerLog.debugWithTag(tag, "buriedPointForMedia path = $path")
        run {
            // One event covers all plain files together, while the loop below sends one event per
            // folder, each tagged as image media.
            val builder = TrackingEvent.TrackingEventBuilder()
            builder.setOpType(OpType.MOVE_TO)
            builder.setTimestamp(System.currentTimeMillis().toString() + "")
            builder.setPageName(path)
            val destPath = getDestFile().path
            builder.setTargetPath(destPath!!)
            builder.setFilePaths(trackFilePath)
            val map = client.getTrackingMaps(builder.build())
            for (kv in map) {
                    StatisticsUtils.statisticsMapEvent(
                        MyApplication.getAppContext(),
                        "file_operation",
                        kv
                    )
            }
        }
        for (p in trackFolderPath) {
            val builder = TrackingEvent.TrackingEventBuilder()
            builder.setOpType(OpType.MOVE_TO)
            builder.setTimestamp(System.currentTimeMillis().toString() + "")
            builder.setPageName(path)
            val destPath = getDestFile().path
            builder.setTargetPath(destPath!!)
            builder.setFolderPath(p)
            builder.setMediaType(MediaType.MEDIA_TYPE_IMAGE)
            val map = client.getTrackingMaps(builder.build())
            for (kv in map) {
                    StatisticsUtils.statisticsMapEvent(
                        MyApplication.getAppContext(),
                        "file_operation",
                        kv
                    )
            }
        }
    }

    /**
     * Created lazily and reused, so byte progress added in onFileProgress and reported by the copy
     * helper goes through one listener instance.
     */
    private val mCopyCallback: Lazy<FileCopyHelper.CopyListener?> =
        lazy { CutCallback(this) }

    private fun getCopyCallback(): FileCopyHelper.CopyListener? {
        return mCopyCallback.value
    }

    private fun getFileScanner(): MediaScanBatcher {
        return mFileScanner.value
    }

    fun getDfsScanner(): MediaScanBatcher {
        return mDfsScanner.value
    }

    private fun updateProgress(progress: Long) {
        // When a media scan will be awaited, copying fills only 0 to 90 and the scan listener
        // fills 90 to 100.
        val totalProgress: Int = if (mWaitMediaScan) {
            90
        } else {
            100
        }
        if (mIsSameDisk) {
            // On the same disk progress counts files, not bytes; for example 3 of 4 files with a
            // scan wait gives 3 * 90 / 4 = 67 after integer division.
            mCurProgress += progress.toInt()
            notifyObserver(
                -2001,
                (mCurProgress) * totalProgress / getOperateFiles().size
            )
        } else {
            // The value is treated as the running byte total, since it is assigned rather than
            // added; for example 50 MB of 200 MB gives 25. An empty total jumps straight to the
            // full share.
            mCurProgress = if (mTotalLength > 0) {
                (progress * totalProgress / mTotalLength).toInt()
            } else {
                totalProgress
            }
            // OTG or SD card scales the figure once more, for example 25 becomes 22, so the result
            // stays under 90 even with no scan wait.
            if (isOtgOrSDCard()) {
                // otg环境下复制进度只占前90%
                mCurProgress =
                    (mCurProgress.toFloat() * 90 / 100).toInt()
            }
            notifyObserver(
                -2001,
                mCurProgress
            )
        }
    }

    private fun onDealFileSuccess(
        sourceFile: File,
        destFile: File,
        otherFile: Boolean
    ) {
        // Marks that at least one item really moved; this decides between the success and failure
        // events in onDealAllFilesEnd and gates the scan wait.
        mHasSuccessFile = true
        val fileType = ApkFileUtils.getFileExtension(destFile.absolutePath)

        StatisticsUtils.statisticsMapEvent(
                MyApplication.getAppContext(),
                "relocate_file",
                mapOf(
                    "source_file_path" to sourceFile.absolutePath,
                    "target_file_path" to destFile.absolutePath,
                    "target_file_type" to (if (otherFile) "other_file" else fileType)
                )
            )

         val activityCallbacks: ActivityCallbacks? = Injector.injectFactory<ActivityCallbacks>()
        if (activityCallbacks != null) {
            activityCallbacks.showMessage(sourceFile.absolutePath, destFile.absolutePath)
        }


        // For a same-disk move of a directory, later items whose paths fall under the moved source
        // folder are then reported by isUnderSkipPath to cutFile.
        if (mIsSameDisk) { // 同一磁盘直接移动到指定目录
            // 移动后由于mSkipPaths中如果存在当前文件目录都需要更新mSkipPaths
            if (destFile.isDirectory && mSkipPaths != null) {
                // A trailing separator is appended so that, for example, /a/b/ matches /a/b/c but
                // not /a/bc in the prefix test.
                var targetPath = sourceFile.absolutePath
                if (!targetPath.endsWith(File.separator)) {
                    targetPath += File.separator
                }
                mSkipPaths!!.add(targetPath)
            }
        } else {
            // Across disks this runs only after the copy callback reports completion, and the
            // delete result is only logged, not checked.
            val deleted = sourceFile.delete()
            FileManagerLog.debugWithTag(
                tag,
                "onDealFileSuccess: delete source file[" + deleted + "]: " + sourceFile.absolutePath
            )
        }
    }

    /**
     * 筛选掉.开头的文件，记录用于埋点的文件和文件夹路径
     */
    private fun collectPaths() {
        // Both lists are cleared first, so repeated runs of workRun do not accumulate paths.
        trackFilePath.clear()
        trackFolderPath.clear()
        for (fileItem in getOperateFiles()) {
            val fileName: String? = fileItem.fileName
            // Names starting with a dot are left out of tracking; a null name throws here because
            // of the non-null assertion.
            if (fileName!!.startsWith(".")) {
                //不记录隐藏文件
                continue;
            }

            val destFilePath: String? = fileItem.path
            if (destFilePath != null) {
                // A path that is not an existing directory is recorded as a file.
                if (File(destFilePath).isDirectory) {
                    trackFolderPath.add(destFilePath)
                } else {
                    trackFilePath.add(destFilePath)
                }
            }
        }
    }

    fun addScannerPath(destFilePath: String) {
        // Paths under the DFS mount go to their own batcher, so the local scanner's count and
        // listener only see local paths.
        if (destFilePath.startsWith("/mnt/dfs/")) {
            FileManagerLog.debugWithTag(tag, "addScannerPath dfs")
            getDfsScanner().addPath(destFilePath)
        } else {
            getFileScanner().addPath(destFilePath)
        }
    }

    /**
     * Prefix match against every recorded skip path; returns false when the list is null, which is
     * the case for cross-disk cuts.
     */
    fun isUnderSkipPath(file: String): Boolean {
        if (mSkipPaths != null) {
            for (skipPath in mSkipPaths!!) {
                if (file.startsWith(skipPath)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 是否需要询问弹窗
     */
    fun shouldConfirmCut(): Boolean {
        // Confirmation is needed only off large-screen OS, when images are involved and the
        // destination does not start with the internal storage path; a null destination path
        // counts as outside.
        val mainPath: String? = VolumeEnvironment.getInternalSdPath(
            context
        )
        val isLarge: Boolean = FeatureCompat.isLargeScreenOs()
        if (!isLarge && getDestFile().path
                ?.startsWith(mainPath!!) != true && mHasImage
        ) {
            return true
        }
        return false
    }

    /**
     * 媒体库跨盘剪切弹窗判断
     */
    fun shouldShowMediaDialog(): Boolean {
        // The media dialog appears at most once per action, because callers record it through
        // setSkipDialogShown; a null destination path is checked as an empty string.
        if (FeatureFlags.isReady() &&
            (FileCutHelper.checkMoveBetweenDevices(
                getOperateFiles(),
                getDestFile().path ?: ""
            )) && !mSkipDialogShown
        ) {
            return true
        }
        return false
    }

    /**
     * 判断 categoryType 是否为支持的分类
     */
    fun isSupportedCategory(categoryType: Int): Boolean {
        // Plain membership test; the set is rebuilt on every call and is checked against the
        // constructor's categoryType from setupScanCallback.
        val allowedTypes: MutableSet<Int?> = HashSet<Int?>()
        allowedTypes.add(1003)
        allowedTypes.add(4)
        allowedTypes.add(2)
        allowedTypes.add(3)
        allowedTypes.add(16)
        allowedTypes.add(32)
        allowedTypes.add(1)

        return allowedTypes.contains(categoryType)
    }

    fun setCompleted(completed: Boolean) {
        mIsCompleted = completed
    }

    fun setSkipDialogShown(skipDialogShown: Boolean) {
        mSkipDialogShown = skipDialogShown
    }

    /**
     * 设置剪切后刷新媒体库的扫描回调，分类受支持且满足版本条件时才等待扫描完成
     */
    fun setupScanCallback() {
        FileManagerLog.debugWithTag(
            tag,
            "setScanPathCallback operateFiles " + getOperateFiles()
                .size + " categoryType " + categoryType
        )
        // Both a supported category and SDK 30 or higher are required; otherwise mWaitMediaScan
        // stays false and the result is sent without waiting.
        if (isSupportedCategory(categoryType)
            && VersionUtils.isSdkAtLeast30()
        ) {
            mWaitMediaScan = true
            // Each completion increments the count even before processing ends, so scans that
            // finish early still count toward the total compared in waitMediaScanComplete.
            getFileScanner().scanListener = MediaScannerConnection.OnScanCompletedListener { _, _ ->
                mScanCount++
                FileManagerLog.debugWithTag(
                    tag,
                    "setScanPathCallback onScanCompleted isDealDone:" + isDealDone + " count:" + mScanCount
                )
                if (isDealDone) {
                    // Maps scan completion onto the last tenth of the bar; for example 2 of 4
                    // paths scanned gives 10 * 0.5 + 90 = 95.
                    val progress: Float =
                        10 * (mScanCount.toFloat() / mPathCount) + 90
                    notifyObserver(
                        -2001,
                        progress.toInt()
                    )
                    // Releases the worker blocked in waitMediaScanComplete only when every queued
                    // path has been scanned.
                    if (mScanCount == mPathCount) {
                        FileManagerLog.debugWithTag(
                            tag,
                            "setScanPathCallback -> scan complete"
                        )
                        notifyLock()
                    }
                }
            }
        }
    }

    /**
     * 检查并在必要时等待媒体扫描完成
     */
     fun waitMediaScanComplete() {
        FileManagerLog.debugWithTag(
            tag,
            "waitMediaScanComplete waitMediaScanEnd " + mWaitMediaScan + " mHasSuccessFile " + mHasSuccessFile + " mIsOperateDatabase " + mIsOperateDatabase
        )
        // Waits only if a scan is expected, something moved and database work applies;
        // onDealAllFilesEnd clears mWaitMediaScan for OTG or SD card, so those never wait here.
        if (mWaitMediaScan && mHasSuccessFile && mIsOperateDatabase) {
            isDealDone = true
            FileManagerLog.debugWithTag(
                tag,
                "waitMediaScanComplete pathCount: deal:" + mPathCount + " scanned:" + mScanCount
            )
            // If all scans already finished before isDealDone was set, the counts match and no
            // wait happens; otherwise the listener's notifyLock ends the wait.
            if (mPathCount != mScanCount) {
                waitLock()
            }
             // This is the deferred success event that onDealAllFilesEnd skips when a scan wait is
             // pending.
             notifyObserver(
                -1000, run {

                        val pair: Pair<String?, Boolean> =
                            Pair(getDestFile().path, mIsCompleted)
                        pair

                }
            )
        }
    }

    /**
     * 检查当前操作是否在相同的磁盘内
     * 检查目标空间是否足够
     */
    override fun exceptionDetection(): Any? {
        // With no destination path the cut is treated as same-disk, which skips the size and space
        // checks below.
        mIsSameDisk = getDestFile().path?.let {
            FileCutHelper.isSameDisk(getOperateFiles(), it)
        } ?: true
        // The base check runs first, and the size and space checks run only if it found no error.
        var errorObj: Any? = super.exceptionDetection()
        if (errorObj == null && !mIsSameDisk) {
            for (fileItem in getOperateFiles()) {
                val destFilePath: String = fileItem.path ?: continue
                val fileInfo: Pair<Long, Boolean> =
                    FileCutHelper.calculateFileSize(
                        File(destFilePath)
                    )
                // Sizes add onto the existing total and the image flag is ORed across all items,
                // so one image anywhere marks the whole cut.
                mTotalLength += fileInfo.first

                mHasImage = mHasImage or fileInfo.second
            }
            FileManagerLog.debugWithTag(
                tag, "exceptionDetection: totalLength:" + mTotalLength
                        + ", hasImage: " + mHasImage
            )
            // A negative total is taken as a failure while sizing and is reported as error object
            // 0.
            if (mTotalLength >= 0) {
                val result: Pair<kotlin.Boolean, String?> = FileUtils2.checkStorageSpace(
                    getDestFile(), mTotalLength
                )
                //空间不足
                if (result.first) {
                    FileManagerLog.debugWithTag(
                        tag,
                        "exceptionDetection: storage is not enough"
                    )
                    if (!StorageUtils.isDfmPath(
                            getDestFile().path
                        )
                    ) {
                        errorObj = Pair<Int, String?>(
                            2,
                            result.second
                        )
                    } else {
                        // For DFM destinations the message names the device, or the DFS mount path
                        // when no name is available, and error code 10 is used instead of 2.
                        val dfsPath: String? = DfmManager.getDeviceName()
                        val rootPath: String =
                            dfsPath ?: "/mnt/dfs/"
                        val message: String =
                            context.getString(StringRes.move_failed_by_device_not_enough, rootPath)
                        errorObj = Pair(
                            10,
                            message
                        )
                    }
                }
            } else {
                // 计算文件大小的过程中遇到异常
                errorObj = 0;
            }
        }

        return errorObj
    }

    override fun onDealAllFilesEnd() {
        FileManagerLog.debugWithTag(
            tag,
            "onDealAllFilesEnd mHasSuccessFile " + mHasSuccessFile + " waitMediaScanEnd " + mWaitMediaScan + " mIsOperateDatabase " + mIsOperateDatabase + " isOtgOrSDCard " + isOtgOrSDCard()
        )
        // The path count is captured before both batchers are flushed, and only when database work
        // applies; otherwise mPathCount stays 0.
        if (mIsOperateDatabase) {
            mPathCount = getFileScanner().getPathCount()
            getFileScanner().flush()
            getDfsScanner().flush()
        }

        if (mHasSuccessFile) {
            reportMoveToTrack()
            // The transfer handler is optional; when present it receives every recorded parent
            // folder plus the destination path.
            val dataTransferHandler: FileTransferHandler? = Injector.injectFactory<FileTransferHandler>()

            if (dataTransferHandler != null) {
                successFileList.add(getDestFile().path)
                dataTransferHandler.removeIds(4, successFileList)
            }

            // OTG or SD card clears the wait flag, so waitMediaScanComplete below becomes a no-op,
            // and the result goes out as -1003 instead of -1000.
            if (isOtgOrSDCard()) {
                mWaitMediaScan = false
                 notifyObserver(
                    -1003, run {
                        val pair: Pair<String?, Boolean> =
                            Pair(getDestFile().path, mIsCompleted)
                        pair
                    }
                )
            } else if (!mIsOperateDatabase) {  //媒体库时跳过
                 notifyObserver(
                    -1000, run {
                        val pair: Pair<String?, Boolean> =
                            Pair(getDestFile().path, mIsCompleted)
                        pair
                    }
                )
            } else if (!mWaitMediaScan) {//不需要等媒体扫描
                 notifyObserver(
                    -1000, run {
                        val pair: Pair<String?, Boolean> =
                            Pair(getDestFile().path, mIsCompleted)
                        pair
                    }
                )
            }
        } else {
            // No item moved successfully, so a failure event is sent and waitMediaScanComplete
            // will not wait, because mHasSuccessFile is false.
            notifyObserver(
                -1001, 4
            )
        }
        // The skip list is emptied but not set to null, so isUnderSkipPath then matches nothing.
        mSkipPaths?.clear()
        StatisticsUtils.statisticsCommonEvent(context, "cut_menu_pressed")
        waitMediaScanComplete()
    }

    override fun dealFile(
        sourceFile: File,
        destFile: File,
        otherFile: Boolean
    ) {
        // The cutting toast is sent only once per action, on the first item handled on OTG or SD
        // card.
        if (isOtgOrSDCard() && !isCuttingToastShown()) {
            setCuttingToastShown(true)

            notifyObserver(
                -2003, run {
                    MyApplication.getAppContext().getResources().getString(
                        StringRes.toast_cutting_message
                    )
                }
            )
        }
        // On the same disk a failed move with no file at the destination is not queued for
        // scanning; cross-disk items are always queued when database work applies.
        var isNeedScanner = mIsOperateDatabase
        if (mIsSameDisk) {
            val cutSuccess: Boolean = FileCutHelper.cutFile(
                sourceFile,
                destFile,
                { file -> this.isUnderSkipPath(file) }
            )
            if (cutSuccess) {
                onDealFileSuccess(sourceFile, destFile, otherFile)
                successFileList.add(sourceFile.parent)
                updateProgress(1)
            } else {
                onDealFileError(sourceFile, destFile)
            }
            if (isNeedScanner) {
                isNeedScanner = destFile.exists()
            }
        } else {
            // Success and failure for cross-disk items arrive later through CutCallback, which
            // calls onDealFileSuccess or onDealFileError.
            FileCopyHelper.copyFile(
                sourceFile,
                destFile,
                otherFile,
                getCopyCallback()!!
            )
        }
        if (isNeedScanner) {
            // Both the new and the old location are queued, so the media store can pick up the
            // addition and the removal.
            addScannerPath(destFile.absolutePath)
            addScannerPath(sourceFile.absolutePath)
        }
    }

    override fun showCutDialog() {
        notifyObserver(
            -2000, BaseFileActionObserver.ProgressDialogBean(
                context
                    .getString(StringRes.cut_file_dialog_title),
                false, mCurProgress
            )
        )
    }

    /**
     * Counts an item toward progress without moving it: one file on the same disk, or its computed
     * byte size across disks.
     */
    override fun onFileProgress(sourceFile: File) {
        mHasMovedFile = true
        if (mIsSameDisk) {
            updateProgress(1)
        } else {
            val length: Long =
                JavaFileHelper.computeFileSize(sourceFile)
            getCopyCallback()!!.addProgress(length)
        }
    }

     /**
      * Adapts copy helper events to this action: cancellation is read from the action, byte
      * progress goes to updateProgress and finished copies go to onDealFileSuccess.
      */
     private class CutCallback(cut: FileActionCut) : FileCopyHelper.CopyListener() {
         private val fileActionCut = cut
        private val cancelCheck = { fileActionCut.isCancelled() }

        override val cancelChecker: () -> Boolean
            get() = cancelCheck

        override fun handleCopyFailure(sourceFile: File, destFile: File): Boolean {
            FileManagerLog.debugWithTag(
                fileActionCut.tag,
                "onError cancel " + fileActionCut.isCancelled()
            )
            // A cancelled action reports false without recording an error; otherwise the result of
            // onDealFileError is returned to the copy helper.
            return if (fileActionCut.isCancelled()) {
                false
            } else {
                fileActionCut.onDealFileError(sourceFile, destFile)
            }
        }

        override fun onProgress(bytesTransferred: Long) {
            fileActionCut.updateProgress(bytesTransferred)
        }

        override fun onCopyFinished(sourceFile: File, destFile: File, otherFile: Boolean) {
            fileActionCut.onDealFileSuccess(sourceFile, destFile, otherFile)
        }
    }

    override fun workRun(): Boolean {
        collectPaths()

        // Decided from the destination before any dialog, so the scan and notification choices in
        // later hooks use this value.
        mIsOperateDatabase = AppState.isDatabaseOperation(
            context, getDestFile().path
        )
        var result: Boolean = true
        var workRunResult: Boolean = false;

        // 1、剪切文件中含图片且目标不在内部存储时弹窗确认
        if (shouldConfirmCut()) {
            result = false
            val cutConfirm: FileCutObserver.CutConfirmBean = FileCutObserver.CutConfirmBean(
                0,
                getOperateFiles().size,
                getDestFile().path
            )
            cutConfirm.negativeListener = DialogInterface.OnClickListener { _, _ ->
                FileManagerLog.debugWithTag(tag, "workRun: negative click")
                notifyLock()
            }
            cutConfirm.positiveListener = DialogInterface.OnClickListener { _, _ ->
                FileManagerLog.debugWithTag(tag, "workRun: positive click")
                result = true
                notifyLock()
            }
            notifyObserver(
                100, cutConfirm
            )
            waitLock();
        }

        // 2、跨盘剪切工作区内媒体库 弹窗提示
        if (result && shouldShowMediaDialog()) {
            result = false
            val cutConfirm: FileCutObserver.CutConfirmBean = FileCutObserver.CutConfirmBean(
                1,
                getOperateFiles().size,
                getDestFile().path
            )
            cutConfirm.negativeListener = DialogInterface.OnClickListener { _, _ ->
                FileManagerLog.debugWithTag(tag, "workRun: negative click")
                notifyLock()
            }
            cutConfirm.positiveListener = DialogInterface.OnClickListener { _, _ ->
                FileManagerLog.debugWithTag(tag, "workRun: positive click")
                result = true
                notifyLock()
            }
            notifyObserver(
                100, cutConfirm
            )
            waitLock()
        }

        if (result) {
            // A fresh skip list is created for same-disk cuts just before the base run, so
            // onDealFileSuccess can record moved directories.
            if (mIsSameDisk) {
                mSkipPaths = ArrayList<String>()
            }
            workRunResult = super.workRun()
        }

        // Returns false whenever a dialog was declined, without running the base workRun.
        return workRunResult;
    }

    companion object {
        private const val TAG_MOVE_SCAN_BATCHER = "_move"
    }

    init {
        // Runs at construction, so the scan listener and mWaitMediaScan are in place before any
        // file is handled.
        setupScanCallback()
    }
}
