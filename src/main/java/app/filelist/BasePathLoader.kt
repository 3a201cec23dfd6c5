/*
 * Loads file items in the background by listing the directories a subclass supplies, either as
 * standalone paths or under each mounted volume, and returns a sorted list together with a lookup
 * map. loadInBackground calls the subclass hooks in a fixed order: onBeforeLoad, getVolumes,
 * getPaths, loadItems for each visible entry name, getKey for each kept item, getFilterTypes, and
 * finally sortItems. Before filtering, items under recycle-bin paths are dropped and zero
 * modification times are filled from the file system. Start and stop map onto forceLoad and
 * cancelLoad. deliverResult forwards a result only while the loader is started and not reset.
 */
package app.filelist

import android.content.Context
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.RecycleBinPaths
import java.io.File

abstract class BasePathLoader(context: Context) : ContentLoader2(context) {

    /**
     * Volume roots and relative paths from the latest load. Both are fetched again at the start of
     * every loadInBackground run.
     */
    private var mVolume: List<String>? = null
    private var mPath: Array<String>? = null
    /**
     * Filter types from the latest getFilterTypes call. A null list, or a list that contains 1,
     * means no type filtering is applied.
     */
    private var mFilterTypes: List<Int?>? = null

    /**
     * A non-null value that is not a PathLoadResult fails this cast with a ClassCastException.
     */
    override fun deliverResult(data: Any?) {
        deliverLoaderResult(data as PathLoadResult?)
    }

    open fun deliverLoaderResult(data: PathLoadResult?) {
        // A result that arrives after reset is dropped, and its list and map are emptied in place.
        // This happens only when they are an ArrayList and a HashMap; other implementations are
        // left as they are.
        if (mReset) {
            // An async query came in while the loader is stopped
            if (data != null) {
                (data.resultList as? ArrayList<FileItem2>)?.clear()
                (data.resultMap as? HashMap<Any, FileItem2>)?.clear()
            }
        } else {
            // When the loader is not reset but is stopped, the result is discarded without notice.
            // Only a started loader passes it on.
            if (mStarted) {
                super.deliverResult(data)
            }
        }
    }

    /**
     * Refreshes the cached filter types outside a load. The next loadInBackground fetches them
     * again after listing and overwrites this value.
     */
    fun reloadFilterTypes() {
        mFilterTypes = getFilterTypes()
    }

    /**
     * An exception inside the main try is logged, not thrown. The load then returns the items
     * collected before the failure, unfiltered and still passed through sortItems, with the key
     * map in whatever state it had reached.
     */
    override fun loadInBackground(): PathLoadResult {
        onBeforeLoad()
        var result = ArrayList<FileItem2>()
        // key map save all files with special path
        val keyMap = HashMap<Any, FileItem2>()
        // items matching the filter types, taken as the result once filtering is done
        var fastScanMediaTypeList = ArrayList<FileItem2>()
        // Set only when no type filtering applies, so the filtered list does not replace the full
        // result.
        var skipSortItems = false
        var err: Exception? = null
        var itemList: List<FileItem2>?
        try {
            mVolume = getVolumes()
            mPath = getPaths()

            LogUtils.debugWithTag(TAG, "loadInBackground() mVolume.size = ${mVolume?.size},mPath.size=${mPath?.size}")
            // With no volumes, each path is used on its own. With volumes, each path is resolved
            // under every mounted volume in turn. getPaths must not return null; otherwise the !!
            // throws and the load ends through the outer catch.
            if (null == mVolume) {
                for (i in mPath!!.indices) {
                    val originPath = mPath!![i]
                    val path = File(AndroidDataHelper.replaceAndroidDataSegment(originPath))
                    LogUtils.debugWithTag(TAG, "loadInBackground() path=${path.absolutePath}")
                    // Entries that are not directories, including paths that do not exist, are
                    // skipped without logging.
                    if (path.isDirectory) {
                        var tempNames: Array<String>?
                        try {
                            LogUtils.debugWithTag(TAG, "loadInBackground() begin list")
                            tempNames = JavaFileHelper.listNames(path)
                            LogUtils.debugWithTag(TAG, "loadInBackground() end list")
                        } catch (tempExecption: Exception) {
                            LogUtils.errorWithTag(TAG, tempExecption.message)
                            // A listing failure skips only this path; the remaining paths are
                            // still scanned.
                            continue
                        }
                        // A null listing adds nothing but does not stop the loop over paths.
                        if (null == tempNames) {
                            LogUtils.verboseWithTag(TAG, "file system can not fetch data")
                        } else {
                            val tempSize = tempNames.size
                            var nameIndex = 0
                            LogUtils.debugWithTag(TAG, "loadInBackground() tempSize=$tempSize")
                            while (nameIndex < tempSize) {
                                // Hidden names are skipped unless the setting shows them. The
                                // check runs for each name, and both branches must advance
                                // nameIndex, or the loop never ends.
                                if (!FileDisplayHelper.isHiddenFilesShown() && FileDisplayHelper.isHiddenName(
                                        tempNames!![nameIndex])
                                ) {
                                    nameIndex++
                                } else {
                                    // The volume argument is empty here because originPath stands
                                    // on its own.
                                    itemList = loadItems("", originPath, tempNames!![nameIndex])
                                    if (!(itemList.isNullOrEmpty())) {
                                        val it = itemList.iterator()
                                        while (it.hasNext()) {
                                            val list = it.next()
                                            // Items under a recycle-bin path are left out of both
                                            // the result list and the key map.
                                            if (RecycleBinPaths.isRecyclePath(list.path)) {
                                                continue
                                            }
                                            // A zero modification time is looked up from the file.
                                            // If that lookup yields null, the time stays 0.
                                            if (list.dateModified == 0L) {
                                                LogUtils.debugWithTag(TAG, "mDateModified is 0")
                                                val time = FileTimeUtil.getFileTimeMillis(list.path)
                                                list.dateModified = time ?: 0L
                                            }
                                            // Items that share a key all remain in the list, but
                                            // the map keeps only the last one added. An item with
                                            // a null key stays in the list with no map entry.
                                            result.add(list)
                                            val key = getKey(list)
                                            if (key != null) {
                                                keyMap[key] = list
                                            }
                                        }
                                    }
                                    nameIndex++
                                }
                            }
                            LogUtils.debugWithTag(TAG, "loadInBackground() keyMap.size=${keyMap.size}")
                        }
                    }
                }
            } else {
                var itemList2: List<FileItem2>? = null
                for (mVolumePath in mVolume!!) {
                    // An unmounted volume is skipped entirely, so none of the paths are tried
                    // under it.
                    if (VolumeEnvironment.isUnmountedPath(MyApplication.context, mVolumePath)) {
                        continue
                    }
                    LogUtils.debugWithTag(TAG, "loadInBackground() mVolume=$mVolumePath")
                    for (i in mPath!!.indices) {
                        val originPath = mPath!![i]
                        // The path is resolved relative to the volume root; for example, root R
                        // and path docs give R/docs.
                        val path =
                            File(mVolumePath, AndroidDataHelper.replaceAndroidDataSegment(originPath))
                        LogUtils.debugWithTag(TAG, "loadInBackground() path=${path.absolutePath}")

                        if (path.isDirectory) {
                            var tempNames: Array<String>?
                            try {
                                LogUtils.debugWithTag(TAG, "loadInBackground() begin list")
                                tempNames = JavaFileHelper.listNames(path)
                                LogUtils.debugWithTag(TAG, "loadInBackground() end list")
                            } catch (tempExecption: Exception) {
                                LogUtils.errorWithTag(TAG, tempExecption.message)
                                // As in the no-volume branch, a listing failure skips only this
                                // path under this volume.
                                continue
                            }
                            if (null == tempNames) {
                                LogUtils.verboseWithTag(TAG, "file system can not fetch data")
                            } else {
                                val tempSize = tempNames.size
                                var nameIndex = 0
                                LogUtils.debugWithTag(TAG, "loadInBackground() tempSize=$tempSize")
                                while (nameIndex < tempSize) {
                                    if (!FileDisplayHelper.isHiddenFilesShown() && FileDisplayHelper.isHiddenName(
                                            tempNames!![nameIndex])
                                    ) {
                                        nameIndex++
                                    } else {
                                        // Unlike the no-volume branch, loadItems receives the
                                        // volume root as well as the relative path and the entry
                                        // name.
                                        itemList2 = loadItems(mVolumePath, originPath, tempNames[nameIndex])
                                        if (!(itemList2.isNullOrEmpty())) {
                                            val it = itemList2.iterator()
                                            while (it.hasNext()) {
                                                val tempVfile = it.next()
                                                if (RecycleBinPaths.isRecyclePath(tempVfile.path)) {
                                                    continue
                                                }
                                                if (tempVfile.dateModified == 0L) {
                                                    LogUtils.debugWithTag(TAG, "mDateModified is 0")
                                                    val time =
                                                        FileTimeUtil.getFileTimeMillis(tempVfile.path)
                                                    tempVfile.dateModified = time ?: 0L
                                                }
                                                result.add(tempVfile)
                                                val key = getKey(tempVfile)
                                                if (key != null) {
                                                    keyMap[key] = tempVfile
                                                }
                                            }
                                        }
                                        nameIndex++
                                    }
                                }
                                LogUtils.debugWithTag(TAG, "loadInBackground() itemList.size=${itemList2?.size},keyMap.size=${keyMap.size}")
                            }
                        }
                    }
                }
            }
            // Filter types are read after listing, so a filter change made during the scan still
            // applies to this load.
            mFilterTypes = getFilterTypes()
            val filterTypes = mFilterTypes
            // A null list, or one that contains 1, keeps every item. Any other list keeps only
            // items whose fileType it contains; for example, [4, 16] keeps types 4 and 16 and
            // drops an item of type 8.
            if (filterTypes == null || filterTypes.contains(1)) {
                // no filter, so skip those code!
                skipSortItems = true
            } else {
                // maybe save those files labeled special types, but not all!
                fastScanMediaTypeList = ArrayList()
                // rebuild the key map from the filtered items
                keyMap.clear()
                // The map is rebuilt from the filtered items only, so every key points at an item
                // that survives the filter.
                for (i in result) {
                    // Items whose time was filled in the first pass are no longer zero and skip
                    // this lookup.
                    if (i.dateModified == 0L) {
                        LogUtils.debugWithTag(TAG, "mDateModified is 0")
                        val time = FileTimeUtil.getFileTimeMillis(i.path)
                        i.dateModified = time ?: 0L
                    }
                    // An empty, non-null filter list keeps no items at all.
                    if (filterTypes!!.contains(i.fileType)) {
                        fastScanMediaTypeList.add(i)
                        val key = getKey(i)
                        if (key != null) {
                            keyMap[key] = i
                        }
                    }
                }
            }
        } catch (tempExecption: Exception) {
            // record the exception
            err = tempExecption
        }
        // The filtered list replaces the full one only when filtering ran and nothing failed.
        // After an error, the unfiltered partial list is kept.
        if (err == null && !skipSortItems) {
            try {
                LogUtils.debugWithTag(TAG, "loadInBackground() allFileList.size=${fastScanMediaTypeList.size}")
                result = fastScanMediaTypeList
            } catch (tempExecption: Exception) {
                // record the exception
                err = tempExecption
                result = fastScanMediaTypeList
            }
        }
        if (err != null) {
            LogUtils.errorWithTag(TAG, err.message)
        }
        // sortItems may return null; the result then carries an empty list.
        val sortList = sortItems(result)
        LogUtils.debugWithTag(TAG, "loadInBackground() sortItems.size=${sortList?.size}")
        // The key map is built from the items before sorting, so it is unaffected by anything
        // sortItems drops or reorders.
        return PathLoadResult(sortList ?: emptyList(), keyMap)
    }

    /**
     * Each start triggers a fresh load instead of reusing a previous result.
     */
    override fun onStartLoading() {
        forceLoad()
    }

    override fun onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad()
    }

    /**
     * The base reset runs first, then any running load is cancelled. deliverLoaderResult clears
     * any results that still arrive while reset.
     */
    override fun onReset() {
        super.onReset()

        // Ensure the loader is stopped
        onStopLoading()
    }

    /**
     * Subclass hooks called from loadInBackground. getVolumes may return null so that getPaths are
     * used as standalone paths, while getPaths itself is expected to be non-null.
     */
    protected abstract fun getPaths(): Array<String>?

    protected abstract fun getVolumes(): List<String>?

    protected abstract fun getFilterTypes(): List<Int?>?

    protected abstract fun getKey(item: FileItem2?): Any?

    /**
     * Load items from FS but no filter the items by type!
     */
    protected abstract fun loadItems(
        volumePath: String?,
        path: String?,
        name: String?,
    ): List<FileItem2>?

    protected abstract fun sortItems(allFileList: List<FileItem2>?): List<FileItem2>?

    protected open fun onBeforeLoad() {}

    companion object {
        private const val TAG = "BasePathLoader"
    }
}
