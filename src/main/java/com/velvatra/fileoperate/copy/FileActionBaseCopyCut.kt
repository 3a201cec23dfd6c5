/*
 * Copies or moves a list of items into one destination folder as a run action, reporting progress
 * and errors to observers through numeric codes. beforeRun clears the shared interrupt flag and
 * registers receivers for removable-storage and distributed-storage disconnects. doRun validates
 * the inputs and then drives workRun, and afterRun reports either the abort code or normal
 * completion. When a name clash or a per-file failure needs a user decision, the running thread
 * posts a replace bean to observers and blocks on a private lock until the bean's callback stores
 * the choice and notifies it. Subclasses supply the per-file work through copyFile and the
 * progress and dialog hooks.
 */
package com.velvatra.fileoperate.copy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.cut.FileActionCut
import com.oplus.filemanager.dfm.DfmManager
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import com.velvatra.common.utils.FileNameUtils
import app.compat.MediaStoreCompat
import app.common.scheduler.TaskScheduler
import app.helper.VolumeEnvironment
import java.io.File

/**
 * sourceFiles is added into a new operateFiles list in init, so later changes to the caller's list
 * don't affect the run.
 */
abstract class FileActionBaseCopyCut(lifecycle: Lifecycle, sourceFiles: List<FileItem2>, destFile: FileItem2) : ActionNotifier(lifecycle) {

    constructor(owner: LifecycleOwner, sourceFiles: List<FileItem2>, destFile: FileItem2) : this(owner.lifecycle, sourceFiles, destFile)


    override val tag: String = "FileActionBaseCopyCut"


    /**
     * Monitor on which waitLock parks the running thread; dialog callbacks, afterRun and
     * notifyLock wake it through releaseLock.
     */
    private val lock = Object()


    /**
     * Exposed as a JvmField and through getOperateFiles and filesList, so subclasses and callers
     * all work on this same list.
     */
    @JvmField
    protected val operateFiles: ArrayList<FileItem2> = ArrayList()


    private var destFile: FileItem2


    /**
     * Set at the start of copyRun from the destination path, and false until then.
     */
    private var isOtgOrSdCard = false


    /**
     * copyRun resets this to false; the copy-warning and cutting-toast accessors below both read
     * and write it.
     */
    private var isFlagged = false



    /**
     * -1 means no answer yet; copyRun treats 0 as keep both, 1 as overwrite, 2 as skip and any
     * other value as cancel.
     */
    private var replaceChoice = -1


    /**
     * onDealFileError skips the file only for 2; any other value, including the -1 reset, cancels
     * the run.
     */
    private var failChoice = -1

    /**
     * Bit set: bit 1 means the fail answer applies to all later failures, and bit 2 means the
     * replace answer applies to all later clashes.
     */
    private var choiceFlags = 0

    /**
     * Created lazily by showReplaceOrFailDialog and reused for every later prompt; recycle clears
     * their callbacks.
     */
    private var replaceBean: FileCopyObserver.FileReplaceBean? = null
    private var failBean: FileCopyObserver.FileReplaceBean? = null

    /**
     * Stays -1 unless onDealFileError finds a distributed mount gone; it is then set to 9 for a
     * cut and 8 otherwise, and afterRun reports it instead of normal completion.
     */
    private var abortCode = -1

    init {
        operateFiles.addAll(sourceFiles)
        this.destFile = destFile
    }

    /**
     * 复制完成
     */
    override fun afterRun() {
        // Wakes any thread still parked in waitLock before the result is reported.
        releaseLock()
        if (abortCode != -1) {
            notifyObserver(-1002, abortCode)
        } else {
            super.afterRun()
        }
    }

    override fun recycle() {
        unregisterMediaReceiver()
        unregisterDfsReceiver()
        replaceBean?.clearReplaceOption()
        failBean?.clearReplaceOption()
    }

    override fun doRun(): Boolean {
        // Queues the calculating dialog with delay 200; both exits below remove it, so a check
        // that finishes quickly never shows it.
        sendDelayed(-2000, BaseFileActionObserver.ProgressDialogBean(context.getString(StringRes.string_being_calculated), true), 200)
        if (StorageUtils.isDfmPath(destFile.path)) {
            DfmManager.checkDfsState()
        }
        // A non-null result goes to observers as a -1001 error and the run ends without starting
        // the scheduler.
        val message = checkException()
        if (message != null) {
            removeMessage(-2000)
            notifyObserver(-1001, message)
            return false
        }
        removeMessage(-2000)
        // The scheduler is started only around workRun and cancelled right after it returns,
        // whatever it returns.
        startScheduler()
        val ret = workRun()
        cancelScheduledTasks()
        return ret
    }


    /**
     * Returns true when the root folder of the distributed mount no longer exists. When both paths
     * are on distributed storage only the source's root is checked; paths on neither side give
     * false.
     */
    fun isDfsDeviceDisconnected(sourceFile: File, destFile: File): Boolean {
        val isSrcDfs = StorageUtils.isDfmPath(sourceFile.absolutePath)
        val isDstDfs = StorageUtils.isDfmPath(destFile.absolutePath)
        if (isSrcDfs || isDstDfs) {
            val dfsPath = if (isSrcDfs) {
                StorageUtils.getDfmRootPath(sourceFile.absolutePath)
            } else {
                StorageUtils.getDfmRootPath(destFile.absolutePath)
            }
            if (!File(dfsPath).exists()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true for a path on a mounted volume or on the external SD card; a null path gives
     * false.
     */
    fun checkOtgOrSdCard(path: String?): Boolean {
        var isOtgOrSdCard = false
        if (path != null) {
            val isOtg = VolumeEnvironment.isInVolumePaths(MyApplication.context, path)
            val isSdcard = VolumeEnvironment.isExternalSdPath(MyApplication.context, path)
            FileManagerLog.debugWithTag(getLogTag(), "checkOtgOrSDCard isOTGPath" + isOtg + ", isSdcardPath" + isSdcard)
            isOtgOrSdCard = (isOtg || isSdcard)
        }
        return isOtgOrSdCard
    }

    /** The check [doRun] makes before the work: [exceptionDetection] unless a subclass adds to it. */
    open fun checkException(): Any? = exceptionDetection()

    /**
     * Returns 0 for an empty list or a destination that is not a folder or has no path, and
     * Pair(1, detail) when checkPasteError flags the paste. Otherwise it classifies the files for
     * the media store and returns null, which lets the run go ahead.
     */
    open fun exceptionDetection(): Any? {
        if (operateFiles.isEmpty() || !destFile.isDirectory || destFile.path.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(getLogTag(), "exceptionDetection: mOperateFiles is null or mDestFile is wrong[dir=" + destFile.isDirectory + "]")
            return 0
        }
        val isInSameFolder = FileCopyHelper.checkPasteError(operateFiles, destFile)
        if (isInSameFolder.first) {
            FileManagerLog.debugWithTag(getLogTag(), "exceptionDetection: checkInSameFolder result=" + isInSameFolder.second)
            return Pair(1, isInSameFolder.second)
        }
        MediaStoreCompat.classifyFiles(operateFiles)
        return null
    }

    fun getFlagged(): Boolean {
        return isFlagged
    }

    fun getDestFile(): FileItem2 {
        return destFile
    }

    fun getOperateFiles(): ArrayList<FileItem2> {
        return operateFiles
    }

    open fun getLogTag(): String = tag

    /** The destination folder, as the copy and save actions name it. */
    val targetFile: FileItem2
        get() = destFile

    val mDestFile: FileItem2
        get() = destFile

    /** The items to copy or cut, as the copy action names them. */
    val filesList: ArrayList<FileItem2>
        get() = operateFiles

    fun isCanceled(): Boolean = isCancelled()

    fun isTargetOnSdCard(): Boolean = isDestOtgOrSdCard()

    fun isOtgOrSDCard(): Boolean = isDestOtgOrSdCard()

    /** The copying/cutting toast is shown once a run; [setFlagged] records it. */
    fun isCopyWarningShown(): Boolean = getFlagged()

    fun setCopyWarningShown(shown: Boolean) = setFlagged(shown)

    /**
     * Reads the same flag as isCopyWarningShown, so copy and cut toasts share one shown state per
     * run.
     */
    fun isCuttingToastShown(): Boolean = getFlagged()

    fun setCuttingToastShown(shown: Boolean) = setFlagged(shown)

    /**
     * Wakes the thread parked in waitLock without recording any dialog choice.
     */
    fun notifyLock() = releaseLock()

    /** Lets a subclass decide before the run whether its copied paths go through the media scan batcher. */
    open fun initTempFileFlag(): Boolean = true

    /**
     * The callback stores the answer and sets bit 1 when it applies to all, both before
     * releaseLock, so the woken thread reads the new values.
     */
    fun initFailBean() {
        failBean = FileCopyObserver.FileReplaceBean(false,null)
        failBean!!.setReplaceOption(object : FileReplaceDialog.ReplaceCallback {
            override fun onChoice(choice: Int, isAll: Boolean) {
                failChoice = choice
                if (isAll) {
                    addChoiceFlag(1)
                }
                releaseLock()
            }
        })
    }

    /**
     * Same as the fail bean, but the answer goes to replaceChoice and applying to all sets bit 2.
     */
    fun initReplaceBean() {
        replaceBean = FileCopyObserver.FileReplaceBean(true, null)
        replaceBean!!.setReplaceOption(object : FileReplaceDialog.ReplaceCallback {
            override fun onChoice(choice: Int, isAll: Boolean) {
                replaceChoice = choice
                if (isAll) {
                    addChoiceFlag(2)
                }
                releaseLock()
            }
        })

    }


    fun startScheduler() {
        TaskScheduler.schedule(TaskScheduler.actionTag)
    }

    fun isDestOtgOrSdCard(): Boolean {
        return isOtgOrSdCard
    }

    fun hasChoiceFlag(flag: Int): Boolean {
        // Works for a single bit or a mask: with choiceFlags 3, hasChoiceFlag(2) computes 3 and 2
        // = 2 > 0, so it returns true.
        return (choiceFlags and flag) > 0
    }

    /**
     * 任务完成后置操作 子类填充
     */

    fun afterWork() = onDealAllFilesEnd()

    /**
     * copyRun calls this after the loop, also when the loop broke on cancellation, but not when a
     * replace answer cancels the run.
     */
    open fun onDealAllFilesEnd() {}

    /**
     * 覆盖/保留后的任务执行过程 子类填充
     */
    open fun dealFile(sourceFile: File, destFile: File, isDir: Boolean) = copyFile(sourceFile, destFile, isDir)

    /**
     * Empty here; through dealFile the third argument receives item.isDirectory.
     */
    open fun copyFile(sourceFile: File, destFile: File, isOtherFile: Boolean) {}

    /** Called back by the copy listener when copying [sourceFile] fails. */
    fun onCopyFailure(sourceFile: File, destFile: File): Boolean = onDealFileError(sourceFile, destFile)
    /**
     * Returns true to continue with the next file and false after cancelling. A bad SD card
     * reports -1001 with 3, plus 5 when the helper's second value is set. A lost distributed mount
     * sets abortCode. Otherwise the user is asked, unless a fail answer already applies to all.
     */
    open fun onDealFileError(sourceFile: File, destFile: File): Boolean {
        FileManagerLog.warnWithTag(getLogTag(), "onDealFileError Failed to deal file: " + sourceFile.absolutePath + " destFile " + destFile.absolutePath)
        val result = FileCopyHelper.checkBadSdDialog(destFile.absolutePath)
        if (result.first) {
            notifyObserver(-1001, 3)
            if (result.second) {
                notifyObserver(-1001, 5)
            }
            cancel()
            return false
        }
        if (isDfsDeviceDisconnected(sourceFile, destFile)) {
            FileManagerLog.debugWithTag(getLogTag(), "onDealFileError: is dfs device fail")
            abortCode = if (this is FileActionCut) 9 else 8
            cancel()
            return false
        }
        // With bit 1 set, the stored failChoice from the earlier answer is reused without asking
        // again.
        if (!hasChoiceFlag(1)) {
            FileManagerLog.debugWithTag(getLogTag(), "onDealFileError: ask user choose when fail")
            // Reset before blocking, so a wake-up that brings no answer, such as notifyLock or
            // afterRun, reads -1 and cancels.
            failChoice = -1
            showReplaceOrFailDialog(sourceFile.name, false)
            waitLock()
            FileManagerLog.debugWithTag(getLogTag(), "onDealFileError: user choose [${failChoice}] when fail")
            // Only the skip answer brings back the progress dialog; every other answer cancels
            // below.
            if (failChoice == 2) {
                onWorkResume()
            }
        } else {
            FileManagerLog.debugWithTag(getLogTag(), "onDealFileError: user has been choose [" + failChoice + "] when fail")
        }
        return if (failChoice == 2) {
            skipFile(sourceFile)
            true
        } else {
            cancel()
            false
        }

    }


    /** Shows the progress dialog again once a replace or fail dialog is answered. */
    fun onWorkResume() {
        showCopyDialog()
        showCutDialog()
    }

    open fun showCopyDialog() {}

    open fun showCutDialog() {}

    /** A skipped file still counts towards the progress. */
    fun skipFile(sourceFile: File) {
        onStartFile(sourceFile)
        onFileProgress(sourceFile)
    }

    open fun onStartFile(sourceFile: File) {}

    open fun onFileProgress(sourceFile: File) {}

    /**
     * On the disconnect broadcast the receiver unregisters itself and sets the helper's interrupt
     * flag. A failed registration is only logged, and the run goes on without the receiver.
     */
    fun registerDfsMountReceiver() {
        FileManagerLog.debugWithTag(getLogTag(), "registerDfsMountReceiver")
        dfsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                FileManagerLog.debugWithTag(getLogTag(), "onReceive action = " + intent.action + ", dest=" + getDestFile().path)
                if (intent.action == "com.oplus.filemanger.dfm.ACTION_DFS_DISCONNECT") {
                    unregisterDfsReceiver()
                    FileCopyHelper.setInterrupted()
                }
            }
        }
        try {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.context, dfsReceiver!!, IntentFilter("com.oplus.filemanger.dfm.ACTION_DFS_DISCONNECT"))
        } catch (ie: Exception) {
            FileManagerLog.warnWithTag(getLogTag(), "registerMediaMountReceiver failed: " + ie.message)
        }
    }

    fun registerMediaMountReceiver() {
        FileManagerLog.debugWithTag(getLogTag(), "registerMediaMountReceiver")
        mediaReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                FileManagerLog.debugWithTag(getLogTag(), "onReceive action = " + intent.action + ", value=" + intent.dataString + ", dest=" + getDestFile().path)
                when (intent.action) {
                    "android.intent.action.MEDIA_REMOVED", "android.intent.action.MEDIA_BAD_REMOVAL", "android.intent.action.MEDIA_UNMOUNTED", "android.intent.action.MEDIA_EJECT" -> {
                        if (getDestFile().path.isNullOrEmpty() || intent.dataString.isNullOrEmpty()) {
                        } else if (getDestFile().path!!.startsWith(intent.dataString!!.replace("file://", ""), true)) {
                            FileManagerLog.debugWithTag(getLogTag(), "onReceive, the sdcard unmounted, interrupt operate")
                            unregisterMediaReceiver()
                            FileCopyHelper.setInterrupted()
                        }
                    }
                }
            }
        }
        try {
            AndroidCompatUtils.registerReceiverCompat(MyApplication.context, mediaReceiver!!, IntentFilter("android.intent.action.MEDIA_REMOVED").apply {
                addAction("android.intent.action.MEDIA_BAD_REMOVAL")
                addAction("android.intent.action.MEDIA_UNMOUNTED")
                addAction("android.intent.action.MEDIA_EJECT")
                // The media mount actions carry a file URI, so a filter without the file scheme
                // would match none of them.
                addDataScheme("file")
            })
        } catch (ie: Exception) {
            FileManagerLog.warnWithTag(getLogTag(), "registerMediaMountReceiver failed: " + ie.message)
        }
    }

    /**
     * Clears the interrupt flag left by an earlier run before registering receivers that may set
     * it again.
     */
    override fun beforeRun() {
        initTempFileFlag()
        FileCopyHelper.clearInterrupted()
        // Receivers are registered only for removable or distributed destinations; recycle
        // unregisters both either way, which does nothing when a field is null.
        if (VolumeEnvironment.isInVolumePaths(context, destFile.path) || VolumeEnvironment.isExternalSdPath(context, destFile.path)) {
            registerMediaMountReceiver() //注册挂载拔出监听广播
        }
        if (StorageUtils.isDfmPath(destFile.path)) {
            registerDfsMountReceiver() //注册DFS的挂载监听广播
        }
    }


    fun cancelScheduledTasks() {
        TaskScheduler.cancelAll()
    }

    /**
     * notify wakes one waiting thread; when no thread is waiting, the call has no effect and
     * nothing is stored for a later wait.
     */
    fun releaseLock() {
        try {
            synchronized(lock) { lock.notify() }
        } catch (ie: Exception) {
            FileManagerLog.errorWithTag(getLogTag(), "releaseLock exception: " + ie.message)
        }
    }

    fun addChoiceFlag(flag: Int) {
        choiceFlags = flag or choiceFlags
    }

    fun setFlagged(flag: Boolean) {
        isFlagged = flag
    }


    /**
     * true posts the replace bean and false posts the fail bean, both under observer code 6;
     * callers then block in waitLock until the bean's callback fires.
     */
    fun showReplaceOrFailDialog(fileName: String?, isReplaceOrFail: Boolean) {
        FileManagerLog.debugWithTag(getLogTag(), "showReplaceOrFailDialog: replace=$isReplaceOrFail, file=$fileName")
        if (isReplaceOrFail) {
            if (replaceBean == null) {
                initReplaceBean()
            }
            replaceBean?.setFileName(fileName)
            notifyObserver(6, replaceBean)
        } else {
            if (failBean == null) {
                initFailBean()
            }
            failBean?.setFileName(fileName)
            notifyObserver(6, failBean)
        }
    }


    /**
     * The field is set to null even when unregistering throws, so a second call does nothing.
     */
    fun unregisterDfsReceiver() {
        if (dfsReceiver != null) {
            try {
                MyApplication.context.unregisterReceiver(dfsReceiver)
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(getLogTag(), " $e")
            }
        }
        dfsReceiver = null
    }

    /**
     * 注销存储挂载/拔出广播接收器
     */
    fun unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            try {
                MyApplication.context.unregisterReceiver(mediaReceiver)
            } catch (e: Exception) {
                // ignore
            }
        }
        mediaReceiver = null
    }


    /**
     * Returns at once when the run is already cancelled, so a cancelled run never blocks; an
     * exception while waiting is logged and the method returns with the choice unchanged.
     */
    fun waitLock() {
        if (!isCancelled()) {
            try {
                synchronized(lock) { lock.wait() }
            } catch (ie: Exception) {
                FileManagerLog.errorWithTag(getLogTag(), "waitLock exception: " + ie.message)
            }
        }
    }

    /**
     * 执行拷贝任务
     * @return false 异常
     */
    open fun workRun(): Boolean = copyRun()

    /**
     * Walks operateFiles in order; an item with an empty name or path is logged and passed over
     * with no progress. Returns false only after cancelling on a replace answer other than 0, 1 or
     * 2; otherwise afterWork runs and it returns true, even when cancelled partway.
     */
    open fun copyRun(): Boolean {
        FileManagerLog.debugWithTag(getLogTag(), "copyRun: mOperateFiles.size = ${operateFiles.size}")
        onWorkResume()
        val destDir = File(destFile.path)
        isOtgOrSdCard = checkOtgOrSdCard(destFile.path)
        isFlagged = false
        for (item in operateFiles) {
            if (isCancelled()) {
                FileManagerLog.debugWithTag(getLogTag(), "workRun: isCancelled = true")
                break
            }
            if (item.displayName.isNullOrEmpty() || item.path.isNullOrEmpty()) {
                FileManagerLog.debugWithTag(getLogTag(), "workRun: file name or path is empty: " + item.displayName)
            } else {
                //创建目标文件路径
                val srcFile = File(item.path)
                // This local shadows the destFile field, which stays the destination folder and is
                // reached below as this.destFile.
                val destFile = File(destDir, item.displayName)
                if (destFile.exists()) {
                    //同名文件处理
                    if (!hasChoiceFlag(2)) {
                        FileManagerLog.debugWithTag(getLogTag(), "workRun: ask user choose when exit")
                        replaceChoice = -1
                        showReplaceOrFailDialog(srcFile.name, true)
                        waitLock()
                        FileManagerLog.debugWithTag(getLogTag(), "workRun: user choose [$replaceChoice] when exit")
                        // Only the three known answers bring back the progress dialog before the
                        // file is handled.
                        if (replaceChoice == 0 || replaceChoice == 1 || replaceChoice == 2) {
                            onWorkResume()
                        }
                    } else {
                        FileManagerLog.debugWithTag(getLogTag(), "workRun: user has been choose [" + replaceChoice + "] when exist")
                    }
                    when (replaceChoice) {
                        2 -> {
                            skipFile(srcFile)
                            continue
                        }

                        1 -> {
                            dealFile(srcFile, destFile, item.isDirectory)
                            continue
                        }

                        // Keep both: for report.txt, if getExtension gives txt, the suffix becomes
                        // .txt and a unique name is built from the base name and suffix. An empty
                        // or null extension passes through unchanged. If no unique file can be
                        // made, the item is passed over with no progress.
                        0 -> {
                            val name: String = FileNameUtils.getBaseName(srcFile)
                            val extension = FileNameUtils.getExtension(srcFile)
                            val suffix = if (extension.isNullOrEmpty()) extension else ".$extension"
                            val savedFile = FileUtils2.createUniqueFileBean(this.destFile, name, suffix)
                            FileManagerLog.debugWithTag(getLogTag(), "dealFileWhenExist: keep both, new file=" + savedFile?.path)
                            if (savedFile == null || savedFile.path.isNullOrEmpty()) {
                                continue
                            }
                            dealFile(srcFile, File(savedFile.path!!), item.isDirectory)
                            continue
                        }

                        else -> {
                            cancel()
                            return false
                        }
                    }
                } else {
                    dealFile(srcFile, destFile, item.isDirectory)
                }
            }
        }
        afterWork()
        return true
    }

    /**
     * Non-null only between registration and unregistration; both unregister methods set them back
     * to null.
     */
    private var dfsReceiver: BroadcastReceiver? = null
    private var mediaReceiver: BroadcastReceiver? = null

    companion object

}
