package opentime

import android.os.Bundle
import filetime.db.FileTimeDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every stored open-time record as a Bundle: the paths under "file_path" and, at the same index,
 * their open times under "file_open_time"; null when the table can't be read.
 */
object AllFileQuery {
    suspend fun queryAllFile(): Bundle? = withContext(Dispatchers.IO) {
        val records = FileTimeDataHelper.getAllDocuments() ?: return@withContext null
        Bundle().apply {
            putStringArray("file_path", records.map { it.filePath ?: "" }.toTypedArray())
            putLongArray("file_open_time", records.map { it.selroNor }.toLongArray())
        }
    }
}
