/*
 * Serves recycle-bin records from a single "files" table in an internal SQLite database through
 * the ContentProvider interface. URIs are matched against three patterns under an authority
 * supplied by RecycleStore. Insert, bulk insert, update and delete only reach the database when
 * the first path segment is "internal". Single inserts validate and normalize values and can also
 * move the original file into the recycle bin, while bulkInsert builds multi-row INSERT statements
 * in batches kept under a bound-variable cap. Update and delete turn the URI into a table and
 * where clause, and every path depends on onCreate having created the open helper.
 */
package com.velvatra.recyclebin.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.text.TextUtils

import recycledb.InternalOpenHelper
import recycledb.RecycleRecordUtils
import recycledb.RecycleValidator

import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog

import app.compat.MimeTypes

import recycle.bin.RecycleBinManager

import java.io.File
import java.util.Locale

class RecycleProvider : ContentProvider() {
    companion object {
        private const val INTERNAL_FILES = 1
        private const val INTERNAL_FILES_ID = 2
        private const val INTERNAL_RECYCLE_ROOT = 3
        private const val TAG = "RecycleProvider"
        /**
         * Number of bound values per bulk-inserted row; it matches the 13 columns in
         * createBulkInsertSql, the 13 placeholders per row group and the 13 entries addParams
         * appends.
         */
        private var ARGS_COUNT = 13
        /**
         * Cap on bound parameters per bulk statement; bulkInsert flushes a batch before the next
         * row would push the count past it.
         */
        private var SQLITE_MAX_VARIABLE_NUMBER =
            1000

        /**
         * Resolved on first use, so the matcher and notification URIs share one authority string.
         */
        private val RECYCLE_AUTHORITY by lazy {
            RecycleStore.buildAuthority()
        }
        /**
         * "*" matches any single segment (the volume name, e.g. "internal") and "#" only a numeric
         * id, giving .../internal/file, .../internal/file/5 and .../internal/recycleroot.
         */
        private val URI_MATCHER by lazy {
            UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI(RECYCLE_AUTHORITY, "*/file", INTERNAL_FILES)
                addURI(RECYCLE_AUTHORITY, "*/file/#", INTERNAL_FILES_ID)
                addURI(RECYCLE_AUTHORITY, "*/recycleroot", INTERNAL_RECYCLE_ROOT)
            }
        }

        /** The authority of this inner provider. */
        @JvmStatic
        internal fun getInternalUrl(): String = RECYCLE_AUTHORITY

        @JvmStatic
        internal fun ensureUriMatchForBulkInsert(uri: Uri): Boolean {
            // The literal 1 is INTERNAL_FILES, so bulk inserts accept only the collection URI,
            // never an id or recycleroot URI.
            return URI_MATCHER.match(uri) == 1
        }

        @JvmStatic
        internal fun ensureUriMatchForInsert(uri: Uri): Boolean {
            val match = URI_MATCHER.match(uri)
            // Single inserts may target the collection or the recycle root, but not a URI that
            // already carries a row id.
            return match == INTERNAL_FILES || match == INTERNAL_RECYCLE_ROOT
        }

        @JvmStatic
        internal fun getProviderType(uri: Uri): String? {
            // The recycleroot URI gets no MIME type and falls through to null like unmatched URIs.
            val type: String? = when (URI_MATCHER.match(uri)) {
                INTERNAL_FILES -> {
                    "vnd.android.cursor.dir/files"
                }
                INTERNAL_FILES_ID -> {
                    "vnd.android.cursor.item/file"
                }
                else -> {
                    null
                }
            }
            return type
        }

        /**
         * Builds the table and where clause for update and delete. For an id URI the segments are
         * (volume, "file", id), so index 2 is the id; e.g. .../internal/file/7 with selection
         * "x=?" gives "_id = 7 AND (x=?)", and with no selection just "_id = 7". A collection URI
         * without selection yields an empty where, so the operation is not narrowed by any
         * condition.
         */
        @JvmStatic
        private fun getTableAndWhere(uri: Uri, selection: String?): TableAndWhere? {
            var type: String
            val action = matchUriForModify(uri)
            val tableAndWhere = TableAndWhere()
            when (action) {
                INTERNAL_FILES -> {
                    tableAndWhere.table = "files"
                    // The collection URI adds no implicit condition; only the caller's selection,
                    // if any, is used.
                    type = ""
                }
                INTERNAL_FILES_ID -> {
                    tableAndWhere.table = "files"
                    type = "_id = " + uri.pathSegments[2]
                }
                else -> {
                    return null
                }
            }
            if (selection != null && selection.isNotEmpty()) {
                if (type.isNotEmpty()) {
                    tableAndWhere.where = type + " AND (" + selection + ")"
                } else {
                    tableAndWhere.where = selection
                }
            } else {
                tableAndWhere.where = type
            }
            return tableAndWhere
        }

        /**
         * Recycle-root URIs are excluded here, so update and delete on them get null from
         * getTableAndWhere and return 0.
         */
        @JvmStatic
        internal fun matchUriForModify(uri: Uri): Int? {
            val match = URI_MATCHER.match(uri)
            return if (match == INTERNAL_FILES || match == INTERNAL_FILES_ID) {
                match
            } else {
                null
            }
        }

        /**
         * All three patterns are queryable; the caller tells the recycle root apart by its code 3.
         */
        @JvmStatic
        internal fun matchUriForQuery(uri: Uri): Int? {
            val match = URI_MATCHER.match(uri)
            return if (match == INTERNAL_FILES) {
                match
            } else {
                if (match == INTERNAL_FILES_ID || match == INTERNAL_RECYCLE_ROOT) {
                    match
                } else {
                    null
                }
            }
        }
    }

    /**
     * Mutable holder filled step by step in getTableAndWhere; equality and hash use both fields.
     */
    internal class TableAndWhere(
        var table: String = "",
        var where: String = ""
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TableAndWhere) return false
            if (table != other.table) return false
            if (where != other.where) return false
            return true
        }

        override fun hashCode(): Int {
            var result = table.hashCode()
            result = 31 * result + where.hashCode()
            return result
        }

        override fun toString(): String {
            return "TableAndWhere(table=$table, where=$where)"
        }
    }

    /**
     * Row being bulk-inserted. The first seven fields are copied from values at construction, and
     * the remaining ones stay null until checkDataType derives them. Equality and hash use only
     * values, so derived fields never affect them.
     */
    private class RecycleFile(
        val values: ContentValues
    ) {
        var volumeName: String? = values.getAsString("volume_name")

        var dateModified: Long? = values.getAsLong("date_modified")

        var displayName: String? = values.getAsString("_display_name")

        var recycleDate: Long? = values.getAsLong("recycle_date")

        var recyclePath: String? = values.getAsString("recycle_path")

        var originPath: String? = values.getAsString("origin_path")

        var relativePath: String? = values.getAsString("relative_path")

        /**
         * Left null when the caller supplied media_type, since checkDataType only derives it when
         * the key is absent; null is bound as SQL NULL.
         */
        var mediaType: Int? = null

        var size: Long? = null

        var drm: Int? = null

        var mimeType: String? = null

        var bucketId: Int? = null

        var recycleParent: Long? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is RecycleFile) {
                return false
            }
            return values == other.values
        }

        override fun hashCode(): Int {
            return values.hashCode()
        }

        override fun toString(): String {
            return "RecycleFile(values=$values)"
        }
    }

    /**
     * Created in onCreate; stays null when there is no context, after which database calls return
     * 0 or null.
     */
    private var internalOpenHelper: InternalOpenHelper? = null

    /**
     * Appends exactly ARGS_COUNT values in the same order as the column list in
     * createBulkInsertSql; reordering either breaks the column mapping.
     */
    private fun addParams(params: ArrayList<Any?>, file: RecycleFile): ArrayList<Any?> {
        params.add(file.volumeName)
        params.add(file.dateModified)
        params.add(file.displayName)
        params.add(file.recycleDate)
        params.add(file.recyclePath)
        params.add(file.originPath)
        params.add(file.relativePath)
        params.add(file.mediaType)
        params.add(file.size)
        params.add(file.drm)
        params.add(file.mimeType)
        params.add(file.bucketId)
        params.add(file.recycleParent)
        return params
    }

    /**
     * Returns 1 when the row may be inserted and 0 to reject it. It validates values and both
     * paths, then fills each derived field only when the caller did not provide that key. Size is
     * read from origin_path and left null when getFileSize reports -1. drm becomes 1 only for
     * directory-category paths, and mimeType is copied if given, else derived when needed and
     * non-empty.
     */
    private fun checkDataType(values: ContentValues, file: RecycleFile, databaseHelper: InternalOpenHelper): Int {
        if (!RecycleValidator.isValid(values)) {
            return 0
        }
        if (TextUtils.isEmpty(file.recyclePath)) {
            FileManagerLog.errorWithTag(TAG, "insertInternal recyclePath empty")
            return 0
        }
        if (TextUtils.isEmpty(file.originPath)) {
            FileManagerLog.errorWithTag(TAG, "insertInternal originPath empty")
            return 0
        }
        if (!values.containsKey("media_type")) {
            val isCallFromExterior = values.containsKey("_exported_param_is_call_from_exterior")
            file.mediaType = file.recyclePath?.let {
                RecycleStore.RecycleUri.getMediaType(it, isCallFromExterior)
            }
        }
        if (!values.containsKey("_size")) {
            RecycleStore.RecycleUri.getFileSize(values.getAsString("origin_path")).takeIf { it != -1L }?.let {
                file.size = it
            }
        }
        if (!values.containsKey("is_drm")) {
            file.recyclePath?.takeIf {
                RecycleStore.RecycleUri.isDirectoryCategory(it)
            }?.let {
                file.drm = 1
            }
        }
        if (values.containsKey("mime_type")) {
            file.mimeType = values.getAsString("mime_type")
        } else {
            file.recyclePath?.takeIf {
                RecycleRecordUtils.needsMimeType(values, it)
            }?.let { recyclePath ->
                MimeTypes.getMimeType(recyclePath).takeIf { it.isNotEmpty() }?.let { mimeType ->
                    file.mimeType = mimeType
                }
            }
        }
        // The parent is lowercased so bucket ids ignore case; e.g. "/a/B/x.jpg" hashes "/a/b". A
        // path with no parent leaves bucketId null.
        val parent = File(file.recyclePath?.lowercase(Locale.ROOT) ?: "").parent
        if (parent != null) {
            file.bucketId = parent.hashCode()
        }
        file.recycleParent = file.recyclePath?.let {
            databaseHelper.computeRecycleParent(values, it)
        }
        return 1
    }

    /**
     * Returns a fresh builder each call because submitData and the row loop append to separate
     * builders; only the VALUES groups change per batch.
     */
    private fun createBulkInsertSql(): StringBuilder {
        val sqlBuilder = StringBuilder()
        sqlBuilder.append("INSERT INTO `files` (`volume_name`,`date_modified`,`_display_name`,`recycle_date`,`recycle_path`,`origin_path`,`relative_path`,`media_type`,`_size`,`is_drm`,`mime_type`,`recycle_bucket_id`,`recycle_parent`) VALUES ")
        return sqlBuilder
    }

    /**
     * Only the "internal" collection URI is accepted. Entries whose recycle_path is empty or
     * missing on disk are skipped and not counted. One rejected entry returns 0 at once, while
     * rows from batches already submitted stay in the table. Any exception returns -1.
     */
    override fun bulkInsert(uri: Uri, contentValues: Array<out ContentValues>): Int {
        if (!ensureUriMatchForBulkInsert(uri)) {
            FileManagerLog.errorWithTag(TAG, "bulkInsert invalid Uri parameter")
            return 0
        }

        val openHelper = getDatabaseForUri(uri)
        if (openHelper == null) {
            FileManagerLog.errorWithTag(TAG, "bulkInsert invalid Uri parameter")
            return 0
        }

        val paramList = ArrayList<Any?>()
        var insertedCount = 0
        val sqLiteDatabase = openHelper.writableDatabase

        val bulkInsertSql = createBulkInsertSql()
        val buildStringHelper = StringBuilder()

        runCatching {
            for (i in 0 until contentValues.size) {
                val values = contentValues[i]
                if (i < 0) {
                    return 0
                }

                val recyclerFile = RecycleFile(values)
                if (recyclerFile.recyclePath.isNullOrEmpty() || File(recyclerFile.recyclePath).exists().not()) {
                    continue
                }

                if (0 == checkDataType(values, recyclerFile, openHelper)) {
                    return 0
                }

                addParams(paramList, recyclerFile)
                insertedCount++
                buildStringHelper.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                // Worked number: after 76 rows paramList holds 988 values, and 988 + 13 > 1000, so
                // the batch is flushed before a 77th row could exceed the cap.
                if (paramList.size + ARGS_COUNT > SQLITE_MAX_VARIABLE_NUMBER) {
                    submitData(sqLiteDatabase, bulkInsertSql, buildStringHelper, paramList)
                } else {
                    // A comma separates groups except after the last index; if later entries are
                    // skipped, the trailing comma left behind is removed by trimEnd in submitData.
                    if (i < contentValues.size - 1) {
                        buildStringHelper.append(",")
                    }
                }
            }

            // The prefix is never empty, so this in effect flushes the final partial batch
            // whenever rows remain.
            if (bulkInsertSql.isNullOrEmpty().not() && paramList.size > 0) {
                submitData(sqLiteDatabase, bulkInsertSql, buildStringHelper, paramList)
            }

            val volumeName = RecycleStore.RecycleUri.getVolumeNameFromUri(uri)
            val parse = Uri.parse("content://" + RECYCLE_AUTHORITY + "/" + volumeName)
            context?.contentResolver?.notifyChange(parse, null)
        }.onFailure {
            FileManagerLog.debugWithTag(TAG, "bulkInsert implement failed")
            if (sqLiteDatabase.inTransaction()) {
                sqLiteDatabase.endTransaction()
            }
            return -1
        }
        // Counts every row that passed validation, across all submitted batches.
        return insertedCount
    }

    /**
     * Runs one batch in its own transaction. It clears the placeholder builder and the parameter
     * list so the caller's next batch starts empty. If execSQL throws, nothing is cleared and the
     * open transaction is ended by bulkInsert's failure handler.
     */
    private fun submitData(
        sqLiteDatabase: SQLiteDatabase,
        bulkInsertSql: StringBuilder,
        buildStringHelper: StringBuilder,
        paramList: ArrayList<Any?>
    ) {
        sqLiteDatabase.beginTransaction()
        sqLiteDatabase.execSQL(
            bulkInsertSql.lines().joinToString("").trim() + buildStringHelper.trimEnd(','),
            paramList.toTypedArray()
        )
        buildStringHelper.delete(0, buildStringHelper.length)
        paramList.clear()
        sqLiteDatabase.setTransactionSuccessful()
        sqLiteDatabase.endTransaction()
    }

    /**
     * Only notifies when rows were deleted and no transaction is open on this database, using the
     * same volume-level URI as bulkInsert.
     */
    private fun deleteInternal(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
        val databaseHelper = this.getDatabaseForUri(uri)
        if (databaseHelper == null) {
            FileManagerLog.errorWithTag(TAG, "deleteInternal getDatabaseHelper failed")
            return 0
        }
        val tableAndWhere = getTableAndWhere(uri, selection)
        if (tableAndWhere == null) {
            FileManagerLog.errorWithTag(TAG, "deleteInternal geTable failed")
            return 0
        } else {
            val sqLiteDatabase = databaseHelper.writableDatabase
            val delete = sqLiteDatabase.delete(tableAndWhere.table, tableAndWhere.where, selectionArgs)
            if (delete > 0 && sqLiteDatabase.inTransaction().not()) {
                val volumeName = RecycleStore.RecycleUri.getVolumeNameFromUri(uri)
                val parse = Uri.parse("content://" + RECYCLE_AUTHORITY + "/" + volumeName)
                this.context?.contentResolver?.notifyChange(parse, null)
            }
            return delete
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
        return deleteInternal(uri, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? {
        return getProviderType(uri)
    }

    /**
     * Routes only URIs whose first path segment is "internal" to the helper; any other volume gets
     * null, and callers give up.
     */
    private fun getDatabaseForUri(uri: Uri?): InternalOpenHelper? {
        return if (uri != null && uri.pathSegments.size >= 1 && "internal" == uri.pathSegments[0]) {
            internalOpenHelper
        } else {
            null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return insertInternal(uri, values)
    }

    /**
     * Checks run in order: URI pattern, non-null values, validator, non-empty recycle and origin
     * paths, then database. The path is normalized and a database record ensured before defaults
     * are applied and the row written. A row id of 0 or less counts as failure. On success the id
     * is appended, e.g. .../internal/file plus 12 gives .../internal/file/12.
     */
    private fun insertInternal(uri: Uri, values: ContentValues?): Uri? {
        if (!ensureUriMatchForInsert(uri)) {
            FileManagerLog.errorWithTag(TAG, "insertInternal invalid Uri parameter")
            return null
        }
        if (values == null) {
            return null
        }
        if (!RecycleValidator.isValid(values)) {
            return null
        }
        val recyclePath = values.getAsString("recycle_path")
        if (TextUtils.isEmpty(recyclePath)) {
            FileManagerLog.errorWithTag(TAG, "insertInternal recyclePath empty")
            return null
        }
        val originPath = values.getAsString("origin_path")
        if (TextUtils.isEmpty(originPath)) {
            FileManagerLog.errorWithTag(TAG, "insertInternal originPath empty")
            return null
        }
        val databaseForUri = getDatabaseForUri(uri)
        if (databaseForUri == null) {
            FileManagerLog.errorWithTag(TAG, "insertInternal getDatabaseHelper failed")
            return null
        }
        RecycleValidator.normalizeRecyclePath(values, recyclePath)
        RecycleValidator.ensureDatabaseRecord(databaseForUri, values, recyclePath)
        val sqLiteDatabase = databaseForUri.writableDatabase
        RecycleRecordUtils.applyDefaults(values)
        val rowId = sqLiteDatabase.insert("files", null, values)
        if (rowId <= 0) {
            FileManagerLog.warnWithTag(TAG, "insertInternal insert failed")
            return null
        }
        val insertUri = ContentUris.withAppendedId(uri, rowId)
        // With recycledata=true the original file is moved only after the row is written, so the
        // row exists whatever the move returns; the status code is logged at warning level either
        // way.
        if ("true" == uri.getQueryParameter("recycledata")) {
            val recycleBinManager = RecycleBinManager.getInstance()
            FileManagerLog.warnWithTag(TAG, "insertInternal moveToRecycleBin failed " + originPath + ", statusCode: " + recycleBinManager.moveToRecycleBin(originPath, recyclePath))
        }
        // Unlike bulkInsert and delete, this notifies on the caller's URI with flags 0.
        context?.contentResolver?.notifyChange(uri, null, 0)
        return insertUri
    }

    /**
     * Always reports success, even when no context is available and the helper stays null.
     */
    override fun onCreate(): Boolean {
        val context = this.context
        this.internalOpenHelper = if (context != null) InternalOpenHelper(context) else null
        return true
    }

    /**
     * Uses internalOpenHelper directly rather than getDatabaseForUri, so the volume segment is not
     * checked here. It returns null for unmatched URIs or when the helper is missing. Cursors
     * watch the caller's URI for changes.
     */
    override fun query(uri: Uri, projection: Array<out String?>?, selection: String?, selectionArgs: Array<out String?>?, sortOrder: String?): Cursor? {
        val matchQueryUri = matchUriForQuery(uri)
        if (matchQueryUri == null) {
            FileManagerLog.errorWithTag(TAG, "query invalid Uri parameter")
            return null
        } else {
            val openHelper = this.internalOpenHelper
            val sqLiteDatabase = openHelper?.readableDatabase
            // Code 3 is INTERNAL_RECYCLE_ROOT; the root selection from RecycleStore comes first
            // and the caller's selection is joined to it with AND.
            if (matchQueryUri == 3) {
                val sb = StringBuilder(50)
                val rootQuerySelection = RecycleStore.getRootQuerySelection()
                if (!rootQuerySelection.isNullOrEmpty()) {
                    sb.append(rootQuerySelection)
                }
                if (!selection.isNullOrEmpty()) {
                    sb.append(" AND ").append(selection)
                }
                val query = sqLiteDatabase?.query("files", projection, sb.toString(), selectionArgs, null, null, sortOrder)
                query?.setNotificationUri(this.context?.contentResolver, uri)
                return query
            } else {
                val query = sqLiteDatabase?.query("files", projection, selection, selectionArgs, null, null, sortOrder)
                query?.setNotificationUri(this.context?.contentResolver, uri)
                return query
            }
        }
    }

    /**
     * Null or empty values return 0 without opening the database. recycle_date is removed before
     * writing, so this path never changes it. Observers of the caller's URI are notified only when
     * rows changed outside a transaction.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String?>?): Int {
        return if (values != null && values.size() != 0) {
            val databaseForUri = getDatabaseForUri(uri)
            if (databaseForUri == null) {
                FileManagerLog.errorWithTag(TAG, "update getDatabaseHelper failed")
                return 0
            }
            val tableAndWhere = getTableAndWhere(uri, selection)
            if (tableAndWhere == null) {
                FileManagerLog.errorWithTag(TAG, "update geTable failed")
                return 0
            }
            values.remove("recycle_date")
            val sqLiteDatabase = databaseForUri.writableDatabase
            val update = sqLiteDatabase.update(tableAndWhere.table, values, tableAndWhere.where, selectionArgs)
            if (update > 0 && !sqLiteDatabase.inTransaction()) {
                this.context?.contentResolver?.notifyChange(uri, null)
            }
            update
        } else {
            0
        }
    }
}
