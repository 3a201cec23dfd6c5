/*
 * Moves files into a folder for the file service. transferFiles sends each File entry to a target
 * of the same name under targetDir through transferFile, and returns 0 only if every move returned
 * 0. removeIds only logs.
 */
package holder

import android.content.Context
import com.velvatra.common.utils.FileManagerLog
import file.transfer.FileTransferHandler
import java.io.File
import java.io.IOException
import java.util.HashSet

/**
 * The file service's move handler (AutoDIForFileService binds it): moves files into a folder and
 * answers 0 when every file moved, -1 otherwise.
 */
object TransferHandlerHolder : FileTransferHandler {
    private const val TAG = "TransferHandlerHolder"

    override fun removeIds(resultCode: Int, files: Collection<*>?) {
        FileManagerLog.debugWithTag(TAG, "handleResult $resultCode ${files?.size}")
    }

    override fun transferFiles(context: Context, files: List<*>, targetDir: File): Int {
        var result = 0
        // Entries that are not Files are skipped; an empty list gives 0.
        files.filterIsInstance<File>().forEach {
            if (transferFile(context, it, File(targetDir, it.name)) != 0) result = -1
        }
        return result
    }

    override fun transferFile(context: Context, sourceFile: File, targetFile: File): Int {
        // An existing target is never overwritten.
        if (targetFile.exists()) return -1
        if (sourceFile.renameTo(targetFile)) return 0
        // If renaming fails, a plain file is copied and then its source deleted; folders give -1.
        return try {
            if (sourceFile.isFile && sourceFile.copyTo(targetFile).exists() && sourceFile.delete()) 0 else -1
        } catch (e: IOException) {
            -1
        }
    }
}
