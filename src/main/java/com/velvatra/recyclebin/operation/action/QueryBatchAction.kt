/*
 * Collects recycle-bin rows in batches: each flush turns the keys buffered by BaseBuffer into one
 * content-provider query and copies every returned row with a non-empty origin path into
 * valuesById. The map is only ever added to, so results from several flushes accumulate and a
 * repeated key keeps the last row seen. Each flush ends by resetting the buffer and clearing the
 * placeholder text, whether the query succeeded or threw.
 */
package com.velvatra.recyclebin.operation.action

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import buffer.BaseBuffer
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog

class QueryBatchAction(
    private val mUri: Uri = RecycleStore.RecycleUri.getInternalFileUri(),
    private val column: String,
    batchsize: Int = BATCH_SIZE,
) :
    BaseBuffer<String?>(batchSize = batchsize) {

        companion object {
        private val TAG = "QueryBatchAction"
        /**
         * Column order must match the index constants below, since flush reads the cursor by
         * position.
         */
        val PROJECTION = listOf(
            "_id", "origin_path", "recycle_path", "recycle_date"
        ).toTypedArray()

            const val MAX_BATCH_SIZE = 3000

            private const val BATCH_SIZE = 50
        private const val ID_INDEX = 0
        private const val ORIGIN_PATH_INDEX = 1
        private const val RECYCLE_PATH_INDEX = 2
        private const val RECYCLE_DATE_INDEX = 3

            fun getMaxBatchSize(): Int {
                return MAX_BATCH_SIZE
            }
        }

    /**
     * Chooses the map key: the id when querying by "_id", and the recycle path for any other
     * column, so querying by "origin_path" still keys results by recycle path.
     */
    private val keyColumn: Int = when (column) {
        "_id" -> ID_INDEX
        "recycle_path" -> RECYCLE_PATH_INDEX
        else -> RECYCLE_PATH_INDEX
    }
    val resolver: ContentResolver by lazy {
        MyApplication.getContext().contentResolver
    }
    val valuesById: HashMap<String, ContentValues> = HashMap()

    init {
        reset(0)
    }

    override fun flush() {
        try {
            // Selection args are null, so the keys must already be in the placeholders() text; no
            // sort order is given.
            resolver.query(mUri, PROJECTION, "$column IN (${placeholders()})",
                null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val originPath: String? = cursor.getString(ORIGIN_PATH_INDEX)
                    // Rows with a null or empty origin path are skipped and never reach the map.
                    if (!originPath.isNullOrEmpty()) {
                        val id: String = cursor.getString(ID_INDEX)
                        val recyclePath: String = cursor.getString(RECYCLE_PATH_INDEX)
                        val recycleDate = cursor.getLong(RECYCLE_DATE_INDEX)
                        val record = ContentValues().apply {
                            put("_id", id)
                            put("origin_path", originPath)
                            put("recycle_path", recyclePath)
                            put("recycle_date", recycleDate)
                        }
                        valuesById[if (keyColumn == ID_INDEX) id else recyclePath] = record
                    }
                }
            }
        } catch (e: Exception) {
            // A failing query is only logged; rows copied before the failure stay in valuesById.
            FileManagerLog.warnWithTag(TAG, "flush error: $e")

        } finally {
            reset(0)
            placeholders().clear()
        }
    }
}
