package com.oplus.fileservice

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's media store for the main program's tests: one files table (the columns the
 * program's queries name) in an in-memory database, answering with real SQL. As on a device, the
 * images, audio and video uris hold just their own kind, and a uri ending in an id just that row.
 */
class MediaStoreFiles : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, " +
            "date_modified INTEGER, date_added INTEGER, datetaken INTEGER, mime_type TEXT, format INTEGER, media_type INTEGER, " +
            "bucket_id INTEGER, bucket_display_name TEXT, orientation INTEGER, duration INTEGER, relative_path TEXT, " +
            "volume_name TEXT, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)")
        return true
    }

    private fun where(uri: Uri, selection: String?): String? {
        val kind = listOf("images" to 1, "audio" to 2, "video" to 3).firstOrNull { uri.pathSegments.contains(it.first) }?.second
        return listOfNotNull(kind?.let { "media_type = $it" }, uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" },
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        db.query("files", projection, where(uri, selection), args, null, null, order)

    /** The query with arguments, as the device's: its GROUP BY (the album sets group by folder) applies too. */
    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancel: CancellationSignal?): Cursor =
        db.query("files", projection, where(uri, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
            queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
            null, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER))

    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert("files", null, values).toString())
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete("files", where(uri, selection), args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update("files", values, where(uri, selection), args)

    /** Scans a file the test made, as the device's media scanner would (all but pictures, audio and video as documents); returns its id. */
    fun scan(file: File, mimeType: String): Long = db.insert("files", null, ContentValues().apply {
        put("_data", file.absolutePath)
        put("_display_name", file.name)
        put("title", file.nameWithoutExtension)
        put("_size", file.length())
        put("date_modified", file.lastModified() / 1000)
        put("date_added", file.lastModified() / 1000)
        put("datetaken", file.lastModified())
        put("mime_type", mimeType)
        put("media_type", when (mimeType.substringBefore('/')) { "image" -> 1; "audio" -> 2; "video" -> 3; else -> 6 })
        put("bucket_id", file.parent!!.lowercase().hashCode())
        put("bucket_display_name", file.parentFile!!.name)
        put("relative_path", file.parentFile!!.name + "/")
        put("volume_name", "external_primary")
        put("format", 12288)
    })

    companion object {
        fun install(): MediaStoreFiles = Robolectric.setupContentProvider(MediaStoreFiles::class.java, MediaStore.AUTHORITY)
    }
}
