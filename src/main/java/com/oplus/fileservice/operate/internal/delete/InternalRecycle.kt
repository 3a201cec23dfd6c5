/*
 * Moves a list of file paths into the recycle bin, after first checking free internal space and
 * that the recycle directory exists. recyclePaths splits the paths with isInternalPath. Internal
 * paths have their metadata extracted, are moved, and are inserted as rows in the recycle database
 * inside one transaction, which is opened on the first internal path and committed after the loop.
 * Other paths go through moveToRecycleBin. Each handled path is queued in batch, which is flushed
 * in a finally block before the path list is passed to any injected ActivityCallbacks.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import app.activity.ActivityCallbacks
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import buffer.BatchBuffer
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.heytap.addon.os.StorageEnvironment
import operate.OperationResult
import recycle.bin.RecycleBinManager
import recyclebin.RecycleDbOperations
import java.io.File

/**
 * 100 * 1024 * 1024 = 104,857,600 bytes of free internal storage are needed before anything is
 * moved.
 */
private const val LOW_SPACE_SIZE = 100 * 1024 * 1024L

class InternalRecycle(
    private val appContext: Context,
    private val mediaRecycle: Boolean = false
) : DeleteRequestFactory {

    /**
     * Chosen once, on first use. RecycleMediaAction removes MediaStore rows for the queued paths,
     * while RestoreAction only triggers media scans.
     */
    val batch: BatchBuffer<String> by lazy {
        if (mediaRecycle) RecycleMediaAction(appContext) else RestoreAction()
    }

    companion object {
        private const val TAG = "Recycle"
    }

    override fun createDeleteTask(fileInfoList: List<FileInfo>?): OperationResult {
        val pathList = ArrayList<String>()
        // forEach returns Unit, so the elvis fires only for a null list. Entries with null data
        // are skipped silently.
        fileInfoList?.forEach { fileInfo -> fileInfo.data?.let { pathList.add(it) } }
            ?: return OperationResult(false, OperateResult.invalidSourceFileInfo())

        if (pathList.isEmpty()) {
            return OperationResult(false, OperateResult.invalidSourceFileInfo())
        }
        val recycleBinManager = RecycleBinManager.getInstance()
        val availableSize = CommonUtils.getStorageAvailableSize(StorageEnvironment.getInternalSdPath(appContext))

        if (availableSize < LOW_SPACE_SIZE) {
            FileManagerLog.warnWithTag(TAG, "delete -> low space = $availableSize")
            return OperationResult(false, OperateResult.notEnoughSpace())
        }

        if (!recycleBinManager.ensureRecycleDirectory()) {
            FileManagerLog.warnWithTag(TAG, "delete -> ensureRecycleDirectory failed")
            return OperationResult(false, OperateResult.recycleDirError())
        }

        return try {
            recyclePaths(recycleBinManager, pathList)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "delete failed ${e.message}")
            OperationResult(false, OperateResult.operateFailure())
        } finally {
            // Runs on both success and failure, so paths queued before an exception still reach
            // the buffer's flush action.
            batch.onFull()

            Injector.injectFactory<ActivityCallbacks>()?.setItems(pathList)
        }
    }

    /**
     * Counts as success only when moveToRecycleBin returns true. Exceptions are logged and turned
     * into false so the loop keeps going.
     */
    fun recycleExternal(recycleBinManager: RecycleBinManager, path: String): Boolean {
        return try {
            if (recycleBinManager.moveToRecycleBin(path)) {
                batch.add(path)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle -> $path failed: $e")
            false
        }
    }

    /**
     * A path that no longer exists counts as recycled and is still queued. Otherwise storeInsert
     * does the move and the insert. If no row URI comes back, the file is moved from recycle_path
     * back to origin_path and false is returned. Exceptions, including null columns hitting !!,
     * are logged and give false.
     */
    fun recycleInternal(
        recycleBinManager: RecycleBinManager,
        path: String,
        database: SQLiteDatabase?,
        databaseHelper: SQLiteOpenHelper?,
    ): Boolean {
        try {
            if (!File(path).exists()) {
                FileManagerLog.debugWithTag(TAG, "internalRecycle -> $path not exist")
                batch.add(path)
                return true
            }

            val values = recycleBinManager.extractContentValues(path) ?: return false

            val uri = storeInsert(values, database, databaseHelper)
            if (uri != null) {
                batch.add(path)
                return true
            } else {
                val originPath = values.getAsString("origin_path")
                val recyclePath = values.getAsString("recycle_path")
                recycleBinManager.moveFile(recyclePath!!, originPath!!)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle $path failed: ${e.message}")
        }
        return false
    }

    /**
     * Moves the file to recycle_path first and inserts the row only when moveFile returns status
     * 0. A non-zero status or an exception leaves uri null, which makes recycleInternal attempt
     * the reverse move.
     */
    fun storeInsert(
        values: ContentValues,
        database: SQLiteDatabase?,
        databaseHelper: SQLiteOpenHelper?,
    ): Uri? {
        var uri: Uri? = null
        try {
            val recycleBinManager = RecycleBinManager.getInstance()
            val originPath = values.getAsString("origin_path")
            val recyclePath = values.getAsString("recycle_path")
            val statusCode = recycleBinManager.moveFile(originPath!!, recyclePath!!)
            if (statusCode == 0) {
                uri = RecycleDbOperations.insert(RecycleStore.RecycleUri.getInternalFileUri(), values, database, databaseHelper)
            }

            FileManagerLog.debugWithTag(TAG, "internalStoreInsert ->  $originPath, statusCode: $statusCode")
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "internalStoreInsert -> error: $e")
        }
        return uri;
    }

    /**
     * Counts failures across all paths instead of stopping at the first one. Any failed path, or
     * an exception escaping the loop (which adds one more), makes the whole result operateFailure.
     */
    fun recyclePaths(recycleBinManager: RecycleBinManager, pathList: ArrayList<String>): OperationResult {
        var failedCount = 0
        var database: SQLiteDatabase? = null
        var databaseHelper: SQLiteOpenHelper? = null

        runCatching {
            for ((index, path) in pathList.withIndex()) {
                if (recycleBinManager.isInternalPath(path)) {
                    // The helper and transaction are created only on the first internal path, so a
                    // list of only external paths never opens the database.
                    if (database == null) {
                        databaseHelper = RecycleDbOperations.createDatabaseHelper(RecycleStore.RecycleUri.getInternalFileUri())
                        database = RecycleDbOperations.beginTransaction(databaseHelper?.writableDatabase)
                    }

                    if (!recycleInternal(recycleBinManager, path, database, databaseHelper)) {
                        failedCount++
                        FileManagerLog.warnWithTag(TAG, "recyclePaths -> internalRecycle index = $index")
                    }
                } else {
                    if (!recycleExternal(recycleBinManager, path)) {
                        failedCount++
                        FileManagerLog.warnWithTag(TAG, "recyclePaths -> externalRecycle index = $index")
                    }
                }
            }
        }.onFailure {
            FileManagerLog.debugWithTag(TAG, "recyclePaths execution failed")
            failedCount++
        }
        // Also called when no internal path was seen, in which case database is still null.
        RecycleDbOperations.commitRecycleOperation(database, RecycleStore.RecycleUri.getInternalFileUri())

        return if (failedCount > 0) {
            OperationResult(false, OperateResult.operateFailure())
        } else {
            OperationResult(true, OperateResult.ok())
        }
    }
}
