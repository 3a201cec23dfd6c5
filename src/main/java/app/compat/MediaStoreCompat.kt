/*
 * Builds MediaStore selection strings for the image, document, archive and APK categories, and
 * sends gallery, album and burst-shot lookups to one of two helpers chosen by SDK level (30 and
 * up, or below). The private selections are lazy strings built on first access and returned by
 * their public getters. getMediaCountSql adds a size-above-zero filter to its selection;
 * getMediaStoreSql does not. Most builders share appendCommonSelection. getImageTotalCount is the
 * only method here that runs a query itself, and it uses lastStatisticsTime across calls to limit
 * how often it reports sizes.
 */
package app.compat

import android.content.ContentValues
import android.content.Context
import android.os.SystemClock
import android.provider.MediaStore.Files
import android.provider.MediaStore.Images
import android.text.TextUtils
import app.filelist.FileItem2
import app.gallery.CameraCshotQuery
import app.gallery.GalleryAlbumQuery
import app.gallery.query.CameraCompatQ
import app.gallery.query.GalleryQuery
import app.helper.MediaStoreConstants
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.RecycleBinPaths
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.VersionUtils
import docformat.DocFormatUtils
import java.io.File
import media.AlbumHolder
import media.AlbumPage
import media.MediaItem
import storage2.StoragePaths

object MediaStoreCompat {

    private const val TAG = "MediaStoreCompat"
    /**
     * Holds the elapsedRealtime of the last size-statistics pass. Because it starts at 0, the
     * first counting call reports sizes whenever uptime already exceeds 300000 ms.
     */
    private var lastStatisticsTime: Long = 0L

    /**
     * Fixed for the process: SDK 31+ and SDK 30 each exclude one _data prefix with NOT LIKE, and
     * older levels get an empty string. That is why appendCommonSelection checks isNotEmpty before
     * joining it with AND.
     */
    private val pathExcludeSelection: String = when {
        VersionUtils.isSdkAtLeast31() ->
            " (_data not like '/storage/ace-999/%')"
        VersionUtils.isSdkAtLeast30() ->
            " (_data not like '/storage/emulated/999/%')"
        else -> ""
    }

    /**
     * Resolved once, under a lock, on the first getMyAlbumPath call. Later changes to the
     * preference are not seen for the rest of the process.
     */
    private val myAlbumPathLazy: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        buildMyAlbumPath(MyApplication.getAppContext())
    }

    /**
     * Column order matters: getImageTotalCount reads the size with getLong(2), the third entry
     * here.
     */
    private val IMAGES_PROJECTION = arrayOf(Files.FileColumns._ID, Files.FileColumns.DATA, Files.FileColumns.SIZE)

    // 图片分类的查询条件
    @get:JvmName("cshotSelectionLazy")
    private val cshotSelection: String by lazy {
        // On SDK 30+ this is only the path exclusion. Below 30 it keeps rows with cshot_id = 0,
        // plus one _id per bucket_id among rows with cshot_id > 0, so each such bucket adds one
        // row.
        if (VersionUtils.isSdkAtLeast30()) {
            pathExcludeSelection
        } else {
            " (cshot_id =0 OR (_id IN (SELECT _id FROM images WHERE cshot_id > 0 GROUP BY bucket_id))) "
        }
    }

    @get:JvmName("apkFuzzySelectionLazy")
    private val apkFuzzySelection: String by lazy {
        val whereBuffer = StringBuilder(100)
        // On SDK 30+ '.apk' may appear anywhere in the display name, so 'a.apk.1' also matches,
        // and the common selection is appended. Below 30 only media type 10002 is tested.
        if (VersionUtils.isSdkAtLeast30()) {
            whereBuffer.append(Files.FileColumns.DISPLAY_NAME)
                .append(" LIKE '%")
                .append(".apk")
                .append("%'")
            appendCommonSelection(whereBuffer)
        } else {
            whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
                .append("=")
                .append(10002)
        }
        whereBuffer.toString()
    }

    /**
     * Example with extensions a and b on SDK 30+: "(_display_name LIKE '%a' OR _display_name LIKE
     * '%b')" followed by the common selection. Below 30 the same group is prefixed with
     * "media_type=10001 AND ".
     */
    @get:JvmName("docSelectionLazy")

    private val docSelection: String by lazy {
        val whereBuffer = StringBuilder(100)
        if (!VersionUtils.isSdkAtLeast30()) {
            whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
                .append("=")
                .append(10001)
                .append(" AND ")
        }
        whereBuffer.append("(")
        val suffixes = StoragePaths.archiveExtensions
        val lastIndex = suffixes.size - 1
        for (index in suffixes.indices) {
            val suffix = suffixes[index]
            whereBuffer.append(Files.FileColumns.DISPLAY_NAME)
                .append(" LIKE '%")
                .append(suffix)
            if (index < lastIndex) {
                whereBuffer.append("' OR ")
            } else {
                whereBuffer.append("'")
            }
        }
        whereBuffer.append(")")
        if (VersionUtils.isSdkAtLeast30()) {
            appendCommonSelection(whereBuffer)
        }
        whereBuffer.toString()
    }

    @get:JvmName("suffixSelectionLazy")

    private val suffixSelection: String by lazy {
        // Passes the full DOC_EXTENSIONS list, so buildDocumentSql takes its general path unless
        // that list is empty or is exactly [".ofd"].
        val documentSuffixes = DocFormatUtils.DOC_EXTENSIONS.toList()
        buildDocumentSql(documentSuffixes)
    }

    @get:JvmName("apkSelectionLazy")

    private val apkSelection: String by lazy {
        val whereBuffer = StringBuilder(100)
        // Differs from apkFuzzySelection only on SDK 30+, where the pattern has no trailing % and
        // the name must end in '.apk'.
        if (VersionUtils.isSdkAtLeast30()) {
            whereBuffer.append(Files.FileColumns.DISPLAY_NAME)
                .append(" LIKE '%")
                .append(".apk")
                .append("'")
            appendCommonSelection(whereBuffer)
        } else {
            whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
                .append("=")
                .append(10002)
        }
        whereBuffer.toString()
    }

    @JvmStatic
    fun queryImages(curPage: Int, pageSize: Int, bucketId: String?): AlbumPage {
        // Paging and bucket filtering happen in the delegate. This method, like the other
        // one-branch wrappers here, only picks GalleryAlbumQuery on SDK 30+ and GalleryQuery
        // below.
        return if (VersionUtils.isSdkAtLeast30()) {
            GalleryAlbumQuery.getImageFiles(curPage, pageSize, bucketId)
        } else {
            GalleryQuery.getImageFiles(curPage, pageSize, bucketId)
        }
    }

    @JvmStatic
    fun getImageTotalCount(): Int {
        var count = 0
        val sqlQueryUri: String
        val cshotList: ArrayList<Long>

        // Counts images whose size is above zero, excluding .psd, .dwg and .dxf names. On SDK 30+
        // the count starts from the size of the getImageFiles list, and those buckets are kept out
        // of the query with NOT IN, so each listed bucket counts as one. Below 30 the cshot
        // subquery does this grouping in SQL.
        if (VersionUtils.isSdkAtLeast30()) {
            cshotList = getImageFiles()
            val cshotCount = cshotList.size
            FileManagerLog.debugWithTag(TAG, "getImageTotalCount cshot size $cshotCount")

            val whereBuffer = StringBuilder(100)
            val idsString = formatBucketIds(cshotList)
            // With no bucket ids the NOT IN clause is skipped, and appendCommonSelection then
            // writes the path exclusion without a leading AND. Ids [5, 8] give "bucket_id NOT IN
            // (5,8) AND" followed by the path exclusion.
            if (!TextUtils.isEmpty(idsString)) {
                whereBuffer.append(Files.FileColumns.BUCKET_ID)
                    .append(" NOT IN ")
                    .append("(").append(idsString).append(")")
            }
            appendCommonSelection(whereBuffer)
            appendExcludedSuffixes(whereBuffer)
            whereBuffer.append(" AND ").append(Files.FileColumns.SIZE).append(" > ?")

            sqlQueryUri = whereBuffer.toString()
            count += cshotCount
        } else {
            val whereBuffer = StringBuilder(100)
            whereBuffer.append(" (cshot_id =0 OR (_id IN ")
                .append("(SELECT _id FROM images WHERE cshot_id > 0 GROUP BY bucket_id)")
                .append(")) ")
            // Each excluded-suffix clause starts with " AND ", so a base condition must come
            // first; here the cshot filter is that base.
            appendExcludedSuffixes(whereBuffer)
            whereBuffer.append(" AND ").append(Files.FileColumns.SIZE).append(" > ?")
            sqlQueryUri = whereBuffer.toString()
        }

        try {
            FileManagerLog.debugWithTag(TAG, "getImageTotalCount start uri $sqlQueryUri")
            // Binds the single '?' of the size clause, giving _size > 0.
            val conditionFormat = arrayOf("0")
            MyApplication.getAppContext().contentResolver.query(
                Images.Media.EXTERNAL_CONTENT_URI,
                IMAGES_PROJECTION,
                sqlQueryUri,
                conditionFormat,
                null
            ).use { cursor ->
                if (cursor != null) {
                    FileManagerLog.debugWithTag(TAG, "getImageTotalCount cursorCount ${cursor.count}")
                    count += cursor.count
                    // Summing sizes walks every row, so it runs only when more than 300000 ms
                    // (five minutes) of elapsedRealtime have passed since the last pass. The
                    // timestamp is set before the loop.
                    if (SystemClock.elapsedRealtime() - lastStatisticsTime > 300000) {
                        FileManagerLog.debugWithTag(TAG, "getImageTotalCount statisticsCategoryMemorySize")
                        lastStatisticsTime = SystemClock.elapsedRealtime()
                        var statisticSize = 0L
                        while (cursor.moveToNext()) {
                            statisticSize += cursor.getLong(2)
                        }
                        StatisticsUtils.statisticsSizeEvent(
                            Files.FileColumns.MEDIA_TYPE_IMAGE,
                            CommonUtils.formatFileSize(statisticSize)
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // On failure the count keeps its value so far (the bucket count, or 0), and that value
            // is still reported and returned.
            FileManagerLog.errorWithTag(TAG, "getImageTotalCount error: $e")
        }
        FileManagerLog.debugWithTag(TAG, "getImageTotalCount size: $count ,sqlQuery: $sqlQueryUri")
        OptimizeStatisticsUtil.reportCategoryFileCount(Files.FileColumns.MEDIA_TYPE_IMAGE, count.toString())
        return count
    }

    @JvmStatic
    fun toMediaInfo(value: ContentValues): AlbumHolder {
        return if (VersionUtils.isSdkAtLeast30()) {
            GalleryAlbumQuery.getLocalAlbum(value)
        } else {
            GalleryQuery.getLocalAlbum(value)
        }
    }

    /**
     * Description 获取分类媒体文件的 sql 语句
     * @param tagType 分类tag
     */
    @JvmStatic
    fun getMediaCountSql(tagType: Int): String {
        // Tag 1 uses cshotSelection, 3 the document-suffix selection, 16 the fuzzy APK match and
        // 32 the archive selection; any other tag uses only the path exclusion. Example: tag 5
        // below SDK 30 has an empty base, so the result is just " (_size > 0)".
        val whereBuffer: String = when (tagType) {
            1 -> getCshotSelection()
            3 -> getSuffixSelection()
            16 -> getApkFuzzySelection()
            32 -> getDocSelection()
            else -> pathExcludeSelection
        }
        val sqlQueryUri = withSizeFilter(whereBuffer)
        FileManagerLog.debugWithTag(TAG, "getMediaCountSqlQuery categoryType: $tagType")
        FileManagerLog.debugWithTag(TAG, "getMediaCountSqlQuery sql = $sqlQueryUri")
        return sqlQueryUri
    }

    @JvmStatic
    fun getMediaStoreSql(categoryType: Int, selectionArg: ArrayList<String>): String {
        // Unlike getMediaCountSql, this adds no size filter. For types 3 and 32 it builds the
        // selection from the caller's suffix list on each call instead of using the cached
        // strings.
        val whereBuffer: String = when (categoryType) {
            3 -> buildDocumentSql(selectionArg)
            16 -> getApkSelection()
            32 -> getSuffixListSelection(selectionArg)
            else -> pathExcludeSelection
        }
        FileManagerLog.debugWithTag(TAG, "getMediaStoreSqlQuery categoryType: $categoryType")
        FileManagerLog.debugWithTag(TAG, "getMediaStoreSqlQuery sql = $whereBuffer")
        return whereBuffer
    }

    /**
     * Sorts by ascending order value only. album takes no part in the comparison, so two keys with
     * equal order compare as equal.
     */
    class AlbumSortKey(
        val album: FileInfo,
        private val order: Int
    ) : Comparable<AlbumSortKey> {

        override fun compareTo(other: AlbumSortKey): Int {
            return order - other.order
        }
    }

    /**
     * Description 获取排除分身存储路径的查询条件
     */
    fun getPathExcludeSelection(): String {
        return pathExcludeSelection
    }

    /**
     * " AND " is written only when the path exclusion is non-empty and the builder already holds
     * text. The recycle-bin clause is appended as returned on every SDK level; below 30 it is the
     * only thing added.
     */
    fun appendCommonSelection(builder: StringBuilder) {
        if (pathExcludeSelection.isNotEmpty()) {
            if (builder.isNotEmpty()) {
                builder.append(" AND ")
            }
            builder.append(pathExcludeSelection)
        }
        builder.append(RecycleBinPaths.getExclusionClause())
    }

    private fun withSizeFilter(baseSelection: String?): String {
        val sqlBuilder = if (baseSelection.isNullOrEmpty()) {
            StringBuilder()
        } else {
            StringBuilder(baseSelection)
        }
        appendSizeGreaterThanZero(sqlBuilder)
        return sqlBuilder.toString()
    }

    /**
     * Example: "x" becomes "x AND (_size > 0)", and an empty builder becomes " (_size > 0)". A
     * null or empty base passed to withSizeFilter ends up in the empty case.
     */
    fun appendSizeGreaterThanZero(builder: StringBuilder) {
        if (builder.isNotEmpty()) {
            builder.append(" AND")
        }
        builder.append(" (${Files.FileColumns.SIZE} > 0)")
    }

    fun appendExcludedSuffixes(builder: StringBuilder) {
        appendExcludeSuffix(builder, "psd")
        appendExcludeSuffix(builder, "dwg")
        appendExcludeSuffix(builder, "dxf")
    }

    /**
     * Example: format "psd" appends " AND (_display_name not like '%.psd')".
     */
    fun appendExcludeSuffix(builder: StringBuilder, format: String) {
        builder.append(" AND (")
            .append(Files.FileColumns.DISPLAY_NAME)
            .append(" not like '%.")
            .append(format)
            .append("')")
    }

    @JvmStatic
    fun formatBucketIds(bucketIds: ArrayList<*>): String {
        // Each element must be a Number, or the cast throws, and is written as a Long with commas
        // and no spaces: [3, 7, 9] gives "3,7,9". An empty list gives "", which getImageTotalCount
        // checks before adding NOT IN.
        if (bucketIds.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "formatSqlQuerySelectionArgument bucketId is empty")
            return ""
        }
        val selectionBuffer = StringBuilder(100)
        val lastIndex = bucketIds.size - 1
        // 拼接前n-1个id和逗号
        for (index in 0 until lastIndex) {
            selectionBuffer.append((bucketIds[index] as Number).toLong()).append(",")
        }
        // 拼接最后一个id
        selectionBuffer.append((bucketIds[lastIndex] as Number).toLong())
        return selectionBuffer.toString()
    }

    @JvmStatic
    fun getRowIdByPath(path: String): Int {
        return if (VersionUtils.isSdkAtLeast30()) {
            GalleryAlbumQuery.getAlbumItemCount(path)
        } else {
            GalleryQuery.getAlbumItemCount(path)
        }
    }

    @JvmStatic
    fun getAlbumList(): ArrayList<FileInfo>? {
        return if (VersionUtils.isSdkAtLeast30()) {
            GalleryAlbumQuery.getAlbumSets()
        } else {
            GalleryQuery.getAlbumSet()
        }
    }

    @JvmStatic
    fun queryRelation(relationPath: String, page: Int, pageSize: Int, duration: Int): AlbumPage? {
        return if (VersionUtils.isSdkAtLeast30()) {
            GalleryAlbumQuery.getAllLocalAlbum(relationPath, page, pageSize, duration)
        } else {
            GalleryQuery.getAllLocalAlbum(relationPath, page, pageSize, duration)
        }
    }

    /**
     * Description 获取 apk 模糊查询的selection
     */
    fun getApkFuzzySelection(): String {
        return apkFuzzySelection
    }

    fun getApkSelection(): String {
        return apkSelection
    }

    fun getDocSelection(): String {
        return docSelection
    }

    fun getSuffixListSelection(fileSuffix: ArrayList<String>): String {
        val whereBuffer = StringBuilder(100)
        // Below SDK 30 the base is media type 10001; on 30+ it is the common selection. An empty
        // list returns this base alone. With [".a", ".b"] the result is the base plus " AND
        // (_display_name LIKE '%.a' OR _display_name LIKE '%.b')".
        if (!VersionUtils.isSdkAtLeast30()) {
            whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
                .append("=")
                .append(10001)
        } else {
            appendCommonSelection(whereBuffer)
        }
        if (fileSuffix.isEmpty()) {
            return whereBuffer.toString()
        }
        whereBuffer.append(" AND ").append("(")
        var index = 0
        for (suffix in fileSuffix) {
            if (TextUtils.isEmpty(suffix)) {
                continue
            }
            whereBuffer.append(Files.FileColumns.DISPLAY_NAME)
                .append(" LIKE '%")
                .append(suffix)
                .append("'")
            if (index < fileSuffix.size - 1) {
                whereBuffer.append(" OR ")
            }
            index++
        }
        return whereBuffer.append(")").toString()
    }

    /**
     * Description 获取连拍图片的 bucket id 列表
     */
    fun getImageFiles(): ArrayList<Long> {
        // getImageTotalCount counts each entry of this list as one image and keeps those buckets
        // out of its own query.
        return if (VersionUtils.isSdkAtLeast30()) {
            CameraCshotQuery.getCshotBucketIds()
        } else {
            CameraCompatQ.getBucketIds()
        }
    }

    /**
     * Description 将文件分为普通文件和连拍图片，连拍图片经查询处理后合并回列表
     */
    fun classifyFiles(fileList: ArrayList<FileItem2>) {
        // 连拍图片
        val photoList = java.util.ArrayList<FileItem2>()
        // 普通文件
        val normalList = java.util.ArrayList<FileItem2>()
        // Anything that is not a MediaItem with cshotId above 0 stays in the
        // normal list.
        for (fileInfo in fileList) {
            if (fileInfo is MediaItem && fileInfo.cshotId > 0) {
                photoList.add(fileInfo)
            } else {
                normalList.add(fileInfo)
            }
        }
        // Burst items reach the output only through getCshotFiles. Its result is appended after
        // the normal items, which keep their original order and come first.
        if (VersionUtils.isSdkAtLeast30()) {
            val cshotFileList = CameraCshotQuery.getCshotFiles(photoList)
            normalList.addAll(cshotFileList)
        } else {
            val cshotFileList = CameraCompatQ.getCshotFiles(photoList)
            normalList.addAll(cshotFileList)
        }
        // fileList is cleared and refilled in place, so every holder of this list sees the
        // reclassified content.
        fileList.clear()
        fileList.addAll(normalList)
    }

    /**
     * Description 根据路径获取连拍 id
     *
     * @param fileData 文件路径
     */
    fun getFileSizeByPath(fileData: String?): Long {
        // Has no SDK branch: CameraCshotQuery is called on every level, and its value is returned
        // unchanged.
        return CameraCshotQuery.getCshotIdFromPath(fileData)
    }

    /**
     * Description 获取document文档的sql语句
     */
    fun getSuffixSelection(): String {
        return suffixSelection
    }

    /**
     * Description 获取document文档的sql语句
     *
     * @param fileSuffix document文档的后缀集合
     */
    private fun buildDocumentSql(fileSuffix: List<String>): String {
        // 空后缀快速返回
        emptyDocumentSql(fileSuffix)?.let {
            return it
        }

        // 仅 .ofd 后缀时快速返回
        ofdOnlySql(fileSuffix)?.let {
            return it
        }

        // 构建sql语句
        val whereBuffer = StringBuilder(100)
        // Two cases are left. When ".ofd" is one of two or more suffixes, the result is "(ofd
        // clause) OR (media-type clause)"; otherwise getOfdSql is null and only the media-type
        // clause is used. Example with [".doc", ".ofd"]: the ofd LIKE, then OR, then media_type
        // plus the common selection and "AND (_display_name LIKE '%.doc')".
        val ofdSql = getOfdSql(fileSuffix)
        if (ofdSql != null) {
            whereBuffer.append("(").append(ofdSql).append(")")
        }
        val suffixSql = getSuffixSql(fileSuffix)
        if (suffixSql != null) {
            if (ofdSql != null) {
                whereBuffer.append(" OR ")
            }
            whereBuffer.append("(").append(suffixSql).append(")")
        }
        FileManagerLog.debugWithTag(TAG, "getDocumentSqlQuery selection = $whereBuffer")
        return whereBuffer.toString()
    }

    private fun emptyDocumentSql(fileSuffix: List<String>): String? {
        // An empty list matches every row of MediaStoreConstants.filesMediaType rather than
        // matching nothing.
        if (fileSuffix.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "getDocumentSqlQueryIfEmpty selectionArg is empty")
            val whereBuffer: StringBuilder = StringBuilder(100)
            whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
                .append("=")
                .append(MediaStoreConstants.filesMediaType)
            if (VersionUtils.isSdkAtLeast30()) {
                appendCommonSelection(whereBuffer)
            }
            return whereBuffer.toString()
        }
        return null
    }

    private fun ofdOnlySql(fileSuffix: List<String>): String? {
        // Applies only to the exact list [".ofd"]. The comparison is case-sensitive, so ".OFD"
        // goes down the general path.
        if (fileSuffix.isEmpty() || fileSuffix.size != 1 || !fileSuffix.contains(".ofd")) {
            return null
        }
        val whereBuffer: StringBuilder = StringBuilder(100)
        whereBuffer.append("(")
            .append(Files.FileColumns.DISPLAY_NAME)
            .append(" LIKE ")
            .append("'%.ofd'")
            .append(")")
        if (VersionUtils.isSdkAtLeast30()) {
            appendCommonSelection(whereBuffer)
        }
        return whereBuffer.toString()
    }

    fun getDocumentFiles(): ArrayList<Long> {
        return if (VersionUtils.isSdkAtLeast30()) {
            CameraCshotQuery.getCshotIds()
        } else {
            CameraCompatQ.getCameraFileIds()
        }
    }

    fun getDocumentsByKey(key: String): ArrayList<Long> {
        return if (VersionUtils.isSdkAtLeast30()) {
            CameraCshotQuery.getMyAlbumCshotIds(key)
        } else {
            CameraCompatQ.getIdsInPath(key)
        }
    }

    fun getCshotSelection(): String {
        return cshotSelection
    }

    private fun getOfdSql(fileSuffix: List<String>): String? {
        if (fileSuffix.isEmpty()) {
            return null
        }
        // Gives a clause only when ".ofd" is among two or more suffixes. The single-".ofd" list
        // belongs to ofdOnlySql.
        if (fileSuffix.size <= 1 || !fileSuffix.contains(".ofd")) {
            return null
        }
        FileManagerLog.debugWithTag(TAG, "getOfdSqlQueryIfHasOFD")
        val whereBuffer = StringBuilder()
        whereBuffer.append("(")
            .append(Files.FileColumns.DISPLAY_NAME)
            .append(" LIKE ")
            .append("'%.ofd'")
            .append(")")
        if (VersionUtils.isSdkAtLeast30()) {
            appendCommonSelection(whereBuffer)
        }
        return whereBuffer.toString()
    }

    private fun getSuffixSql(fileSuffix: List<String>): String? {
        if (fileSuffix.isEmpty()) {
            return null
        }
        // Works on a copy, so the caller's list is unchanged. Only the first ".ofd" entry is
        // removed, because getOfdSql already covers it.
        val files = ArrayList(fileSuffix)
        if (files.size > 1 && files.contains(".ofd")) {
            files.remove(".ofd")
        }
        val whereBuffer = StringBuilder(100)
        whereBuffer.append(Files.FileColumns.MEDIA_TYPE)
            .append("=")
            .append(MediaStoreConstants.filesMediaType)
        if (VersionUtils.isSdkAtLeast30()) {
            appendCommonSelection(whereBuffer)
        }
        // The media-type clause is always present here, so the suffix group is always joined with
        // AND.
        if (whereBuffer.isNotEmpty()) {
            whereBuffer.append(" AND ")
        }
        whereBuffer.append("(")
        val lastIndex = files.size - 1
        var index = 0
        for (suffix in files) {
            if (TextUtils.isEmpty(suffix)) {
                continue
            }
            whereBuffer.append(Files.FileColumns.DISPLAY_NAME)
                .append(" LIKE ")
                .append("'%$suffix'")
            if (index < lastIndex) {
                whereBuffer.append(" OR ")
            }
            index++
        }
        return whereBuffer.append(")").toString()
    }

    /**
     * Description 获取“我的相册”文件夹的路径
     */
    fun getMyAlbumPath(): String {
        return myAlbumPathLazy
    }

    private fun buildMyAlbumPath(context: Context?): String {
        // Drops one leading separator and adds a trailing one if it is missing: "/DCIM/Trips"
        // becomes "DCIM/Trips/". A null context, or a null or empty preference value, gives the
        // default "DCIM/MyAlbums/".
        var defPath = "DCIM/MyAlbums/"
        if (context == null) {
            return "DCIM/MyAlbums/"
        }
        var myAlbumPath = PreferenceUtils.getString(
            "myalbums_default_path",
            "myalbums_default_path",
            "DCIM/MyAlbums/"
        )
        FileManagerLog.debugWithTag(TAG, "getMyAlbumPath path: $myAlbumPath")
        if (!myAlbumPath.isNullOrEmpty()) {
            if (myAlbumPath.startsWith(File.separator)) {
                myAlbumPath = myAlbumPath.substring(1)
            }
            defPath = if (!myAlbumPath.endsWith(File.separator)) {
                myAlbumPath + File.separator
            } else {
                myAlbumPath
            }
        }
        FileManagerLog.debugWithTag(TAG, "getMyAlbumPath end path: $defPath")
        return defPath
    }
}
