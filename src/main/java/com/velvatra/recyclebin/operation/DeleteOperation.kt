/*
 * Deletes a batch of files given either as path strings or as file items, and reports progress and
 * a result code. addPaths or addFileBeans stores one batch. onPreExecute creates the delete helper
 * and starts a progress timer on a 150 ms handler loop. doInBackground builds the path lists and
 * deletes each item. Each deleted path is also passed to a media-store or media-scan action, which
 * is flushed once at the end. onPostExecute and onDestroy release the handler and remove the
 * lifecycle observer.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.content.ContentResolver
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import app.activity.ActivityCallbacks
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDeleteHelper
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import app.fileinfo.DestPathHolder
import com.velvatra.common.utils.FileTraceUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.tool.trackinglib.OpType
import recyclebin.RecycleBinUtils.fillPathList
import java.io.File
import org.koin.core.component.inject
import privacy.MediaTrackingClient
import privacy.TrackingEvent
import recycle.bin.RecycleBinManager

/**
 *Desc :删除
 */
class DeleteOperation(activity: ComponentActivity, listener: BaseOperation.OperationListener?, useMediaStore: Boolean)
    : BaseOperation<Activity>(activity, listener) {
    /**
     * Collects each deleted path; it is either a MediaStore row delete or a media scan, chosen
     * once by the useMediaStore constructor flag.
     */
    private val deleter: UriAction
    /**
     * Filled by fillPathList in doInBackground and handed to the activity callbacks before
     * deletion starts.
     */
    private val resultList = ArrayList<String>()
    private var uris: ArrayList<Uri>? = null
    private var paths: ArrayList<String>? = null
    /**
     * paths and fileBeans each accept one batch; when both are set, paths wins in expandPaths and
     * doInBackground.
     */
    private var fileBeans: ArrayList<FileItem2>? = null
    /**
     * The files that will be deleted, with directories expanded to their contents, captured before
     * deletion so the tracking event can still list them.
     */
    private val filePaths = ArrayList<String>()

    /**
     * Sum of item sizes computed at the start of deleteFiles; the denominator for progress
     * percentages.
     */
    private var totalSize: Long = 0
    private var progress: FileDeleteHelper? = null
    private var handler: DeleteOperationHandler? = null


    init {
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this)
        }

        // The deletedata=false query parameter goes on the content URI used for MediaStore
        // deletes.
        deleter = if (useMediaStore) {
            val resolver: ContentResolver = MyApplication.getAppContext().getContentResolver()
            val contentUri: Uri = MediaStore.Files.getContentUri("external")
            val deleteDataUri = contentUri.buildUpon().appendQueryParameter("deletedata", "false").build()
            DeleteAction(resolver, deleteDataUri, MediaStore.Files.FileColumns.DATA)
        } else {
            MediaScanAction()
        }

        handler = DeleteOperationHandler(activity, this)
    }

    companion object {
        /**
         * Filled lazily by the first doInBackground and shared by every instance.
         */
        private var colorOsDir: String? = null
        private var hiddenColorOsDir: String? = null
    }

    override fun getResultItems(): ResultLists? = null


    /**
     * Finishing the task releases the handler and the lifecycle observer, so the instance is not
     * reused.
     */
    override fun onPostExecute(result: OperationResult) {
        super.onPostExecute(result)
        LogUtils.debugWithTag("DeleteOperation", "onPostExecute ${fileBeans?.size}")
        onDestroy()
    }

    override fun addFileBeans(_fileBeans: java.util.ArrayList<FileItem2>?): Boolean {
        // Only the first non-null batch is kept; a second call or a null list returns false and
        // changes nothing.
        if (fileBeans != null) {
            LogUtils.warnWithTag("DeleteOperation", "addFileBeans already add a task")
            return false
        }
        if (_fileBeans != null) {
            fileBeans = ArrayList()
            fileBeans!!.addAll(_fileBeans)
            return true
        }
        return false
    }

    override fun addPaths(_paths: java.util.ArrayList<String>?): Boolean {
        if (paths != null) {
            LogUtils.warnWithTag("DeleteOperation", "addPaths already add a task")
            return false
        }
        if (_paths != null) {
            paths = ArrayList<String>()
            paths!!.addAll(_paths)
            return true
        }
        return false
    }

    override fun addUris(_uris: java.util.ArrayList<Uri>?): Boolean {
        LogUtils.warnWithTag("DeleteOperation", "addUris not support")
        return false
    }

    private fun percent(total: Long, current: Long): Int {
        var total = total
        var current = current
        // A non-positive total or a negative current yields 0, which also avoids division by zero.
        // Example: total 2000 and current 500 give 500*100/2000 = 25.
        if (total <= 0 || current < 0) {
            total = 1
            current = 0
        }
        val percent: Long = current * 100 / total
        return percent.toInt()
    }

    private fun trackDeletion() {
        val client = MediaTrackingClient(MyApplication.getAppContext())
        val activity = contextRef.get()
        // The page name is the activity's class name, or "default" once the activity has been
        // collected.
        val sourcePage = if (activity != null) (activity as? ComponentActivity)?.javaClass!!.name else "default"
        LogUtils.debugWithTag("DeleteOperation", "buriedPointForMedia")
        val builder = TrackingEvent.TrackingEventBuilder()
        builder.setOpType(OpType.DELETE)
        builder.setTimestamp(System.currentTimeMillis().toString())
        builder.setPageName(sourcePage)
        builder.setFilePaths(filePaths)
        // The client turns one event into a list of maps, and each map is logged as its own
        // "file_operation" statistic.
        val trackingEventMapList: List<Map<String, Any>> = client.getTrackingMaps(builder.build())

        for (trackingEventMap: Map<String, Any> in trackingEventMapList) {
            StatisticsUtils.statisticsMapEvent(MyApplication.getAppContext(), "file_operation", trackingEventMap)
        }

    }

    /**
     * Directories contribute their listed file paths; plain files whose names start with "." are
     * left out. For file items, the item's name is checked instead of the file's.
     */
    private fun expandPaths() {
        filePaths.clear()
        if (paths != null) {
            for (p: String in paths!!) {
                val file = File(p)
                if (file.isDirectory()) {
                    filePaths.addAll(FileUtils2.listFilePaths(file))
                } else if (!file.getName().startsWith(".")) {
                    filePaths.add(file.getAbsolutePath())
                }
            }
        } else if (fileBeans != null) {
            for (item in fileBeans!!) {
                item.path?.let {
                    val file = File(it)
                    if (file.isDirectory()) {
                        filePaths.addAll(FileUtils2.listFilePaths(file))
                    } else if (!item.name!!.startsWith(".")) {
                        //文件直接添加
                        filePaths.add(it)
                    }
                }
            }
        }
    }


    /**
     * Deletes every item through the progress helper and counts failures. Status is -3 if a
     * failure hit the recycle bin, -6 if there were failures and the first item's path is a
     * missing DFM path, 0 if nothing failed, and -1 otherwise.
     */
    private fun deleteFiles(deleteFileList: ArrayList<FileItem2>): OperationResult {
        var statusCode = -1
        var status = -1
        var totalCount = 0
        var failedCount = 0
        var index = 0
        var removeInvisibleFile = false
        // Sizes are summed first so that updateProgress has a fixed total while deletion runs.
        for (fileItem in deleteFileList) {
            totalSize += JavaFileHelper.getFileSize(fileItem)
        }

        totalCount = deleteFileList.size
        for (fileItem in deleteFileList) {
            val oldPath: String? = fileItem.path
            var isFailed = true
            // items of type 101 or 103 are counted as failed
            if (!oldPath.isNullOrEmpty() && fileItem.fileType != 101 && fileItem.fileType != 103) {
                // Records whether any directory is in the batch, for the deleter's later handling.
                if (!deleter.hasDir && fileItem.isDirectory) {
                    deleter.hasDir = true
                }
                val category = fileItem.category
                // The top-level ColorOS directory is first renamed to its hidden dot-name and then
                // deleted at the new path; the original path is still what goes to the deleter.
                if (oldPath == colorOsDir && hiddenColorOsDir != null) {
                    val tempPath = hiddenColorOsDir
                    if (JavaFileHelper.renameFile(fileItem, File(hiddenColorOsDir as String).name)) {
                        if (progress != null && !progress!!.delete(DestPathHolder(tempPath as String))) {
                            isFailed = true;
                        } else {
                            isFailed = false;
                            FileTraceUtil.getInstance()
                                .traceAction("mark_delete", category, oldPath)
                                deleter.add(oldPath);
                        }
                    } else {
                        isFailed = true;
                    }
                } else {
                    // When no progress helper exists, this condition is false, so the item counts
                    // as deleted.
                    if (progress != null && !progress!!.delete(fileItem)) {
                        // A failure always leaves the item failed; -3 is set only when the path is
                        // the recycle-bin root or lies inside the recycle bin.
                        if (RecycleBinManager.isRecycleRoot(oldPath) || RecycleBinManager.isRecycleDirectory(oldPath)) {
                            statusCode = -3
                            isFailed = true
                        }
                    } else {
                        isFailed = false
                        // Category 4 deletions trigger one extra trace snapshot after the loop.
                        if (category == 4) {
                            removeInvisibleFile = true
                        }
                        FileTraceUtil.getInstance().traceAction("mark_delete", category, oldPath)
                        deleter.add(oldPath)
                    }
                }
            }

            index++
            if (isFailed) {
                failedCount++
            }
        }
        // Flushes the collected paths once, after the loop, rather than per file.
        deleter.onFull()

        if (removeInvisibleFile) {
            FileTraceUtil.getInstance().traceAtThisMoment()
        }

        // index counts every visited item, so when the loop finishes this adds totalCount -
        // totalCount = 0.
        failedCount += (totalCount - index)
        // The recycle-bin code takes priority over the other statuses. Example: three items with
        // one failure outside the recycle bin give status -1, unless the DFM check returns -6.
        if (statusCode == -3) {
            status = statusCode
        } else if (failedCount > 0) {
            if (!deleteFileList.isEmpty() && StorageUtils.isMissingDfmPath(deleteFileList[0].path)) {
                status = -6
            }
        } else {
            status = 0
        }
        LogUtils.warnWithTag(
            "DeleteOperation", "deleteFiles totalSize: $totalCount, failedCount: $failedCount, index: " +
                "$index, statusCode: $statusCode status $status"
        )
        return OperationResult(totalCount, failedCount, status)
    }

    private fun deletePathList(deletePaths: ArrayList<String>): OperationResult {
        var fileList = ArrayList<FileItem2>()
        for (path in deletePaths) {
            // Wraps each raw path in a holder so paths go through the same deleteFiles logic as
            // file items.
            fileList.add(DestPathHolder(path))
        }
        return deleteFiles(fileList)
    }

    override fun onDestroy() {
        // Release the progress handler
        if (handler != null) {
            // Stops the progress polling loop before the observer is removed.
            handler!!.release()
            handler = null
        }
        val activity = contextRef.get()
        if (activity != null) {
            // Removing the observer is posted to the UI thread, matching how it was added in init.
            activity.runOnUiThread {
                (activity as? ComponentActivity)?.lifecycle?.removeObserver(this@DeleteOperation)
            }
        }
        super.onDestroy()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // The helper must exist before doInBackground, because deleteFiles and updateProgress both
        // read it.
        progress = FileDeleteHelper()
        if (handler != null) {
            // Message 0 starts the progress loop that updateProgress keeps rescheduling.
            handler!!.sendEmptyMessageDelayed(0, 150)
        }
    }

    override fun doInBackground(vararg params: Void): OperationResult {
        StatisticsUtils.statisticsEvent(MyApplication.getAppContext(), "delete_action")

        if (colorOsDir == null) {
            colorOsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorOS"
        }
        if (hiddenColorOsDir == null) {
            hiddenColorOsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ColorOS"
        }
        try {
            fillPathList(resultList, paths, uris, fileBeans)
            // Expansion must run before deletion; afterwards directory contents can no longer be
            // listed.
            expandPaths()

            // An injection failure is logged and treated as missing callbacks, so deletion still
            // proceeds.
            val activityCallbacks: ActivityCallbacks? = try {
                val callbacks: ActivityCallbacks by Injector.inject()
                callbacks
            } catch (exception: Throwable) {
                LogUtils.errorWithTag("Injector", "inject has error:" + exception.message)
                null
            }

            if (paths != null) {
                activityCallbacks?.submitList(resultList)
                trackDeletion()
                return deletePathList(paths!!)
            } else if (fileBeans != null) {
                activityCallbacks?.submitList(resultList)
                trackDeletion()
                return deleteFiles(fileBeans!!)
            } else {
                LogUtils.warnWithTag("DeleteOperation", "doInBackground invalid parameters")
            }
        } catch (e: Exception) {
            LogUtils.warnWithTag("DeleteOperation", "doInBackground failed $e")
        }
        // Reached on an exception or when no batch was added: all items are reported with 0
        // failures and status -1.
        return OperationResult(totalCount(), 0, -1)
    }

    fun updateProgress(message: Message, activity: Activity){
        if (message.what == 0) {
            // deletedBytes can exceed the summed sizes, so the value is capped at 100.
            val current: Long = if (progress != null) progress!!.deletedBytes else 0
            // Example: totalSize 0 with 0 bytes deleted gives percent(0, 0) = 0, while any
            // positive count gives 100.
            publishProgress(if (current > totalSize) 100 else percent(totalSize, current))
            // The loop reschedules itself every 150 ms only while the activity is neither
            // finishing nor destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed) {
                handler?.sendEmptyMessageDelayed(0, 150)
            }

        }
    }

    /**
     * Counts the first non-null source in the order uris, paths, then fileBeans; the result is 0
     * when none is set.
     */
    override fun totalCount(): Int {
        var count = 0
        if (uris != null) {
            count = uris!!.size
        } else if (paths != null) {
            count = paths!!.size
        } else if (fileBeans != null) {
            count = fileBeans!!.size
        }
        return count
    }
}
