package recycle.bin

import android.content.ContentValues
import android.net.Uri
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import java.io.File

/**
 * Moves files into the recycle bin and back. The storage-specific part (which paths are internal,
 * the record of a recycled file, restoring) is left to the subclass; getInstance gives the one in use.
 * Status codes: 0 moved, -1 failed, -2 not enough space where the file goes.
 */
abstract class RecycleBinManager {
    companion object {
        private const val TAG = "RecycleBinManager"

        private val manager: RecycleBinManager by lazy { LegacyDataRetriever() }

        @JvmStatic
        fun getInstance(): RecycleBinManager = manager

        /** The path is one of the recycle bin roots (internal or on the external volume). */
        @JvmStatic
        fun isRecycleRoot(path: String?): Boolean {
            if (path.isNullOrEmpty()) return false
            val file = File(path)
            return RecycleStore.getRootPaths().any { File(it) == file }
        }

        /** The path lies inside a recycle bin root. */
        @JvmStatic
        fun isRecycleDirectory(path: String?): Boolean {
            if (path.isNullOrEmpty()) return false
            return RecycleStore.getRootPaths().any { path.startsWith(it + File.separator, true) }
        }
    }

    abstract fun isInternalUri(uri: Uri?): Boolean

    abstract fun isInternalPath(originPath: String?): Boolean

    /** The record of a file about to be recycled, or null if it can't be made. */
    abstract fun extractContentValues(path: String): ContentValues?

    abstract fun extractContentValuesFromUri(uri: Uri): ContentValues?

    abstract fun moveToRecycleBin(originPath: String, recyclePath: String): Int

    abstract fun restoreToOriginPath(values: ContentValues): Int

    abstract fun deleteQuietly(originPath: String): Boolean

    /** Makes sure the internal recycle bin folder exists. */
    fun ensureRecycleDirectory(): Boolean {
        val root = RecycleStore.ensureRecycleRootPath() ?: return false
        return File(root).isDirectory
    }

    /**
     * Recycles a file of another volume: it goes into that volume's recycle folder, with no record.
     */
    fun moveToRecycleBin(originPath: String): Boolean {
        val recycleDir = RecycleStore.getExternalRecyclePath() ?: return false
        val origin = File(originPath)
        if (!origin.exists()) return false
        val target = RecycleStore.getUniqueRecyclePath(recycleDir, origin.name, origin.isDirectory)
        return moveFile(origin, File(target), false) == 0
    }

    fun moveFile(sourcePath: String, targetPath: String): Int {
        return moveFile(File(sourcePath), File(targetPath), false)
    }

    /**
     * Moves source to target, by rename or else by copy and delete (another volume). An existing
     * target is never overwritten.
     */
    protected fun moveFile(source: File, target: File, isRestore: Boolean): Int {
        if (!source.exists()) {
            FileManagerLog.warnWithTag(TAG, "moveFile source not exist, restore=$isRestore")
            return -1
        }
        if (target.exists()) {
            FileManagerLog.warnWithTag(TAG, "moveFile target exists, restore=$isRestore")
            return -1
        }
        val targetDir = target.parentFile ?: return -1
        if (!targetDir.exists() && !targetDir.mkdirs()) return -1
        if (source.renameTo(target)) {
            return 0
        }
        // Another volume: the file is copied, so it must fit there.
        if (targetDir.usableSpace < source.walkTopDown().filter { it.isFile }.sumOf { it.length() }) {
            FileManagerLog.warnWithTag(TAG, "moveFile not enough space, restore=$isRestore")
            return -2
        }
        return try {
            if (!source.copyRecursively(target, false)) {
                target.deleteRecursively()
                -1
            } else if (!source.deleteRecursively()) {
                FileManagerLog.warnWithTag(TAG, "moveFile source not fully deleted, restore=$isRestore")
                -1
            } else {
                0
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "moveFile copy failed: $e")
            target.deleteRecursively()
            -1
        }
    }

    protected fun deleteFile(path: String): Boolean {
        val file = File(path)
        return !file.exists() || file.deleteRecursively()
    }
}
