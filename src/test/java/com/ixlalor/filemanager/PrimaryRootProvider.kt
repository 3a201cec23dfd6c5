package com.ixlalor.filemanager

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract.Root
import java.io.File

/**
 * The storage roots provider of the device: one primary root, the external storage directory, and
 * a root for each volume in [volumes] (its title and folder), as a card or USB drive plugged in.
 */
class PrimaryRootProvider : ContentProvider() {
    companion object {
        val volumes = LinkedHashMap<String, File>()
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE,
            Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_CAPACITY_BYTES, "path")).apply {
            addRow(arrayOf<Any?>("primary", "primary:", "Internal storage", 1L shl 30, 1L shl 32, null))
            volumes.forEach { (title, dir) -> addRow(arrayOf<Any?>(title, "$title:", title, 1L shl 30, 1L shl 32, dir.path)) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
