/*
 * Runs a background pass that removes recycle bin entries older than 30 days and then deletes
 * files in the recycle bin roots that no record points to. startAutoClean starts the task only
 * when the shared CommonUtils flag is clear. doInBackground queries the records, and cleanRecords
 * walks the cursor, deletes old files, batches record deletions into DoubleParamsDeleteAction,
 * flushes them and reports counts. The on-disk listing from getRecycleFileList is gathered first
 * and pruned of every recorded path that still exists, which leaves only unrecorded files. The
 * task observes the activity lifecycle from construction until onDestroy, which onPostExecute
 * calls.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.database.Cursor
import androidx.activity.ComponentActivity
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.recyclebin.operation.action.DoubleParamsDeleteAction
import app.activity.ActivityCallbacks
import app.filelist.FileItem2
import file.transfer.FileTransferHandler
import app.fileinfo.DestPathHolder
import recycle.bin.RecycleBinManager
import java.io.File

/**
 * Passes no listener, so the base callbacks have nothing to notify; the observer is added through
 * runOnUiThread because androidx lifecycle observers must be added on the main thread.
 */
class AutoCleanOperation constructor(activity: ComponentActivity) : BaseOperation<Activity>(activity, null) {
    init {
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this@AutoCleanOperation)
        }
    }

    /**
     * Left empty, so unlike the base it neither notifies a listener nor sets the shared flag that
     * other recycle bin work checks.
     */
    override fun onPreExecute() {
    }

    override fun getResultItems(): ResultLists? {
        return null
    }

    override fun onPostExecute(result: OperationResult) {
        // The base version is not called, so the shared flag is not cleared here; only the
        // references and the lifecycle observer are released.
        onDestroy()
    }

    override fun doInBackground(vararg voids: Void?): OperationResult? {
        autoClean()
        return OperationResult(0, 0 ,0)
    }

    override fun onDestroy() {
        val activity = contextRef.get()
        // remove lifecycle observer which added
        activity?.runOnUiThread {
            (activity as? ComponentActivity)?.lifecycle?.removeObserver(this@AutoCleanOperation)
        }
        super.onDestroy()
    }


    private fun autoClean() {
        try {
            val context = MyApplication.getAppContext()
            // The column order matches RECYCLE_COLUMNS, which cleanRecords reads by index, and
            // rows come newest first.
            val cursor = context.contentResolver.query(
                RecycleStore.RecycleUri.internalRootUri,
                RECYCLE_COLUMNS,
                null,
                null,
                "recycle_date DESC "
            )
            cursor?.use { cursor ->
                cleanRecords(cursor)
                // Returns once the rows are processed; a null cursor falls through and nothing is
                // cleaned, and any exception from the query or cleaning is logged and swallowed.
                return
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("AutoCleanOperation", "autoClean error: ${e.message}")
        }
    }

    private fun cleanRecords(cursor: Cursor) {
        val recycleBinManager = RecycleBinManager.getInstance()
        // Taken before walking the records so that each recorded path that still exists can be
        // removed from it, leaving only files on disk that have no record.
        val dbRecyclePaths = getRecycleFileList()
        var deletedCount = 0L

        val deleteAction = DoubleParamsDeleteAction(columnName1 = "_id", columnName2 = "recycle_path")
        val recycleData = arrayListOf<String>()
        val timeStamp = System.currentTimeMillis()
        // 30 days in milliseconds (30 × 86,400,000).
        val monthLong = 2592000000

        while (cursor.moveToNext()) {
            val id = cursor.getString(0)
            val recyclePath = cursor.getString(1)
            val recycleDate = cursor.getLong(2)
            val originPath = cursor.getString(3)
            // stop when another recycle bin operation is running
            if (CommonUtils.getFlag()) {
                FileManagerLog.warnWithTag("AutoCleanOperation", "autoclean doing something1 in recyclebin")
                break
            }
            // A record without a path has no file to delete, so only its row is queued for
            // removal.
            if (recyclePath.isNullOrEmpty()) {
                deleteAction.addClause(id, null)
                continue
            }
            val file = File(recyclePath)
            // a recycled file that still exists is not a wild file
            if (file.exists()) {
                dbRecyclePaths.remove(recyclePath)
            }
            // For example, a record dated 31 days before timeStamp gives 2,678,400,000, which is
            // above monthLong, so it is cleaned; a record dated exactly 30 days back is kept.
            val difference = timeStamp - recycleDate
            if (difference <= monthLong) { // not beyond one month
                continue
            }
            // Read before deleting, because once the file is gone isDirectory returns false.
            val isDirectory = file.isDirectory
            val isSuccessDelete = recycleBinManager.deleteQuietly(recyclePath)
            if (isSuccessDelete) {
                if (isDirectory) {
                    // For a directory, the second value is its path plus separator and %, paired
                    // with the id, so the clause can reach entries beneath it as well as the
                    // record.
                    deleteAction.addClause(id, recyclePath + File.separator + "%")
                } else {
                    deleteAction.addClause(id, null)
                }
                recycleData.add(originPath)
                deletedCount++
                // record how long the cleaned file stayed in the recycle bin
                recordDuration(5, recycleDate)
            } else {
                // A failed deletion keeps its record, so a later run tries it again.
                FileManagerLog.debugWithTag("AutoCleanOperation", "autoclean  recyclePath: $recyclePath")
            }
        }
        reportStatistics(deletedCount)
        saveCleanedSize(deletedCount)
        // Record deletions are applied in one flush after the loop, so if the flag stops the loop
        // early, only the clauses gathered so far are applied.
        deleteAction.flushBoth()

        val injector = Injector.injectFactory<ActivityCallbacks>()
        // Origin paths of the cleaned items go to the injected ActivityCallbacks, if there is one.
        injector?.submitList(recycleData)

        // delete files in the recycle bin folders that have no record
        dbRecyclePaths.forEach {
            if (CommonUtils.getFlag()) {
                FileManagerLog.warnWithTag("AutoCleanOperation", "autoclean doing something2 in recyclebin")
                // Returns from cleanRecords and leaves the remaining unrecorded files for a later
                // run.
                return
            }
            recycleBinManager.deleteQuietly(it)
            FileManagerLog.debugWithTag("AutoCleanOperation", "autoclean wild file recyclePath: $it")
        }
    }

    /**
     * Collects the non-empty paths listed under each recycle bin root; a root whose listing is
     * null is skipped, and an exception ends the scan but keeps the paths already gathered.
     */
    private fun getRecycleFileList(): ArrayList<String> {
        val result = arrayListOf<String>()
        try {
            val dbRoots: ArrayList<String> = RecycleStore.getRootPaths()
            for (root: String in dbRoots) {
                val fileList =
                    JavaFileHelper.listFileItems(DestPathHolder(root), false) ?: continue
                for (fileItem: FileItem2 in fileList) {
                    val path = fileItem.path
                    if (!path.isNullOrEmpty()) {
                        result.add(path)
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("AutoCleanOperation", "getRecycleFileList error: $e")
        }

        return result
    }

    private fun reportStatistics(deletedCount: Long) {
        // Only acts when at least one record was cleaned.
        if (deletedCount>0) {
            val injector = Injector.injectFactory<FileTransferHandler>()
            injector?.removeIds(10, HashSet<String>())
        }
    }

    private fun saveCleanedSize(deletedCount: Long) {
        if (deletedCount <= 0) {
            return
        }
        StatisticsUtils.statisticsRecycleBinCount(MyApplication.getAppContext(), 5, deletedCount)
    }

    companion object {
        private val RECYCLE_COLUMNS = arrayOf(
            "_id",
            "recycle_path",
            "recycle_date",
            "origin_path"
        )

        /**
         * Returns without starting when the shared flag shows another recycle bin operation is
         * running.
         */
        fun startAutoClean(activity: ComponentActivity) {
            if (CommonUtils.getFlag()) {
                return
            }
            AutoCleanOperation(activity).execute()
        }
    }
}
