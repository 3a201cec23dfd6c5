package decoration

import android.content.Context
import app.filelist.ListItemHolder
import com.velvatra.common.R

/**
 * The columns of the file lists and their item decoration: one column in list mode; in grid mode as
 * many as fit the window's width, by the size of the grid items (small, medium, large or extra).
 */
object FileBrowserSettings {
    const val SCAN_MODE_GRID = 2
    private const val ITEM_SMALL_DP = 80
    private const val ITEM_MEDIUM_DP = 110
    private const val ITEM_LARGE_DP = 160
    private const val ITEM_EXTRA_DP = 240

    /** The same settings, under the name some callers reach them by. */
    val factory: FileBrowserSettings get() = this

    fun spanCountSmall(widthDp: Int): Int = columns(widthDp, ITEM_SMALL_DP)

    fun spanCountMedium(widthDp: Int): Int = columns(widthDp, ITEM_MEDIUM_DP)

    fun spanCountLarge(widthDp: Int): Int = columns(widthDp, ITEM_LARGE_DP)

    fun spanCountExtra(widthDp: Int): Int = columns(widthDp, ITEM_EXTRA_DP)

    private fun columns(widthDp: Int, itemDp: Int): Int = maxOf(2, widthDp / itemDp)

    /** The grid's columns for a window [widthDp] wide. */
    fun getGridSpanCountByWidth(widthDp: Int): Int = spanCountMedium(widthDp)

    /**
     * The columns of a page ([category] names the page, [tabPosition] its tab) in [scanMode]: one in
     * list mode, else as many as fit the width of [context]'s window.
     */
    @JvmStatic
    @JvmOverloads
    fun getSpanCount(context: Context?, scanMode: Int = SCAN_MODE_GRID, category: Int = 0, tabPosition: Int = 0): Int {
        if (scanMode != SCAN_MODE_GRID) return 1
        val widthDp = context?.resources?.configuration?.screenWidthDp ?: return 1
        return getGridSpanCountByWidth(widthDp)
    }

    @JvmOverloads
    fun getColumnCount(context: Context?, scanMode: Int = SCAN_MODE_GRID): Int = getSpanCount(context, scanMode)

    fun getGridColumnCount(context: Context?, scanMode: Int): Int = getSpanCount(context, scanMode)

    /** The gap between grid items, in pixels. */
    fun getGridSpacing(context: Context): Int =
        context.resources.getDimensionPixelSize(R.dimen.weixin_grid_vertical_spacing)

    /** The item decoration of a page's list ([category] names the page). */
    fun create(category: Int): ListItemHolder = ListItemHolder()

    fun createListItemHolder(category: Int): ListItemHolder = create(category)

    fun createItemDecoration(category: Int): ListItemHolder = create(category)

    fun getItemDecoration(category: Int, tabPosition: Int): ListItemHolder = create(category)

    /** The same settings, under the nested name some callers reach them by. */
    val FileBrowserSettingsFactory: FileBrowserSettings get() = this
}

/** The same settings, under the name some callers reach them by. */
typealias FileBrowserSettingsFactory = FileBrowserSettings
