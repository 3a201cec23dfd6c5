/*
 * Entry points for moving items to the recycle bin, deleting them outright or erasing them from
 * the bin, plus the strings shown around those actions. innerRecycle, innerDelete and
 * innerEraseRecycle each build one operation with its dialog listener. Each feeds the operation
 * the first non-null list from a ResultLists and calls execute only when the add call accepts the
 * items; the public wrappers just choose which of the three to use. The text helpers read
 * resources through the application context and pick between a select-all string, a single-item
 * string and a plural string. The remaining helpers measure files and build detail lines whose
 * separator glyphs are tinted with a tertiary label color.
 */
package recyclebin

import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import app.recyclebin.dialog.DeleteOperationListener
import app.recyclebin.dialog.EraseOperationListener
import app.recyclebin.dialog.RecycleProgressListener
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.DeleteOperation
import com.velvatra.recyclebin.operation.DeleteResultLists
import com.velvatra.recyclebin.operation.EraseOperation
import com.velvatra.recyclebin.operation.OperationCallback
import com.velvatra.recyclebin.operation.RecycleOperation
import com.oplus.filemanager.dfm.DfmManager
import entity.FileEntity
import com.velvatra.common.ColorRes
import color.ColorUtils
import java.io.File
import kotlin.math.abs

object RecycleBinUtils {

    private const val TAG = "RecycleBinUtils"
    /**
     * Separator placed between detail segments; it is a single UTF-16 char, which the span index
     * arithmetic below relies on.
     */
    private const val DOT_SYMBOL = "\uff5c"
    /**
     * Right-to-left mark put before each segment in RTL layouts; it is also one char long and is
     * counted in the index math.
     */
    private const val RLM = "\u200f"

    /**
     * A null resultLists is a silent no-op. Only one list is used, checked in the order uris,
     * paths, file beans, so a non-null firstItems makes the other two be ignored even when filled.
     * execute is called only when the matching add call returns true. enableRetry and showProgress
     * only configure RecycleProgressListener.
     */
    @JvmStatic
    fun innerRecycle(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean,
        enableRetry: Boolean = false,
        showProgress: Boolean = true
    ) {
        resultLists ?: return
        val operation = RecycleOperation(
            context,
            RecycleProgressListener(context, callback, enableRetry, showProgress), useMediaStore
        )
        val uriList = resultLists.firstItems
        val pathsList = resultLists.secondItems
        val fileBeanList = resultLists.thirdItems
        when {
            uriList != null -> {
                if (operation.addUris(uriList)) {
                    operation.execute()
                }
            }

            pathsList != null -> {
                if (operation.addPaths(pathsList)) {
                    operation.execute()
                }
            }

            fileBeanList != null -> {
                if (operation.addFiles(fileBeanList)) {
                    operation.execute()
                }
            }

            else -> LogUtils.w(TAG, "innerRecycle invalid parameters")
        }
    }

    /**
     * Same list order and execute-only-on-accepted-add rule as innerRecycle, but with a
     * DeleteOperation and DeleteOperationListener; file beans go through addFileBeans rather than
     * addFiles.
     */
    @JvmStatic
    internal fun innerDelete(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean
    ) {
        resultLists ?: return
        val operation = DeleteOperation(context, DeleteOperationListener(context, callback), useMediaStore)
        val uriList = resultLists.firstItems
        val pathsList = resultLists.secondItems
        val fileBeanList = resultLists.thirdItems
        when {
            uriList != null -> {
                if (operation.addUris(uriList)) {
                    operation.execute()
                }
            }

            pathsList != null -> {
                if (operation.addPaths(pathsList)) {
                    operation.execute()
                }
            }

            fileBeanList != null -> {
                if (operation.addFileBeans(fileBeanList)) {
                    operation.execute()
                }
            }

            else -> LogUtils.w(TAG, "innerDelete invalid parameters")
        }
    }

    /**
     * Erase path for items already in the recycle bin. Unlike the other two, secondItems is never
     * read, so a ResultLists carrying only paths reaches the warning branch and nothing is erased;
     * there is no useMediaStore flag here.
     */
    fun innerEraseRecycle(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?
    ) {
        resultLists ?: return
        val operation = EraseOperation(context, EraseOperationListener(context, callback))
        val uriList = resultLists.firstItems
        val fileBeanList = resultLists.thirdItems
        when {
            uriList != null -> {
                if (operation.addUris(uriList)) {
                    operation.execute()
                }
            }

            fileBeanList != null -> {
                if (operation.addFiles(fileBeanList)) {
                    operation.execute()
                }
            }

            else -> LogUtils.w(TAG, "innerEraseRecycle invalid parameters")
        }
    }

    /**
     * Deletes at once: items already in the recycle bin (erase mode) are erased, others deleted.
     */
    fun deleteDirectly(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean
    ) {
        // Erase is chosen only when the lists are the DeleteResultLists subtype and flag erase
        // mode; any other value, including null, goes to innerDelete, which returns at once on
        // null.
        if (resultLists is DeleteResultLists && resultLists.isEraseMode) {
            innerEraseRecycle(context, resultLists, callback)
        } else {
            innerDelete(context, resultLists, callback, useMediaStore)
        }
    }

    /**
     * The user confirmed: the items go to the recycle bin.
     */
    fun showDeleteConfirm(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean,
        isSelectedAll: Boolean
    ) {
        // isSelectedAll is passed in the enableRetry position of innerRecycle, so selecting
        // everything turns on retry in the progress listener; showProgress keeps its default of
        // true.
        innerRecycle(context, resultLists, callback, useMediaStore, isSelectedAll)
    }

    /**
     * Without a confirmation dialog: the items go to the recycle bin, with or without the progress
     * dialog.
     */
    fun showDeleteDialog(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean,
        isSelectedAll: Boolean,
        showProgress: Boolean
    ) {
        // Same mapping of isSelectedAll to enableRetry as showDeleteConfirm, with the progress
        // dialog switched by showProgress.
        innerRecycle(context, resultLists, callback, useMediaStore, isSelectedAll, showProgress)
    }

    /**
     * Deletes forever the items that could not be moved to the recycle bin.
     */
    fun deleteForever(
        context: ComponentActivity,
        resultLists: BaseOperation.ResultLists?,
        callback: OperationCallback?,
        useMediaStore: Boolean
    ) {
        innerDelete(context, resultLists, callback, useMediaStore)
    }

    /**
     * A null entity logs a warning and formats an empty string; otherwise the byte count from
     * JavaFileHelper becomes a display size. Both paths go through formatMessage with 3.
     */
    fun getFormattedSize(f: FileEntity?): String {
        val size = if (f == null) {
            LogUtils.w(TAG, "file is null")
            ""
        } else CommonUtils.byteCountToDisplaySize(JavaFileHelper.getFileSize(f))
        return CommonUtils.formatMessage(size, 3)
    }

    /**
     * A zero or negative count gives an empty tip. Either flag selects the forever-delete wording,
     * otherwise the move-to-recycle wording; within each, select-all wins over a count of one. For
     * example, recycleCount 1 with isSelectedAllFiles true yields the all-items string, while 5
     * with neither flag uses the plural resource with 5 as both quantity and format argument.
     */
    fun getRecycleTip(recycleCount: Int, toRecycleTipType: Boolean, canDeleteCompletely: Boolean, isSelectedAllFiles: Boolean): String {
        if (recycleCount <= 0) {
            return ""
        }
        val tip = if (toRecycleTipType || canDeleteCompletely) {
            when {
                isSelectedAllFiles -> MyApplication.getContext().getString(StringRes.delete_all_forever_tip)
                recycleCount == 1 -> MyApplication.getContext().getString(StringRes.delete_one_forever_tip)
                else -> MyApplication.getContext().resources.getQuantityString(
                    StringResIds.delete_forever_tip_new,
                    recycleCount, recycleCount
                )
            }
        } else {
            when {
                isSelectedAllFiles -> MyApplication.getContext().getString(StringRes.move_all_to_recycle_tip)
                recycleCount == 1 -> MyApplication.getContext().getString(StringRes.move_one_to_recycle_tip)
                else -> MyApplication.getContext().resources.getQuantityString(
                    StringResIds.move_to_recycle_tip_new,
                    recycleCount, recycleCount
                )
            }
        }
        return tip
    }

    /**
     * Empty for non-positive counts; otherwise the same select-all, single, plural priority as
     * getRecycleTip.
     */
    @JvmStatic
    internal fun getDeleteFileMessage(fileCount: Int, isSelectedAllFiles: Boolean): String {
        if (fileCount <= 0) {
            return ""
        }
        // The fallback path is used when DfmManager returns null; it is a format argument in every
        // branch, placed after the count in the plural one.
        val dfsPath = DfmManager.getMountPath() ?: "/mnt/dfs/"
        return when {
            isSelectedAllFiles -> MyApplication.getContext().getString(StringRes.delete_all_file_msg, dfsPath)
            fileCount == 1 -> MyApplication.getContext().getString(StringRes.delete_one_file_msg, dfsPath)
            else -> MyApplication.getContext().resources.getQuantityString(
                StringResIds.delete_some_file_msg,
                fileCount, fileCount,
                dfsPath
            )
        }
    }

    /**
     * canDeleteCompletely switches the button label between the delete-all string and the plain
     * list delete string.
     */
    internal fun getDeleteButtonText(canDeleteCompletely: Boolean): String {
        return if (canDeleteCompletely) {
            MyApplication.getContext().getString(StringRes.delete_all)
        } else {
            MyApplication.getContext().getString(StringRes.menu_file_list_delete)
        }
    }

    /**
     * Unlike the message helpers there is no guard on the count, so 0 or a negative value with
     * isSelectedAllFiles false goes to the plural resource with that number.
     */
    @JvmStatic
    internal fun getDeleteTitle(fileCount: Int, isSelectedAllFiles: Boolean): String {
        return if (isSelectedAllFiles) {
            MyApplication.getContext().getString(StringRes.delete_all_title)
        } else if (fileCount == 1) {
            MyApplication.getContext().getString(StringRes.delete_one_title)
        } else {
            MyApplication.getContext().resources.getQuantityString(
                StringResIds.delete_item_title,
                fileCount, fileCount
            )
        }
    }

    /**
     * Refills paths in place. A null paths returns without touching anything; otherwise it is
     * cleared first, so with all three sources null the caller ends up with an empty list. Only
     * the first non-null source is copied, in the order strings, uri paths, file beans, and beans
     * without a filePath are skipped.
     */
    @JvmStatic
    fun fillPathList(
        paths: ArrayList<String>?,
        list: ArrayList<String>?,
        uris: ArrayList<Uri>?,
        fileBeans: ArrayList<FileItem2>?
    ) {
        paths ?: return
        paths.clear()
        when {
            list != null -> list.forEach { paths.add(it) }
            uris != null -> uris.forEach { paths.add(it.path) }
            fileBeans != null -> fileBeans.forEach {
                val filePath = it.filePath ?: return@forEach
                paths.add(filePath)
            }
        }
    }

    fun toSpannable(detail: String): SpannableString {
        return SpannableString(detail)
    }

    /**
     * Counts the days left in a 30-day window. Timestamps 10.5 days apart truncate to 10 and give
     * 20; a gap of exactly 30 days gives 0, and any larger gap is clamped to 0. The quantity
     * string receives days as both quantity and argument.
     */
    fun getRecycleRemainingDaysTip(expireTime: Long, deleteTime: Long): String {
        val daysDifference = getDaysBetween(expireTime, deleteTime)
        val days = if (daysDifference > 30) 0 else 30 - daysDifference
        return MyApplication.getContext().resources.getQuantityString(
            StringResIds.tip_recycle_bin_will_be_deleted_after_x_days,
            days, days
        )
    }

    private fun getDaysBetween(expireTime: Long, deleteTime: Long): Int {
        // Absolute millisecond gap divided by 86,400,000 with Long division, so partial days are
        // dropped and the argument order does not matter.
        return (abs(expireTime - deleteTime) / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * Recursive size in bytes; a null file gives 0. For a directory, the directory's own length()
     * is counted too, then each child, recursing into subdirectories.
     */
    fun getFileOrFolderSize(file: File?): Long {
        file ?: return 0L
        var size: Long = 0
        try {
            if (file.isDirectory) {
                var folderSize = file.length()
                size = folderSize
                val files = JavaFileHelper.listFiles2(file)
                if (files != null) {
                    for (index in files.indices) {
                        // On thread interruption the sum so far is returned. A nested call returns
                        // its partial total, and the parent loop sees the same flag on its next
                        // entry and stops too.
                        if (Thread.currentThread().isInterrupted) {
                            return folderSize
                        }
                        folderSize += if (files[index].isDirectory) {
                            getFileOrFolderSize(files[index])
                        } else {
                            files[index].length()
                        }
                        // size follows folderSize after every entry, so a caught exception still
                        // returns the total up to the failing entry.
                        size = folderSize
                    }
                }
            } else {
                size = file.length()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "getFileOrFolderSize ${e.message}")
        }
        return size
    }

    /**
     * Connect three pieces of information together to form a long string
     */
    @JvmStatic
    fun getTimeLeftAndSizeText(context: Context, size: String?, containedItemsCount: String?, timeLeftString: String): CharSequence {
        // Both size and item count must be present, otherwise an empty string is returned.
        if (containedItemsCount == null || size == null) {
            return ""
        }
        val newSize = CommonUtils.formatMessage(size, 3)
        val timeLeftText = CommonUtils.formatMessage(timeLeftString, 3)
        // Non-RTL layout is "time ｜ size ｜ count"; the RTL form below adds a mark before each of
        // the three segments, three chars in all.
        var detailText = "$timeLeftText $DOT_SYMBOL $newSize $DOT_SYMBOL $containedItemsCount"
        if (CommonUtils.isRtl()) {
            detailText = "$RLM$timeLeftText $DOT_SYMBOL $RLM$newSize $DOT_SYMBOL $RLM$containedItemsCount"
        }
        val spannable = toSpannable(detailText)
        val tertiaryColor = ColorUtils.getColor(context, ColorRes.couiColorLabelTertiary)
        // Index of the first separator. With time "5 days", non-RTL gives 6 + 1 = 7, after the
        // text and one space; RTL adds 1 for the leading mark, giving 8.
        val startIndex: Int =
            if (CommonUtils.isRtl()) timeLeftText.length + 2 else timeLeftText.length + 1
        // Index of the second separator, counted from the end: non-RTL, the count plus a space
        // gives length - count - 2, and RTL also has the mark before the count, hence - 3. In "5
        // days ｜ 1 MB ｜ 4 items" (23 chars) with a 7-char count it is 23 - 7 - 2 = 14.
        val endIndex: Int =
            if (CommonUtils.isRtl()) detailText.length - containedItemsCount.length - 3 else detailText.length - containedItemsCount.length - 2

        // Only the two one-char separators are tinted; the segment text keeps its default color.
        spannable.setSpan(
            ForegroundColorSpan(tertiaryColor),
            startIndex,
            startIndex + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(tertiaryColor),
            endIndex,
            endIndex + 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Get the detailed string to be displayed and add "｜" between multiple segments
     */
    @JvmStatic
    fun getDetailText(context: Context, detail: List<String>): CharSequence {
        //Don't need to add '\u200f' when not RTL mode
        val mode = CommonUtils.isRtl()
        // An empty list gives an empty string, and a single entry is returned unchanged with no
        // mark and no span, even in RTL.
        val size = detail.size
        if (size <= 0) {
            return ""
        }
        if (size == 1) {
            return detail[0]
        }
        // detailLength counts the chars added for one entry and startLength is the running total
        // before it. For non-RTL ["a", "bb", "c"]: "a" plus a space puts the first separator at 2
        // and startLength becomes 4. Then "bb" plus a space puts the second separator at 4 + 3 =
        // 7, in "a ｜ bb ｜ c".
        val detailBuilder = StringBuffer()
        val listIndex = ArrayList<Int>()
        var startLength = 0
        detail.forEachIndexed { line, word ->
            var detailLength = 0
            if (mode) {
                // In RTL each entry starts with the mark, which is counted so every later index
                // shifts by one per entry.
                detailBuilder.append(RLM)
                detailLength++
            }
            detailBuilder.append(word)
            detailLength += word.length
            if (line < size - 1) {
                detailBuilder.append(" $DOT_SYMBOL ")
                detailLength += " ".length
                // Position of the separator symbol
                listIndex.add(detailLength + startLength)
                detailLength += DOT_SYMBOL.length
                detailLength += " ".length
            }
            detailLength += startLength
            startLength = detailLength
        }

        val detail = detailBuilder.toString()
        val detailSpan = toSpannable(detail)
        val dotColor = ColorUtils.getColor(context, ColorRes.couiColorLabelTertiary)
        // Each recorded index covers exactly one char, the separator.
        listIndex.forEach {
            detailSpan.setSpan(
                ForegroundColorSpan(dotColor), it, it + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return detailSpan
    }

    /**
     * Unlike the other text helpers, a count of one is checked before select-all, so one file with
     * isSelectedAllFiles true yields the single-file message.
     */
    @JvmStatic
    internal fun getMemoryFullMessage(fileCount: Int, isSelectedAllFiles: Boolean): String {
        return if (fileCount == 1) {
            MyApplication.getAppContext().getString(StringRes.memory_is_full_message_delete_one)
        } else {
            if (isSelectedAllFiles) {
                MyApplication.getAppContext().getString(StringRes.memory_is_full_message_delete_all)
            } else {
                MyApplication.getAppContext().resources.getQuantityString(
                    StringResIds.memory_is_full_message_delete_more_one,
                    fileCount, fileCount
                )
            }
        }
    }

    /**
     * True for exactly eight fixed action codes and false for every other value.
     */
    fun isSupportedOperation(actionType: Int): Boolean {
        return actionType == 1
                || actionType == 2
                || actionType == 3
                || actionType == 4
                || actionType == 16
                || actionType == 32
                || actionType == 1002
                || actionType == 1003
    }
}
