/*
 * Loads media rows for one category into VideoInfo items. The query is built from fileType,
 * needFilter and the optional uri and baseSelection. createFromCursor turns each row into an item
 * and drops rows that fail its checks. preHandleResultBackground then sorts the list in memory and
 * hands it to an injected ActivityCallbacks. changeSortType and changeSortWithState update
 * sortType and sortState, which drive both the SQL order and the background sort.
 */
package com.oplus.filemanager.category.audiovideo.ui

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import app.activity.ActivityCallbacks
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.InjectorUtils
import app.compat.MediaStoreCompat
import app.compat.FeatureCompat
import app.helper.CategoryHelper
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import loader.ApkLoader2
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.VideoInfo

class CategoryAudioLoader(context: Context, private var uri: Uri?, private var baseSelection: String?, private var fileType: Int, private var needFilter: Boolean) :
    ApkLoader2<VideoInfo>(context) {

    /**
     * -1 means the sort direction comes from the saved preference; any other value is compared
     * with 0 in preHandleResultBackground, where 0 gives ascending and anything else gives
     * descending.
     */
    private var sortState = -1
    /**
     * Starts from the saved sort mode for this fileType's category key; getSortOrder turns 9 and 7
     * into SQL orders.
     */
    private var sortType: Int = SortPrefs.getRecordSortMode(
        MyApplication.getAppContext(), SortRecordModeFactory.getCategoryKey(fileType))

    /**
     * Used only as the prefix of the LIKE filter in getSelection.
     */
    private val dataPrefix = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())

    private val storagePath = VolumeEnvironment.getExternalSdPath(MyApplication.getAppContext())


    /**
     * When needFilter is set and this is positive, createFromCursor drops items smaller than it.
     */
    private val minSize = BlacklistParser.getCategoryCount(fileType)

    /**
     * Runs after the property initializers above, so sortType, dataPrefix and minSize are already
     * set when initialize() is called.
     */
    init {
        initialize()
    }

    override fun getItemKey(item: VideoInfo): Int? {
        return item.getCachedId()
    }

    companion object {
        /**
         * createFromCursor reads these columns by index 0 to 6, so the order here must match those
         * reads.
         */
        private val PROJECTION =
            arrayOf(
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DURATION
            )
    }

    override fun getProjection(): Array<String> {
        return PROJECTION
    }

    /**
     * Example: fileType 2 on a non-large-screen OS with needFilter false returns "_data LIKE
     * '<dataPrefix>%'" and returns early, so the API 30 common selection is never appended. Types
     * 2 (on large screens) and 4 start from baseSelection, and every other type starts from null.
     * On API 30 and above, appendCommonSelection adds to that text, or to an empty builder.
     */
    override fun getSelection(): String? {
        var selection: String? = null
        if (fileType == 2 && !FeatureCompat.isLargeScreenOs()) {
            return if (needFilter) {
                CategoryHelper.getAudioFilterCondition(MyApplication.getAppContext())
            } else {
                MediaStore.Files.FileColumns.DATA +
                        " LIKE '" + dataPrefix + "%'"
            }
        } else if (fileType == 2 || fileType == 4) {
            selection = baseSelection
        }
        //FilterAndroid11
        if (AndroidVersion.isSdkAtLeast30()) {
            val newSelection: StringBuilder = when {
                !selection.isNullOrEmpty() -> {
                    StringBuilder(selection)
                }
                else -> {
                    StringBuilder()
                }
            }
            MediaStoreCompat.appendCommonSelection(newSelection)
            selection = newSelection.toString()
        }
        return selection
    }

    /**
     * For any other sort type the query is unordered, but preHandleResultBackground still sorts
     * the list by sortType.
     */
    override fun getSortOrder(): String? {
        return when (sortType) {
            //按时间排序
            9 -> {
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
            }
            //按大小排序
            7 -> {
                MediaStore.Files.FileColumns.SIZE + " DESC"
            }
            else -> {
                null
            }
        }
    }

    override fun getUri(): Uri {
        // An explicit uri always wins; otherwise type 2 uses audioUri, 4 uses videoUri and
        // anything else uses the external Files table.
        return if (uri == null) {
            when (fileType) {
                2 -> {
                    MediaStoreConstants.audioUri
                }
                4 -> {
                    MediaStoreConstants.videoUri
                }
                else -> {
                    MediaStore.Files.getContentUri("external")
                }
            }
        } else {
            uri!!
        }
    }

    override fun getUris(): Array<Uri>? {
        return null
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    @WorkerThread
    override fun preHandleResultBackground(result: List<VideoInfo>): List<VideoInfo> {
        // After changeSortType, sortState is -1 and the saved order is used; after
        // changeSortWithState, the given state is used.
        val isAscending = if (sortState == -1) {
            SortPrefs.isOrderEnabled(SortRecordModeFactory.getCategoryKey(fileType))
        } else {
            sortState == 0
        }
        SortHelper.sortFilesIgnoreHead(result, sortType, fileType, isAscending)
        val injector = InjectorUtils.injectFactory<ActivityCallbacks>()
        injector?.onListUpdated(result)
        return result
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): VideoInfo? {
        val id = cursor.getInt(0)
        val path = cursor.getString(1)
        val displayName = cursor.getString(2)
        val size = cursor.getLong(3)
        // DATE_MODIFIED is in seconds; for example, 1700000000 becomes 1700000000000 ms. A zero
        // falls back to the file's own time, or 0 if that gives null.
        var date = cursor.getLong(4) * 1000
        if (date == 0L) {
            FileManagerLog.debugWithTag("CategoryAudioLoader", "dateModified is 0")
            date = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        val mimeType = cursor.getString(5)
        val duration = cursor.getInt(6)
        val item = VideoInfo(id, path, displayName, mimeType, size, date, duration, uri ?: getUri())
        FileManagerLog.debugWithTag(
            "CategoryAudioLoader",
            "createFromCursor: mIsNeedFilter = $needFilter + mCurrentFileType = $fileType"
        )
        // Below API 30, rows whose file no longer exists are skipped.
        if (!AndroidVersion.isSdkAtLeast30() && !JavaFileHelper.fileExists(item)) {
            return null
        }
        // Unless the item already has type 1610612736, it is forced to 8 for category 2 or 16 for
        // category 4.
        when (fileType) {
            2 -> {
                if (item.fileType != 1610612736) {
                    item.fileType = 8
                }
            }
            4 -> {
                if (item.fileType != 1610612736) {
                    item.fileType = 16
                }
            }
        }
        // Example: needFilter true, minSize 1024 and a 500-byte item gives null, so the row is
        // left out.
        return if (needFilter && minSize > 0 && item.size < minSize) {
            null
        } else item
    }

    /**
     * Passing -1 reloads the saved mode. sortState is reset so the direction comes from
     * preferences again. Only the sort settings change here; no reload is started.
     */
    fun changeSortType(type: Int) {
        sortType =
            if (type == -1) {
                SortPrefs.getRecordSortMode(
                    MyApplication.getAppContext(), SortRecordModeFactory.getCategoryKey(fileType))
            } else {
                type
            }
        sortOrder = getSortOrder()
        sortState = -1
    }

    /**
     * Same as changeSortType, but it keeps the caller's state so the direction is forced, for
     * example 0 for ascending.
     */
    fun changeSortWithState(type: Int, state: Int) {
        sortType =
            if (type == -1) {
                SortPrefs.getRecordSortMode(
                    MyApplication.getContext(), SortRecordModeFactory.getCategoryKey(fileType))
            } else {
                type
            }
        sortOrder = getSortOrder()
        sortState = state
    }
}
