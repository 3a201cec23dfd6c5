package recycledb

import android.content.ContentValues
import android.provider.MediaStore
import com.velvatra.common.RecycleStore
import java.io.File
import java.util.Locale

/**
 * Checks and completes a recycle record before it is inserted.
 */
object RecycleValidator {

    /** A record names where the file was and where it lies in the recycle bin. */
    @JvmStatic
    fun isValid(values: ContentValues): Boolean {
        return !values.getAsString("recycle_path").isNullOrEmpty() &&
            !values.getAsString("origin_path").isNullOrEmpty()
    }

    /** Stores the recycle path in its absolute form, without a trailing separator. */
    @JvmStatic
    fun normalizeRecyclePath(values: ContentValues, recyclePath: String) {
        values.put("recycle_path", File(recyclePath).absolutePath)
    }

    /**
     * Fills what the caller left out: name, folder, volume, dates, size, bucket and parent row,
     * taken from the recycled file on disk and its original path.
     */
    @JvmStatic
    fun ensureDatabaseRecord(helper: InternalOpenHelper, values: ContentValues, recyclePath: String) {
        val recycleFile = File(values.getAsString("recycle_path") ?: recyclePath)
        val originFile = File(values.getAsString("origin_path"))
        if (values.getAsString("_display_name").isNullOrEmpty()) {
            values.put("_display_name", originFile.name)
        }
        if (values.getAsString("relative_path").isNullOrEmpty()) {
            originFile.parent?.let { values.put("relative_path", it + File.separator) }
        }
        if (values.getAsString("volume_name").isNullOrEmpty()) {
            values.put("volume_name", MediaStore.VOLUME_INTERNAL)
        }
        if (values.getAsLong("date_modified") == null) {
            values.put("date_modified", recycleFile.lastModified() / 1000)
        }
        if (values.getAsLong("_size") == null && recycleFile.isFile) {
            values.put("_size", recycleFile.length())
        }
        if (values.getAsInteger("recycle_bucket_id") == null) {
            File(recycleFile.path.lowercase(Locale.ROOT)).parent?.let {
                values.put("recycle_bucket_id", it.hashCode())
            }
        }
        values.put("recycle_parent", helper.computeRecycleParent(values, recycleFile.path))
    }
    /**
     * The record of a file about to go into the internal recycle bin: where it is, where it will
     * lie (a free name in the recycle root) and what the list shows of it.
     */
    @JvmStatic
    fun buildContentValues(originPath: String, modifiedTime: Long): ContentValues? {
        val root = RecycleStore.ensureRecycleRootPath() ?: return null
        val originFile = File(originPath)
        val values = ContentValues()
        values.put("origin_path", originPath)
        values.put("recycle_path", RecycleStore.getUniqueRecyclePath(root, originFile.name, originFile.isDirectory))
        values.put("_display_name", originFile.name)
        originFile.parent?.let { values.put("relative_path", it + File.separator) }
        values.put("date_modified", modifiedTime / 1000)
        if (originFile.isFile) {
            values.put("_size", originFile.length())
        }
        values.put("volume_name", MediaStore.VOLUME_INTERNAL)
        values.put("recycle_date", System.currentTimeMillis())
        return values
    }
}
