/*
 * Answers every uri, whatever its path, from the one files table. Projection, selection and sort
 * order pass straight to SQLite, so the app's queries run as real SQL over the rows scan adds.
 */
package com.ixlalor.filemanager

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File

/**
 * The device's media store for the second program's tests: one files table (the columns the
 * program's queries name) in an in-memory database, answering every media uri with real SQL.
 */
class MediaStoreDouble : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so each provider a test sets up starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, " +
            "date_modified INTEGER, date_added INTEGER, mime_type TEXT, format INTEGER, media_type INTEGER, " +
            "bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER, duration INTEGER, width INTEGER, height INTEGER, " +
            "relative_path TEXT, volume_name TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        Uri.withAppendedPath(uri, db.insert("files", null, values).toString())

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        db.delete("files", selection, selectionArgs)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        db.update("files", values, selection, selectionArgs)

    /** Scans a file the test made, as the device's media scanner would. */
    fun scan(file: File, mimeType: String) {
        db.insert("files", null, ContentValues().apply {
            put("_data", file.absolutePath)
            put("_display_name", file.name)
            put("title", file.nameWithoutExtension)
            put("_size", file.length())
            // Dates are stored in seconds: a lastModified of 1 500 ms becomes 1.
            put("date_modified", file.lastModified() / 1000)
            put("date_added", file.lastModified() / 1000)
            put("mime_type", mimeType)
            // The bucket id is the hash of the parent path string, the number
            // ClassificationActivityTest expects as a picture group's bucket_id. Columns left out
            // here, such as media_type, stay NULL.
            put("bucket_id", file.parent.hashCode())
            put("bucket_display_name", file.parentFile!!.name)
        })
    }
}
