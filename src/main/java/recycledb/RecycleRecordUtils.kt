package recycledb

import android.content.ContentValues
import java.io.File

/**
 * The values of a recycle record: what an outside caller's record carries, and its defaults.
 */
object RecycleRecordUtils {
    private const val KEY_CALL_FROM_EXTERIOR = "_exported_param_is_call_from_exterior"

    /** Marks a record handed in through the exported provider as coming from another app. */
    @JvmStatic
    fun prepareValues(values: ContentValues?) {
        values?.put(KEY_CALL_FROM_EXTERIOR, true)
    }

    @JvmStatic
    fun isValidValues(values: ContentValues?): Boolean {
        return values != null && RecycleValidator.isValid(values)
    }

    /** Only a file has a mime type; a folder's record keeps none. */
    @JvmStatic
    fun needsMimeType(values: ContentValues, recyclePath: String): Boolean {
        return !values.containsKey("mime_type") && !File(recyclePath).isDirectory
    }

    /** The recycle date defaults to now; the marker of an outside call is no column and goes. */
    @JvmStatic
    fun applyDefaults(values: ContentValues) {
        values.remove(KEY_CALL_FROM_EXTERIOR)
        if (values.getAsLong("recycle_date") == null) {
            values.put("recycle_date", System.currentTimeMillis())
        }
    }
}
