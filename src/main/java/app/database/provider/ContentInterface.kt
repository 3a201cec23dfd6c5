package app.database.provider

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * One table that FileManagerProvider answers for: the provider looks up the implementation for a
 * uri and hands each call on to it.
 */
interface ContentInterface {
    fun getType(uri: Uri): String?

    fun insert(uri: Uri, values: ContentValues?): Uri?

    fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor?

    fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int

    fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int

    fun bulkInsert(uri: Uri, contentValues: Array<ContentValues>): Int
}
