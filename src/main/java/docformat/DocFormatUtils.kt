/*
 * Turns document format choices into file-name extension lists, builds MediaStore selection
 * strings that match display names against those extensions, and sorts or groups file lists.
 * getDocumentFormats yields format tokens, some of them merged such as ".iwork", which
 * expandExtensions unpacks and buildSqlQuery turns into a LIKE clause. buildFilterPair adds filter
 * IDs that getUpperCaseExtensions maps back to extensions. Both sort methods use classifyFile to
 * bucket items by fileType and then rebuild the list group by group; only sortFiles inserts a
 * header item before each group. The only shared state is the DOC_EXTENSIONS table and the lazily
 * built sqlFilter.
 */
package docformat

import android.text.TextUtils
import app.compat.FeatureCompat
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import com.velvatra.common.ArrayRes
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WhiteListUtils
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import sort.SortHelper

/**
 * 文档格式增强工具类。
 */
object DocFormatUtils {

    /**
     * Log tag used by every LogUtils call in this object.
     */
    const val TAG: String = "DocFormatEnhancement"

    // ========== 常量 ==========

    val DOC_EXTENSIONS = arrayOf(
        ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".ofd",
        ".key", ".numbers", ".pages",
        ".dwg", ".dwt", ".dxf",
        ".md",
        ".xmind",
        ".psd",
        ".ai",
        ".vsdx", ".vsdm", ".vstx", ".vstm", ".vssx", ".vssm", ".vsd", ".vss", ".vst", ".vdw"
    )

    /**
     * 按文件类型将文件归入对应的列表。
     */
    fun classifyFile(
        fileItem: FileItem2, folders: ArrayList<FileItem2>,
        images: ArrayList<FileItem2>, videos: ArrayList<FileItem2>,
        audios: ArrayList<FileItem2>, docs: ArrayList<FileItem2>,
        apps: ArrayList<FileItem2>, compress: ArrayList<FileItem2>,
        others: ArrayList<FileItem2>
    ) {
        // Checks run top to bottom and the first match wins, so a type that passes several helper
        // checks lands in the earliest list. Exact values go to their own lists (2 to folders, 4
        // to images, 16 to videos, 64 to apps, 128 to compress), and anything unmatched goes to
        // others.
        if (fileItem.fileType == 2) {
            folders.add(fileItem)
        } else if (fileItem.fileType == 4) {
            images.add(fileItem)
        } else if (fileItem.fileType == 16) {
            videos.add(fileItem)
        } else if (FileTypeHelper.isAudio(fileItem.fileType)) {
            audios.add(fileItem)
        } else if (FileTypeHelper.isDocument(fileItem.fileType)
            || FileTypeHelper.isOfficeDocument(fileItem.fileType)
        ) {
            docs.add(fileItem)
        } else if (fileItem.fileType == 64) {
            apps.add(fileItem)
        } else if (fileItem.fileType == 128) {
            compress.add(fileItem)
        } else {
            others.add(fileItem)
        }
    }

    /**
     * Moves every document-type item out of unknownTypeFileList into docFileList, keeping their
     * order, and leaves only the non-documents behind.
     */
    fun splitDocumentFiles(docFileList: ArrayList<FileItem2>, unknownTypeFileList: ArrayList<FileItem2>) {
        val otherFiles = ArrayList<FileItem2>()
        for (fileItem in unknownTypeFileList) {
            if (FileTypeHelper.isDocument(fileItem.fileType)
                || FileTypeHelper.isOfficeDocument(fileItem.fileType)
            ) {
                docFileList.add(fileItem)
            } else {
                otherFiles.add(fileItem)
            }
        }
        // The list is cleared and refilled rather than replaced, so a caller holding this list
        // sees the remainder. Removing items while iterating it would throw
        // ConcurrentModificationException.
        unknownTypeFileList.clear()
        unknownTypeFileList.addAll(otherFiles)
    }

    /**
     * 将合并的格式项展开为具体扩展名列表；为空时返回全部文档扩展名。
     */
    fun expandExtensions(exts: ArrayList<String>?): ArrayList<String> {
        val selectionArg = ArrayList<String>()
        // A null or empty choice means "all documents": the result is a new list with all 29
        // entries of DOC_EXTENSIONS.
        if (exts == null || exts.isEmpty()) {
            for (ext in DOC_EXTENSIONS) {
                selectionArg.add(ext)
            }
            return selectionArg
        }
        for (ext in exts) {
            // Merged tokens such as ".iwork", ".cad" and ".visio" are the ones getDocumentFormats
            // adds, and each expands to its member extensions. Matching ignores case, but the
            // added extensions are always lowercase.
            if (".iwork".equals(ext, ignoreCase = true)) {
                selectionArg.add(".key")
                selectionArg.add(".numbers")
                selectionArg.add(".pages")
            } else if (".cad".equals(ext, ignoreCase = true)) {
                selectionArg.add(".dwg")
                selectionArg.add(".dwt")
                selectionArg.add(".dxf")
            } else if (".md".equals(ext, ignoreCase = true)) {
                selectionArg.add(".md")
            } else if (".xmind".equals(ext, ignoreCase = true)) {
                selectionArg.add(".xmind")
            } else if (".psd".equals(ext, ignoreCase = true)) {
                selectionArg.add(".psd")
            } else if (".ai".equals(ext, ignoreCase = true)) {
                selectionArg.add(".ai")
            } else if (".visio".equals(ext, ignoreCase = true)) {
                selectionArg.add(".vsdx")
                selectionArg.add(".vsdm")
                selectionArg.add(".vstx")
                selectionArg.add(".vstm")
                selectionArg.add(".vssx")
                selectionArg.add(".vssm")
                selectionArg.add(".vsd")
                selectionArg.add(".vss")
                selectionArg.add(".vst")
                selectionArg.add(".vdw")
            } else {
                // Any other token is kept as given and, unless it is .pdf, .ofd or .txt, also gets
                // an "x" variant, so ".doc" gives ".doc" and ".docx", while ".pdf" gives only
                // ".pdf".
                selectionArg.add(ext)
                if (".pdf".equals(ext, ignoreCase = true)
                    || ".ofd".equals(ext, ignoreCase = true)
                    || ".txt".equals(ext, ignoreCase = true)
                ) {
                    // no extra extension
                } else {
                    selectionArg.add(ext + 'x')
                }
            }
        }
        return selectionArg
    }

    /**
     * Build the SQL query for document file extensions.
     *
     * @param selectionArg 已展开的扩展名列表。
     */
    fun buildSqlQuery(selectionArg: ArrayList<String?>): String {
        // On SDK 30 and above the shared MediaStore conditions come first and the extension clause
        // is joined to them with " AND ".
        val selection = StringBuilder(100)
        if (AndroidVersion.isSdkAtLeast30()) {
            MediaStoreCompat.appendCommonSelection(selection)
        }
        // An empty list returns only the common conditions, which on older SDKs is an empty
        // string.
        if (selectionArg.isEmpty()) {
            LogUtils.d(TAG, "getDocumentSqlQuery selectionArg is null")
            return selection.toString()
        }
        if (selection.isNotEmpty()) {
            selection.append(" AND ")
        }
        selection.append("(")
        var index = 0
        for (args in selectionArg) {
            // Null or empty entries are skipped, and index counts only the entries actually
            // written, so " OR " appears only between real terms. For example, [".doc", null,
            // ".docx"] below SDK 30 gives "(_display_name LIKE '%.doc' OR _display_name LIKE
            // '%.docx')".
            if (!TextUtils.isEmpty(args)) {
                if (index > 0) {
                    selection.append(" OR ")
                }
                selection.append("_display_name").append(" LIKE '%").append(args).append("'")
                index++
            }
        }
        selection.append(")")
        LogUtils.d(TAG, "getDocumentSqlQuery selection = $selection")
        return selection.toString()
    }

    /**
     * 构建修改后的过滤器 ID 数组，并返回对应的资源字符串数组。
     */
    fun buildFilterPair(oldArray: IntArray): Pair<IntArray, Array<String>> {
        // Works on a copy, so oldArray is left unchanged. 16 and 32 are dropped if present and
        // re-added at fixed positions. For example, [1, 16, 32, 8] becomes [1, 8, 32, 64, 256,
        // 4096, 16, 128, 1024, 2048, 512].
        val filterArray = ArrayList(oldArray.toList())
        if (filterArray.contains(16)) {
            filterArray.remove(16)
        }
        if (filterArray.contains(32)) {
            filterArray.remove(32)
        }
        filterArray.add(32)
        filterArray.add(64)
        filterArray.add(256)
        filterArray.add(4096)
        filterArray.add(16)
        filterArray.add(128)
        filterArray.add(1024)
        filterArray.add(2048)
        filterArray.add(512)
        // The IDs 64 to 4096 added above are the keys that getUpperCaseExtensions understands. The
        // string array is read from resources on every call.
        return Pair(filterArray.toIntArray(),
            MyApplication.getAppContext().resources.getStringArray(ArrayRes.search_filter_doc_ext_enhancement))
    }

    /**
     * 按过滤项 ID 获取对应的大写扩展名数组。
     */
    fun getUpperCaseExtensions(docType: Int): Array<String?> {
        LogUtils.d(TAG, "getArrayExtByFilterItem itemId = $docType")
        // Locale.ROOT keeps uppercasing independent of the device language, so ".xmind" always
        // becomes ".XMIND". Any ID without a case gives a one-element array holding an empty
        // entry, not an empty array.
        return when (docType) {
            64 -> arrayOf(
                ".key".uppercase(Locale.ROOT),
                ".numbers".uppercase(Locale.ROOT),
                ".pages".uppercase(Locale.ROOT)
            )
            128 -> arrayOf(
                ".dwg".uppercase(Locale.ROOT),
                ".dwt".uppercase(Locale.ROOT),
                ".dxf".uppercase(Locale.ROOT)
            )
            512 -> arrayOf(
                ".md".uppercase(Locale.ROOT)
            )
            256 -> arrayOf(
                ".xmind".uppercase(Locale.ROOT)
            )
            1024 -> arrayOf(
                ".psd".uppercase(Locale.ROOT)
            )
            2048 -> arrayOf(
                ".ai".uppercase(Locale.ROOT)
            )
            4096 -> arrayOf(
                ".vsdx".uppercase(Locale.ROOT),
                ".vsdm".uppercase(Locale.ROOT),
                ".vstx".uppercase(Locale.ROOT),
                ".vstm".uppercase(Locale.ROOT),
                ".vssx".uppercase(Locale.ROOT),
                ".vssm".uppercase(Locale.ROOT),
                ".vsd".uppercase(Locale.ROOT),
                ".vss".uppercase(Locale.ROOT),
                ".vst".uppercase(Locale.ROOT),
                ".vdw".uppercase(Locale.ROOT)
            )
            else -> arrayOf("")
        }
    }

    /**
     * SQL 选择过滤条件（基于 [DOC_EXTENSIONS]）。
     */
    val sqlFilter: String by lazy {
        // Computed once, on first access, from DOC_EXTENSIONS. Every extension becomes one LIKE
        // term, and only the last term is closed without " OR ".
        val selection = StringBuilder(100)
        selection.append("(")
        val maxIndex = getExtensions().size - 1
        for (i in getExtensions().indices) {
            val ext = getExtensions()[i]
            selection.append("_display_name").append(" LIKE '%").append(ext)
            if (i < maxIndex) {
                selection.append("' OR ")
            } else {
                selection.append("'")
            }
        }
        selection.append(")")
        // Unlike buildSqlQuery, the MediaStore conditions here are appended after the extension
        // clause, together with the size condition, and only on SDK 30 and above.
        if (AndroidVersion.isSdkAtLeast30()) {
            MediaStoreCompat.appendCommonSelection(selection)
            MediaStoreCompat.appendSizeGreaterThanZero(selection)
        }
        selection.toString()
    }

    fun getExtensions(): Array<String> = DOC_EXTENSIONS

    fun getDocumentFormats(): ArrayList<String> {
        val lists = ArrayList<String>()
        // Starts from the whitelist formats, keeping only String entries. Removing ".txt" and
        // adding it again later moves it near the end of the list. ".ofd" is added only if it is
        // missing.
        lists.addAll(WhiteListUtils.getDocumentFormats().filterIsInstance<String>())
        if (FeatureCompat.isLargeScreenOs()) {
            if (lists.contains(".txt")) {
                lists.remove(".txt")
            }
            if (!lists.contains(".ofd")) {
                lists.add(".ofd")
            }
            lists.add(".txt")
        } else {
            if (lists.contains(".txt")) {
                lists.remove(".txt")
            }
            if (!lists.contains(".ofd")) {
                lists.add(".ofd")
            }
            // These merged tokens are the ones expandExtensions unpacks. For example, a whitelist
            // of [".txt", ".doc"] on a large-screen OS gives [".doc", ".ofd", ".txt"].
            lists.add(".iwork")
            lists.add(".xmind")
            lists.add(".visio")
            lists.add(".txt")
            lists.add(".cad")
            lists.add(".psd")
            lists.add(".ai")
            lists.add(".md")
        }
        LogUtils.d(TAG, "getDocumentFormat lists = $lists")
        return lists
    }

    /**
     * 单个文件是否包含文档扩展名。
     */
    fun hasDocExtension(file: FileItem2): Boolean {
        // A null name, or a name without any dot, is not a document. A name like "notes." yields
        // "." and matches nothing.
        val fullName = file.fileName ?: return false
        if (fullName.indexOf(".") < 0) {
            return false
        }
        // The extension runs from the last dot and is compared ignoring case, so "v1.2.pdf" gives
        // ".pdf" and "a.PDF" gives ".PDF"; both match.
        val ext = fullName.subSequence(fullName.lastIndexOf("."), fullName.length)
        for (s in DOC_EXTENSIONS) {
            if (ext.toString().equals(s, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * 忽略 headLabel 的排序。
     */
    fun sortIgnoreHeadLabel(data: MutableList<FileItem2>, order: Int, subOrder: Int, isAsc: Boolean) {
        try {
            LogUtils.d(TAG, "sortFileIgnoreHeadLabel -> order = $order ; ${data is ArrayList<*>}")
            // Grouping happens only for order 2 on an ArrayList. Any other combination is sorted
            // directly with that order's comparator.
            if (order == 2 && data is ArrayList<*>) {
                val subTypeGroup = 8
                // The whole list is sorted with comparator 0 first. Buckets are then filled in
                // that sorted order, so each group stays internally sorted.
                Collections.sort(data, SortHelper.getComparator(0, subOrder, isAsc))
                val folders = ArrayList<FileItem2>()
                val images = ArrayList<FileItem2>()
                val videos = ArrayList<FileItem2>()
                val audios = ArrayList<FileItem2>()
                val docs = ArrayList<FileItem2>()
                val apps = ArrayList<FileItem2>()
                val compress = ArrayList<FileItem2>()
                val others = ArrayList<FileItem2>()
                for (fileItem in data) {
                    classifyFile(fileItem, folders, images, videos, audios,
                        docs, apps, compress, others)
                }
                data.clear()
                // The array must keep the same order as classifyFile's parameters.
                // SortHelper.reverseIndex picks which group goes next from the loop position and
                // isAsc, and empty groups add nothing.
                val sortFiles = arrayOf(folders, images, videos, audios,
                    docs, apps, compress, others)
                for (i in 0 until subTypeGroup) {
                    val index = SortHelper.reverseIndex(i, subTypeGroup, isAsc)
                    if (sortFiles[index].size > 0) {
                        data.addAll(sortFiles[index])
                        sortFiles[index].clear()
                    }
                }
            } else {
                Collections.sort(data, SortHelper.getComparator(order, subOrder, isAsc))
            }
        } catch (e: IllegalArgumentException) {
            LogUtils.e(TAG, e.message)
        }
    }

    /**
     * 排序文件列表。
     */
    fun sortFiles(
        data: MutableList<FileItem2>,
        order: Int,
        subOrder: Int,
        isDatabase: Boolean,
        isAsc: Boolean
    ) {
        try {
            if (order == 2 && data is ArrayList<*>) {
                val subTypeGroup = 8
                Collections.sort(data, SortHelper.getComparator(0, subOrder, isAsc))
                // With isDatabase set, the order-2 branch only sorts by comparator 0 and adds no
                // groups or headers.
                if (!isDatabase) {
                    val folderFiles = ArrayList<FileItem2>()
                    val imageFiles = ArrayList<FileItem2>()
                    val videoFiles = ArrayList<FileItem2>()
                    val audioFiles = ArrayList<FileItem2>()
                    val docLists = ArrayList<FileItem2>()
                    val appFiles = ArrayList<FileItem2>()
                    val compressFiles = ArrayList<FileItem2>()
                    val unknownTypeFileList = ArrayList<FileItem2>()
                    for (fileItem in data) {
                        classifyFile(fileItem, folderFiles, imageFiles, videoFiles,
                            audioFiles, docLists, appFiles,
                            compressFiles, unknownTypeFileList)
                    }
                    data.clear()
                    val sortFiles = arrayOf(folderFiles, imageFiles, videoFiles, audioFiles,
                        docLists, appFiles, compressFiles, unknownTypeFileList)
                    for (i in 0 until subTypeGroup) {
                        val index = SortHelper.reverseIndex(i, subTypeGroup, isAsc)
                        if (sortFiles[index].size > 0) {
                            // Each non-empty group is preceded by a header item with fileType 103.
                            // Its name comes from SortHelper.getCategoryTypes() at the same index
                            // as sortFiles, and its childCount is the size of the group.
                            val fileItem = FileItem2().apply {
                                fileName = SortHelper.getCategoryTypes()[index]
                                fileType = 103
                                childCount = sortFiles[index].size
                            }
                            data.add(fileItem)
                            data.addAll(sortFiles[index])
                            sortFiles[index].clear()
                        }
                    }
                }
            } else {
                // 阻塞等待带超时的排序完成
                runBlocking {
                    try {
                        sortInTimeout(data, SortHelper.getComparator(order, subOrder, isAsc))
                    } catch (e: CancellationException) {
                        LogUtils.d(TAG, "sort CancellationException ${e.message}")
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            LogUtils.e(TAG, e.message)
        }
    }

    /**
     * 带超时的排序。
     */
    suspend fun sortInTimeout(data: List<FileItem2>, comparator: Comparator<FileItem2>) {
        LogUtils.d(TAG, "timeoutCoroutine sort start")
        // The limit is 15 seconds. When it expires, withTimeout throws
        // TimeoutCancellationException, which sortFiles catches.
        withTimeout(15000L) {
            Collections.sort(data, comparator)
            LogUtils.d(TAG, "timeoutCoroutine sort end")
        }
    }
}
