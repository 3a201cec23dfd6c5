/*
 * Turns precomputed selection statistics into localized text: a plural total-count string, and a
 * summary that pairs the formatted total size with per-type counts. formatTypeCounts renders each
 * type with a nonzero count through its own plural resource. joinTypeCounts then puts those pieces
 * in STAT_ORDER and fills a template chosen by how many pieces there are.
 */
package app.selection.stat

import android.content.Context
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.CommonUtils
import app.selection.model.StatData

/**
 * Formats preview selection summary strings from already counted statistics.
 */
class SelectionStatFormatter(val context: Context) {

    fun formatTotalCount(statData: StatData): CharSequence {
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        return context.resources.getQuantityString(
            StringResIds.preview_selection_all_count,
            statData.totalCount,
            statData.totalCount
        )
    }

    fun formatSummary(statData: StatData): CharSequence {
        val sizeInfo = CommonUtils.formatFileSize(statData.totalSize)
        val countInfo = formatTypeCounts(statData)
        return CommonUtils.formatSizeAndLabel(context, sizeInfo, countInfo)
    }

    fun formatTypeCounts(statData: StatData): String {
        // An empty map gives an empty string, and types with a zero count are dropped rather than
        // shown as zero.
        if (statData.statMap.isEmpty()) return ""
        return STAT_ORDER.mapNotNull { type ->
            val count = statData.countOf(type)
            if (count > 0) type to formatTypeCount(type, count) else null
        }.toMap().let(::joinTypeCounts)
    }

    fun formatTypeCount(type: Int, count: Int): String {
        // Any code outside this set throws; the callers in this class pass only codes taken from
        // STAT_ORDER, all of which are listed here.
        val resId = when (type) {
            5 -> StringResIds.preview_selection_doc_count
            2 -> StringResIds.preview_selection_image_count
            4 -> StringResIds.preview_selection_audio_count
            3 -> StringResIds.preview_selection_video_count
            6 -> StringResIds.preview_selection_apk_count
            7 -> StringResIds.preview_selection_archive_count
            0 -> StringResIds.preview_selection_other_count
            1 -> StringResIds.preview_selection_folder_count
            else -> throw IllegalArgumentException("SelectionStatStringHelper: incorrect file stat type $type")
        }
        return context.resources.getQuantityString(resId, count, count)
    }

    fun joinTypeCounts(typeCountMap: Map<Int, String>): String {
        if (typeCountMap.isEmpty()) return ""
        val textList = ArrayList<String>()

        STAT_ORDER.forEach { type ->
            typeCountMap[type]?.let { textList += it }
        }
        if (textList.isEmpty()) return ""
        val count = textList.size
        return when {
            // Example: 2 folders and 3 images produce two pieces, so the two-part template
            // receives the folder text and then the image text.
            count == 1 -> textList.single()
            else -> {
                // Map entries whose type is not in STAT_ORDER are skipped by the loop above, so
                // the count cannot exceed the eight types listed there.
                val resId = when (count) {
                    2 -> StringRes.preview_selection_2_type
                    3 -> StringRes.preview_selection_3_type
                    4 -> StringRes.preview_selection_4_type
                    5 -> StringRes.preview_selection_5_type
                    6 -> StringRes.preview_selection_6_type
                    7 -> StringRes.preview_selection_7_type
                    8 -> StringRes.preview_selection_8_type
                    else -> throw IllegalArgumentException("SelectionStatStringHelper: incorrect join count $count")
                }
                // Spreads the pieces as positional format arguments in display order.
                context.getString(resId, *textList.toTypedArray())
            }
        }
    }

    companion object {
        // Display order: folder, image, video, audio, doc, apk, archive, other
        val STAT_ORDER = listOf(1, 2, 3, 4, 5, 6, 7, 0)
    }
}
