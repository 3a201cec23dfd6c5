/*
 * Loads MediaStore entries under the internal storage root for bulk moving: images bucketed by
 * age, plus videos, audio, documents and APKs. loadInBackground runs one image query and four
 * loadMedia queries, each limited by a path-prefix LIKE clause, and packs the lists into a
 * KeyMoveLoadResult. The latest result is cached. publishResult forwards it only while started and
 * drops it after a reset. onStartLoading replays a non-empty cache before deciding whether to
 * reload.
 */
package app.keymove

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import app.compat.MediaStoreCompat
import app.fileinfo.DestPathHolder
import app.filelist.ContentLoader2
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import app.keymove.model.ItemChild
import com.velvatra.common.helper.FileTypeHelper
import docformat.DocFormatUtils
import com.velvatra.common.utils.FileManagerLog

class KeyMoveLoader(context: Context) : ContentLoader2(context) {
    companion object {
        private const val TAG = "KeyMoveLoader"
    }

    /**
     * Internal storage root, set once in init; every query matches DATA values starting with it.
     */
    private var path: String
    /**
     * Last delivered result, kept while stopped so onStartLoading can replay it, cleared on reset.
     */
    private var result: KeyMoveLoadResult? = null

    data class KeyMoveLoadResult(
        val mAlbums: HashMap<Int, ArrayList<ItemChild>>,
        val mVideos: ArrayList<ItemChild>,
        val mMusics: ArrayList<ItemChild>,
        val mDocuments: ArrayList<ItemChild>,
        val mApplications: ArrayList<ItemChild>
    ) {
        /**
         * Sums every age bucket and the four other lists; onStartLoading treats a zero total like
         * a missing result.
         */
        fun getTotalCount(): Int {
            var count = 0
            for ((_, item) in mAlbums) {
                count += item.size
            }
            count += mVideos.size
            count += mApplications.size
            count += mMusics.size
            count += mDocuments.size
            return count
        }
    }

    init {
        this.path = VolumeEnvironment.getInternalSdPath(context)
    }

    /**
     * Buckets images by age measured from the query start: key 0 up to 30 days, 1 up to 90, 2 up
     * to 180, 3 older. Rows arrive oldest first, so each bucket is in ascending modification
     * order. On failure, the buckets filled so far are still returned.
     */
    private fun loadAlbums(): HashMap<Int, ArrayList<ItemChild>> {
        val withinMonth = ArrayList<ItemChild>()
        val withinThreeMonths = ArrayList<ItemChild>()
        val withinHalfYear = ArrayList<ItemChild>()
        val older = ArrayList<ItemChild>()
        var cur: Cursor? = null
        try {
            val startTime = System.currentTimeMillis()
            cur = context.contentResolver.query(
                MediaStoreConstants.imageUri,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED),
                "${MediaStore.Images.Media.DATA} LIKE '$path%'",
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " ASC"
            )
            if (cur != null) {
                while (cur.moveToNext()) {
                    val fileName = cur.getString(0)
                    // DATE_MODIFIED is in seconds; multiplying by 1000 makes it comparable with
                    // currentTimeMillis.
                    val dateModified = cur.getLong(1) * 1000
                    val item = ItemChild(DestPathHolder(fileName))
                    // Age in milliseconds. Example: a photo modified 45 days ago gives
                    // 3,888,000,000, above the 30-day limit of 2,592,000,000 but within the 90-day
                    // limit of 7,776,000,000, so it goes to key 1. A timestamp after startTime
                    // gives a negative age and lands in key 0.
                    val secondInterval = startTime - dateModified
                    if (secondInterval <= 30L * 24 * 60 * 60 * 1000) {
                        withinMonth.add(item)
                    } else if (secondInterval <= 30L * 3 * 24 * 60 * 60 * 1000) {
                        withinThreeMonths.add(item)
                    } else if (secondInterval <= 30L * 6 * 24 * 60 * 60 * 1000) {
                        withinHalfYear.add(item)
                    } else {
                        older.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "loadAlbums: ${e.message}")
        } finally {
            cur?.close()
        }
        val result = HashMap<Int, ArrayList<ItemChild>>()
        // key：0 为一个月内，1 为三个月内，2 为半年内，3 为更早
        result[3] = older
        result[2] = withinHalfYear
        result[1] = withinThreeMonths
        result[0] = withinMonth
        return result
    }

    override fun loadInBackground(): KeyMoveLoadResult {
        val mAlbums = loadAlbums()
        // 16 and 8 only pick the video and audio URIs in loadMedia; documents and APKs query the
        // files URI with a built selection.
        val mVideos = loadMedia(16)
        val mMusics = loadMedia(8)
        val mDocuments = loadMedia(selection = buildDocSql())
        val mApplications = loadMedia(selection = buildApkSql())
        return KeyMoveLoadResult(mAlbums, mVideos, mMusics, mDocuments, mApplications)
    }

    /**
     * Returns the DATA paths of matching rows, sorted by display name, skipping null paths.
     * Without a selection, rows are filtered by the storage path prefix. A given selection
     * replaces that filter entirely, so it must carry its own path clause, as both builders below
     * do.
     */
    private fun loadMedia(categoryIndex: Int? = null, selection: String? = null): ArrayList<ItemChild> {
        val uri = when (categoryIndex) {
            16 -> MediaStoreConstants.videoUri
            8 -> MediaStoreConstants.audioUri
            else -> MediaStoreConstants.filesUri
        }
        val results = ArrayList<ItemChild>()
        var cur: Cursor? = null
        try {
            cur = if (selection == null) {
                context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.Files.FileColumns.DATA),
                    "${MediaStore.Files.FileColumns.DATA} LIKE '$path%'",
                    null,
                    "${MediaStore.Files.FileColumns.DISPLAY_NAME} ASC"
                )
            } else {
                context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.Files.FileColumns.DATA),
                    selection,
                    null,
                    "${MediaStore.Files.FileColumns.DISPLAY_NAME} ASC"
                )
            }
            // The loop reads exactly count rows from row 0, advancing after each, including
            // skipped null rows.
            if (cur != null && cur.moveToFirst()) {
                val count = cur.count
                FileManagerLog.debugWithTag(TAG, "loadMedia cur Count = $count")
                for (i in 0 until count) {
                    val filePath = cur.getString(0)
                    if (filePath == null) {
                        cur.moveToNext()
                    } else {
                        results.add(
                            ItemChild(
                                DestPathHolder(filePath)
                            )
                        )
                        cur.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "loadMedia : ${e.message}")
        } finally {
            cur?.close()
        }
        FileManagerLog.debugWithTag(TAG, "loadMedia files Count = ${results.size}")
        return results
    }

    /**
     * ANDs the condition getMediaStoreSql builds for DOC_EXTENSIONS with "(DATA LIKE '<path>%')".
     */
    private fun buildDocSql(): String {
        val documentSourceTypes = ArrayList(DocFormatUtils.DOC_EXTENSIONS.toList())
        val sql = StringBuilder()
        sql.append(
            MediaStoreCompat.getMediaStoreSql(
                3,
                documentSourceTypes
            )
        )
        sql.append(" AND (")
        sql.append(MediaStore.Files.FileColumns.DATA).append(" LIKE '").append(path).append("%'")
        sql.append(")")
        FileManagerLog.debugWithTag(TAG, "getDocSql sql.toString() = $sql")
        return sql.toString()
    }

    /**
     * Same shape as buildDocSql, but passes 16 with an empty type list.
     */
    private fun buildApkSql(): String {
        val documentSourceTypes = ArrayList<String>()
        val sql = StringBuilder()
        sql.append(
            MediaStoreCompat.getMediaStoreSql(
                16,
                documentSourceTypes
            )
        )
        sql.append(" AND (")
        sql.append(MediaStore.Files.FileColumns.DATA).append(" LIKE '").append(path).append("%'")
        sql.append(")")
        FileManagerLog.debugWithTag(TAG, "getApkSql sql.toString() = $sql")
        return sql.toString()
    }

    /**
     * After a reset, the cache is dropped and nothing is sent. Otherwise the data is cached and
     * passed on only while started, so a stopped loader keeps it for onStartLoading.
     */
    private fun publishResult(data: KeyMoveLoadResult?) {
        if (mReset) {
            result = null
            return
        }

        result = data
        if (mStarted) {
            super.deliverResult(data)
        }
    }

    override fun deliverResult(data: Any?) {
        publishResult(data as KeyMoveLoadResult?)
    }

    /**
     * Example: a cached result with 12 items and no content change is replayed without a new
     * query. An empty or missing cache, or a content change, forces a reload.
     */
    override fun onStartLoading() {
        if (result != null && result!!.getTotalCount() > 0) {
            publishResult(result)
        }
        if (takeContentChanged() || result == null || result!!.getTotalCount() == 0) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * Exceptions from the base forceLoad are logged as warnings instead of propagating to
     * onStartLoading.
     */
    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "forceLoad ${e.message}")
        }
    }
}
