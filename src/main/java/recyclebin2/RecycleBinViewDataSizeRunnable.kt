/*
 * Counts recycle-bin entries whose recycle_date is within the last 30 days and sums their sizes,
 * then reports the result to a FileActionCallback. run queries the recycle content provider with
 * this class's projection and selection. It adds the recorded sizes of entries whose path still
 * exists and collects the entries without a positive recorded size. calculateSizeAndCallback then
 * measures those entries on disk and delivers Pair(total bytes, entry count). The thread's
 * interrupt flag is checked throughout, and an interrupted run delivers no callback. setCallback
 * must be called before run for a result to arrive.
 */
package recyclebin2

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import app.filelist.FileItem2
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import fileaction.FileActionCallback
import app.fileinfo.DestPathHolder
import java.io.File
import java.lang.ref.WeakReference
import recyclebin.RecycleBinUtils

class RecycleBinViewDataSizeRunnable(context: Context) : Runnable {

    companion object {
        private const val TAG = "RecycleBinViewDataSizeRunnable"
        /**
         * Column order matters: run reads index 0 as path, 1 as name and 3 as size; index 2 is
         * selected but never read.
         */
        private val COLUMNS = arrayOf(
            "recycle_path",
            "_display_name",
            "recycle_date", "_size"
        )
    }

    /**
     * If this is still null when the result is ready, the result is dropped.
     */
    private var callback: FileActionCallback? = null
    /**
     * If the context has been collected, the query is skipped and the callback gets zero bytes and
     * zero entries with code 0.
     */
    private val contextRef = WeakReference(context)

    /**
     * Adds the on-disk size of each folderList path to totalFileSize. For example, 500 recorded
     * bytes plus items measuring 100 and 200 delivers (800, fileSize). resultCode is only logged.
     */
    fun calculateSizeAndCallback(
        totalFileSize: Long, folderList: ArrayList<FileItem2>?,
        resultCode: Int, fileSize: Long
    ): Long {
        var totalSize: Long = totalFileSize
        if (folderList != null) {
            for (fileItem in folderList) {
                // Checked before each item; on interrupt the partial sum is returned and no
                // callback is sent.
                if (Thread.currentThread().isInterrupted) {
                    FileManagerLog.debugWithTag(TAG, "calculateSizeAndCallback interrupted")
                    return totalSize
                }
                // Items with a null path are skipped, not measured.
                val requestPath = fileItem.path ?: continue
                totalSize += RecycleBinUtils.getFileOrFolderSize(File(requestPath))
            }
        }
        if (!Thread.currentThread().isInterrupted) {
            FileManagerLog.debugWithTag(
                TAG, "calculateSizeAndCallback: resultCode:$resultCode" +
                        " totalFileSize:$totalFileSize totalSize:$totalSize" +
                        " file:$fileSize"
            )
            callback?.onResult(Pair(totalSize, fileSize))
        }
        return totalSize
    }

    val selection: String
        get() {
            // The window is recomputed on every read with inclusive bounds: if now is
            // 3,000,000,000,000, the lower bound is 2,997,408,000,000.
            val currentTimeMills = System.currentTimeMillis()
            val sb = StringBuilder()
            // entries recycled within the last 30 days
            sb.append(
                " recycle_date between " + (currentTimeMills - 2592000000L) + " and "
                        + currentTimeMills + " AND "
            )
            sb.append(" ( recycle_date IS NOT NULL ) ")
            FileManagerLog.debugWithTag(TAG, "getSQL: $sb")
            return sb.toString()
        }

    val sortOrder: String?
        get() {
            // A null sort order leaves row order to the provider.
            return null
        }

    fun getProjection(): Array<String> {
        return COLUMNS
    }

    fun setCallback(callback: FileActionCallback?) {
        this.callback = callback
    }

    override fun run() {
        if (Thread.currentThread().isInterrupted) {
            // This call sees the same interrupt flag, so it returns 0 without invoking the
            // callback.
            calculateSizeAndCallback(0L, null, 2, 0L)
            return
        }
        var fileSize: Long = 0
        var totalFileSize: Long = 0
        var resultCode = 0
        var folderList: ArrayList<FileItem2>? = null
        var cursor: Cursor? = null
        try {
            val context = contextRef.get()
            cursor = context?.contentResolver?.query(
                RecycleStore.RecycleUri.getInternalFileUri(),
                getProjection(), selection, null, sortOrder
            )
            FileManagerLog.debugWithTag(
                TAG, "queryFilesSize From Uri Completed, next to build Wrapper -> "
                        + cursor?.count
            )
            if (cursor != null && !Thread.currentThread().isInterrupted) {
                if (cursor.moveToFirst()) {
                    // Created only when the cursor has at least one row, so an empty result leaves
                    // folderList null and nothing is measured later.
                    folderList = ArrayList(cursor.count)
                    cursor.moveToFirst()
                    do {
                        // Breaking leaves partial totals; the later calculateSizeAndCallback sees
                        // the flag too and skips the callback.
                        if (Thread.currentThread().isInterrupted) break
                        val filename = cursor.getString(1)
                        val recyclePath = cursor.getString(0)
                        val originSize = cursor.getLong(3)
                        // Rows without a path or name are neither summed nor counted.
                        if (!TextUtils.isEmpty(recyclePath) && !TextUtils.isEmpty(filename)) {
                            if (File(recyclePath).exists()) {
                                val fileItem = DestPathHolder(recyclePath)
                                // Entries with a size of zero or less are summed here and also
                                // queued, so their disk size is added later.
                                totalFileSize += originSize
                                // entries without a recorded size are measured on disk afterwards
                                if (originSize <= 0) {
                                    folderList?.add(fileItem)
                                }
                                // Counts existing entries, not bytes; this becomes the second
                                // value of the delivered Pair.
                                fileSize++
                            } else {
                                FileManagerLog.debugWithTag(TAG, "run file not exists")
                            }
                        }
                    } while (cursor.moveToNext())
                    FileManagerLog.debugWithTag(
                        TAG, "query fileSize = " + totalFileSize.toString()
                                + "  folderSize = " + folderList?.size
                    )
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "queryFilesSize error -> " + e.message)
            // Totals gathered before the exception are still reported, tagged with code 1.
            resultCode = 1
        } finally {
            // The cursor is closed before the disk measurement, so the file walk does not hold it
            // open.
            cursor?.close()
        }
        calculateSizeAndCallback(totalFileSize, folderList, resultCode, fileSize)
    }
}
