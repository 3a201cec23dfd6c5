/*
 * Reads image rows from MediaStore for the gallery: the album list, per-album item counts, one
 * album's full contents, and pages of an album or of all images. Every large read goes through
 * batchQuery, which splits it into LIMIT/OFFSET pages and merges the cursors it gets back. Album
 * paths are first normalized with pathPattern or cameraPattern, so Cshot/N/ subfolders fold into
 * their parent album. For such albums, IDs from MediaStoreCompat's document lists are added
 * through an "OR _ID IN (...)" clause. Each selection that bindings go into ends with
 * MediaStoreCompat.appendCommonSelection.
 */
package app.gallery

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MergeCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import app.compat.MediaStoreCompat
import app.compat.MediaStoreCompat.AlbumSortKey
import media.AlbumHolder
import media.AlbumPage
import media.MediaItem
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.FolderNoteConfig
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WhiteListConfig
import filter.FileTypeFilter
import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.io.FilenameUtils
import sort.SortPrefs

/**
 * 画廊页面的具体执行方法
 */
internal object GalleryAlbumQuery {
    /**
     * Columns for the per-folder query in getAlbumSets, which reads them by index: 0 bucket id, 1
     * cover path, 2 relative path, 3 bucket display name, 4 read as the image count, 5 and 6 MAX
     * aggregates that pair with the GROUP BY on relative path.
     */
    @JvmField
    val ALBUM_PROJECTION: Array<String> = arrayOf(
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.ImageColumns.ORIENTATION,
        maxOf(MediaStore.MediaColumns.DATE_MODIFIED),
        maxOf(MediaStore.Images.ImageColumns.DATE_TAKEN)
    )

    /**
     * Column order is relied on by index in addItem and getLocalAlbum, so reordering or inserting
     * entries changes what those methods read.
     */
    @JvmField
    val IMAGE_PROJECTION: Array<String> = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.ORIENTATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DISPLAY_NAME
    )

    /**
     * Matches, case-insensitively and over the whole string, a relative path made of the album
     * root from MediaStoreCompat, one folder segment, and an optional Cshot/N/ suffix where N has
     * no leading zero. Group 1 is the root, group 2 the folder with its trailing slash, so group1
     * + group2 is the album path without the Cshot part. "Cshot/0/" does not match.
     */
    private val pathPattern: Pattern by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val builder = StringBuilder(100)
        builder.append("(?i)(").append(MediaStoreCompat.getMyAlbumPath()).append(")([^/]+/)(Cshot/[1-9][0-9]*/)?")
        Pattern.compile(builder.toString())
    }

    /**
     * Matches DCIM/Camera/ alone or followed by Cshot/N/, case-insensitively; any match is folded
     * into the single album "DCIM/Camera/".
     */
    private val cameraPattern: Pattern by lazy {
        Pattern.compile("(?i)(DCIM/Camera/)(Cshot/[1-9][0-9]*/)?")
    }

    /**
     * Clearing after closing leaves the list empty, which batchQuery relies on to reach its retry
     * branch after an error.
     */
    private fun closeAll(cursors: ArrayList<Cursor>) {
        if (cursors.isNotEmpty()) {
            for (cursor in cursors) {
                cursor.close()
            }
            cursors.clear()
        }
    }

    /**
     * Builds a MediaItem from the current row of a cursor using IMAGE_PROJECTION indices; the
     * caller must have positioned the cursor.
     */
    private fun addItem(cursor: Cursor, mediaItems: ArrayList<MediaItem>, isCShot: Boolean = false) {
        // When the album carries Cshot documents, the size comes from
        // MediaStoreCompat.getFileSizeByPath on the relative path column; for other albums it is
        // 0.
        val size = if (isCShot) {
            MediaStoreCompat.getFileSizeByPath(cursor.getString(3))
        } else {
            0L
        }
        val mediaItem = MediaItem(
            cursor.getLong(2),  // dateTaken
            cursor.getString(1),  // beanPath
            size,  // beanSize
            cursor.getInt(4),  // orientation
            cursor.getInt(0),  // id
            cursor.getLong(5),  // size
            cursor.getLong(6),  // dateModified
            cursor.getString(7)  // displayName
        )
        mediaItems.add(mediaItem)
    }

    /**
     * Runs the query in pages of batchCount rows by writing "batchCount OFFSET offset" into
     * QUERY_ARG_SQL_LIMIT, and keeps reading while each page comes back full. For example, with
     * batchCount 60000 and 130000 matching rows, the pages hold 60000, 60000 and 10000 rows and a
     * MergeCursor over all three is returned. queryArgs is changed in place, so the limit key
     * stays in the caller's bundle.
     */
    fun batchQuery(
        uri: Uri,
        projection: Array<String>?,
        queryArgs: Bundle,
        cancellationSignal: CancellationSignal?,
        batchCount: Int
    ): Cursor? {
        // The loop continues only while flag is true and no error is recorded.
        var flag = true
        var offset = 0
        val cursors = ArrayList<Cursor>()
        val myAppContext = MyApplication.getAppContext()
        var isQueryError = false
        do {
            try {
                // When the total is an exact multiple of batchCount, one more query is made and
                // returns an empty page, which is still kept as a cursor.
                queryArgs.putString(
                    ContentResolver.QUERY_ARG_SQL_LIMIT,
                    batchCount.toString() + " OFFSET " + offset
                )
                val cursor = myAppContext.contentResolver.query(
                    uri,
                    projection,
                    queryArgs,
                    cancellationSignal
                )
                if (cursor != null) {
                    val count = cursor.count
                    cursors.add(cursor)
                    // A full page means more rows may follow, so offset moves ahead by one batch.
                    if (count == batchCount) {
                        offset += batchCount
                    } else {
                        // A page larger than batchCount means the provider ignored the limit, so
                        // the batches cannot be trusted and the run counts as failed.
                        if (count > batchCount) {
                            isQueryError = true
                        }
                        flag = false
                    }
                } else {
                    // A null cursor or an exception stops paging and marks an error.
                    isQueryError = true
                    flag = false
                }
            } catch (e: Exception) {
                LogUtils.debugWithTag("GalleryCompatR", "batchQuery has error:" + e.message)
                isQueryError = true
                flag = false
            }
        } while (flag && !isQueryError)
        // On any error, every page read so far is closed and dropped, so a partial merge is never
        // returned.
        if (isQueryError) {
            closeAll(cursors)
        }
        // The caller owns the returned cursor and must close it; closing a MergeCursor also closes
        // the page cursors inside it.
        if (cursors.size > 1) {
            return MergeCursor(cursors.toTypedArray<Cursor>())
        }
        if (cursors.size == 1) {
            return cursors[0]
        }
        // Fallback after an error: the limit key is removed and the query is repeated once without
        // paging. A failure here is not caught, so it reaches the caller's try block.
        if (isQueryError) {
            queryArgs.remove(ContentResolver.QUERY_ARG_SQL_LIMIT)
            return myAppContext.contentResolver.query(
                uri,
                projection,
                queryArgs,
                cancellationSignal
            )
        }
        closeAll(cursors)
        return null
    }

    /**
     * Counts the images in one album, adding the Cshot documents kept by MediaStoreCompat to the
     * MediaStore rows in the album's own folder. An empty or null path gives 0. If the query fails
     * or returns null, only the Cshot count is returned.
     */
    fun getAlbumItemCount(relativePath: String?): Int {
        if (relativePath.isNullOrEmpty()) {
            LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount relativePath is empty")
            return 0
        }
        LogUtils.debugWithTag("GalleryCompatR", "新增：getAlbumItemCount relativePath is $relativePath")
        val builder = StringBuilder(100)
        var s = relativePath
        var cshotItemCount = 0
        // For example, "DCIM/Camera/Cshot/12/" fails this match but matches cameraPattern below,
        // so it is counted as "DCIM/Camera/".
        val matcher = pathPattern.matcher(relativePath)
        when {
            matcher.matches() -> {
                val group1 = matcher.group(1) ?: return 0
                val group2 = matcher.group(2)
                // The Cshot suffix is dropped so the count covers the album folder itself.
                s = group1 + group2
                // Each document found under this album path adds one to the count.
                val strKey = MediaStoreCompat.getDocumentsByKey(s)
                cshotItemCount = strKey.size
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount relativePath1: $relativePath cshotItemCount:$cshotItemCount")
            }

            // Camera albums take their Cshot count from getDocumentFiles instead of a keyed
            // lookup.
            cameraPattern.matcher(relativePath).matches() -> {
                val strCshot = MediaStoreCompat.getDocumentFiles()
                cshotItemCount = strCshot.size
                s = "DCIM/Camera/"
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount relativePath2: $relativePath cShotItemCount:$cshotItemCount")
            }

            else -> {
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount relativePath3: $relativePath")
            }
        }
        // All three branches bind the normalized path s as the single argument of "relative_path
        // COLLATE NOCASE = ?", so the comparison ignores case.
        MediaStoreCompat.appendCommonSelection(builder)
        LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount selection: $builder")
        return try {
            val queryArgs = Bundle()
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, builder.toString())
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(s))
            val query = MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE
                ),
                queryArgs, null
            )
            // A row counts only when its extension is not excluded by FileTypeFilter and its size
            // is above zero, which matches the filter used in getLocalAlbum.
            if (query != null) {
                var fileCount = 0
                query.use { cursor ->
                    while (cursor.moveToNext()) {
                        val string = cursor.getString(1)
                        val suffix = FilenameUtils.getExtension(string)
                        val size = cursor.getLong(2)
                        if (!FileTypeFilter.isExcluded(suffix) && size > 0L) {
                            fileCount++
                        }
                    }
                }
                // For example, 3 Cshot documents plus 40 qualifying rows gives 43.
                val itemCount = cshotItemCount + fileCount
                LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount count:$itemCount cShotItemCount:$cshotItemCount fileCount:$fileCount")
                return itemCount
            }
            LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount cShotItemCount:$cshotItemCount")
            // A null cursor still returns the Cshot count rather than 0.
            cshotItemCount
        } catch (e: Exception) {
            LogUtils.errorWithTag("GalleryCompatR", "getAlbumItemCount query: $builder")
            LogUtils.debugWithTag("GalleryCompatR", "getAlbumItemCount cShotItemCount:$cshotItemCount")
            return cshotItemCount
        }
    }

    /**
     * Builds one FileInfo per album folder for the album list, ordered in three tiers. Albums
     * listed in WhiteListConfig come first, sorted by AlbumSortKey. Cshot albums follow, then all
     * other folders, each in the order the query first met them. Any failure returns an empty
     * list, since entries are moved into the list only after the loop.
     */
    fun getAlbumSets(): ArrayList<FileInfo> {
        val list: ArrayList<FileInfo> = arrayListOf()
        LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR start")
        return try {
            val queryArgs = Bundle()
            // getDateModifiedSelection may return null, in which case no selection key is set and
            // the query is not narrowed to latest-modified rows.
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                getDateModifiedSelection()
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_GROUP_BY,
                MediaStore.MediaColumns.RELATIVE_PATH
            )
            // Rows without a date taken fall back to date_modified in milliseconds, so both sort
            // on the same scale.
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                "COALESCE(datetaken, date_modified * 1000) DESC, date_modified DESC"
            )
            // A null result from batchQuery returns the empty list.
            val query = batchQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ALBUM_PROJECTION,
                queryArgs,
                null,
                60000
            ) ?: return list
            query.use { cursor ->
                val dateTakenMap = FolderNoteConfig.getInstance()
                val urlHashMap = WhiteListConfig.getInstance().urlHashMap
                val linkedHashMap = LinkedHashMap<Int, AlbumSortKey>()
                val linkedHashMap2 = LinkedHashMap<Int, FileInfo>()
                val linkedHashMap3 = LinkedHashMap<Int, FileInfo>()
                while (cursor.moveToNext()) {
                    val bucketId = cursor.getString(0)
                    val coverPath = cursor.getString(1)
                    val relativePath = cursor.getString(2)
                    val imageCount = cursor.getInt(4)
                    var dateModified = cursor.getLong(5)
                    // A zero modification time is replaced by the cover file's time from
                    // FileTimeUtil, turned from milliseconds to seconds; if that time is unknown
                    // it stays 0.
                    if (dateModified == 0L) {
                        LogUtils.debugWithTag("GalleryCompatR", "dateModified is 0")
                        dateModified = (FileTimeUtil.getFileTimeMillis(coverPath) ?: 0L) / 1000L
                    }
                    val dateTaken = cursor.getString(6)
                    val logBuilder = StringBuilder()
                    logBuilder.append("dateModified：").append(dateModified).append(" dateTaken：").append(dateTaken).append(" relativePath=").append(relativePath)
                    LogUtils.info("GalleryCompatR", logBuilder.toString())
                    if (relativePath.isNullOrEmpty()) {
                        LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR  empty relative path")
                    } else {
                        var bucketPath: String? = relativePath
                        var isCShot = false
                        // Cshot folders collapse to their parent album, and every Camera variant
                        // collapses to "DCIM/Camera/". Other paths are used as they are.
                        val pathMatcher = pathPattern.matcher(relativePath)
                        when {
                            pathMatcher.matches() -> {
                                val group1 = pathMatcher.group(1)
                                isCShot = true
                                bucketPath = if (group1 != null) group1 + pathMatcher.group(2) else null
                            }

                            cameraPattern.matcher(relativePath).matches() -> {
                                bucketPath = "DCIM/Camera/"
                            }
                        }
                        LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR: $bucketPath, coverPath: $coverPath")
                        // Rows with no usable path are skipped entirely, so they never become
                        // albums.
                        if (bucketPath.isNullOrEmpty()) {
                            LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR  empty relative path")
                        } else {
                            // The display name is chosen in order: a user note from
                            // FolderNoteConfig, then the root album string when the path is the
                            // bare separator, then the folder segment for Cshot albums, then the
                            // bucket display name, then the cover file's parent folder name.
                            var folderNote = dateTakenMap.getFolderNote(bucketPath)
                            if (folderNote.isNullOrEmpty()) {
                                when {
                                    File.separator == bucketPath -> {
                                        val myAppContext = MyApplication.getAppContext()
                                        folderNote = myAppContext.resources.getString(R.string.root_album_name)
                                    }

                                    // For a pathPattern match, group 2 is like "Trip/", which
                                    // becomes the name "Trip".
                                    isCShot -> {
                                        val string2 = pathMatcher.group(2)
                                        if (string2 != null && string2.endsWith(File.separator)) {
                                            folderNote = string2.substring(0, string2.length - 1)
                                        }
                                    }

                                    else -> {
                                        folderNote = cursor.getString(3)
                                        if (folderNote.isNullOrEmpty() && coverPath != null) {
                                            folderNote = File(coverPath).getParentFile()?.name
                                        }
                                    }
                                }
                            }

                            // The key is the hash of the lowercased path, so paths that differ
                            // only in case share one entry. Any two paths with equal hashes also
                            // merge.
                            val locale = Locale.getDefault()
                            val lowerCase = bucketPath.lowercase(locale)
                            val album = lowerCase.hashCode()
                            val u = urlHashMap[album]
                            // An album listed in WhiteListConfig goes only into the first tier,
                            // even when it is also a Cshot album. Only the first row for a key is
                            // kept, so several Cshot/N/ subfolders of one album yield a single
                            // entry built from the first row seen.
                            if (u != null) {
                                if (!linkedHashMap.containsKey(album)) {
                                    val fileInfo = FileInfo(
                                        coverPath,  // coverPath
                                        0,  // mimeType
                                        folderNote,  // name
                                        bucketPath,  // absolutePath
                                        bucketId,  // id
                                        imageCount,  // count
                                        dateModified  // dateModified
                                    )
                                    LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR order: " + u.order)
                                    linkedHashMap[album] = AlbumSortKey(fileInfo, u.order)
                                }
                            } else if (isCShot) {
                                if (!linkedHashMap2.containsKey(album)) {
                                    val fileInfo2 = FileInfo(
                                        coverPath,
                                        0,
                                        folderNote,
                                        bucketPath,
                                        bucketId,
                                        imageCount,
                                        dateModified
                                    )
                                    linkedHashMap2[album] = fileInfo2
                                }
                            } else if (!linkedHashMap3.containsKey(album)) {
                                val fileInfo3 = FileInfo(
                                    coverPath,
                                    0,
                                    folderNote,
                                    bucketPath,
                                    bucketId,
                                    imageCount,
                                    dateModified
                                )
                                linkedHashMap3[album] = fileInfo3
                            }
                        }
                    }
                }
                // Only the whitelisted tier is re-sorted, using AlbumSortKey's natural ordering;
                // the other two keep the query order.
                val arrayList = ArrayList(linkedHashMap.values)
                arrayList.sort()
                for (ak in arrayList) {
                    LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR order: " + ak.album.mimeType)
                    list.add(ak.album)
                }
                list.addAll(linkedHashMap2.values)
                list.addAll(linkedHashMap3.values)
                LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR end")
                list
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatR", "getAlbumSetCompatR error: $e")
            list
        }
    }

    /**
     * Returns one page window of an album, starting at backPageNo and holding up to backPageSize
     * pages of pageSize items. The page number is clamped to the last page, and the result carries
     * the total row count, or -1 when input is invalid or the query yields nothing.
     */
    fun getAllLocalAlbum(relativePath: String, backPageNo: Int, pageSize: Int, backPageSize: Int): AlbumPage {
        var pageNo = backPageNo
        val mutableList = ArrayList<MediaItem>()
        // Page numbers are 1-based; zero or negative values give an empty result with total -1.
        if (pageSize < 1 || pageNo < 1) {
            LogUtils.warnWithTag("GalleryCompatR", "getAllLocalAlbum -> pageSize: " + pageSize + " or pageNo: " + pageNo + " invalid")
            return AlbumPage(mutableList, pageNo, -1)
        }
        if (relativePath.isEmpty()) {
            LogUtils.warnWithTag("GalleryCompatR", "getAllLocalAlbum -> relativePath is invalid.")
            return AlbumPage(mutableList, pageNo, -1)
        }
        val appendSuccess: Boolean
        var imageFileCName = relativePath
        val builder = StringBuilder(100)
        var total_count = -1
        // Path normalization and the Cshot "OR _ID IN" clause follow the same rules as
        // getAlbumItemCount. appendSuccess records whether any Cshot IDs were added, and it
        // decides whether addItem looks up file sizes.
        val matcher = pathPattern.matcher(relativePath)
        when {
            matcher.matches() -> {
                val group1 = matcher.group(1) ?: return AlbumPage(mutableList, pageNo, -1)
                val group2 = matcher.group(2)
                imageFileCName = group1 + group2
                val formatBucketIds = MediaStoreCompat.formatBucketIds(MediaStoreCompat.getDocumentsByKey(imageFileCName))
                appendSuccess = if (formatBucketIds.isNotEmpty()) {
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?").append(" OR ").append(
                        MediaStore.Images.ImageColumns._ID
                    ).append(" IN (").append(formatBucketIds).append(")")
                    true
                } else {
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                    false
                }
            }

            cameraPattern.matcher(relativePath).matches() -> {
                val formatBucketIds = MediaStoreCompat.formatBucketIds(MediaStoreCompat.getDocumentFiles())
                val strBucketId = formatBucketIds.isEmpty()
                imageFileCName = "DCIM/Camera/"
                appendSuccess = if (strBucketId) {
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                    false
                } else {
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?").append(" OR ").append(
                        MediaStore.Images.ImageColumns._ID
                    ).append(" IN (").append(formatBucketIds).append(")")
                    true
                }
            }

            else -> {
                appendSuccess = false
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
            }
        }
        // Common conditions are appended after the OR clause, so how they combine with it depends
        // on the text appendCommonSelection adds.
        MediaStoreCompat.appendCommonSelection(builder)
        LogUtils.debugWithTag("GalleryCompatR", "getAllLocalAlbumCompatR : sql = $builder")
        try {
            val queryArgs = Bundle()
            // The offset key is set alongside the LIMIT text that batchQuery writes.
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, pageNo * pageSize)
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, builder.toString())
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(imageFileCName))
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_modified DESC")
            val query = batchQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                queryArgs,
                null,
                50000
            )
            // A null cursor leaves the list empty and the total at -1.
            if (query != null) {
                query.use { cursor ->
                    LogUtils.debugWithTag("GalleryCompatR", "getAllLocalAlbum, count = " + cursor.getCount())
                    total_count = cursor.count
                    // Ceiling division: 95 rows with pageSize 20 gives 5 pages.
                    val total_page_count = if (total_count % pageSize > 0) {
                        total_count / pageSize + 1
                    } else {
                        total_count / pageSize
                    }
                    // Asking for page 7 of those 5 pages returns page 5 instead, and the returned
                    // AlbumPage reports the clamped number.
                    if (pageNo > total_page_count) {
                        pageNo = total_page_count
                    }
                    // Page 5 of size 20 starts at row 80.
                    val fromIndex = (pageNo - 1) * pageSize
                    cursor.moveToPosition(fromIndex)
                    addItem(cursor, mutableList, appendSuccess)
                    // With backPageSize 2 and pageSize 20, up to 40 items are taken; starting at
                    // row 80 of 95, only 15 remain.
                    while (cursor.moveToNext() && mutableList.size < backPageSize * pageSize) {
                        addItem(cursor, mutableList, appendSuccess)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatR", "getAllLocalAlbum error: $e")
        }
        LogUtils.debugWithTag("GalleryCompatR", "getAllLocalAlbum total: $total_count")
        return AlbumPage(mutableList, pageNo, total_count)
    }

    /**
     * Reads the stored sort mode under the key "album" and turns it into an ORDER BY clause.
     */
    fun getAlbumSortOrder(): String {
        return sortOrderOf(SortPrefs.getRecordSortMode(MyApplication.getAppContext(), "album"))
    }

    /**
     * Builds a selection that keeps only rows whose date_modified equals the latest date_modified
     * of some folder, so getAlbumSets sees roughly one newest row per folder. Size, suffix and
     * common filters are appended as well. Returns null if the query yields no rows, returns null,
     * or throws.
     */
    private fun getDateModifiedSelection(): String? {
        return try {
            val queryArgs = Bundle()
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                "(_size > 0) AND (_display_name not like '%.psd')"
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_GROUP_BY,
                MediaStore.MediaColumns.RELATIVE_PATH
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                "date_modified DESC"
            )
            // One row per relative path holding that folder's MAX(date_modified), newest first.
            val query = MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(maxOf(MediaStore.MediaColumns.DATE_MODIFIED)),
                queryArgs,
                null
            )
            if (query != null) {
                query.use { cursor ->
                    val builder = StringBuilder(100)
                    var lastKey: String? = null
                    while (cursor.moveToNext()) {
                        val dateModified = cursor.getString(0)
                        // Because values are sorted, duplicates are adjacent, so skipping a value
                        // equal to the previous one removes all repeats. For example, folder
                        // maxima 1700, 1700 and 1650 become "1700,1650,".
                        if (builder.isEmpty() || lastKey != dateModified) {
                            builder.append(dateModified).append(",")
                            lastKey = dateModified
                        }
                    }
                    if (builder.isEmpty()) {
                        return@use null
                    }
                    // Drops the trailing comma before the list is wrapped into "date_modified IN
                    // (...)".
                    builder.deleteCharAt(builder.length - 1)
                    val prefix = builder.toString()
                    builder.setLength(0)
                    builder.append(MediaStore.MediaColumns.DATE_MODIFIED)
                        .append(" IN (")
                        .append(prefix)
                        .append(")")
                    // Size and suffix filters are added here too, so a folder's newest row can
                    // still be excluded later if it is empty or has an excluded suffix.
                    MediaStoreCompat.appendCommonSelection(builder)
                    MediaStoreCompat.appendSizeGreaterThanZero(builder)
                    MediaStoreCompat.appendExcludedSuffixes(builder)
                    LogUtils.debugWithTag("GalleryCompatR", "getDateModifiedSelection : sql = $builder")
                    builder.toString()
                }
            } else null
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatR", "getDateModifiedSelection query: $e")
            null
        }
    }

    /**
     * Loads every image of one album, named by "images_relative_path" in contentValues, into an
     * AlbumHolder built from a list and an id-keyed map that the loop fills. The cover path is
     * only logged. A missing path or a failed query returns the holder with whatever was added so
     * far.
     */
    fun getLocalAlbum(contentValues: ContentValues): AlbumHolder {
        val arrayList: MutableList<MediaItem> = ArrayList()
        val concurrentHashMap = HashMap<Int, MediaItem>()
        val ahi = AlbumHolder(arrayList, concurrentHashMap)
        val asString = contentValues.getAsString("images_relative_path")
        val asString2 = contentValues.getAsString("image_cover_path")
        if (asString.isNullOrEmpty()) {
            return ahi
        }
        LogUtils.debugWithTag("GalleryCompatR", "getLocalAlbum relativePath " + asString + " coverPath " + asString2)
        // Same normalization as the other album queries. Here isAppendSuccess also becomes false
        // when no Cshot IDs are found.
        val matcher = pathPattern.matcher(asString)
        val builder = StringBuilder(100)
        var isAppendSuccess: Boolean
        var imageFileCName: String?
        when {
            matcher.matches() -> {
                val group = matcher.group(1) ?: return ahi
                isAppendSuccess = true
                imageFileCName = group + matcher.group(2)
                val formatBucketIds = MediaStoreCompat.formatBucketIds(MediaStoreCompat.getDocumentsByKey(imageFileCName))
                if (formatBucketIds.isNotEmpty()) {
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                        .append(" OR ").append(MediaStore.Images.ImageColumns._ID).append(" IN (")
                        .append(formatBucketIds).append(")")
                } else {
                    isAppendSuccess = false
                    builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                }
            }

            cameraPattern.matcher(asString).matches() -> {
                isAppendSuccess = true
                imageFileCName = "DCIM/Camera/"
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
                val formatBucketIds = MediaStoreCompat.formatBucketIds(MediaStoreCompat.getDocumentFiles())
                if (formatBucketIds.isNotEmpty()) {
                    builder.append(" OR ").append(MediaStore.Images.ImageColumns._ID)
                        .append(" IN (").append(formatBucketIds).append(")")
                } else {
                    isAppendSuccess = false
                }
            }

            else -> {
                isAppendSuccess = false
                imageFileCName = asString
                builder.append("relative_path").append(" COLLATE NOCASE ").append(" = ?")
            }
        }
        // The order comes from the stored album sort mode, see sortOrderOf.
        val sortOrder = getAlbumSortOrder()
        MediaStoreCompat.appendCommonSelection(builder)
        LogUtils.debugWithTag("GalleryCompatR", "getLocalAlbumCompatR : sql = $builder")
        try {
            val queryArgs = Bundle()
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                builder.toString()
            )
            queryArgs.putStringArray(
                ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arrayOf(imageFileCName)
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                sortOrder
            )
            val query = batchQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                queryArgs,
                null,
                50000
            )
            if (query != null) {
                query.use { cursor ->
                    var fileSize = 0L
                    while (cursor.moveToNext()) {
                        val id = cursor.getInt(0)
                        val beanPath = cursor.getString(1)
                        val bucketId = cursor.getLong(2)
                        val relativePath = cursor.getString(3)
                        val orientation = cursor.getInt(4)
                        val size = cursor.getLong(5)
                        var dateModified = cursor.getLong(6)
                        val dateTaken: String = cursor.getString(7)
                        // When Cshot IDs are part of the query, every row's size is looked up by
                        // relative path; otherwise fileSize stays 0 for all rows.
                        if (isAppendSuccess) {
                            fileSize = MediaStoreCompat.getFileSizeByPath(relativePath)
                        }
                        // Same fallback as in getAlbumSets: a zero time is replaced by the file's
                        // time in seconds, or 0 if unknown.
                        if (dateModified == 0L) {
                            LogUtils.debugWithTag("GalleryCompatR", "dateModified is 0")
                            dateModified = (FileTimeUtil.getFileTimeMillis(beanPath) ?: 0L) / 1000L
                        }
                        val suffix = FilenameUtils.getExtension(beanPath)
                        // Rows with an excluded extension or a non-positive size are skipped after
                        // their fields are read.
                        if (!(!FileTypeFilter.isExcluded(suffix) && size > 0L)) continue
                        val mediaItem = MediaItem(
                            bucketId,
                            beanPath,
                            fileSize,
                            orientation,
                            id,
                            size,
                            dateModified,
                            dateTaken
                        )
                        arrayList.add(mediaItem)
                        // A repeated id replaces the earlier map entry, while the list keeps both
                        // items.
                        concurrentHashMap[id] = mediaItem
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag("GalleryCompatR", "getLocalAlbum error: $e")
        }
        LogUtils.debugWithTag("GalleryCompatR", "getLocalAlbum size:" + arrayList.size)
        return ahi
    }

    /**
     * Wraps a column name in an SQL MAX aggregate for use in projections.
     */
    private fun maxOf(column: String): String {
        return "MAX($column)"
    }

    /**
     * Maps stored sort modes to ORDER BY text: 0 sorts by display name, 9 by modification date, 20
     * by date taken. Any other mode falls back to modification date.
     */
    private fun sortOrderOf(sortMode: Int): String {
        return when (sortMode) {
            0 -> "_display_name DESC"
            9 -> "date_modified DESC"
            20 -> "datetaken DESC"
            else -> "date_modified DESC"
        }
    }

    /**
     * 分页查询全部图片
     */
    fun getImageFiles(pageNo: Int, pageSize: Int, sortOrder: String?): AlbumPage {
        var total_page_index = pageNo
        val arrayList = ArrayList<MediaItem>()
        var total_count = -1
        if (pageSize < 1 || total_page_index < 1) {
            return AlbumPage(arrayList, total_page_index, -1)
        }
        val builder = StringBuilder(100)
        MediaStoreCompat.appendCommonSelection(builder)
        LogUtils.debugWithTag("GalleryCompatR", "getAllLocalAlbumCompatR : sql = $builder")
        try {
            val queryArgs = Bundle()
            // The offset key is only set when a sort order is given. A null sortOrder is still
            // written under the sort key.
            if (sortOrder != null) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, total_page_index * pageSize)
            }
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, builder.toString())
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            val query = batchQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                queryArgs,
                null,
                50000
            )
            if (query != null) {
                query.use { cursor ->
                    total_count = cursor.count
                    // This uses the same ceiling division and clamping as getAllLocalAlbum, but
                    // returns at most pageSize items.
                    val total_page_count = if (total_count % pageSize > 0) {
                        total_count / pageSize + 1
                    } else {
                        total_count / pageSize
                    }
                    if (total_page_index > total_page_count) {
                        total_page_index = total_page_count
                    }
                    LogUtils.debugWithTag("GalleryCompatR", "getImageItems -> total = $total_count")
                    // Page numbers are 1-based, so page 1 starts at row 0.
                    cursor.moveToPosition((total_page_index - 1) * pageSize)
                    addItem(cursor, arrayList)
                    while (cursor.moveToNext() && arrayList.size < pageSize) {
                        addItem(cursor, arrayList)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag("GalleryCompatR", "getImageFiles -> error: $e")
        }
        return AlbumPage(arrayList, total_page_index, total_count)
    }
}
