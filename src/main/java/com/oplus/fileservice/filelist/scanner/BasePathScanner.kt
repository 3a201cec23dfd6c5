/*
 * Scans a set of directories and returns one page of matching entries as web file beans. The paths
 * are used either as absolute directories or as relative paths under each mounted volume.
 * getScanResult lists each directory's names and skips hidden names unless hidden files are shown.
 * It expands each name through the subclass's listChildren, drops recycle-bin paths, filters by
 * file type, then sorts through sortItems, pages through paginate and converts through
 * transformToWebFileBeans. paginate writes total and may correct pageNo and pageSize, so the
 * PageResult built afterwards carries the corrected values. The conversion step blocks the caller
 * until the per-folder checks and the cache write finish.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import album2.PathFileBean
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import dispatcher.AppDispatchers
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.RecycleBinPaths
import com.oplus.fileservice.bean.WebFileBean
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import bribeza.FolderChecker
import bribeza.BribeZaCacheManager

/**
 * 提供分页、排序、WebFileBean 转换等公共逻辑，
 * 子类只需实现“从哪个卷、哪个路径拿到 List<FileItem2>”以及“文件分类过滤”。
 */
abstract class BasePathScanner(
    /* 当前页码，从 1 开始 */
    @JvmField var pageNo: Int,
    /* 每页大小 */
    @JvmField var pageSize: Int,
    /* 是否为文件夹类型的条目加载子项信息 */
    @JvmField var includeSubDirs: Boolean = true
) : ScanTask() {

    /* 符合条件的文件总数 */
    protected var total: Int = 1

    /* 文件分类过滤集合 */
    private var mFileTypes: List<Int>? = null

    /* 相对路径数组 */
    private var mPath: Array<String>? = null

    /* 挂载点列表 */
    private var mVolume: List<String>? = null

    /**
     * Nothing happens here; all scanning is done when getScanResult is called.
     */
    override fun execute() {
    }
    /* ---------------------------------------------------------- 整体流程 ---------------------------------------------------------- */
    override fun getScanResult(): PageResult {
        // 1. 遍历所有卷 & 所有预设相对路径，收集 FileItem2
        var allFileItems = ArrayList<FileItem2>()
        // Any exception thrown while collecting or filtering is logged by the outer catch, so
        // items gathered before the failure are still sorted, paged and returned.
        try {
            // The result of getVolumes picks the branch: null means each entry of paths is used as
            // an absolute directory, otherwise each entry is resolved under every volume.
            mVolume = getVolumes()
            mPath = paths
            LogUtils.debugWithTag(
                "BasePathScanner",
                "scannerFiles() mVolume.size = ${mVolume?.size},mPath.size=${mPath?.size}"
            )
            val volumes = mVolume
            if (volumes == null) {
                val scanPathTemp = mPath!!
                for (k in scanPathTemp.indices) {
                    val one = scanPathTemp[k]
                    val mFile = File(one)
                    LogUtils.debugWithTag("BasePathScanner", "scannerFiles() path=${mFile.absolutePath}")
                    if (mFile.isDirectory) {
                        var tempSonPaths: Array<String>? = null
                        try {
                            LogUtils.debugWithTag("BasePathScanner", "scannerFiles() begin list")
                            // A failure to list one directory only skips that directory, and the
                            // loop moves on to the next path.
                            tempSonPaths = JavaFileHelper.listNames(mFile)
                            LogUtils.debugWithTag("BasePathScanner", "scannerFiles() end list")
                        } catch (e: Exception) {
                            LogUtils.errorWithTag("BasePathScanner", e.message)
                            continue
                        }
                        // A null listing is only logged, and that directory adds no items.
                        if (tempSonPaths == null) {
                            LogUtils.verboseWithTag("BasePathScanner", "file system can not fetch data")
                        } else {
                            val length = tempSonPaths.size
                            LogUtils.debugWithTag("BasePathScanner", "scannerFiles() tempSize=$length")
                            for (j in 0 until length) {
                                val single = tempSonPaths[j]
                                // A name is kept when hidden files are shown, or when it is not a
                                // hidden name.
                                if (FileDisplayHelper.isHiddenFilesShown() || !FileDisplayHelper.isHiddenName(
                                        single
                                    )
                                ) {
                                    // The empty root tells listChildren to treat one as an
                                    // absolute path; each returned item outside the recycle bin is
                                    // added.
                                    val mSonPathList = listChildren("", one, tempSonPaths[j])
                                    if (!mSonPathList.isNullOrEmpty()) {
                                        for (item in mSonPathList) {
                                            if (!RecycleBinPaths.isRecyclePath(item.path)) {
                                                allFileItems.add(item)
                                            }
                                        }
                                    }
                                }
                            }
                            LogUtils.debugWithTag("BasePathScanner", "scannerFiles() allFileList.size=${allFileItems.size}")
                        }
                    }
                }
            } else {
                // Declared outside the loops, so the size logged after each directory is that of
                // the last listChildren call, not a per-directory total.
                var mSonPathList: List<FileItem2>? = null
                for (mountPoint in volumes) {
                    // Volumes reported as unmounted are skipped completely.
                    if (VolumeEnvironment.isUnmountedPath(MyApplication.getContext(), mountPoint)) {
                        continue
                    }
                    LogUtils.debugWithTag("BasePathScanner", "scannerFiles() mVolume=$mountPoint")
                    val scanPathTemp = mPath!!
                    for (k in scanPathTemp.indices) {
                        val one = scanPathTemp[k]
                        // The relative path is joined under the mount point, e.g. mount point
                        // /mnt/a with path Docs gives /mnt/a/Docs.
                        val mFile = File(mountPoint, one)
                        LogUtils.debugWithTag("BasePathScanner", "scannerFiles() path=${mFile.absolutePath}")
                        if (mFile.isDirectory) {
                            var tempSonPaths: Array<String>? = null
                            try {
                                LogUtils.debugWithTag("BasePathScanner", "scannerFiles() begin list")
                                tempSonPaths = JavaFileHelper.listNames(mFile)
                                LogUtils.debugWithTag("BasePathScanner", "scannerFiles() end list")
                            } catch (e: Exception) {
                                LogUtils.errorWithTag("BasePathScanner", e.message)
                                continue
                            }
                            if (tempSonPaths == null) {
                                LogUtils.verboseWithTag("BasePathScanner", "file system can not fetch data")
                            } else {
                                val length = tempSonPaths.size
                                LogUtils.debugWithTag("BasePathScanner", "scannerFiles() tempSize=$length")
                                for (j in 0 until length) {
                                    val single = tempSonPaths[j]
                                    if (FileDisplayHelper.isHiddenFilesShown() || !FileDisplayHelper.isHiddenName(
                                            single
                                        )
                                    ) {
                                        mSonPathList = listChildren(mountPoint, one, tempSonPaths[j])
                                        if (!mSonPathList.isNullOrEmpty()) {
                                            for (item in mSonPathList) {
                                                if (!RecycleBinPaths.isRecyclePath(item.path)) {
                                                    allFileItems.add(item)
                                                }
                                            }
                                        }
                                    }
                                }
                                val size = mSonPathList?.size
                                LogUtils.debugWithTag(
                                    "BasePathScanner",
                                    "scannerFiles() itemList.size=${size},allFileList.size=${allFileItems.size}"
                                )
                            }
                        }

                    }
                }
            }

            val types = getFileTypes()
            mFileTypes = types
            // A null type list, or one that contains 1, keeps every item; otherwise only items
            // whose localType is in the list survive, e.g. types [4, 16] keep localType 4 and 16
            // and drop the rest.
            if (types == null || types.contains(1)) {
                // 不过滤，直接用全部
            } else {
                // 按 localType 做二次过滤
                val filtered = ArrayList<FileItem2>()
                for (item in allFileItems) {
                    if (types.contains(item.localType)) {
                        filtered.add(item)
                    }
                }
                LogUtils.debugWithTag(
                    "BasePathScanner",
                    "scannerFiles() allFileList.size=${filtered.size}"
                )
                allFileItems = filtered
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag("BasePathScanner", e.message)
        }
        // 2. 排序
        val result = sortItems(allFileItems)

        LogUtils.debugWithTag("BasePathScanner","scannerFiles() sortItems.size=${result.size}")
        // 3. 分页
        val listPagingTemp = paginate(result)

        // 4. 转换
        val resultList = transformToWebFileBeans(listPagingTemp)

        // pageNo and total are read after paginate has run, so they reflect its clamping and the
        // final count.
        return PageResult(pageNo, total, resultList)
    }
    /* ---------------------------------------------------------- 需要子类实现或可重写的点 ---------------------------------------------------------- */
    /** 获取挂载点，null 表示直接使用绝对路径 */
    protected abstract fun getVolumes(): List<String>?

    /** 获取相对路径数组 */
    protected abstract val paths: Array<String>

    /**
     * 展开单条路径，返回 List<FileItem2>
     *
     * @param root      挂载点，空字符串表示直接使用绝对路径
     * @param relPath   路径
     * @param fileName  文件名
     */
    protected abstract fun listChildren(
        root: String?,
        relPath: String,
        fileName: String
    ): List<FileItem2>?

    /** 文件分类过滤集合，null 表示全部 */
    protected abstract fun getFileTypes(): List<Int>?

    /** 排序算法，返回排序后的新列表 */
    protected abstract fun sortItems(list: List<FileItem2>): List<FileItem2>

    /* ---------------------------------------------------------- 公共工具 ---------------------------------------------------------- */
    fun paginate(result: List<FileItem2>): ArrayList<FileItem2> {
        // total is written here and read later by getScanResult and by the log in
        // transformToWebFileBeans.
        total = result.size
        // A page size below 1 is replaced with 50, and the change stays in the field for later
        // calls.
        if (pageSize < 1) {
            pageSize = 50
            LogUtils.debugWithTag(
                "BasePathScanner",
                "Service modify mPageSize $pageSize"
            )
        }
        // Ceiling division: 101 items with pageSize 50 gives 2 full pages plus 1, so 3 pages.
        var pageTotal = total / pageSize
        if (total % pageSize > 0) {
            pageTotal++
        }
        // Out-of-range pages are clamped. With 3 pages, pageNo 7 becomes 3. With no items
        // pageTotal is 0, so pageNo drops to 0 and is raised to 1 below, which gives from 0 and to
        // 0 and an empty page.
        if (pageNo > pageTotal) {
            LogUtils.debugWithTag(
                "FileSelectPathService",
                "mPageNo > pageTotal is true, mPageNo = $pageNo"
            )
            pageNo = pageTotal
        }
        if (pageNo < 1) {
            pageNo = 1
        }
        val from: Int
        val to: Int
        from = (pageNo - 1) * pageSize
        // The last page is cut at total, e.g. 101 items, pageSize 50 and pageNo 3 give from 100
        // and to 101; a pageSize of exactly 1000 takes everything from from to the end.
        to = if (pageNo * pageSize > total || pageSize == 1000) {
            total
        } else {
            pageNo * pageSize
        }
        val list = ArrayList<FileItem2>()
        // The page is copied into a new list, so it does not stay tied to the sorted list through
        // a subList view.
        list.addAll(result.subList(from, to))
        return list
    }

    /**
     * Items with a null path are dropped, so the returned list can be shorter than the page.
     */
    private fun transformToWebFileBeans(listPaging: List<FileItem2>): ArrayList<WebFileBean> {
        val resultList = ArrayList<WebFileBean>(listPaging.size)
        for (fileItem in listPaging) {
            fileItem.path?.let { fileItemPath ->
                val webFileBean = PathFileBean(fileItemPath)
                webFileBean.mLocalType = fileItem.localType
                resultList.add(webFileBean)
            }
        }

        // 阻塞等待文件夹信息加载与缓存写入完成
        runBlocking {
            val folderList = ArrayList<WebFileBean>()
            // 子文件数量需要逐个 async，最后 awaitAll
            for (webFileBean in resultList) {
                // Folder candidates are beans with localType 64, 4 or 16, and they are gathered
                // only when includeSubDirs is true.
                if (includeSubDirs &&
                    (webFileBean.mLocalType == 64 ||
                            webFileBean.mLocalType == 4 ||
                            webFileBean.mLocalType == 16)
                ) {
                    folderList.add(webFileBean)
                }
            }
            // At most 50 candidates go to the cache write, and none when pageSize is 1000; the
            // count is min(resultList.size, 50), and take then caps it at folderList's length.
            val limitedFolderList =
                folderList.take(if (pageSize == 1000) 0 else if (resultList.size > 50) 50 else resultList.size)

            val filesList = mutableListOf<WebFileBean>()
            resultList.forEach {
                // Only beans whose mFileType equals "files" get a folder-item check.
                if (it.mFileType == "files") {
                    filesList.add(it)
                }
            }
            val jobList = ArrayList<Deferred<Unit>>(filesList.size)
            // 1. 逐 bean 异步加载 folder 数量
            for (bean in filesList) {
                // These jobs run in the application scope, not as children of runBlocking.
                // awaitAll below still waits for them and rethrows the first failure.
                val job = AppDispatchers.appScope().async(Dispatchers.IO) {
                    val done = countFolderItems(bean)
                    LogUtils.debugWithTag(
                        "BasePathScanner",
                        "${bean.mFileName} get folder number $done"
                    )
                }
                jobList += job
            }
            // 2. 批量写入缓存
            val asyncJobs = jobList + async(Dispatchers.IO) {
                BribeZaCacheManager.storeWebThumbnails(limitedFolderList)
            }
            asyncJobs.awaitAll()
        }
        LogUtils.debugWithTag(
            "BasePathScanner",
            "transformBaseFileBeanToWebFileBean finish(), mTotal = $total"
        )
        return resultList
    }

    // 在超时限制内加载文件夹的子项信息
    private suspend fun countFolderItems(item: WebFileBean): Boolean {
        // Each folder check is limited to 10 seconds. On timeout it answers false and mFolderItem
        // is left unchanged.
        return withTimeoutOrNull(10_000) {
            // mFolderItem takes FolderChecker's answer; the second argument is true exactly when
            // hidden files are not shown.
            item.mFolderItem = FolderChecker.hasFolderItems(
                item.mFilePath,
                !FileDisplayHelper.isHiddenFilesShown()
            )
            true
        } ?: false
    }
}
