package com.velvatra.recyclebin.db

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

/**
 * A method another app may run through ExportedRecycleProvider.call(method, arg, extras).
 */
interface ExportedMethod {
    fun methodName(): String

    fun execute(provider: ContentProvider, arg: String?, extras: Bundle?): Bundle?
}

/** arg: the uri; extras: the record's values. Answers the new row's uri under "result". */
object ExportedMethodInsert : ExportedMethod {
    override fun methodName(): String = "insert"

    override fun execute(provider: ContentProvider, arg: String?, extras: Bundle?): Bundle? {
        if (arg.isNullOrEmpty() || extras == null) {
            return null
        }
        val uri = provider.insert(Uri.parse(arg), extras.toContentValues()) ?: return null
        return Bundle().apply { putParcelable("result", uri) }
    }
}

/** arg: the uri; extras: one Bundle of values a record. Answers the count under "result". */
object ExportedMethodBulkInsert : ExportedMethod {
    override fun methodName(): String = "bulkInsert"

    override fun execute(provider: ContentProvider, arg: String?, extras: Bundle?): Bundle? {
        if (arg.isNullOrEmpty() || extras == null) {
            return null
        }
        val records = extras.keySet().mapNotNull { extras.getBundle(it)?.toContentValues() }
        val count = provider.bulkInsert(Uri.parse(arg), records.toTypedArray())
        return Bundle().apply { putInt("result", count) }
    }
}

/** arg: the inner provider's method; hands the call on to the inner RecycleProvider. */
object ExportedMethodCall : ExportedMethod {
    override fun methodName(): String = "call"

    override fun execute(provider: ContentProvider, arg: String?, extras: Bundle?): Bundle? {
        if (arg.isNullOrEmpty()) {
            return null
        }
        val resolver = provider.context?.contentResolver ?: return null
        return resolver.call(RecycleProvider.getInternalUrl(), arg, null, extras)
    }
}

private fun Bundle.toContentValues(): ContentValues {
    val values = ContentValues()
    for (key in keySet()) {
        @Suppress("DEPRECATION")
        when (val value = get(key)) {
            null -> values.putNull(key)
            is String -> values.put(key, value)
            is Long -> values.put(key, value)
            is Int -> values.put(key, value)
            is Boolean -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            else -> values.put(key, value.toString())
        }
    }
    return values
}
