package opentime

import filetime.db.FileTimeDataHelper

/** Clears the open-time records (table file_open_time); they are seeded again by the next load of all files. */
object AbstractDecompressor {
    @JvmStatic
    fun clearAll() {
        FileTimeDataHelper.getDatabase().openHelper.writableDatabase.delete("file_open_time", null, null)
    }
}
