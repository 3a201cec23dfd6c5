package app.database.provider

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/** One table behind the file manager's provider: the provider hands each call for its uri to it. */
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
