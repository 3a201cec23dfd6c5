/*
 * Counts the files of a category for the main category screen, either from MediaStore queries or
 * by walking storage directories. getCountByCategory picks the source by category number: audio
 * goes through getAudioCountByUri, most others through getOthersCount with a selection string, and
 * one category through countByPath. getCountByPathArray and countFiles walk directory trees under
 * each storage root instead. The query paths filter rows by a size threshold from BlacklistParser,
 * stop early when the thread is interrupted, and report count and total size to the statistics
 * utilities before returning.
 */
package com.oplus.filemanager.main.ui.category

import android.database.Cursor
import android.mtp.MtpConstants
import android.provider.MediaStore
import android.util.SparseArray
import cloud.CloudDriveNotifier
import service.CloudDriveService
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.VersionUtils
import app.compat.FeatureCompat
import app.compat.MediaStoreCompat
import extension.FileExtensionConfig
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import category.CategoryProvider
import storage2.CategoryPaths
import storage2.StorageLocations
import java.io.File

class MainCategoryHelper {

    companion object {
        private const val TAG = "MainCategoryHelper"
    }

    /**
     * Read once when the helper is built and reused by isPathIgnored for every path it checks.
     */
    private val internalSdPath = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())

    /**
     * Returns 0 when the privacy policy is not agreed, unless isNeedPrivacyCheck is false.
     * Branches are tested in order, so any category not matched falls through to getOthersCount
     * with MediaStoreCompat's selection; for example audio (2) on a large-screen OS skips the URI
     * path and is counted that way.
     */
    fun getCountByCategory(category: Int, isNeedPrivacyCheck: Boolean = true): Long {
        //Agree PrivacyPolicy should show all data
        if (!PrivacyPolicyController.checkAgreedIn(MyApplication.getAppContext()) && isNeedPrivacyCheck) {
            FileManagerLog.debugWithTag(TAG, "getCountByCategory , has not Agree Privacy")
            return 0
        }

        FileManagerLog.debugWithTag(TAG, "getCountByCategory category=$category")

        //audio (2) should fetch data from URI , do not use SQL
        if (category == 2 && !FeatureCompat.isLargeScreenOs()) {
            return getAudioCountByUri(category)
        }

        //images (1)
        if (category == 1) {
            return MediaStoreCompat.getImageTotalCount().toLong()
        }

        //counted from the files of a fixed directory
        if (category == 64) {
            return countByPath(CategoryPaths.PATHS[0])
        }

        //the service is only injected and handed over, no count is returned
        if (category == 1008) {
            val cloudDriveApi = Injector.injectFactory<CloudDriveService>()
            CloudDriveNotifier.checkLimitPopup(cloudDriveApi)
            return 0
        }

        //others (3) take their selection from the injected config, empty when missing
        if (category == 3) {
            // A null config gives an empty selection, which is passed to the query unchanged.
            val sql = Injector.injectFactory<FileExtensionConfig>()
                ?.getDocumentCountSqlQuery(MyApplication.getAppContext()) ?: ""
            return getOthersCount(category, sql)
        } else {
            return getOthersCount(category, MediaStoreCompat.getMediaCountSql(category))
        }
    }

    /**
     * Counts visible names in the directory s under each storage root: the internal path, the
     * external path when present, and the shared sd directory when media scan is on. A missing
     * root directory or a failed listing skips that root instead of throwing. Names starting with
     * a dot count only when hidden files are shown; three roots each holding 4 visible regular
     * files give 12.
     */
    fun countByPath(s: String): Long {
        var count = 0L
        val paths = ArrayList<String>()

        val pathInter = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
        pathInter?.let { paths.add(it) }

        val pathExter = VolumeEnvironment.getExternalSdPath(MyApplication.getAppContext())
        pathExter?.let { paths.add(it) }

        if (FeatureCompat.isMediaScan()) {
            paths.add(StorageLocations.sdDirectory)
        }

        paths.forEach {
            var tmpDir: File?
            File(
                it + File.separator + s
            ).also {
                if (it.exists() && it.isDirectory) {
                    tmpDir = it
                } else {
                    // return@forEach leaves only the lambda for this root, so the loop moves on to
                    // the next root instead of ending the method.
                    return@forEach
                }
            }
            var files: Array<String>? = null
            try {
                // tmpDir is always set here, because the else branch above has already left this
                // iteration.
                files = JavaFileHelper.listNames(tmpDir!!)
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }

            if (files == null) {
                FileManagerLog.verboseWithTag("BasePathLoader", "file system can not fetch data")
                return@forEach
            }
            files.forEachIndexed { _, pro ->
                if (FileDisplayHelper.isHiddenFilesShown() || !pro.startsWith(".")) {
                    if (!File(it + File.separator + s + pro).isDirectory) {
                        count++
                    }
                }
            }
        }
        return count
    }

    /**
     * Sums countFiles over every pair of relative path and storage root, so 2 relative paths with
     * 3 roots probe up to 6 directories; a pair that is missing or not a directory adds nothing.
     */
    fun getCountByPathArray(paths: Array<String>?, isNeedPrivacyCheck: Boolean): Long {
        //Agree PrivacyPolicy should show all data
        if (!PrivacyPolicyController.checkAgreedIn(MyApplication.getAppContext()) && isNeedPrivacyCheck) {
            FileManagerLog.debugWithTag(TAG, "getCountByPathArray , has not Agree Privacy")
            return 0
        }

        if (paths == null) {
            return 0
        }

        var count = 0L
        val prefixPath = ArrayList<String>()

        val pathInter = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
        pathInter?.let { prefixPath.add(it) }

        val pathExter = VolumeEnvironment.getExternalSdPath(MyApplication.getAppContext())
        pathExter?.let { prefixPath.add(it) }

        if (FeatureCompat.isMediaScan()) {
            prefixPath.add(StorageLocations.sdDirectory)
        }

        paths.forEach {
            prefixPath.forEach { prefix ->
                File(prefix + File.separator + it).also {
                    if (it.exists() && it.isDirectory) {
                        FileManagerLog.debugWithTag(TAG, "file -> $it")
                        count += countFiles(it)
                        FileManagerLog.debugWithTag(TAG, "size -> $count")
                    }
                }
            }
        }
        return count
    }

    /**
     * Counts regular files recursively. A hidden entry is skipped before the directory test, so
     * hidden folders are not descended into unless hidden files are shown. A null listing adds 0.
     * A folder holding a.txt, .b and sub/c.jpg gives 2 with hidden files not shown.
     */
    fun countFiles(file: File): Long {
        var count = 0L
        file.listFiles()?.let {
            for (element in it) {
                if (!FileDisplayHelper.isHiddenFilesShown() && element.name.startsWith(".")) {
                    FileManagerLog.debugWithTag(TAG, "ignore hidden object: ${element.name}")
                    continue
                }
                if (element.isDirectory) {
                    FileManagerLog.debugWithTag(TAG, "into Directory: ${element.name}")
                    count += countFiles(element)
                } else {
                    count++
                    FileManagerLog.verboseWithTag(TAG, "find file: ${element.name} → current count is: $count")
                }
            }
        }
        return count
    }

    /**
     * Counts audio rows from the media URI that match CategoryHelper's audio filter. From SDK 30
     * rows are accepted without touching the disk; below it the path must exist and not be a
     * directory. A positive filterCount is a minimum size: with 1024, a 1000-byte row is skipped
     * and a 2048-byte row counts. On an exception the count gathered so far is returned, and the
     * cursor is closed in every case.
     */
    fun getAudioCountByUri(category: Int): Long {
        var count: Long = 0
        var cur: Cursor? = null
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE)
        val filterCount = BlacklistParser.getCategoryCount(category)
        try {
            val resolver = MyApplication.getAppContext().contentResolver;
            cur = resolver.query(UriHelper.getMediaUri(category),
                projection,
                CategoryHelper.getAudioFilterCondition(MyApplication.getAppContext()),
                null,
                null
            )
            cur?.let {
                val curThread: Thread = Thread.currentThread()
                FileManagerLog.debugWithTag(TAG, "getAudioCountByUri cur count =" + it.count)
                var tempSize: Long = 0
                while (it.moveToNext()) {
                    // An interrupt ends the scan early; the partial count is still reported and
                    // returned.
                    if (curThread.isInterrupted) {
                        break
                    }
                    val path = it.getString(0)
                    val size = it.getLong(1)
                    path?.let {
                        val file = File(path)

                        if ((VersionUtils.isSdkAtLeast30() || (file.exists() && !file.isDirectory)) &&
                            (filterCount <= 0 || size >= filterCount)
                        ) {
                            count++
                            tempSize += size
                        }
                    }
                }
                FileManagerLog.debugWithTag(TAG, "getAudioCountByUri count =$count")

                StatisticsUtils.statisticsSizeEvent(category, CommonUtils.formatFileSize(tempSize))
                OptimizeStatisticsUtil.reportCategoryFileCount(2,
                    count.toString()
                )
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, e.message)
        } finally {
            cur?.close()
        }
        return count
    }

    /**
     * Works in two passes: first it copies path and size of qualifying rows into fileInfoList and
     * closes the cursor, then applies the size threshold, the blacklist and isPathIgnored to that
     * list. Only the second pass decides the returned count and the size sent to statistics.
     */
    fun getOthersCount(category: Int, sql: String): Long {
        FileManagerLog.verboseWithTag(TAG, "getOthersCount , category = $category sql = $sql")
        val ignorePaths = CategoryHelper.loadIgnoredPaths(MyApplication.getAppContext(), category)
        val filterCount = BlacklistParser.getCategoryCount(category)
        var cur: Cursor? = null
        val categoryProvider: CategoryProvider? =
            Injector.injectFactory<CategoryProvider>()
        val fillItems = categoryProvider?.getCategoryItems(MyApplication.getAppContext())

        val fileInfoList = ArrayList<Pair<String, Long>>()
        try {

            var projection =
                arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.FORMAT)
            // categories 1, 2 and 4 are queried without the format column
            if (1 == category ||
                2 == category ||
                4 == category
            ) {
                projection =
                    arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.SIZE)
            }

            // Indexes follow the projection order; iFormatIndex exists only in the three-column
            // projection.
            val iDataIndex = 0
            val iSizeIndex = 1
            val iFormatIndex = 2

            val resolver = MyApplication.getAppContext().contentResolver
            cur = resolver.query(
                UriHelper.getMediaUri(category), projection, sql, null, null
            )

            cur?.let { cursor ->
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    FileManagerLog.debugWithTag(TAG, "getOthersCount , category = $category cur count = $count")
                    val curThread: Thread = Thread.currentThread()
                    // The loop runs count times and calls moveToNext outside the let block, so
                    // rows dropped by return@let still advance the cursor.
                    for (i in 0 until count) {
                        if (curThread.isInterrupted) {
                            break
                        }
                        val path = cursor.getString(iDataIndex)
                        val size = cursor.getLong(iSizeIndex)
                        path?.let {
                            // From SDK 30, categories other than 2 and 4 use the format column: a
                            // null format falls back to a disk directory check, and
                            // FORMAT_ASSOCIATION, MTP's folder format, drops the row; the rest
                            // must also pass FileDisplayHelper.shouldShow.
                            if (!VersionUtils.isSdkAtLeast30()) {
                                val file = File(path)
                                if (!file.exists() || file.isDirectory) {
                                    return@let
                                }
                            } else {
                                if (2 != category && 4 != category) {
                                    if (cursor.isNull(iFormatIndex)) {
                                        FileManagerLog.debugWithTag(TAG, "getOthersCount: format is null")
                                        val file = File(path)
                                        if (file.isDirectory) {
                                            return@let
                                        }
                                    } else if (cursor.getInt(iFormatIndex) == MtpConstants.FORMAT_ASSOCIATION) {
                                        return@let
                                    }
                                    if (!FileDisplayHelper.shouldShow(path)) {
                                        return@let
                                    }
                                }
                            }

                            fileInfoList.add(Pair(path, size))
                        }
                        cursor.moveToNext()
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, e.message)
        } finally {
            cur?.close()
            FileManagerLog.debugWithTag(TAG, "getOthersCount , category = $category cursor close")
        }

        var fileCount = 0L
        var tempSize = 0L

        // With filterCount 2048, a 1000-byte entry is dropped here and a 4096-byte one goes on to
        // the blacklist and isPathIgnored; 0 or less disables the size test.
        fileInfoList.forEach {
            if (filterCount > 0 && it.second < filterCount) {
                return@forEach
            }

            if (BlacklistParser.isFilteredFile(category, it.first)) {
                return@forEach
            }

            if (!isPathIgnored(categoryProvider, fillItems, category, ignorePaths, it.first)) {
                fileCount++
                tempSize += it.second
            }
        }
        FileManagerLog.debugWithTag(TAG, "getOthersCount , category = $category count = $fileCount")

        StatisticsUtils.statisticsSizeEvent(category, CommonUtils.formatFileSize(tempSize))
        OptimizeStatisticsUtil.reportCategoryFileCount(category, fileCount.toString())
        return fileCount
    }

    /**
     * Returns true only when a provider exists, its fillItems accepts the path for this category,
     * and the path's file type is 512; a null provider or a false fillItems keeps the path.
     */
    fun isPathIgnored(
        categoryProvider: CategoryProvider?,
        fillItems: List<*>?,
        category: Int,
        ignorePaths: SparseArray<String>,
        path: String,
    ): Boolean {
        categoryProvider?.let {
            if (categoryProvider.fillItems(
                    MyApplication.getAppContext(),
                    category,
                    path,
                    internalSdPath,
                    ignorePaths,
                    fillItems
                )
            ) {
                var type = FileTypeHelper.getFileType(path)
                // only type 512 is ignored
                val needPathIgnored = (type == 512)
                FileManagerLog.debugWithTag(TAG, "needPathIgnored type:$type")
                return needPathIgnored
            }
        }
        return false
    }
}
