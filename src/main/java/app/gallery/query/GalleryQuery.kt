/*
 * Queries the MediaStore image table to build album listings, per-album image counts and paged
 * image lists. Every list query goes through batchQuery, which reads the table in fixed-size
 * slices through a "limit" URI parameter and joins them with a MergeCursor. If slicing fails,
 * batchQuery falls back to one unlimited query. Two case-insensitive path patterns fold burst
 * ("Cshot/N/") subfolders into their parent: paths under the album root collapse to the album
 * folder, and camera paths collapse to DCIM/Camera/. getAlbumItemCount and getLocalAlbum build the
 * same selection for a path, so a count and the album it describes agree on which rows belong.
 */
package app.gallery.query

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MergeCursor
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import app.compat.MediaStoreCompat
import app.gallery.GalleryAlbumQuery
import media.AlbumHolder
import media.AlbumPage
import media.MediaItem
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.FolderNoteConfig
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WhiteListConfig
import java.io.File
import java.util.regex.Pattern

/**
 * Holds no per-call state beyond the lazily compiled patterns and the column arrays. Each public
 * call opens and closes its own cursors.
 */
internal object GalleryQuery {
    // 查询列
    private val albumColumns = arrayOf(
        MediaStore.Images.Media.BUCKET_ID, MediaStore.MediaColumns.DATA,
        MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_TAKEN
    )
    /**
     * Column order is positional. readItem and getLocalAlbum read index 0 _ID, 1 DATA, 2
     * DATE_TAKEN, 3 "cshot_id", 4 ORIENTATION, 5 SIZE, 6 DATE_MODIFIED and 7 DISPLAY_NAME, so
     * reordering this array changes what every MediaItem receives.
     */
    private val imageColumns = arrayOf(
        MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA,
        MediaStore.Images.Media.DATE_TAKEN, "cshot_id",
        MediaStore.Images.Media.ORIENTATION, MediaStore.MediaColumns.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DISPLAY_NAME
    )

    // 相册path
    private val albumPathPattern by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Group 1 is the album root from MediaStoreCompat.getMyAlbumPath(), read once on first
        // use. Group 2 is exactly one folder segment with its trailing slash. The optional group 3
        // is a burst folder "Cshot/<n>/" whose number has no leading zero. matches() must cover
        // the whole path, so deeper subfolders or "Cshot/0/" do not match.
        Pattern.compile(StringBuilder(100).append("(?i)(")
            .append(MediaStoreCompat.getMyAlbumPath()).append(")([^/]+/)(Cshot/[1-9][0-9]*/)?").toString()
        )
    }

    // 相机path
    private val cameraPathPattern by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Matches "DCIM/Camera/" and its burst folders such as "dcim/camera/Cshot/3/" in any
        // letter case.
        Pattern.compile("(?i)(DCIM/Camera/)(Cshot/[1-9][0-9]*/)?")
    }

    /**
     * 获取相册下的图片数量，Cshot 子目录的图片计入所在相册
     * @param relativePath 相册path
     */
    fun getAlbumItemCount(relativePath: String?): Int {
        // A null or empty path gives 0 without any query.
        if (relativePath.isNullOrEmpty()) {
            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumItemCount relativePath is empty")
            return 0
        }
        val selection = StringBuilder(100)
        // The path is tried against the album pattern first, then the camera pattern. A path
        // matching neither is counted by exact case-insensitive equality, so its subfolders are
        // not included.
        val albumPathMatcher = albumPathPattern.matcher(relativePath)
        if (albumPathMatcher.matches()) {
            // 去掉 Cshot 部分，取相册本身的路径
            val relativePathReal = albumPathMatcher.group(1) + albumPathMatcher.group(2)
            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumItemCount relativePath1: $relativePath")
            selection.append(buildRelativePathSelection(relativePathReal))
        } else {
            val cameraMatcher = cameraPathPattern.matcher(relativePath)
            if (cameraMatcher.matches()) {
                // Same shape as buildRelativePathSelection("DCIM/Camera/"): camera rows with
                // cshot_id 0, plus one row per bucket_id among burst rows under the camera folder,
                // so each burst counts as one image.
                selection.append(
                    "((cshot_id=0) AND relative_path COLLATE NOCASE ='DCIM/Camera/') OR _id IN (" +
                        "SELECT _id FROM images WHERE (cshot_id>0) AND (relative_path COLLATE NOCASE LIKE 'DCIM/Camera/%') " +
                        "GROUP BY bucket_id)"
                )
            } else {
                LogUtils.debugWithTag("GalleryCompatQ", "getAlbumItemCount relativePath3: $relativePath")
                selection.append(MediaStore.MediaColumns.RELATIVE_PATH).append(" COLLATE NOCASE ")
                    .append(" = '").append(relativePath.replace("'", "''")).append("'")
            }
        }
        LogUtils.debugWithTag("GalleryCompatQ", "getAlbumItemCount selection: $selection")
        return try {
            val queryArgs = Bundle()
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection.toString())
            // Only _ID is projected because only the row count is used. This call does not go
            // through batchQuery, so no slice limit applies. A null cursor or any exception gives
            // 0.
            MyApplication.getContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
                queryArgs, null
            )?.use {
                it.count
            } ?: 0
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumItemCount query: $selection")
            0
        }
    }

    /**
     * 查询所有相册：白名单相册按 order 排在前面，其后是相册目录，最后是其他目录
     */
    fun getAlbumSet(): ArrayList<FileInfo> {
        val resultList = ArrayList<FileInfo>()
        try {
            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumSetCompatQ start")
            val queryArgs = Bundle()
            // The inner select keeps one _id per distinct RELATIVE_PATH among rows with positive
            // SIZE and a name not ending in ".psd". The outer cursor therefore has one row per
            // folder; which row of a folder is kept is left to the database.
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                StringBuilder(400).append(MediaStore.MediaColumns._ID).append(" IN (")
                    .append("SELECT ").append(MediaStore.MediaColumns._ID).append(" FROM ")
                    .append("images").append(" ")
                    .append("WHERE ").append(MediaStore.MediaColumns._ID).append(" IN ")
                    .append(" (SELECT ").append(MediaStore.MediaColumns._ID)
                    .append(" FROM ").append("images")
                    .append(" ORDER BY ").append(MediaStore.MediaColumns.DATE_MODIFIED).append(" DESC)")
                    .append(" AND (").append(MediaStore.MediaColumns.SIZE).append(" > 0)")
                    .append(" AND (").append(MediaStore.MediaColumns.DISPLAY_NAME).append(" not like '%.psd')")
                    .append(" GROUP BY ").append(MediaStore.MediaColumns.RELATIVE_PATH).append(")").toString()
            )
            // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so the modified time is
            // multiplied by 1000 to stand in when DATE_TAKEN is null. Ties fall back to
            // DATE_MODIFIED. Because the maps below keep the first row per folder, this order
            // decides folder order and which cover survives when folders merge.
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                StringBuilder(50).append("COALESCE(").append(MediaStore.Images.Media.DATE_TAKEN)
                    .append(", ").append(MediaStore.MediaColumns.DATE_MODIFIED)
                    .append(" * 1000) DESC, ").append(MediaStore.MediaColumns.DATE_MODIFIED).append(" DESC")
                    .toString()
            )
            // Uses 60000-row slices. A null cursor returns the empty list.
            val cursor = batchQuery(
                albumColumns, queryArgs, null,
                60000
            ) ?: return resultList
            cursor.use {
                val folderNoteConfig = FolderNoteConfig.getInstance()
                // 相册置顶
                val whiteListConfig = WhiteListConfig.getInstance()
                val urlHashMap = whiteListConfig.urlHashMap

                // Three insertion-ordered maps keyed by the hash of the lower-cased folder path:
                // whitelisted folders, folders under the album root, and all others, including
                // DCIM/Camera/. Insertion order follows the cursor's sort order.
                val sortList = LinkedHashMap<Int, MediaStoreCompat.AlbumSortKey>()
                val camMap = LinkedHashMap<Int, FileInfo>()
                val otherMap = LinkedHashMap<Int, FileInfo>()
                while (it.moveToNext()) {
                    // Indices follow albumColumns: 0 BUCKET_ID, 1 DATA, 2 RELATIVE_PATH, 3
                    // BUCKET_DISPLAY_NAME, 4 ORIENTATION, 5 DATE_MODIFIED, 6 DATE_TAKEN.
                    val relativePath = it.getString(2)
                    if (relativePath.isNullOrEmpty()) {
                        LogUtils.debugWithTag("GalleryCompatQ", "getAlbumSetCompatQ  empty relative path")
                        continue
                    }
                    var folderPath: String = relativePath

                    val folderId = it.getString(0)
                    val coverPath = it.getString(1)
                    val orientation = it.getInt(4)

                    var dateModified = it.getLong(5)
                    // dateModified 为0时，取文件修改时间兜底
                    if (dateModified == 0L) {
                        LogUtils.debugWithTag("GalleryCompatQ", "dateModified is 0")
                        // The file time is in milliseconds and is divided by 1000 to match the
                        // seconds of DATE_MODIFIED. If it is null, the 0 stays.
                        FileTimeUtil.getFileTimeMillis(coverPath)?.let { modified ->
                            dateModified = modified / 1000
                        }
                    }
                    LogUtils.info(
                        "GalleryCompatQ",
                        "dateModified：$dateModified dateTaken：${it.getString(6)}" +
                            " relativePath=$folderPath"
                    )

                    val isCshotPath: Boolean
                    var folderName: String?
                    val albumPathMatcher = albumPathPattern.matcher(folderPath)
                    // isCshotPath becomes true for any folder under the album root, with or
                    // without a burst segment. Camera paths are only rewritten to "DCIM/Camera/"
                    // and stay false.
                    if (albumPathMatcher.matches()) {
                        // An album and its Cshot/N/ folders collapse to one folderPath here, which
                        // is why later rows for the same folder are skipped below.
                        folderPath = albumPathMatcher.group(1) + albumPathMatcher.group(2)
                        isCshotPath = true
                    } else {
                        isCshotPath = false
                        val cameraMatcher = cameraPathPattern.matcher(folderPath)
                        if (cameraMatcher.matches()) {
                            folderPath = "DCIM/Camera/"
                        }
                    }

                    // 优先使用折叠说明作为相册名称
                    folderName = folderNoteConfig.getFolderNote(folderPath)

                    // 如果还是没有名称，就去找系统的名字
                    if (folderName.isNullOrEmpty()) {
                        // 如果是根目录则显示成相册中的显示文字
                        if (File.separator == folderPath) {
                            folderName = MyApplication.getContext().resources.getString(
                                StringRes.root_album_name
                            )
                        } else if (isCshotPath) {
                            // 相册子目录，取第2段作为名称
                            val relativePath = albumPathMatcher.group(2)
                            // Group 2 always ends with the separator by the pattern, so "Trip/"
                            // becomes "Trip". The matcher still holds the match from above.
                            if (relativePath.endsWith(File.separator)) {
                                folderName = relativePath.substring(0, relativePath.length - 1)
                            }
                        } else {
                            // Otherwise the bucket display name is used, and if that is empty, the
                            // name of the cover file's parent directory.
                            folderName = it.getString(3)
                            if (folderName.isNullOrEmpty()) {
                                folderName = File(coverPath).parentFile.name
                            }
                        }
                    }
                    // 转小写使与白名单的URL一致
                    val lowerCasePath = folderPath.lowercase()
                    // Whitelist keys are hashes of lower-case paths, so "DCIM/Camera/" and
                    // "dcim/camera/" resolve to the same whitelist entry and the same map slot.
                    val folderHashCode = lowerCasePath.hashCode()
                    val whiteInfo = urlHashMap[folderHashCode]
                    // 处理白名单的逻辑
                    if (whiteInfo != null) {
                        // Only the first row for a folder is kept. With the sort above, that is
                        // its newest image, which becomes the cover.
                        if (!sortList.containsKey(folderHashCode)) {
                            val fileInfo = FileInfo(
                                coverPath, 0, folderName,
                                folderPath, folderId, orientation,
                                dateModified
                            )
                            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumSetCompatQ order: ${whiteInfo.order}")
                            // AlbumSortKey pairs the folder with its whitelist order, which the
                            // sort below uses.
                            sortList[folderHashCode] = MediaStoreCompat.AlbumSortKey(fileInfo, whiteInfo.order)
                        }
                    } else {
                        // 相册目录和其他目录分开存入集合
                        if (isCshotPath) {
                            // Later rows of a folder that is already stored are skipped, keeping
                            // the first cover.
                            if (camMap.containsKey(folderHashCode)) {
                                continue
                            }
                            val fileInfo = FileInfo(
                                coverPath, 0, folderName,
                                folderPath, folderId, orientation,
                                dateModified
                            )
                            camMap[folderHashCode] = fileInfo
                        } else {
                            if (otherMap.containsKey(folderHashCode)) {
                                continue
                            }
                            val fileInfo = FileInfo(
                                coverPath, 0, folderName,
                                folderPath, folderId, orientation,
                                dateModified
                            )
                            otherMap[folderHashCode] = fileInfo
                        }
                    }
                }

                // 相册置顶排序，白名单存在的，按照白名单的order排序
                val alList = ArrayList(sortList.values)
                // Sorted by AlbumSortKey's own comparison over the whitelist order. The other two
                // groups keep cursor order.
                alList.sort()
                for (albumSort in alList) {
                    resultList.add(albumSort.album)
                }
                // 最后装入cam和其他类型
                resultList.addAll(camMap.values)
                // Final order: whitelisted folders, then folders under the album root, then the
                // rest. Each FileInfo is created with 0 as its second argument.
                resultList.addAll(otherMap.values)
                LogUtils.debugWithTag("GalleryCompatQ", "getAlbumSetCompatQ end")
            }
        } catch (e: Exception) {
            // Entries are only appended after the loop, so a failure while reading rows returns an
            // empty list.
            LogUtils.debugWithTag("GalleryCompatQ", "getAlbumSetCompatQ error: $e")
        }
        return resultList
    }

    /**
     * 分页获取指定目录下的图片，从第 index 页起最多读取 total * maxSize 条
     */
    fun getAllLocalAlbum(relationPath: String, index: Int, total: Int, maxSize: Int): AlbumPage {
        val tempList = ArrayList<MediaItem>()
        var albumCount = -1
        var realIndex = index
        // A page size or page number below 1 returns an empty page with count -1 and no query.
        if (total < 1 || index < 1) {
            return AlbumPage(tempList, index, albumCount)
        }
        val albumSelection = StringBuilder(100)
        // Exact case-insensitive match only, so Cshot subfolders are not folded in here, unlike
        // getLocalAlbum.
        val selection: String =
            albumSelection.append(MediaStore.MediaColumns.RELATIVE_PATH).append(" COLLATE NOCASE ")
                .append(" = '").append(relationPath.replace("'", "''")).append("'").toString()
        try {
            val queryArgs = Bundle()
            LogUtils.debugWithTag("GalleryCompatQ", "getAllLocalAlbumCompatQ query: $selection")
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                selection
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
            )
            val cursor = batchQuery(
                imageColumns, queryArgs,
                null, 50000
            ) ?: return AlbumPage(tempList, index, albumCount)
            cursor.use { it ->
                albumCount = it.count
                // 分页，一页加载 total 条数的数据，循环直到 count 或 maxSize 结束
                val totalPage = if (albumCount % total > 0) {
                    albumCount / total + 1
                } else {
                    albumCount / total
                }
                // 页码超出时取最后一页
                if (realIndex > totalPage) {
                    // In the 45-row example, index 5 becomes 3, so the position is 40 and the last
                    // 5 rows are read. For an empty folder, totalPage is 0 and the first read
                    // fails. The catch below then leaves an empty page with page 0 and count 0.
                    realIndex = totalPage
                }
                var position = (realIndex - 1) * total
                it.moveToPosition(position)
                readItem(it, tempList)
                while (it.moveToNext()) {
                    // Up to total * maxSize rows are read from the start position, so total 20 and
                    // maxSize 3 give at most 60 items.
                    if (tempList.size >= total * maxSize) {
                        break
                    }
                    readItem(it, tempList)
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatQ", "getAllLocalAlbumCompatQ error: $e")
        }
        LogUtils.debugWithTag("GalleryCompatQ", "getAllLocalAlbumCompatQ query total: $albumCount")
        // realIndex is the clamped page. albumCount stays -1 if the query failed before counting.
        return AlbumPage(tempList, realIndex, albumCount)
    }

    /**
     * Loads every image of one folder together with an _ID lookup. Burst subfolders add one image
     * each through the same selection as getAlbumItemCount. The AlbumHolder wraps tempList and
     * tempMap and is returned on every path.
     */
    fun getLocalAlbum(value: ContentValues): AlbumHolder {
        val tempList = ArrayList<MediaItem>()
        val tempMap = HashMap<Int, MediaItem>()
        val albumHolder = AlbumHolder(tempList, tempMap)
        // Reads the keys "images_relative_path" and "image_cover_path". The cover path is only
        // logged.
        val relativePath = value.getAsString("images_relative_path")
        val coverPath = value.getAsString("image_cover_path")
        if (relativePath.isNullOrEmpty()) {
            return albumHolder
        }
        LogUtils.debugWithTag("GalleryCompatQ", "getLocalAlbum relativePath $relativePath coverPath $coverPath")
        val albumPathMatcher = albumPathPattern.matcher(relativePath)
        val selection = StringBuilder(100)
        if (albumPathMatcher.matches()) {
            // 去掉 Cshot 部分，取相册本身的路径
            val relativePathReal = albumPathMatcher.group(1) + albumPathMatcher.group(2)
            selection.append(buildRelativePathSelection(relativePathReal))
        } else {
            val cameraMatcher = cameraPathPattern.matcher(relativePath)
            if (cameraMatcher.matches()) {
                selection.append(
                    "((cshot_id=0) AND relative_path COLLATE NOCASE ='DCIM/Camera/') OR _id IN (" +
                        "SELECT _id FROM images WHERE (cshot_id>0) AND (relative_path COLLATE NOCASE LIKE 'DCIM/Camera/%') " +
                        "GROUP BY bucket_id)"
                )
            } else {
                selection.append(MediaStore.MediaColumns.RELATIVE_PATH).append(" COLLATE NOCASE ")
                    .append(" = '").append(relativePath.replace("'", "''")).append("'")
            }
        }
        // The ordering comes from GalleryAlbumQuery.getAlbumSortOrder().
        val sortOrder = GalleryAlbumQuery.getAlbumSortOrder()
        try {
            val queryArgs = Bundle()
            LogUtils.debugWithTag("GalleryCompatQ", "getLocalAlbumCompatQ query: $selection")
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                selection.toString()
            )
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                sortOrder
            )
            val cursor = batchQuery(
                imageColumns, queryArgs,
                null, 50000
            ) ?: return albumHolder
            cursor.use { it ->
                while (it.moveToNext()) {
                    // Indices follow imageColumns; column 3 holds the "cshot_id" value.
                    val id = it.getInt(0)
                    val path = it.getString(1)
                    val dateTaken = it.getLong(2)
                    val bucketId = it.getLong(3)
                    val orientation = it.getInt(4)
                    val size = it.getLong(5)
                    var dateModified = it.getLong(6)
                    // dateModified 为0时，取文件修改时间兜底
                    if (dateModified == 0L) {
                        LogUtils.debugWithTag("GalleryCompatQ", "dateModified is 0")
                        FileTimeUtil.getFileTimeMillis(path)?.let { modified ->
                            dateModified = modified / 1000
                        }
                    }
                    val displayName = it.getString(7)
                    val mediaItem = MediaItem(
                        dateTaken, path, bucketId, orientation,
                        id, size, dateModified, displayName
                    )
                    tempList.add(mediaItem)
                    // tempMap gives lookup by _ID. A repeated _id would keep the later item in the
                    // map while the list keeps both.
                    tempMap[id] = mediaItem
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag("GalleryCompatQ", "getLocalAlbumCompatQ error: $e")
        }
        return albumHolder
    }

    /**
     * 目录本身 cshot_id=0 的图片，加上该目录下每个 Cshot 分组中的一张
     */
    fun buildRelativePathSelection(relativePathReal: String?): String {
        // Quotes are doubled once, and the same escaped text serves both the equality and the LIKE
        // prefix. Example: "Pictures/Trip/" selects rows in exactly that folder with cshot_id 0,
        // plus one _id per bucket_id among rows with cshot_id above 0 whose path starts with
        // "Pictures/Trip/".
        val escapedPath = relativePathReal?.replace("'", "''")
        return StringBuilder(100)
            .append("(")
            .append(MediaStore.MediaColumns.RELATIVE_PATH)
            .append(" COLLATE NOCASE ")
            .append(" = '")
            .append(escapedPath)
            .append("'")
            .append(" AND (")
            .append("cshot_id")
            .append("=0) ")
            .append(")")
            .append(" OR ")
            .append(MediaStore.Images.Media._ID)
            .append(" IN (")
            .append("SELECT ")
            .append(MediaStore.Images.Media._ID)
            .append(" FROM ")
            .append("images")
            .append(" WHERE ")
            .append("(")
            .append("cshot_id")
            .append(">0) AND (")
            .append(MediaStore.MediaColumns.RELATIVE_PATH)
            .append(" COLLATE NOCASE ")
            .append(" LIKE '")
            .append(escapedPath)
            .append("%')")
            .append(" GROUP BY ")
            .append(MediaStore.Images.Media.BUCKET_ID)
            .append(")").toString()
    }

    /**
     * 分页查询图片
     * @param sortOrder 排序方式，不为空时同时按 index * total 设置查询偏移
     */
    fun getImageFiles(index: Int, total: Int, sortOrder: String?): AlbumPage {
        val tempList = ArrayList<MediaItem>()
        var imageCount = -1
        var realIndex = index
        if (total < 1 || index < 1) {
            return AlbumPage(tempList, index, imageCount)
        }
        // The selection stays empty, so every image row qualifies.
        val selection = StringBuilder(100)
        try {
            val queryArgs = Bundle()
            if (sortOrder != null) {
                // The provider offset is set only when a sort order is given. Index 2 with total
                // 30 skips 60 rows, and the page position below is then applied within what
                // remains.
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, index * total)
            }
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection.toString())
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            batchQuery(
                imageColumns, queryArgs,
                null, 50000
            )?.use { cursor ->
                imageCount = cursor.count
                // Same ceiling paging and last-page clamp as getAllLocalAlbum.
                val totalPage = if (imageCount % total > 0) {
                    imageCount / total + 1
                } else {
                    imageCount / total
                }
                if (realIndex > totalPage) {
                    realIndex = totalPage
                }
                var position = (realIndex - 1) * total
                cursor.moveToPosition(position)
                readItem(cursor, tempList)
                while (cursor.moveToNext()) {
                    // At most total rows are read: the first before the loop, then the loop stops
                    // once the list reaches total.
                    if (tempList.size >= total) {
                        break
                    }
                    readItem(cursor, tempList)
                }
            }
        } catch (e: Exception) {
            // Logged as an error here, where the other methods log at debug level.
            LogUtils.errorWithTag("GalleryCompatQ", "getImageFiles -> error: $e")
        }
        return AlbumPage(tempList, realIndex, imageCount)
    }

    /**
     * 按 cnt 条分批查询后合并；出错时改为一次性查询
     */
    private fun batchQuery(
        columns: Array<String>?,
        queryArgs: Bundle,
        signal: CancellationSignal?,
        cnt: Int
    ): Cursor? {
        // Each pass asks for cnt rows starting at offset. A full slice advances offset by cnt, a
        // short slice ends the loop, and more rows than cnt sets error. Example: cnt 50000 over
        // 120000 rows gives slices of 50000, 50000 and 20000.
        var offset = 0
        var error: Boolean
        var hasMore: Boolean
        var cursor: Cursor?

        val cursors = ArrayList<Cursor>()
        val contentResolver = MyApplication.getContext().contentResolver
        do {
            error = false
            hasMore = true
            try {
                val urls = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter(
                        "limit",
                        "$cnt OFFSET $offset"
                    )
                    .build()
                // A null cursor stops slicing and marks the run as failed.
                cursor = contentResolver.query(urls, columns, queryArgs, signal)
                if (cursor == null) {
                    error = true
                    break
                }
                val count = cursor.count
                cursors.add(cursor)
                when {
                    (count == cnt) -> offset += cnt
                    (count > cnt) -> {
                        // The oversized cursor was already added, so closeAll below releases it
                        // with the rest.
                        error = true
                        break
                    }
                    else -> hasMore = false
                }
            } catch (e: Exception) {
                LogUtils.debugWithTag("GalleryCompatQ", "batchQuery has error:${e.message}")
                error = true
                break
            }
        } while (hasMore)
        // On error, all slices read so far are closed and dropped. The fallback below then never
        // mixes partial slices with a full result.
        if (error) {
            closeAll(cursors)
        }
        // MergeCursor presents the slices back to back in the order they were read.
        if (cursors.size > 1) {
            cursor = MergeCursor(cursors.toTypedArray())
        } else if (cursors.size == 1) {
            cursor = cursors[0]
        } else if (error) {
            // Fallback: the same query without the limit parameter. Exceptions from this call are
            // not caught here and reach the caller's try block.
            cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, queryArgs, signal
            )
        } else {
            closeAll(cursors)
            cursor = null
        }
        return cursor
    }

    /**
     * Maps the row at the cursor's current position, using imageColumns order, into a MediaItem.
     * The caller must have placed the cursor on a row. Unlike getLocalAlbum, a zero DATE_MODIFIED
     * is passed on unchanged.
     */
    private fun readItem(cursor: Cursor, tempList: ArrayList<MediaItem>) {
        val coverItem = MediaItem(
            cursor.getLong(2), cursor.getString(1),
            cursor.getLong(3), cursor.getInt(4),
            cursor.getInt(0), cursor.getLong(5),
            cursor.getLong(6), cursor.getString(7)
        )
        tempList.add(coverItem)
    }

    /**
     * The list is cleared after closing, so batchQuery's size checks then see no slices.
     */
    private fun closeAll(cursors: ArrayList<Cursor>) {
        if (cursors.isNotEmpty()) {
            for (cursor in cursors) {
                cursor.close()
            }
            cursors.clear()
        }
    }
}
