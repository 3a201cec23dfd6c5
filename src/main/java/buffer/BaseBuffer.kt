package buffer

import android.database.DatabaseUtils

/**
 * Collects values for one "column IN (...)" query: each added value is appended, escaped as an SQL
 * string literal, to placeholders(); flush runs once batchSize values are held.
 */
abstract class BaseBuffer<T>(val batchSize: Int) {
    private val placeholders = StringBuilder()
    private var count = 0

    fun add(item: T) {
        if (item == null) return
        if (placeholders.isNotEmpty()) placeholders.append(",")
        DatabaseUtils.appendEscapedSQLString(placeholders, item.toString())
        if (++count >= batchSize) flush()
    }

    fun reset(size: Int) {
        count = size
    }

    fun placeholders(): StringBuilder = placeholders

    abstract fun flush()
}
