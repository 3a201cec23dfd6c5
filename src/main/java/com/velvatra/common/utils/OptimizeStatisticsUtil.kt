/*
 * Turns user actions in a file manager (sorting, searching, opening files, dragging and menu
 * operations) into analytics events passed to StatisticsUtils with the application context, most
 * of them as an event id plus a map of string parameters. Menu reporters either send one
 * page-level event or, given a selection, fan out through reportEachOperation, which builds an
 * ItemClickInfo per file with getSearchItemClickInfo and sends it under the id chosen by
 * menuEventId. Drag reporters resolve the dragged payload into FileItem2 entries on an IO
 * coroutine, bucket them by category with toDragData or toDragFolderData, and flatten the buckets
 * into strings. The only persisted state is the last report time per key kept by
 * checkReportInterval, and excludedPaths is computed once on first access.
 */
package com.velvatra.common.utils

import android.app.Activity
import android.os.Environment
import android.view.DragEvent
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragDropAction
import com.velvatra.common.helper.FileTypeHelper
import app.compat.FeatureCompat
import dragdata.DragDataUtils
import app.filelist.FileItem
import app.filelist.FileItem2
import app.filelist.HighLightFileItem
import app.helper.VolumeEnvironment
import app.filemanager.ops.FileOperations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * @Description:单项统计管理类
 *
 */
object OptimizeStatisticsUtil {

    /*统计相册集排序的点击*/
    @JvmStatic
    fun reportAlbumSortClick(sortType: Int) {
        // Sends the album sort choice translated by getSortParams, so an unmapped sort type is
        // still reported, with an empty parameter map.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "album_sort_click", getSortParams(sortType)
        )
    }

    /*统计最近tab排序的点击*/
    @JvmStatic
    fun reportRecentTabSortClick(sortType: Int) {
        // Same translation as the album sort event, under a separate event id for the recent tab.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "recent_tab_sort_click", getSortParams(sortType)
        )
    }

    /*通过排序类型获取相对应的排序参数*/
    @JvmStatic
    fun getSortParams(sortType: Int): MutableMap<String, String> {
        // A new HashMap is built on every call, so a caller may add entries to the returned map
        // without affecting any other call.
        val map = HashMap<String, String>()
        // Maps the five known sort types to codes "0" to "4": 9 gives "0", 7 gives "1", 2 gives
        // "2", 0 gives "3" and 20 gives "4". Any other type leaves the map empty rather than
        // failing.
        when (sortType) {
            9 -> {
                map["sort"] = "0"
            }

            7 -> {
                map["sort"] = "1"
            }

            2 -> {
                map["sort"] = "2"
            }

            0 -> {
                map["sort"] = "3"
            }

            20 -> {
                map["sort"] = "4"
            }
        }
        return map
    }

    /*统计广告开关状态*/
    @JvmStatic
    fun reportAdSwitch(isCheck: Boolean) {
        // The switch state is encoded as "1" when checked and "0" otherwise.
        val map = mutableMapOf("ad_switch_status" to if (isCheck) "1" else "0")
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "ad_switch", map
        )
    }

    /*统计文件夹拖拽的结果，按分类统计各文件的后缀及原路径*/
    @JvmStatic
    fun dragFolderResult(
        activity: Activity,
        dragEvent: DragEvent,
        targetPath: String,
        isInternal: String
    ) {
        // The payload is read from the DragEvent synchronously, before the coroutine starts, so
        // the background work touches only the extracted payload and not the event object.
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        (activity as? BaseVMActivity)?.let {
            // Runs only when the host is a BaseVMActivity; any other Activity skips the report
            // without notice. The work runs on the IO dispatcher inside the activity's
            // lifecycleScope, so it is cancelled if that lifecycle is destroyed first.
            it.lifecycleScope.launch(Dispatchers.IO) {
                // FileOperations comes from the Injector factory; when none is provided, the safe
                // call below yields a null list.
                val fileOperations = Injector.injectFactory<FileOperations>()
                // collectSelectedPaths resolves the drag payload into file entries, and the result
                // is cast to a nullable ArrayList of FileItem2.
                val list = fileOperations?.collectSelectedPaths(activity, dragPayload, false) as ArrayList<FileItem2>?
                if (list != null && list.isEmpty()) return@launch
                // Only an empty non-null list stops the report. A null list still gets here:
                // toDragFolderData treats it as no files, every count stays zero, and "num"
                // becomes the string "null" because list?.size is null.
                val dragData = list.toDragFolderData()
                // Each category gets two builders, one for its extension histogram and one for its
                // bracketed origin paths, both filled by appendMapAndList.
                val picPidDetailBuilder = StringBuilder()
                val picPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.pidDetail, dragData.pidDetailList, picPidDetailBuilder, picPidDetailList
                )
                val videoPidDetailBuilder = StringBuilder()
                val videoPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.videoDetail, dragData.videoDetailList, videoPidDetailBuilder, videoPidDetailList
                )
                val audioPidDetailBuilder = StringBuilder()
                val audioPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.audioDetail, dragData.audioDetailList, audioPidDetailBuilder, audioPidDetailList
                )
                val compressPidDetailBuilder = StringBuilder()
                val compressPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.compressDetail, dragData.compressDetailList, compressPidDetailBuilder, compressPidDetailList
                )
                val docPidDetailBuilder = StringBuilder()
                val docPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.docDetail, dragData.docDetailList, docPidDetailBuilder, docPidDetailList
                )
                val apkPidDetailBuilder = StringBuilder()
                val apkPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.apkDetail, dragData.apkDetailList, apkPidDetailBuilder, apkPidDetailList
                )
                // Files that matched no specific category are flattened last, from the other
                // bucket.
                val otherPidDetailBuilder = StringBuilder()
                val otherPidDetailList = StringBuilder()
                appendMapAndList(
                    dragData.otherDetail, dragData.otherDetailList, otherPidDetailBuilder, otherPidDetailList
                )

                // Combines the caller's target path and internal flag with three entries per
                // category: the count, the "ext:count," histogram and the "[path],[path]" list.
                // Example: two dragged jpg files give pic "2", pic_detail "jpg:2," and
                // pic_origin_path "[p1],[p2]".
                val paramsMap = mutableMapOf(
                    "target_path" to targetPath,
                    "is_internal" to isInternal,
                    "num" to list?.size.toString(),
                    "pic" to dragData.pic.toString(),
                    "pic_detail" to picPidDetailBuilder.toString(),
                    "pic_origin_path" to picPidDetailList.toString(),
                    "video" to dragData.video.toString(),
                    "video_detail" to videoPidDetailBuilder.toString(),
                    "video_origin_path" to videoPidDetailList.toString(),
                    "audio" to dragData.audio.toString(),
                    "audio_detail" to audioPidDetailBuilder.toString(),
                    "audio_origin_path" to audioPidDetailList.toString(),
                    "doc" to dragData.doc.toString(),
                    "doc_detail" to docPidDetailBuilder.toString(),
                    "doc_origin_path" to docPidDetailList.toString(),
                    "compress" to dragData.compress.toString(),
                    "compress_detail" to compressPidDetailBuilder.toString(),
                    "compress_origin_path" to compressPidDetailList.toString(),
                    "apk" to dragData.apk.toString(),
                    "apk_detail" to apkPidDetailBuilder.toString(),
                    "apk_origin_path" to apkPidDetailList.toString(),
                    "other" to dragData.other.toString(),
                    "other_detail" to otherPidDetailBuilder.toString(),
                    "other_origin_path" to otherPidDetailList.toString()
                )
                // Sent from the IO coroutine under drag_folder_event once all seven categories are
                // flattened.
                StatisticsUtils.statisticsMapEvent(
                    MyApplication.appContext, "drag_folder_event", paramsMap
                )
            }
        }
    }

    /*统计文件拖拽的结果，按分类统计各文件的后缀*/
    @JvmStatic
    fun dragFilesResult(
        activity: Activity,
        dragEvent: DragEvent,
        source: String,
        to: String,
        dragToSide: String
    ) {
        // Same payload extraction as the folder report, but this event sends only extension
        // histograms and no origin paths.
        val dragPayload = DragDataUtils.getDragPayload(dragEvent)
        (activity as? BaseVMActivity)?.let {
            // Same BaseVMActivity requirement and lifecycle-bound IO coroutine as
            // dragFolderResult.
            it.lifecycleScope.launch(Dispatchers.IO) {
                val fileOperations = Injector.injectFactory<FileOperations>()
                // A missing FileOperations again gives a null list, which continues with zero
                // counts.
                val list = fileOperations?.collectSelectedPaths(activity, dragPayload, false) as ArrayList<FileItem2>?
                if (list != null && list.isEmpty()) return@launch
                // toDragData counts per category without keeping paths; the null-list behaviour is
                // the same as in the folder report.
                val dragData = list.toDragData()
                val picPidDetailBuilder = StringBuilder()
                // Each histogram is flattened in the map's insertion order as "ext:count," with a
                // trailing comma, e.g. {mp4:1, mkv:2} gives "mp4:1,mkv:2,".
                dragData.pidDetail.appendEntryToStringBuilder(picPidDetailBuilder)
                val videoPidDetailBuilder = StringBuilder()
                dragData.videoDetail.appendEntryToStringBuilder(videoPidDetailBuilder)
                val audioPidDetailBuilder = StringBuilder()
                dragData.audioDetail.appendEntryToStringBuilder(audioPidDetailBuilder)
                val compressPidDetailBuilder = StringBuilder()
                dragData.compressDetail.appendEntryToStringBuilder(compressPidDetailBuilder)
                val docPidDetailBuilder = StringBuilder()
                dragData.docDetail.appendEntryToStringBuilder(docPidDetailBuilder)
                val apkPidDetailBuilder = StringBuilder()
                dragData.apkDetail.appendEntryToStringBuilder(apkPidDetailBuilder)
                val otherPidDetailBuilder = StringBuilder()
                dragData.otherDetail.appendEntryToStringBuilder(otherPidDetailBuilder)

                // source, to and dragToSide are passed through unchanged from the caller; num is
                // the number of resolved entries.
                val paramsMap = mutableMapOf(
                    "source" to source,
                    "to" to to,
                    "num" to list?.size.toString(),
                    "pic" to dragData.pic.toString(),
                    "pic_detail" to picPidDetailBuilder.toString(),
                    "video" to dragData.video.toString(),
                    "video_detail" to videoPidDetailBuilder.toString(),
                    "audio" to dragData.audio.toString(),
                    "audio_detail" to audioPidDetailBuilder.toString(),
                    "doc" to dragData.doc.toString(),
                    "compress" to dragData.compress.toString(),
                    "compress_detail" to compressPidDetailBuilder.toString(),
                    "doc_detail" to docPidDetailBuilder.toString(),
                    "apk" to dragData.apk.toString(),
                    "apk_detail" to apkPidDetailBuilder.toString(),
                    "other" to dragData.other.toString(),
                    "other_detail" to otherPidDetailBuilder.toString(),
                    "dragToSide" to dragToSide
                )
                // One drag_files_event is sent per drop.
                StatisticsUtils.statisticsMapEvent(
                    MyApplication.appContext, "drag_files_event", paramsMap
                )
            }
        }
    }

    /*统计打开未知文件时的文件后缀*/
    @JvmStatic
    fun reportOpenUnknownFile(path: String) {
        // FilenameUtils.getExtension returns the text after the last dot of the final name
        // segment, without the dot, so "/a/b.tar.gz" yields "gz".
        val fileExtension = FilenameUtils.getExtension(path)
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "open_unknown_file", mapOf("file_extension" to fileExtension)
        )
    }

    /*统计解压文件的文件后缀*/
    @JvmStatic
    fun reportDecompressFile(path: String) {
        // Holds the extension of the archive path, e.g. "/x/archive.zip" gives "zip".
        val fileName = FilenameUtils.getExtension(path)
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "decompress_file", mapOf("file_extension" to fileName)
        )
    }

    /*统计打开音频文件时所用的应用及文件后缀*/
    @JvmStatic
    fun reportOpenAudioFile(path: String, pkg: String) {
        // Known player package names map to fixed display labels, and any other package gets the
        // label in the else branch. Matching is exact, so a package that only starts with a listed
        // name also gets the else label.
        val name = when (pkg) {
            "com.heytap.music" -> "\u97f3\u4e501"
            "com.tencent.qqmusic" -> "QQ\u97f3\u4e50"
            "cn.wenyu.bodian" -> "\u6ce2\u70b9\u97f3\u4e50"
            "com.netease.cloudmus" -> "\u7f51\u6613\u4e91\u97f3\u4e50"
            "com.kwai.hisense" -> "\u56de\u68ee"
            "cmccwm.mobilemusic" -> "\u54aa\u5495\u97f3\u4e50"
            "com.tencent.blackkey" -> "MOO\u97f3\u4e50"
            "com.kugou.android.el" -> "\u9177\u72d7\u5927\u5b57\u7248"
            "com.kugou.android" -> "\u9177\u72d7\u97f3\u4e50"
            "com.oppo.music" -> "\u97f3\u4e502"
            "cn.kuwo.player" -> "\u9177\u6211\u97f3\u4e50"
            else -> "\u5176\u4ed6"
        }
        // Both the raw package and the mapped label are sent, so players that fall into the else
        // branch can still be told apart by app_pkg.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "open_audio_file", mapOf(
                "app_pkg" to pkg,
                "app_name" to name,
                "file_extension" to FilenameUtils.getExtension(path)
            )
        )
    }

    /*统计打开最近文件时的文件后缀*/
    @JvmStatic
    fun reportRecentFileOpen(file: FileItem2) {
        val path = file.filePath
        val fileExtension = FilenameUtils.getExtension(path)
        // Reports first, then logs; the log line prints the whole FileItem2 through its toString.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "recent_file_open", mapOf("file_extension" to fileExtension)
        )
        FileManagerLog.debugWithTag(TAG, "clickRecentFile ext:$fileExtension file:$file")
    }


    /*统计在各分类页面中点击的文件的后缀，手机存储页面不统计*/
    @JvmStatic
    fun reportClickEachCategoryFile(file: FileItem2, page: String) {
        // A blank page or the phone storage page returns early with only a debug log, so those
        // clicks are never sent under this event.
        if (page.isEmpty() || "phone_storage" == page) {
            FileManagerLog.debugWithTag(TAG, "clickEachCategoryFile return page:$page")
            return
        }
        val path = file.filePath
        val fileExtension = FilenameUtils.getExtension(path)
        // Sends the page name together with the clicked file's extension.
        val map = mapOf(
            "current_page" to page,
            "file_extension" to fileExtension
        )
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "click_each_category_file", map
        )
        FileManagerLog.debugWithTag(
            TAG,
            "clickEachCategoryFile page:$page ext:$fileExtension"
        )
    }

    /*统计存储根目录下一级的文件夹或文件的点击*/
    @JvmStatic
    fun reportClickStorageFolderFile(path: String, type: String, ext: String = "") {
        // Always checks against the internal storage root, so only direct children of that root
        // are reported, e.g. "<root>/Music" but not "<root>/Music/a.mp3".
        val isNestedInStorage = isNestedInStorage(path, true)
        if (!isNestedInStorage) return
        // The type argument is stored under a key equal to the event id; ext is optional and sent
        // as given.
        val map = mapOf(
            "click_storage_folder_file" to type,
            "file_extension" to ext
        )
        // Sent only after the nesting check above has passed.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "click_storage_folder_file", map
        )
        FileManagerLog.debugWithTag(
            TAG,
            "clickStorageFolderFile type:$type ext:$ext"
        )
    }

    /*统计搜索结果中点击的文件的类型tab、后缀及来源*/
    @JvmStatic
    fun reportSearchResultFileType(file: FileItem2, page: Int) {
        // Maps the search tab filter to a name: 16 apk, 32 compress, 1 image, 2 audio, 3 document,
        // 4 video. Int.MIN_VALUE and any unknown value both become "total".
        val curTab: String = when (page) {
            Int.MIN_VALUE -> "total"
            16 -> "apk"
            32 -> "compress"
            1 -> "image"
            2 -> "audio"
            3 -> "document"
            4 -> "video"
            else -> "total"
        }
        val path = file.filePath
        val fileExtension = FilenameUtils.getExtension(path)
        // Source and file name come from getSearchItemClickInfo, which classifies the item by its
        // runtime type.
        val clickInfo = getSearchItemClickInfo(file)
        val packageName = clickInfo.packageName
        val map = mutableMapOf(
            "current_tab" to curTab,
            "file_extension" to fileExtension,
            "item_source" to clickInfo.source,
            "item_filename" to clickInfo.fileName
        )
        // The package name is added only for items that carry one, which getSearchItemClickInfo
        // sets only for HighLightFileItem; putIfAbsent acts like put here because the key is not
        // yet in the map.
        if (packageName != null) {
            map.putIfAbsent("item_source_packagename", packageName)
        }
        // Event id click_result_file_type; the debug log records only the tab and the extension.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "click_result_file_type", map
        )
        FileManagerLog.debugWithTag(
            TAG,
            "clickSearchResultFileType curTab:$curTab ext:$fileExtension"
        )
    }

    /*统计搜索的关键字*/
    @JvmStatic
    fun reportSearchKeyword(keyWord: String) {
        // The keyword is sent verbatim and also logged at info level.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "search_keyword", mapOf("search_keyword" to keyWord)
        )
        FileManagerLog.info(TAG, "searchWord $keyWord")
    }

    /*统计深度搜索的点击*/
    @JvmStatic
    fun reportDeepSearchClick() {
        // A plain event with no parameters.
        StatisticsUtils.statisticsEvent(MyApplication.appContext, "deep_search_click_event")
    }

    /*统计搜索条件类型，-1表示未选择条件*/
    @JvmStatic
    fun reportSearchConditionType(conditionType: Int) {
        // -1 means no condition was chosen, so nothing is sent; every other value, including other
        // negative values, is sent as its decimal string.
        if (conditionType == -1) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "search_condition_type",
            mapOf("search_condition_type" to conditionType.toString())
        )
    }

    /*统计搜索成功时的开始时间、结束时间及耗时*/
    @JvmStatic
    fun reportSearchSuccess(searchSuccessTime: Long, searchStartTime: Long, costTime: Long) {
        // Both timestamps are formatted to date-time text with the application context, while
        // costTime is sent as a raw number in whatever unit the caller used.
        val addSuccessTime =
            CommonUtils.formatDateAndTime(MyApplication.appContext, searchSuccessTime)
        val addStartTime =
            CommonUtils.formatDateAndTime(MyApplication.appContext, searchStartTime)
        // searchSuccessTime is sent as search_end_time and searchStartTime as search_start_time.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "all_success_search_return", mapOf(
                "search_start_time" to addStartTime,
                "search_end_time" to addSuccessTime,
                "search_elapsed_time" to costTime.toString()
            )
        )
        FileManagerLog.debugWithTag(
            TAG,
            "searchSuccess start:$addStartTime end:$addSuccessTime elapsedTime:$costTime"
        )
    }

    /*统计远程文件操作的类型、文件个数及大小*/
    @JvmStatic
    fun reportRemoteFileOperate(opeType: Int, count: Int? = null, fileSize: Long? = null) {
        // ope_type is always present; count and size are added only when the caller passes them,
        // so a call with just opType sends a single parameter.
        val map = mutableMapOf("ope_type" to opeType.toString())
        count?.let {
            map["count"] = it.toString()
        }
        fileSize?.let {
            // The size is sent as the text from CommonUtils.formatFileSize, not as a raw byte
            // count.
            val formatSize = CommonUtils.formatFileSize(it)
            map["size"] = formatSize
        }

        // Event id event_remote_file_operate, with one to three parameters depending on which
        // optional arguments were given.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "event_remote_file_operate",
            map
        )
    }

    /*统计远程设备的点击，status仅区分1、2，其余记为0*/
    @JvmStatic
    fun reportRemoteDevClick(status: Int, devType: Int) {
        // Only 1 and 2 are kept as they are; for example status 5 or -1 is sent as "0".
        val statusValue = when (status) {
            1 -> 1
            2 -> 2
            else -> 0
        }
        val map = mutableMapOf(
            "status" to statusValue.toString(),
            "dev_type" to devType.toString()
        )
        // dev_type is sent as given, without any mapping.
        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "event_remote_dev_click", map)
    }

    /*统计远程设备状态的变化*/
    @JvmStatic
    fun reportDevStatusChange(status: String, isBackground: Boolean) {
        // is_bg is sent as "1" or "0", and status is passed through as given.
        val map = mutableMapOf(
            "status" to status,
            "is_bg" to (if (isBackground) 1 else 0).toString()
        )
        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "event_dev_status_change", map)
    }

    private const val TAG = "OptimizeStatisticsUtil"

    //判断点击的路径是否属于应用文件时所用的路径前缀
    val excludedPaths: Array<String> by lazy { StorageDirectories().requireNoNulls() }

    /**
     * Scans excludedPaths in order and returns true on the first prefix the path starts with. The
     * first call triggers the lazy initialisation, where requireNoNulls throws
     * IllegalArgumentException if any entry is null.
     */
    @JvmStatic
    fun isExcludedPath(path: String): Boolean {
        for (prefix in excludedPaths) {
            if (path.startsWith(prefix)) {
                return true
            }
        }
        return false
    }

    //判断路径是否直接位于存储根目录下（不含更深的子目录）
    @JvmStatic
    fun isNestedInStorage(path: String, isInternal: Boolean): Boolean {
        // The root is the external storage directory for internal storage, otherwise the volume
        // root resolved from the path itself; a separator is appended so that the split below
        // yields only the part after the root.
        val rootPath = if (isInternal) {
            Environment.getExternalStorageDirectory().absolutePath + File.separator
        } else {
            VolumeEnvironment.getRootPath(path) + File.separator
        }
        // split treats the root as a literal delimiter. Example with root "/r/": "/r/Docs" gives
        // ["", "Docs"], which holds no separator, so the result is true; "/r/Docs/a.txt" gives
        // ["", "Docs/a.txt"], so the result is false.
        val list = path.split(rootPath)
        // A path that does not contain the root splits into a single element, counts as having a
        // subdirectory, and returns false. If the root text occurs more than once, only the piece
        // after its first occurrence is examined.
        val hasSubDir = if (list.size > 1) {
            list[1].contains(File.separator)
        } else {
            true
        }
        return !hasSubDir
    }

    //逐个统计所选文件的菜单操作
    @JvmStatic
    fun reportEachOperation(list: List<FileItem2>, isFromSearch: Boolean, opType: String) {
        // Single selection is decided once for the whole batch: one item is true, while two or
        // more make it false for every item.
        val isSingleSelect = list.size == 1
        list.forEach {
            // Each item gets its own event, so a selection of three files sends three events with
            // the same optype.
            val operationInfo = buildItemOperationInfo(it, isFromSearch, opType, isSingleSelect)
            // The event id is recomputed per item but depends only on opType; an unmapped opType
            // yields an empty id, and reportMenuItemOperate then sends nothing.
            val eventId = menuEventId(opType)
            reportMenuItemOperate(operationInfo, eventId)
        }
    }

    /**
     * Maps the thirteen known op types to event ids. Most add a menu_ prefix, while upload_cloud
     * maps to upload_to_cloud. Anything else returns an empty id, which reportMenuItemOperate
     * takes as a signal not to report.
     */
    @JvmStatic
    fun menuEventId(opType: String): String {
        return when (opType) {
            "encrypt" -> "menu_encrypt"
            "upload_cloud" -> "upload_to_cloud"
            "delete" -> "menu_delete"
            "detail" -> "menu_detail"
            "decompress" -> "menu_decompress"
            "rename" -> "menu_rename"
            "compress" -> "menu_compress"
            "cut" -> "menu_cut"
            "copy" -> "menu_copy"
            "send" -> "menu_send"
            "label" -> "menu_label"
            "download_drive" -> "menu_download_drive"
            "open_with" -> "menu_open_with"
            else -> {
                ""
            }
        }
    }

    //统计一次文件操作的总体信息，包括各分类的文件个数
    @JvmStatic
    fun reportAllOperation(
        operationInfo: OperationInfo, categoryInfo: CategoryInfo, fileExtension: String
    ) {
        // num, optype, optime and destpath come straight from OperationInfo as strings, and the
        // category counts are converted to strings. reportOperation fills file_extension only for
        // single-file operations.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "all_operation",
            mapOf(
                "num" to operationInfo.fileCount,
                "optype" to operationInfo.opType,
                "optime" to operationInfo.opTime,
                "destpath" to operationInfo.destPath,
                "pic" to categoryInfo.pic.toString(),
                "video" to categoryInfo.video.toString(),
                "audio" to categoryInfo.audio.toString(),
                "doc" to categoryInfo.doc.toString(),
                "apk" to categoryInfo.apk.toString(),
                "compress" to categoryInfo.compress.toString(),
                "folder" to categoryInfo.folder.toString(),
                "file_extension" to fileExtension
            ))
        // The counts are logged through CategoryInfo's data-class toString.
        FileManagerLog.debugWithTag(
            TAG,
            "allOperation categoryCount:$categoryInfo ext:$fileExtension"
        )

    }

    //统计彻底删除的信息，包括各分类的文件个数
    @JvmStatic
    fun reportDeleteTotally(
        isDeleteAll: Boolean, num: String, opTime: String, fileExtension: String, categoryInfo: CategoryInfo
    ) {
        // Unlike reportAllOperation, this event leaves out optype and destpath and adds
        // is_delete_all as "true" or "false".
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "delete_totally", mapOf(
                "is_delete_all" to isDeleteAll.toString(),
                "num" to num,
                "optime" to opTime,
                "pic" to categoryInfo.pic.toString(),
                "video" to categoryInfo.video.toString(),
                "audio" to categoryInfo.audio.toString(),
                "doc" to categoryInfo.doc.toString(),
                "apk" to categoryInfo.apk.toString(),
                "compress" to categoryInfo.compress.toString(),
                "folder" to categoryInfo.folder.toString(),
                "file_extension" to fileExtension
            ))
        FileManagerLog.debugWithTag(
            TAG,
            "deleteTotally categoryCount:$categoryInfo ext:$fileExtension"
        )
    }

    //按分类统计操作的文件，isDeleteTotally为true时按彻底删除上报
    @JvmStatic
    fun reportOperation(
        operationInfo: OperationInfo, isDeleteTotally: Boolean = false, isDeleteAll: Boolean = false
    ) {
        // A new CategoryInfo is filled on each call, with at most one counter incremented per
        // file.
        val categoryInfo = CategoryInfo()
        val filesList = operationInfo.files
        filesList.forEach { item ->
            // 类型2为文件夹
            if (item.fileType == 2) {
                // Folders are counted here and then skipped, so they never reach the category
                // grouping below.
                categoryInfo.folder++
                return@forEach
            }
            // All other files are grouped by FileTypeHelper.getCategoryGroup: 1 pic, 3 video, 2
            // audio, 10001 compress, 10003 doc, 10002 apk. Any other group is not counted, so the
            // counters can add up to less than the number of files.
            when (FileTypeHelper.getCategoryGroup(item.fileType)) {
                1 -> categoryInfo.pic++
                3 -> categoryInfo.video++
                2 -> categoryInfo.audio++
                10001 -> categoryInfo.compress++
                10003 -> categoryInfo.doc++
                10002 -> categoryInfo.apk++
                else -> {
                }
            }

        }
        // The extension is filled only when exactly one file was operated on; for zero files or
        // several files it keeps its initial value.
        var fileExtension = ""
        val filesSize = filesList.size
        if (filesSize == 1) {
            // A null file name is replaced before extraction, so getExtension never receives null
            // here.
            fileExtension = filesList[0].fileName ?: ""
            fileExtension = FilenameUtils.getExtension(fileExtension)
        }

        // Chooses the event: delete_totally, which carries isDeleteAll, or all_operation for
        // everything else, where isDeleteAll is ignored.
        if (isDeleteTotally) {
            reportDeleteTotally(isDeleteAll, operationInfo.fileCount, operationInfo.opTime, fileExtension, categoryInfo)
        } else {
            reportAllOperation(operationInfo, categoryInfo, fileExtension)
        }
    }

    @JvmStatic
    fun reportMenuItemOperate(operationInfo: ItemOperationInfo, eventId: String) {
        // The extension is recomputed from the file name held in ItemClickInfo instead of using
        // its fileExt field.
        val itemInfo = operationInfo.itemClickInfo
        val extension = FilenameUtils.getExtension(itemInfo.fileName)
        // selectemode is the inverse of the flag: a single selection sends "0" and a multiple
        // selection sends "1".
        val isSignleSelect = if (operationInfo.singleSelete) 0 else 1
        // from_search is "1" when the action started from search and "0" otherwise.
        val fromSearch = if (operationInfo.isFromSearch) 1 else 0

        val paramsMap = mutableMapOf(
            "optype" to operationInfo.opearteType,
            "item_source" to itemInfo.source,
            "item_filename" to itemInfo.fileName,
            "file_extension" to extension,
            "selectemode" to isSignleSelect.toString(),
            "from_search" to fromSearch.toString()
        )
        // The package name is added only when the item carries one.
        val packageName = itemInfo.packageName
        if (packageName != null) {
            paramsMap.putIfAbsent("item_source_packagename", packageName)
        }
        // An empty eventId, which menuEventId returns for unknown op types, suppresses both the
        // log and the event.
        if (eventId.isNotEmpty()) {
            FileManagerLog.info(TAG, "menueItemOperate eventId $eventId, map $paramsMap")
            StatisticsUtils.statisticsMapEvent(MyApplication.appContext, eventId, paramsMap)
        }
    }

    @JvmStatic
    fun buildItemOperationInfo(
        fileBean: FileItem2, isFromSearch: Boolean, opType: String, singleSelect: Boolean
    ): ItemOperationInfo {
        // getSearchItemClickInfo is used for every item here, whether or not isFromSearch is set.
        val clickInfo = getSearchItemClickInfo(fileBean)
        // The arguments follow ItemOperationInfo's constructor order: op type, single-select flag,
        // click info, search flag.
        return ItemOperationInfo(opType, singleSelect, clickInfo, isFromSearch)
    }

    @JvmStatic
    fun getSearchItemClickInfo(fileBean: FileItem2): ItemClickInfo {
        var itemSource: String
        // A null file name becomes an empty name, so ItemClickInfo always holds a non-null
        // fileName.
        var fileName: String = fileBean.fileName ?: ""
        // "sdcard" is the source for items whose runtime type matches neither branch below.
        itemSource = "sdcard"
        var packageInfo: String? = null
        // Classification is by runtime type: FileItem gives "dfm", and HighLightFileItem gives
        // "third_app" plus its package name. The branches are checked in that order.
        when (fileBean) {
            is FileItem -> {
                itemSource = "dfm"
            }

            is HighLightFileItem -> {
                packageInfo = fileBean.packageName
                itemSource = "third_app"
            }
        }
        // The extension is stored in ItemClickInfo as fileExt, although the reporters in this
        // object compute their own extensions.
        val fileExtension = FilenameUtils.getExtension(fileName)
        val clickInfo = ItemClickInfo(itemSource, fileName, fileExtension, packageInfo)
        // Every classification is logged at info level, including the package name when present.
        FileManagerLog.info(TAG, "getSearchItemClickInfo result $clickInfo")
        return clickInfo
    }

    //把左侧面板的标题或包名转换为统计用的页面名
    @JvmStatic
    fun signalToPage(signal: String): String {
        // Titles are resolved from string resources on every call, so matching follows the current
        // locale.
        val context = MyApplication.appContext
        // Each branch compares the signal with a localized title, and two branches also compare it
        // with a package name; the first match wins. The workspace titles from
        // StorageUtils.getOworkSpaceTitle for 1, 2 and 3, together with the owork_space string,
        // all map to the same page. An unmatched signal is returned unchanged.
        val page = when (signal) {
            context.getString(StringRes.string_videos) -> "video"
            context.getString(StringRes.string_audio) -> "audio"
            context.getString(StringRes.string_wechat), "com.tencent.mm" -> "WeChat"
            context.getString(StringRes.string_qq), "com.tencent.mobileqq" -> "QQ"
            context.getString(StringRes.download) -> "downloads"
            context.getString(StringRes.bluetooth) -> "bluetooth"
            context.getString(StringRes.owork_space), StorageUtils.getOworkSpaceTitle(1) -> {
                "owork"
            }

            StorageUtils.getOworkSpaceTitle(2) -> {
                "owork"
            }

            StorageUtils.getOworkSpaceTitle(3) -> {
                "owork"
            }

            context.getString(StringRes.hey_pc_name) -> "pcconnect"
            // Three share-feature titles collapse into a single page name.
            context.getString(StringRes.oneplus_share), context.getString(StringRes.realme_share), context.getString(StringRes.oppo_share) -> {
                "solleto"
            }

            else -> signal
        }
        FileManagerLog.debugWithTag(TAG, "signalToPage signal:$signal page:$page")
        return page
    }

    @JvmStatic
    fun getOptionPage(activity: Activity, source: String): String {
        // On devices that are neither tablet nor foldable, the page is chosen from the activity's
        // class name. Other devices recognise only the main activities and ask DragDropAction for
        // the current category.
        val page = if (FeatureCompat.isNotTabletOrFold()) {
            // Full class names are compared exactly, so any activity not listed, a subclass
            // included, gets the empty result. Two entries return the caller's source instead of a
            // fixed name.
            when (activity.componentName.className) {
                "com.oplus.filemanager.category.document.ui.DocumentActivity" -> "document"
                "com.oplus.filemanager.category.album.ui.AlbumActivity" -> "image"
                "com.oplus.filemanager.category.audiovideo.ui.CategoryAudioActivity" -> source
                "com.oplus.filemanager.categorydfm.ui.CategoryDfmActivity" -> "dfm"
                "com.oplus.filemanager.category.apk.ui.ApkActivity" -> "apk"
                "com.velvatra.superapp.ui.superapp.SuperAppActivity" -> source
                "com.velvatra.categorycompress.ui.CategoryCompressActivity" -> "compress"
                "com.oplus.filebrowser.FileBrowserActivity" -> "phone_storage"
                "com.oplus.filebrowser.otg.OtgFileBrowserActivity" -> "phone_storage"
                else -> ""
            }
        } else {
            // On large screens every activity other than the two main ones yields an empty page.
            when (activity.componentName.className) {
                "com.oplus.filemanager.main.ui.MainActivity", "com.oplus.filemanager.main.ui.ExportMainActivity" -> {
                    // 按主界面当前所在的分类类型取页面名
                    when (DragDropAction.getMainCategoryType(activity)) {
                        // Category codes from DragDropAction: 99 image, 2 audio, 4 video, 3
                        // document, 16 apk, 32 compress, 1006 and 1007 phone_storage, 999 the
                        // caller's source, 2054 dfm. Anything else yields an empty page.
                        99 -> "image"
                        2 -> "audio"
                        4 -> "video"
                        3 -> "document"
                        16 -> "apk"
                        32 -> "compress"
                        1006, 1007 -> "phone_storage"
                        999 -> source
                        2054 -> "dfm"
                        else -> ""
                    }
                }

                else -> ""
            }
        }
        FileManagerLog.debugWithTag(TAG, "getOptionPage page:$page source:$source")
        return page
    }

    @JvmStatic
    fun reportMenuCut(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        // A null or empty list sends one page-level menu_cut event; otherwise each file is
        // reported through reportEachOperation with op type cut.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_cut", mapOf("operation_page" to page)
            )
            FileManagerLog.debugWithTag(TAG, "onCut page:$page")
        } else {
            reportEachOperation(list, isFromSearch, "cut")
        }

    }

    @JvmStatic
    fun reportMenuCopy(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        // Same split as reportMenuCut, but without the debug log.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_copy", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "copy")
        }

    }

    @JvmStatic
    fun reportMenuSend(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        // Same split again, for the send action, with a debug log on the page-level path.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_send", mapOf("operation_page" to page)
            )
            FileManagerLog.debugWithTag(TAG, "onSend page:$page")
        } else {
            reportEachOperation(list, isFromSearch, "send")
        }
    }

    @JvmStatic
    fun reportMenuDelete(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        // Same split again, for the delete action.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_delete", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "delete")
        }

    }

    @JvmStatic
    fun reportMenuUploadCloud(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        // The page-level event id is menu_upload_cloud, while the per-file events use
        // upload_to_cloud from menuEventId.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_upload_cloud", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "upload_cloud")
        }
    }

    @JvmStatic
    fun reportMenuOpenWith(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        if (list.isNullOrEmpty()) {
            // The page-level id and the per-file id from menuEventId are both menu_open_with.
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_open_with", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "open_with")
        }
    }

    @JvmStatic
    fun reportMenuLabel(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        if (list.isNullOrEmpty()) {
            // Page-level label event, followed by a debug log; a selection goes through the
            // per-file path.
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_label", mapOf("operation_page" to page)
            )
            FileManagerLog.debugWithTag(TAG, "onLabel page:$page")
        } else {
            reportEachOperation(list, isFromSearch, "label")
        }
    }

    //压缩文件的统计，包括从搜索模块进入的情况
    @JvmStatic
    fun reportMenuCompress(
        page: String, list: List<FileItem2>?, isFromSearch: Boolean
    ) {
        // This method has no default arguments, so callers must pass the list and the search flag;
        // a null list still falls back to the page-level event.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_compress", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "compress")
        }
    }

    //重命名统计，包括搜索界面下的重命名
    @JvmStatic
    fun reportMenuRename(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        if (list.isNullOrEmpty()) {
            // Same page-level or per-file split, for the rename action.
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_rename", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "rename")
        }
    }

    //文件加密的统计，包括搜索界面的数据统计
    @JvmStatic
    fun reportMenuEncrypt(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        if (list.isNullOrEmpty()) {
            // Same page-level or per-file split, for the encrypt action.
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_encrypt", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "encrypt")
        }
    }

    //文件详情的统计，包括搜索界面的数据统计
    @JvmStatic
    fun reportMenuDetail(
        page: String, list: List<FileItem2>? = null, isFromSearch: Boolean = false
    ) {
        if (list.isNullOrEmpty()) {
            // Same page-level or per-file split, for the detail action.
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_detail", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "detail")
        }
    }

    //解压文件的统计，包括搜索界面的数据统计
    @JvmStatic
    fun reportMenuDecompress(
        page: String, list: List<FileItem2>?, isFromSearch: Boolean
    ) {
        // Like reportMenuCompress, this method requires all arguments, and a null or empty list
        // falls back to the page-level event.
        if (list.isNullOrEmpty()) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "menu_decompress", mapOf("operation_page" to page)
            )
        } else {
            reportEachOperation(list, isFromSearch, "decompress")
        }
    }

    //统计全部文件入口
    @JvmStatic
    fun reportAllFile(page: String) {
        // Sent every time, even for an empty page, unlike the page reporters that follow.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "all_file", mapOf("operation_page" to page)
        )
    }

    @JvmStatic
    fun reportPageEdit(page: String) {
        // An empty page name suppresses the event; the same guard opens each page reporter from
        // here through reportPageTab.
        if (page.isEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_edit", mapOf("operation_page" to page)
        )
    }

    @JvmStatic
    fun reportClickAllSystemFile(page: String) {
        if (page.isEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "click_all_system_file", mapOf("operation_page" to page)
        )
    }

    @JvmStatic
    fun reportPageSearch(page: String) {
        if (page.isEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_search", mapOf("operation_page" to page)
        )
    }

    @JvmStatic
    fun reportPageSetting(page: String) {
        if (page.isEmpty()) {
            return
        }
        // After sending, the page is logged for debugging.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_setting", mapOf("operation_page" to page)
        )
        FileManagerLog.debugWithTag(TAG, "pageSetting page:$page")
    }

    @JvmStatic
    fun reportPageSort(page: String) {
        if (page.isEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_sort", mapOf("operation_page" to page)
        )
    }

    /** The list/grid switch was clicked on [page]. */
    @JvmStatic
    fun clickScanMode(page: String) {
        if (page.isEmpty()) {
            return
        }
        // The event id page_scan_mode carries only the page name.
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_scan_mode", mapOf("operation_page" to page)
        )
    }

    @JvmStatic
    fun reportPageTab(page: String, tab: String) {
        // Only the page is checked; an empty tab is still sent.
        if (page.isEmpty()) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "page_tab", mapOf(
                "operation_page" to page,
                "operation_tab" to tab
            )
        )
    }

    //统计应用文件的点击：文件带有来源包名，或路径属于应用目录
    @JvmStatic
    fun reportClickAppFile(path: String, file: FileItem2) {
        // Counted when the item has a non-empty origin package, or when the given path (not the
        // file's own path) starts with one of excludedPaths. folder_name carries the file name.
        if (!file.originPackage.isNullOrEmpty() || isExcludedPath(path)) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "click_app_file", mapOf("folder_name" to file.fileName)
            )
            FileManagerLog.debugWithTag(
                TAG,
                "clickAppFileLogo originPackage:${file.originPackage} foldName:${file.fileName}"
            )
        }
    }

    @JvmStatic
    fun reportClickPicFolderFile() {
        // A plain event with no parameters.
        StatisticsUtils.statisticsEvent(MyApplication.appContext, "click_pic_folder_file")
    }

    //统计各分类下的文件个数，同一事件一天最多上报一次
    @JvmStatic
    fun reportCategoryFileCount(category: Int, fileCount: String) {
        // Category codes 1, 2, 3, 4, 16, 32 and 1012 select an event id; any other code returns at
        // once through the elvis operator.
        val eventId = when (category) {
            1 -> "pic_file_count"
            2 -> "audio_file_count"
            3 -> "doc_file_count"
            4 -> "video_file_count"
            16 -> "apk_file_count"
            32 -> "compress_file_count"
            1012 -> "file_label_count"
            else -> null
        } ?: return
        // 86400000 ms is 24 hours. The event id is also the preference key for the last report
        // time and the parameter key, e.g. category 1 sends pic_file_count = fileCount at most
        // once per 24 hours.
        if (checkReportInterval(eventId, 86400000L)) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, eventId, mapOf(eventId to fileCount)
            )
            FileManagerLog.debugWithTag(TAG, "categoryFileCount eventId:$eventId fileCount:$fileCount")
        }
    }

    //距上次记录的时间超过interval时记录当前时间并返回true
    @JvmStatic
    fun checkReportInterval(key: String, interval: Long): Boolean {
        // Reads the last stored time for this key, which is shared with any other caller that uses
        // the same string.
        val lastTime = PreferenceUtils.getLong(key = key)
        val currentTime = TimeProvider.currentTimeMillis()
        // abs means a clock moved backwards by more than the interval also counts as elapsed.
        // Example: last 1000, interval 86400000, now 86401001 gives a gap of 86400001 and returns
        // true, while a gap of exactly 86400000 returns false.
        if (Math.abs(currentTime - lastTime) > interval) {
            // The new time is stored before returning true, so a true result uses up the interval
            // even if the caller then sends nothing.
            PreferenceUtils.putValue(key = key, value = currentTime)
            return true
        }
        return false
    }

    @JvmStatic
    fun reportCreateFolder(createFrom: Int = -1, page: Int = -1) {
        // An explicit createFrom wins. Only when it is -1 is the page code mapped: 12 to 3, 13 to
        // 4, 74 to 6 and 75 to 5.
        val number = if (createFrom == -1) {
            when (page) {
                12 -> 3
                13 -> 4
                74 -> 6
                75 -> 5
                else -> -1
            }
        } else {
            createFrom
        }
        // An unmapped page with no createFrom leaves -1, and nothing is sent.
        if (number == -1) {
            return
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext, "create_folder", mapOf("create_from" to number.toString())
        )
    }

    @JvmStatic
    fun reportShortcutEvent(ope: Int, fileType: String, operationPage: String?) {
        // ope and file_type are always sent.
        val map = mutableMapOf(
            "ope" to ope.toString(),
            "file_type" to fileType
        )
        // operation_page is added only for a page that is non-null and non-empty.
        if (operationPage != null && operationPage.isNotEmpty()) {
            map["operation_page"] = operationPage
        }
        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "key_shortcut_event", map)
    }

    /**
     * Per-item context built by buildItemOperationInfo and read by reportMenuItemOperate, where
     * the field names are used as they stand.
     */
    data class ItemOperationInfo(
        val opearteType: String,
        val singleSelete: Boolean,
        val itemClickInfo: ItemClickInfo,
        val isFromSearch: Boolean
    )

    /**
     * Input to reportOperation: fileCount and opTime are sent as given, opType and destPath are
     * mutable and default to empty, and files drives the category counting.
     */
    data class OperationInfo(
        val fileCount: String,
        var opType: String = "",
        val opTime: String,
        var destPath: String = "",
        val files: List<FileItem2>
    )

    /**
     * Mutable counters that reportOperation increments and the reporters send as strings; the
     * debug logs print its data-class toString.
     */
    data class CategoryInfo(
        var pic: Int = 0,
        var video: Int = 0,
        var audio: Int = 0,
        var doc: Int = 0,
        var apk: Int = 0,
        var compress: Int = 0,
        var folder: Int = 0
    )

    /**
     * Result of getSearchItemClickInfo: source label, non-null file name, its extension and an
     * optional package name.
     */
    data class ItemClickInfo(
        val source: String, val fileName: String, val fileExt: String, val packageName: String?
    )

    // 取文件名的后缀以及按路径判断的文件类型
    @JvmStatic
    fun extensionAndCategory(fileBean: FileItem2): Pair<String, Int> {
        /**
         * The extension comes from the file name while the category comes from the path, so the
         * pair agrees only when both describe the same file.
         */
        val fileExtension = FilenameUtils.getExtension(fileBean.fileName)
        FileManagerLog.debugWithTag(TAG, "fileExtension: $fileExtension")

        /**
         * FileTypeHelper.getCategoryType returns the numeric type code that toDragData and
         * toDragFolderData branch on.
         */
        val fileType = FileTypeHelper.getCategoryType(fileBean.filePath)

        return Pair(fileExtension, fileType)
    }

    // 把后缀和个数按"后缀:个数,"的格式拼接
    private fun Map<String, Int>.appendEntryToStringBuilder(builder: StringBuilder) {
        // Entries are written in the map's iteration order, which is insertion order for maps
        // built with mutableMapOf, and each ends with a comma, e.g. {pdf:3} gives "pdf:3,".
        this.forEach { (ext, count) ->
            builder.append(ext).append(":").append(count).append(",")
        }
    }

    /**
     * Buckets the dragged files into seven categories, counting each bucket and each extension
     * within it; a null receiver yields all-zero counts and empty maps.
     */
    @JvmStatic
    private fun ArrayList<FileItem2>?.toDragData(): DragStatisticsData {
        val picPidDetail = mutableMapOf<String, Int>()
        val videoDetail = mutableMapOf<String, Int>()
        val audioDetail = mutableMapOf<String, Int>()
        val compressDetail = mutableMapOf<String, Int>()
        val docDetail = mutableMapOf<String, Int>()
        val apkDetail = mutableMapOf<String, Int>()
        val otherDetail = mutableMapOf<String, Int>()
        var picCount = 0
        var videoCount = 0
        var audioCount = 0
        var compressCount = 0
        var docCount = 0
        var apkCount = 0
        var otherCount = 0
        // Each file lands in exactly one bucket because the when takes its first matching branch,
        // so a type caught by an earlier check never reaches the audio or document helpers.
        this?.forEach {
            val (fileExtension, fileType) = extensionAndCategory(it)
            // 4图片，16视频，64安装包，128压缩包
            when {
                fileType == 4 -> {
                    // getOrDefault starts a new extension at 0, so the first jpg gives 1 and a
                    // second jpg gives 2.
                    picPidDetail[fileExtension] = picPidDetail.getOrDefault(fileExtension, 0) + 1
                    picCount++
                }

                fileType == 16 -> {
                    videoDetail[fileExtension] = videoDetail.getOrDefault(fileExtension, 0) + 1
                    videoCount++
                }

                // Audio and document membership is decided by FileTypeHelper rather than by a
                // single code comparison.
                FileTypeHelper.isAudioCategory(fileType) -> {
                    audioDetail[fileExtension] = audioDetail.getOrDefault(fileExtension, 0) + 1
                    audioCount++
                }

                FileTypeHelper.isDocumentCategory(fileType) || FileTypeHelper.isDocumentCategoryExtra(fileType) -> {
                    docDetail[fileExtension] = docDetail.getOrDefault(fileExtension, 0) + 1
                    docCount++
                }

                fileType == 128 -> {
                    compressDetail[fileExtension] = compressDetail.getOrDefault(fileExtension, 0) + 1
                    compressCount++
                }

                fileType == 64 -> {
                    apkDetail[fileExtension] = apkDetail.getOrDefault(fileExtension, 0) + 1
                    apkCount++
                }

                else -> {
                    // Every unmatched file goes to other, so the seven counts always add up to the
                    // list size.
                    otherDetail[fileExtension] = otherDetail.getOrDefault(fileExtension, 0) + 1
                    otherCount++
                }
            }
        }

        // The arguments are positional and must follow DragStatisticsData's declaration order, a
        // count and then a map for each category, with apk before compress.
        return DragStatisticsData(
            picCount,
            picPidDetail,
            videoCount,
            videoDetail,
            audioCount,
            audioDetail,
            docCount,
            docDetail,
            apkCount,
            apkDetail,
            compressCount,
            compressDetail,
            otherCount,
            otherDetail
        )
    }

    /**
     * Per-category totals and extension histograms for the file drag event; pidDetail holds the
     * picture histogram.
     */
    data class DragStatisticsData(
        val pic: Int,
        val pidDetail: Map<String, Int>,
        val video: Int,
        val videoDetail: Map<String, Int>,
        val audio: Int,
        val audioDetail: Map<String, Int>,
        val doc: Int,
        val docDetail: Map<String, Int>,
        val apk: Int,
        val apkDetail: Map<String, Int>,
        val compress: Int,
        val compressDetail: Map<String, Int>,
        val other: Int,
        val otherDetail: Map<String, Int>
    )

    /**
     * Same bucketing as toDragData, but each bucket also collects file paths through countCategory
     * for the folder drag event.
     */
    @JvmStatic
    private fun ArrayList<FileItem2>?.toDragFolderData(): DragFolderStatisticsData {
        val picPidDetail = mutableMapOf<String, Int>()
        val picPidDetailList = mutableListOf<String>()
        val videoDetail = mutableMapOf<String, Int>()
        val videoDetailList = mutableListOf<String>()
        val audioDetail = mutableMapOf<String, Int>()
        val audioDetailList = mutableListOf<String>()
        val docDetail = mutableMapOf<String, Int>()
        val docDetailList = mutableListOf<String>()
        val apkDetail = mutableMapOf<String, Int>()
        val apkDetailList = mutableListOf<String>()
        val compressDetail = mutableMapOf<String, Int>()
        val compressDetailList = mutableListOf<String>()
        val otherDetail = mutableMapOf<String, Int>()
        val otherDetailList = mutableListOf<String>()
        var picCount = 0
        var videoCount = 0
        var audioCount = 0
        var compressCount = 0
        var docCount = 0
        var apkCount = 0
        var otherCount = 0
        this?.forEach {
            val (fileExtension, fileType) = extensionAndCategory(it)

            // 4图片，16视频，64安装包，128压缩包
            when {
                fileType == 4 -> {
                    // countCategory increments the extension count and records the file path.
                    countCategory(picPidDetail, fileExtension, it, picPidDetailList)
                    picCount++
                }

                fileType == 16 -> {
                    countCategory(videoDetail, fileExtension, it, videoDetailList)
                    videoCount++
                }

                FileTypeHelper.isAudioCategory(fileType) -> {
                    countCategory(audioDetail, fileExtension, it, audioDetailList)
                    audioCount++
                }

                FileTypeHelper.isDocumentCategory(fileType) || FileTypeHelper.isDocumentCategoryExtra(fileType) -> {
                    countCategory(docDetail, fileExtension, it, docDetailList)
                    docCount++
                }

                // apk is tested before compress here, the reverse of toDragData; both are equality
                // checks on different codes, so the outcome is the same.
                fileType == 64 -> {
                    countCategory(apkDetail, fileExtension, it, apkDetailList)
                    apkCount++
                }

                fileType == 128 -> {
                    countCategory(compressDetail, fileExtension, it, compressDetailList)
                    compressCount++
                }

                else -> {
                    countCategory(otherDetail, fileExtension, it, otherDetailList)
                    otherCount++
                }
            }
        }

        /**
         * The arguments are positional, a count, a histogram and a path list per category, in
         * DragFolderStatisticsData's declaration order.
         */
        return DragFolderStatisticsData(
            picCount,
            picPidDetail,
            picPidDetailList,
            videoCount,
            videoDetail,
            videoDetailList,
            audioCount,
            audioDetail,
            audioDetailList,
            docCount,
            docDetail,
            docDetailList,
            apkCount,
            apkDetail,
            apkDetailList,
            compressCount,
            compressDetail,
            compressDetailList,
            otherCount,
            otherDetail,
            otherDetailList
        )
    }

    // 后缀计数加一，并记录文件路径
    @JvmStatic
    fun countCategory(
        categoryMap: MutableMap<String, Int>,
        fileExtension: String,
        fileBean: FileItem2,
        categoryList: MutableList<String>
    ) {
        // An extension not yet in the map starts at 0.
        val count = categoryMap[fileExtension] ?: 0
        // A null path is skipped while the count is still incremented, so a path list can be
        // shorter than its bucket's count.
        fileBean.filePath?.let { categoryList.add(it) }
        categoryMap[fileExtension] = count + 1
    }

    // 拼接"后缀:个数,"以及"[路径],[路径]"
    @JvmStatic
    private fun appendMapAndList(
        map: Map<String, Int>,
        list: List<String>,
        builder: StringBuilder,
        builder1: StringBuilder
    ) {
        // The first builder gets "ext:count," for each entry, with a trailing comma.
        map.forEach { (ext, count) ->
            builder.append(ext).append(":").append(count).append(",")
        }

        // The second builder gets each path in brackets, separated by commas with no trailing
        // comma, e.g. ["/a/1.jpg", "/a/2.jpg"] gives "[/a/1.jpg],[/a/2.jpg]"; an empty list leaves
        // it unchanged.
        if (list.isNotEmpty()) {
            list.forEachIndexed { index, s ->
                builder1.append("[")
                builder1.append(s)
                builder1.append("]")

                // The comma is left out after the last index.
                if (index < list.size - 1) {
                    builder1.append(",")
                }
            }
        }
    }

    /**
     * Extends the DragStatisticsData shape with a path list per category; pidDetail and
     * pidDetailList hold the picture bucket.
     */
    data class DragFolderStatisticsData(
        val pic: Int,
        val pidDetail: Map<String, Int>,
        val pidDetailList: List<String>,
        val video: Int,
        val videoDetail: Map<String, Int>,
        val videoDetailList: List<String>,
        val audio: Int,
        val audioDetail: Map<String, Int>,
        val audioDetailList: List<String>,
        val doc: Int,
        val docDetail: Map<String, Int>,
        val docDetailList: List<String>,
        val apk: Int,
        val apkDetail: Map<String, Int>,
        val apkDetailList: List<String>,
        val compress: Int,
        val compressDetail: Map<String, Int>,
        val compressDetailList: List<String>,
        val other: Int,
        val otherDetail: Map<String, Int>,
        val otherDetailList: List<String>
    )
}
