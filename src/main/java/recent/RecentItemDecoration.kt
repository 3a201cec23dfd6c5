/*
 * Sets item offsets for the recent-files list laid out by a GridLayoutManager and keeps the
 * fragment's floating group header in step while drawing. getItemOffsets finds each item's
 * position and derives its column and row. It then either splits gridSpacing evenly (useGridStyle)
 * or hands off to per-holder helpers for grid cells, bottom tips and list rows. The last grid
 * cell's column, row and position are kept between calls, so a neighbouring cell can be stepped
 * from them. onPositionChanged swaps in new margins.
 */
package recent

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CardColorUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageVHUtils
import com.oplus.filemanager.recent.adapter.MainRecentAdapter
import com.oplus.filemanager.recent.ui.MainRecentFragment
import app.filelist.BaseListAdapter
import filemanager.browser.holder.RecentFileListViewHolder
import filemanager.browser.holder.RecentNormalGridViewHolder
import com.velvatra.common.ColorRes
import color.ColorUtils

class RecentItemDecoration(
    gridCount: Int,
    private val gridSpacing: Int,
    private val useGridStyle: Boolean,
    private val horizontalPadding: Int,
    private val verticalPadding: Int,
    private val adapter: MainRecentAdapter?,
    activity: FragmentActivity,
    private val fragment: MainRecentFragment
): BaseListAdapter(activity) {
    /**
     * sideMargins 主网格布局时的margin
     * extraMargin 默认的margin
     */
    private var sideMargins: Int
    /**
     * Starts at 0, so until onPositionChanged runs, the grid math adds only the window-based
     * sideMargins.
     */
    private var extraMargin: Int = 0
    /**
     * Read once on first use; a later layout-direction change is not seen by this instance.
     */
    private val rtlLazy = lazy { CommonUtils.isRtl() }
    /**
     * The three last fields cache the previous grid cell. -1 in lastColumn means nothing is
     * cached, which forces the span-lookup path.
     */
    private var lastColumn = -1
    private var lastRow = -1
    private var lastPosition = -1
    private var customRadiusPx = 0
    private var bgColor: Int = CardColorUtils.getCardBackgroundColor(activity)
    /**
     * Assigned by initPaint during init. The property initializers above run first, so bgColor is
     * already set when it is copied into the paint.
     */
    private lateinit var mDrawBgPaint: Paint
    private val cornerRadius = ColorUtils.getAttrDimension(activity, ColorRes.couiRoundCornerM)

    init {
        // The inherited position field holds gridCount and acts as the column count in every
        // division below. getItemOffsets does nothing unless it is above 1, so the n - 1 divisor
        // in applyGridOffset is never zero.
        position = gridCount
        sideMargins = computeSideMargin()
        updateGroupBg()
        initPaint()
    }

    private fun updateGroupBg() {
        customRadiusPx = mContext.resources.getDimensionPixelSize(DimenRes.dimen_14dp)
    }

    fun refreshBgColor() {
        // While the fragment has no activity, both bgColor and the paint keep their old color.
        if (fragment.activity != null) {
            bgColor = CardColorUtils.getCardBackgroundColor(fragment.requireActivity())
            mDrawBgPaint.color = bgColor
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (position > 1) {
            val itemHolder = parent.getChildViewHolder(view)
            val oldPosition = itemHolder.adapterPosition
            // adapterPosition为-1时取oldPosition处理
            val isNewPosition: Boolean
            val position: Int
            // If both the adapter position and the old position are -1, the item gets no offsets.
            // Otherwise isNewPosition decides whether the span lookup or the holder's position3
            // supplies the column.
            if (oldPosition == -1) {
                isNewPosition = false
                position = itemHolder.oldPosition
                if (position == -1) {
                    return
                }
            } else {
                isNewPosition = true
                position = oldPosition
            }
            val layoutManager: GridLayoutManager = parent.layoutManager as GridLayoutManager
            var column = 0
            var row = 0
            if (itemHolder is RecentNormalGridViewHolder) {
                val offset = position - lastPosition
                // 与上一项相邻时，根据上一项的行列推算当前行列
                if (lastColumn >= 0 && (offset == 1 || offset == -1)){
                    lastColumn += offset
                    if (lastColumn < 0){
                        lastColumn += this.position
                        lastRow--
                    } else {
                        lastRow += lastColumn/this.position
                        lastColumn %= this.position
                    }
                    row = lastRow
                    column = lastColumn
                } else {
                    if (isNewPosition) {
                        column = layoutManager.spanSizeLookup.getSpanIndex(position, layoutManager.spanCount)
                    } else {
                        column = (itemHolder as? RecentNormalGridViewHolder)?.position3 ?: 0
                    }
                    row = layoutManager.spanSizeLookup.getSpanGroupIndex(position, layoutManager.spanCount)
                }
                lastColumn = column
                lastRow = row
                lastPosition = position
            } else {
                // A non-grid item breaks the chain, so the next grid cell is recomputed from the
                // span lookup.
                lastColumn = -1
                lastRow = -1
                if (isNewPosition) {
                    column = layoutManager.spanSizeLookup.getSpanIndex(position, layoutManager.spanCount)
                } else {
                    column = (itemHolder as? RecentNormalGridViewHolder)?.position3 ?: 0
                }
                row = layoutManager.spanSizeLookup.getSpanGroupIndex(position, layoutManager.spanCount)
            }
            if (this.useGridStyle){
                outRect.apply {
                    // Splits gridSpacing so outer edges get the full spacing. With 4 spans and
                    // 16px spacing: column 0 is start 16, end 4; column 3 is start 4, end 16.
                    // Start is the left side, or the right side in RTL.
                    val startOffset = gridSpacing - column * gridSpacing / this@RecentItemDecoration.position
                    val endOffset = (column + 1) * gridSpacing / this@RecentItemDecoration.position
                    left = if (isRtl()) endOffset else startOffset
                    right = if (isRtl()) startOffset else endOffset
                }
                // Only the first row (positions below the column count) gets top padding, while
                // every item gets bottom padding, so rows sit verticalPadding apart.
                if (position < this.position) {
                    outRect.top = verticalPadding
                }
                outRect.bottom = verticalPadding
            } else {
                if (itemHolder is RecentNormalGridViewHolder) {
                    applyGridOffset(column, row, outRect)
                } else if (itemHolder is MainRecentAdapter.GroupViewHolder) {
                    applyHeaderOffset(parent, position, outRect)
                } else if (itemHolder is MainRecentAdapter.BottomTipViewHolder) {
                    applyTopOffset(outRect)
                }  else if (itemHolder is RecentFileListViewHolder){
                    // The span size lets applyListOffset tell whether the item starts in the first
                    // span block.
                    applyListOffset(column, layoutManager.spanSizeLookup.getSpanSize(position), outRect)
                }
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // Runs on every draw pass. The header is updated from the group of the first visible
        // child, but only once at least two children are laid out.
        if (fragment.isShowingGroups()){
            val firstVisibleItem: View = parent.getChildAt(0) ?: return
            val secondVisibleItem: View = parent.getChildAt(1) ?: return
            val position = parent.getChildAdapterPosition(firstVisibleItem)
            fragment.updateGroupHeader(adapter?.getGroupAt(position))
        } else {
            fragment.hideGroupHeader()
        }
    }

    override fun onPositionChanged() {
        // Replaces the window-based value from computeSideMargin and the initial zero extraMargin
        // with the values FileImageVHUtils reports.
        sideMargins = FileImageVHUtils.getCurrentMargin()
        extraMargin = FileImageVHUtils.getDefaultMargin()
    }

    private fun isRtl(): Boolean {
        return rtlLazy.value
    }

    private fun computeSideMargin(): Int {
        return MyApplication.getAppContext().resources.run {
            // Small windows get 16dp, medium windows 18dp, and every other window type 44dp.
            when (UIConfigMonitor.getWindowType()) {
                UIConfig.WindowType.SMALL -> getDimensionPixelSize(DimenRes.dimen_16dp)
                UIConfig.WindowType.MEDIUM -> getDimensionPixelSize(DimenRes.dimen_18dp)
                else -> getDimensionPixelSize(DimenRes.dimen_44dp)
            }
        }
    }

    private fun initPaint() {
        mDrawBgPaint = Paint()
        mDrawBgPaint.color = bgColor
        mDrawBgPaint.isAntiAlias = true
        mDrawBgPaint.style = Paint.Style.FILL
    }

    private fun applyTopOffset(outRect: Rect) {
        // Bottom tips get a top gap equal to the corner-radius attribute read at construction.
        outRect.top = cornerRadius
    }

    private fun applyHeaderOffset(parent: RecyclerView, position: Int, outRect: Rect) {
    }

    /**
     * Gives every cell the same total horizontal offset, allSpaceLength divided by the column
     * count, and makes each gap between neighbouring columns equal gridSpacing. The start edge
     * takes horizontalPadding + sideMargins and the end edge takes horizontalPadding +
     * extraMargin.
     */
    private fun applyGridOffset(column: Int, row: Int, outRect: Rect) {
        val allSpaceLength: Float =
            (horizontalPadding * 2 + sideMargins + extraMargin + gridSpacing * (this@RecentItemDecoration.position - 1)).toFloat()
        val originMargin: Float =
            allSpaceLength / this@RecentItemDecoration.position.toFloat()
        // Example: 4 columns, horizontalPadding 8, sideMargins 16, extraMargin 0 and gridSpacing
        // 12 give allSpaceLength 68, so each cell gets 17. The step is (17 - 16 - 16) / 3 = -5.
        // Column 0 gets start 24 and end -7, column 1 gets start 19 (gap -7 + 19 = 12), and column
        // 3 gets start 9 and end 8. toInt() truncates toward zero.
        val startMargin: Float =
            column * ((allSpaceLength / this@RecentItemDecoration.position.toFloat() - horizontalPadding * 2 - sideMargins.toFloat() - extraMargin.toFloat()) / (this@RecentItemDecoration.position - 1)) + horizontalPadding + sideMargins
        val endMargin: Float = originMargin - startMargin
        // In both directions only row 0 gets top padding, and every row gets bottom padding.
        if (isRtl()) {
            // 左侧等于endMargin，右侧等于startMargin
            if (row == 0) {
                outRect.set(endMargin.toInt(), verticalPadding, startMargin.toInt(), verticalPadding)
            } else {
                outRect.set(endMargin.toInt(), 0, startMargin.toInt(), verticalPadding)
            }
        } else {
            // 左侧等于startMargin，右侧等于endMargin
            if (row == 0) {
                outRect.set(startMargin.toInt(), verticalPadding, endMargin.toInt(), verticalPadding)
            } else {
                outRect.set(startMargin.toInt(), 0, endMargin.toInt(), verticalPadding)
            }
        }
    }

    private fun applyListOffset(column: Int, spanSize: Int, outRect: Rect){
        // Small windows pad both sides with sideMargins. Otherwise only one side is padded: an
        // item whose column divided by spanSize is 0 gets the start side, and any other gets the
        // end side. With spanSize 2, column 0 pads the start and column 2 pads the end. Start is
        // the right side in RTL.
        val isSmallWindow = UIConfigMonitor.getWindowType() == UIConfig.WindowType.SMALL
        if (isSmallWindow){
            outRect.left = sideMargins
            outRect.right = sideMargins
        }else {
            if (isRtl()) {
                if (column / spanSize == 0) {
                    outRect.right = sideMargins
                } else {
                    outRect.left = sideMargins
                }
            } else {
                if (column / spanSize == 0) {
                    outRect.left = sideMargins
                } else {
                    outRect.right = sideMargins
                }
            }
        }
    }
}
