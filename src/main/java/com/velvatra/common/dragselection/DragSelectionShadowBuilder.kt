/*
 * Builds and paints the drag shadow shown while file items are dragged. The constructor picks a
 * template layout by shadowType, sizes the shadow from DragUtils.computeShadowSize plus padding
 * and margins, and inflates the template. Callers then fill it: setupShadowViews snapshots list or
 * grid rows, bindThumbnails and setCoverDrawable set images, the title and detail setters set
 * text, and updateBadgeCount finds the badge. When the framework asks, onProvideShadowMetrics
 * reports the stored size. onDrawShadow then lays the template out to the canvas, records a drop
 * point on OS16 and later, and draws either a stack of image views or up to three offset, rotated
 * row snapshots on shadowed cards. All drawing methods share the offsets, corner radius, paints
 * and snapshot list held in fields.
 */
package com.velvatra.common.dragselection

import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.drawToBitmap
import app.filelist.FileItem2
import com.coui.appcompat.checkbox.COUICheckBox
import com.coui.appcompat.reddot.COUIHintRedDot
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.MiddleMultilineTextView
import com.velvatra.common.view.TextViewSnippet
import transform.ThumbnailLoader
import com.velvatra.common.ColorRes as LabelColorTokens
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * shadowType should be one of the SHADOW_TYPE constants. Any other value inflates nothing and
 * leaves the size at 0 by 0, so every method that reads the template through mDragViewWeakRef
 * returns early. dropCount decides how many layers are drawn. It is also copied into mDropCount,
 * which the thumbnail and badge methods read; nothing in this class reassigns that copy. thumbSize
 * and thumbPadding are only passed on to DragUtils.computeShadowSize.
 */
class DragSelectionShadowBuilder(
    private val context: Context,
    private val shadowType: Int,
    private val thumbSize: Int,
    private val thumbPadding: Int,
    private val dropCount: Int,
) : View.DragShadowBuilder() {

    /**
     * GRID and GRIDP share layout, sizing and drawing. They differ only in the title setters,
     * where setMultiText is deferred for GRID alone.
     */
    companion object {
        // 拖拽阴影样式
        const val SHADOW_TYPE_IMAGE = 5

        const val SHADOW_TYPE_SINGLE_IMAGE = 6

        const val SHADOW_TYPE_GRID = 7

        const val SHADOW_TYPE_LIST = 8

        const val SHADOW_TYPE_GRIDP = 9

        private const val TAG = "NewFileDragDropShadow"
    }

    /**
     * Shadow size in pixels, computed once by the init method for the type and reported by
     * onProvideShadowMetrics.
     */
    private var mShadowWidth = 0

    private var mShadowHeight = 0

    /**
     * Template inflated without a parent; the setters find its children by id, and the draw code
     * reaches it through mDragViewWeakRef. This field holds the strong reference that keeps that
     * weak reference filled.
     */
    private var mShadowView: View? = null

    /**
     * Radius for every card rect. List and image types read it from resources; grid types use a
     * fixed 20 px.
     */
    private var mCornerRadius = 0f

    /**
     * Found only by updateBadgeCount before OS16; drawBadge draws nothing while it is null.
     */
    private var mSwipeBadge: COUIHintRedDot? = null

    /**
     * When false, onDrawShadow still measures and lays out the template but draws nothing and
     * records no drop position.
     */
    private var mEnableShadow = true

    private var mDropCount = dropCount

    /**
     * Last count given to updateBadgeCount, with null stored as 0. It is stored even on OS16 and
     * later, where no badge view is touched.
     */
    private var mDropCountBadgeCount: Int? = 0
    private var mPaddingImagePaddingDp = 0
    /**
     * Pixel offsets of the middle (second) and outermost (top) stacked layers. mTopDy is set to
     * -mTopDx, so the outermost layer moves up by as much as it moves sideways: mTopDx 6 gives
     * mTopDy -6.
     */
    private var mSecondDx: Int = 0
    private var mSecondDy: Int = 0
    private var mTopDx: Int = 0
    private var mTopDy: Int = 0

    // mShadowViews 存放由拖拽视图生成的快照
    private var mShadowViews: ArrayList<View> = ArrayList()

    /**
     * Set by setupShadowViews, which uses it to keep the top view out of the other views it picks
     * and to append it last.
     */
    private var mTopView: View? = null

    /**
     * Holds at most one point, stored as [x, y]; see addDropPosition.
     */
    private var mDropPositions: ArrayList<Float> = ArrayList()

    /**
     * Space reserved at the end and top of the card area so the offset layers and the badge fit.
     * Each draw method insets the canvas bounds by these margins and by mItemLayoutPadding.
     */
    private var mShadowMarginEnd = 0f

    private var mShadowMarginTop = 0f

    /**
     * Blur radius of mCardPaint's shadow layer.
     */
    private var mBlurRadius = 0f

    private var mItemLayoutPadding = 0f

    private var mImgDragShadowThreeMarginBottom = 0f

    private var mListDragShadowBackgroundStrideWidth = 0f

    /**
     * Shadow color given to mCardPaint's shadow layer in both drawImageStack and
     * drawListAndGridShadow.
     */
    private var mListDragShadowBackgroundShadowColor = 0

    private var mListDragShadowBackgroundMiddleColor = 0

    private var mListDragShadowBackgroundBottomColor = 0

    private var mListDragShadowBackgroundStrideColor = 0

    /**
     * Read from the default locale once in init; it picks which corner the badge and the drop
     * position use.
     */
    private var mIsRtl = false

    private var mDragViewWeakRef: WeakReference<View?>

    // 卡片圆角矩形及其阴影的画笔
    private var mCardPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Created on first use. drawCardShadow paints this card fill over the shadow drawn just before
     * on the same rect.
     */
    private val mBackgroundPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = context.resources.getColor(LabelColorTokens.coui_color_background_with_card)
        }
    }

    /**
     * Transparent fill with a shadow layer of dimen_10dp blur, offset 1 px right and 1 px down;
     * drawCardShadow uses it for the blur around each card.
     */
    private val mShadowPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            color = Color.TRANSPARENT
            setShadowLayer(
                context.resources.getDimensionPixelOffset(DimenRes.dimen_10dp).toFloat(),
                1f,
                1f,
                context.resources.getColor(ColorRes.drag_shadow_item_single_shadow_color)
            )
        }
    }

    init {
        // 四个默认参数
        mSecondDx = context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_item_second_layer_dx)
        mSecondDy = context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_item_second_layer_dy)
        mTopDx = context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_item_top_layer_dx)
        mPaddingImagePaddingDp = context.resources.getDimensionPixelOffset(DimenRes.dimen_4dp)
        mTopDy = -mTopDx

        mShadowMarginEnd = context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_margin_end).toFloat()
        mShadowMarginTop = context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_margin_top).toFloat()
        mBlurRadius = context.resources.getDimensionPixelOffset(DimenRes.list_drag_shadow_blur_radius).toFloat()
        mItemLayoutPadding =
            context.resources.getDimensionPixelOffset(DimenRes.list_drag_shadow_item_layout_padding).toFloat()
        mImgDragShadowThreeMarginBottom =
            context.resources.getDimensionPixelOffset(DimenRes.img_drag_shadow_three_margin_bottom).toFloat()
        mListDragShadowBackgroundStrideWidth =
            context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_layout_background_stride_width).toFloat()
        // The init methods read mItemLayoutPadding, mShadowMarginEnd, mShadowMarginTop and
        // mImgDragShadowThreeMarginBottom, so those must be assigned above this point. Otherwise
        // the shadow size would be computed with zeros.
        when (shadowType) {
            SHADOW_TYPE_IMAGE -> {
                initImageLayout(context)
            }

            SHADOW_TYPE_SINGLE_IMAGE -> {
                initSingleImageLayout(context)
            }

            SHADOW_TYPE_GRID, SHADOW_TYPE_GRIDP -> {
                initGridLayout(context)
            }

            SHADOW_TYPE_LIST -> {
                initListLayout(context)
            }
        }
        mListDragShadowBackgroundShadowColor = context.getColor(ColorRes.drag_shadow_item_whole_shadow_color)
        mListDragShadowBackgroundMiddleColor = context.getColor(ColorRes.drag_shadow_item_middle_color)
        mListDragShadowBackgroundBottomColor = context.getColor(ColorRes.drag_shadow_item_bottom_color)
        mListDragShadowBackgroundStrideColor = context.getColor(ColorRes.drag_shadow_item_stride_color)
        // The direction is read once here, so a locale change after construction does not move the
        // badge or the drop position.
        @Suppress("DEPRECATION")
        val textDirectionHelperCompatInstance =
            TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
        mIsRtl = textDirectionHelperCompatInstance == View.LAYOUT_DIRECTION_RTL
        LogUtils.d(TAG, "mIsRtl : $mIsRtl")
        // Empty when shadowType matched no branch above. The hardware layer uses mCardPaint as its
        // layer paint.
        mDragViewWeakRef = WeakReference(mShadowView)
        mDragViewWeakRef.get()?.setLayerType(View.LAYER_TYPE_HARDWARE, mCardPaint)
    }

    /**
     * For list and grid types, snapshots up to three row views into ImageViews and stores them in
     * mShadowViews. The order matches how the draw methods stack them: index 0 at no offset, index
     * 1 at the second offset, index 2 at the top offset. A view yields a snapshot only if it or a
     * nested group holds a COUICheckBox. A null otherViews leaves mShadowViews as it was. The
     * views must already be laid out, because drawToBitmap captures their current size.
     */
    fun setupShadowViews(topView: View, otherViews: ArrayList<View>?) {
        if ((shadowType == SHADOW_TYPE_IMAGE) || (shadowType == SHADOW_TYPE_SINGLE_IMAGE)) {
            return
        }

        mTopView = topView

        val tempOtherViews = ArrayList<View>()
        if (otherViews != null) {
            when (otherViews.size) {
                // With one other view, only that view is kept and topView is not appended.
                1 -> {
                    // 如果 otherViews 中仅有一个视图,仅复制
                    tempOtherViews.add(otherViews[0])
                }

                // With two, the views other than topView are kept in order and topView goes last:
                // [A, B] with top T not among them gives [A, B, T].
                2 -> {
                    for (view in otherViews) {
                        if (view != mTopView) {
                            tempOtherViews.add(view)
                        }
                    }
                    // 将顶部视图添加到重整后的列表末尾
                    tempOtherViews.add(topView)
                }

                else -> {
                    // With zero or three or more, walks from the end and inserts at the front to
                    // keep the original order. It stops after two views other than topView, then
                    // appends topView. [A, B, C, D] with top C gives [B, D, C]; an empty list
                    // gives [T].
                    var count = 0
                    for (i in otherViews.indices) {
                        val view = otherViews[otherViews.size - i - 1]
                        if (view != mTopView) {
                            tempOtherViews.add(0, view)
                            count++
                        }
                        if (count == 2) break
                    }
                    tempOtherViews.add(topView)
                }
            }
            mShadowViews.clear()
            for (view in tempOtherViews) {
                replaceCheckBoxesWithImages(view)
            }
        }
    }

    fun setShadowEnabled(enable: Boolean) {
        mEnableShadow = enable
    }

    /**
     * Recurses depth first through the group's children. In each group, the first direct
     * COUICheckBox child causes the group itself to be snapshotted without that checkbox and
     * without its background. The checkbox and background are then put back and the rest of that
     * group is skipped. A nested group met before the checkbox adds its own snapshot first.
     */
    fun replaceCheckBoxesWithImages(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child is ViewGroup) {
                    replaceCheckBoxesWithImages(child)
                }
                if (child is COUICheckBox) {
                    child.visibility = View.GONE
                    val background = view.background
                    LogUtils.d(TAG, "setupShadowViews view:$view bg:$background")
                    // The background is cleared so the snapshot holds only the content; the shadow
                    // code later draws it over its own card fill.
                    view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    val bitmap = view.drawToBitmap()
                    val imageView = ImageView(context).apply {
                        setImageBitmap(bitmap)
                    }
                    // 恢复原本的checkbox
                    child.visibility = View.VISIBLE
                    // 恢复原本的背景
                    if (background is StateListDrawable){
                        // An empty state set returns the restored background to its default state
                        // before it is set back on the view.
                        background.setState(intArrayOf())
                    }
                    view.background = background

                    // Image types never reach this, since setupShadowViews returns first for them.
                    if ((shadowType == SHADOW_TYPE_GRID) || (shadowType == SHADOW_TYPE_LIST) || (shadowType == SHADOW_TYPE_GRIDP)) {
                        (mShadowView as? ViewGroup)?.addView(imageView)
                    }
                    // Each snapshot is also kept in mShadowViews, in the order setupShadowViews
                    // visits the views.
                    mShadowViews.add(imageView)
                    break
                }
            }
        }
    }

    /**
     * A null cover, a missing template or a missing cover view leaves the shadow unchanged.
     */
    fun setCoverDrawable(cover: Drawable?) {
        if (cover != null) {
            val dragView = mDragViewWeakRef.get() ?: return
            val imgCoverView = dragView.findViewById<FileThumbView>(ViewIdResIds.dragshadow_item_cover)
                ?: return
            imgCoverView.setImageDrawable(cover)
        }
    }

    /**
     * Example: a computed size of 200 by 100 with padding 8, end margin 12 and top margin 10 gives
     * a shadow of 228 by 126.
     */
    fun initListLayout(context: Context) {
        val size = DragUtils.computeShadowSize(
            SHADOW_TYPE_LIST, dropCount, thumbSize, thumbPadding, context
        )
        mCornerRadius = context.resources
            .getDimensionPixelOffset(DimenRes.list_drag_shadow_layout_background_radius_new).toFloat()
        mShadowWidth = (size.first + mItemLayoutPadding * 2 + mShadowMarginEnd).toInt()
        mShadowHeight = (size.second + mItemLayoutPadding * 2 + mShadowMarginTop).toInt()
        mShadowView = LayoutInflater.from(context).inflate(LayoutResIds.list_dragshadow_item_layout, null)
    }

    /**
     * Sized like the list type, then made taller by mImgDragShadowThreeMarginBottom. Only the
     * radius and layout differ from initImageLayout.
     */
    fun initSingleImageLayout(context: Context) {
        val size =
            DragUtils.computeShadowSize(SHADOW_TYPE_LIST, dropCount, thumbSize, thumbPadding, context)
        mCornerRadius =
            context.resources.getDimensionPixelOffset(DimenRes.single_img_drag_shadow_layout_background_radius)
                .toFloat()
        mShadowWidth = (size.first + mItemLayoutPadding * 2 + mShadowMarginEnd).toInt()
        mShadowHeight =
            (size.second + mItemLayoutPadding * 2 + mImgDragShadowThreeMarginBottom + mShadowMarginTop).toInt()
        mShadowView = LayoutInflater.from(context).inflate(LayoutResIds.single_image_dragshadow_item_layout, null)
    }

    /**
     * Same size arithmetic as initSingleImageLayout, with the list type passed to
     * computeShadowSize.
     */
    fun initImageLayout(context: Context) {
        val size =
            DragUtils.computeShadowSize(SHADOW_TYPE_LIST, dropCount, thumbSize, thumbPadding, context)
        mCornerRadius =
            context.resources.getDimensionPixelOffset(DimenRes.drag_shadow_layout_background_radius)
                .toFloat()

        mShadowWidth = (size.first + mItemLayoutPadding * 2 + mShadowMarginEnd).toInt()
        mShadowHeight =
            (size.second + mItemLayoutPadding * 2 + mImgDragShadowThreeMarginBottom + mShadowMarginTop).toInt()
        mShadowView = LayoutInflater.from(context).inflate(LayoutResIds.image_dragshadow_item_layout, null)
    }

    /**
     * Uses the grid size from computeShadowSize and no extra bottom margin. The radius is a fixed
     * 20 px rather than a resource.
     */
    fun initGridLayout(context: Context) {
        val size =
            DragUtils.computeShadowSize(SHADOW_TYPE_GRID, dropCount, thumbSize, thumbPadding, context)
        mCornerRadius = 20f
        mShadowWidth = (size.first + mItemLayoutPadding * 2 + mShadowMarginEnd).toInt()
        mShadowHeight = (size.second + mItemLayoutPadding * 2 + mShadowMarginTop).toInt()
        mShadowView = LayoutInflater.from(context).inflate(LayoutResIds.grid_dragshadow_item_layout, null)
    }

    /**
     * Loads the thumbnail for the bottom image of a three-layer stack. If the path of either of
     * the last two clip items is a substring of the dragged item's path, one more item back is
     * chosen. For example, itemCount 5 picks item 3 when neither matches and item 2 when one does.
     * getItemAt needs itemCount to be at least 2, and at least 3 when a match occurs. A null item
     * or empty path returns without touching the view.
     */
    fun loadStackedThumb(
        context: Context,
        clipData: ClipData,
        imageView: ImageView,
        dragItem: FileItem2?,
        itemCount: Int
    ) {
        if (dragItem == null || dragItem.path.isNullOrEmpty()) return
        imageView.visibility = View.VISIBLE
        val dragItemPath = dragItem.path
        val uri1 = clipData.getItemAt(itemCount - 1).uri
        val path1 = FileMediaHelper.getDataPathFromUri(context, uri1)
        val uri2 = clipData.getItemAt(itemCount - 2).uri
        val path2 = FileMediaHelper.getDataPathFromUri(context, uri2)
        val index = if (!(path1 != null && dragItemPath!!.contains(path1)) && !(path2 != null && dragItemPath!!.contains(path2))) {
            itemCount - 2
        } else {
            itemCount - 3
        }
        val itemAt = clipData.getItemAt(index)
        ThumbnailLoader.loadThumbnail(context, itemAt.uri, imageView)
    }

    /**
     * Loads the thumbnail for the middle image, indexing by mDropCount rather than the clip's item
     * count. If the last item's path is contained in the dragged item's path, item mDropCount - 2
     * is used, else item mDropCount - 1. For example, mDropCount 3 picks item 1 or item 2.
     */
    fun loadSecondThumb(
        context: Context,
        clipData: ClipData,
        imageView: ImageView,
        dragItem: FileItem2?,
    ) {
        if (dragItem == null || dragItem.path.isNullOrEmpty()) return
        imageView.visibility = View.VISIBLE
        val dragItemPath = dragItem.path
        val path1 = FileMediaHelper.getDataPathFromUri(context, clipData.getItemAt(mDropCount - 1).uri)
        ThumbnailLoader.loadThumbnail(
            context,
            clipData.getItemAt(if (path1 != null && dragItemPath!!.contains(path1)) mDropCount - 2 else mDropCount - 1).uri,
            imageView
        )
    }

    /**
     * Sizes the three template image views to the grid thumbnail size. It loads the second image
     * when mDropCount is above 1 and the third when above 2, then sets the first from
     * DragUtils.createDragShadowDrawable. It returns early on a null or empty clip, a missing
     * template or any missing image view. The first image uses the dropCount argument, while the
     * others use mDropCount.
     */
    fun bindThumbnails(
        context: Context,
        clipData: ClipData?,
        dragItem: FileItem2?,
        dropCount: Int,
        cover: Drawable?
    ) {
        val size = DragUtils.computeShadowSize(
            SHADOW_TYPE_GRID, mDropCount, thumbSize, thumbPadding, context
        )
        if (clipData == null || clipData.itemCount < 1) {
            return
        }

        val container = mDragViewWeakRef.get() ?: return

        val first = container.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_one)
            ?: return
        val second = container.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_two)
            ?: return
        val third = container.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_three)
            ?: return

        // Only the layout params change here. The new size takes effect at the next measure and
        // layout, which onDrawShadow performs.
        first.layoutParams.width = size.first
        second.layoutParams.width = size.first
        third.layoutParams.width = size.first
        first.layoutParams.height = size.second
        second.layoutParams.height = size.second
        third.layoutParams.height = size.second

        if (mDropCount > 1) {
            if (mDropCount > 2) {
                loadStackedThumb(context, clipData, third, dragItem, clipData.itemCount)
            }

            loadSecondThumb(context, clipData, second, dragItem)
        }

        // 加载文件主图
        val dragShadowDrawable = DragUtils.createDragShadowDrawable(
            context, cover, dropCount
        )
        // A null drawable leaves the first image as the template had it.
        if (dragShadowDrawable != null) {
            first.setImageDrawable(dragShadowDrawable)
        }
    }

    /**
     * Before OS16, finds the badge view and keeps it for drawBadge. The badge is shown with the
     * count only when mDropCount is above 1. From OS16 on, this method only stores the count.
     */
    fun updateBadgeCount(drowCount: Int?) {
        mDropCountBadgeCount = drowCount ?: 0
        if (AndroidVersion.isAtLeastOs16()) {
            return
        }
        val container = mDragViewWeakRef.get() ?: return
        val textView = container.findViewById<COUIHintRedDot>(ViewIdResIds.dragshadow_item_count)
            ?: return
        mSwipeBadge = textView
        textView.setPointMode(5)
        if (mDropCount > 1) {
            mSwipeBadge?.setPointNumber(mDropCountBadgeCount ?: 0)
            mSwipeBadge?.visibility = View.VISIBLE
        } else {
            mSwipeBadge?.visibility = View.GONE
        }
    }

    /**
     * Sets the title text. For GRID with a MiddleMultilineTextView, setMultiText waits for the
     * container's next layout, which onDrawShadow triggers. For LIST with a TextViewSnippet, the
     * display is refreshed at once. GRIDP and the image types only get the plain text. A missing
     * template or a null or empty name returns before any change.
     */
    fun updateShadowTitle(dragItem: FileItem2?) {
        val title = dragItem?.displayName
        LogUtils.d(TAG, "updateShadowTitle: $title")
        val container = mDragViewWeakRef.get() ?: return
        if (title.isNullOrEmpty()) return

        val text = container.findViewById<TextView>(ViewIdResIds.dragshadow_item_title) ?: return

        text.text = title

        when (shadowType) {
            SHADOW_TYPE_GRID -> {
                if (text is MiddleMultilineTextView) {
                    // 等待布局完成后再调用 setMultiText
                    container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removed first so the listener runs only once; each call to this
                            // method adds a new one.
                            container.removeOnLayoutChangeListener(this)
                            text.setMultiText(title)
                        }
                    })
                }
            }

            SHADOW_TYPE_LIST -> {
                if (text is TextViewSnippet) {
                    text.refreshDisplay()
                }
            }
        }
    }

    /**
     * The detail text comes from DragUtils.buildFileDetailText; null or empty text keeps whatever
     * the template already shows.
     */
    fun updateShadowDetail(context: Context, dragItem: FileItem2?, isMultiDrag: Boolean) {
        val detailText = DragUtils.buildFileDetailText(context, dragItem, isMultiDrag)
        LogUtils.d(TAG, "updateShadowDetail : $detailText")
        if (detailText.isNullOrEmpty()) {
            return
        }
        val container = mDragViewWeakRef.get() ?: return
        val detailView = container.findViewById<TextView>(ViewIdResIds.dragshadow_item_details)
            ?: return
        detailView.text = detailText
    }

    /**
     * Same as updateShadowTitle, but takes the title as a plain string.
     */
    fun updateTitleFile(dragItem: String?) {
        val title = dragItem
        LogUtils.d(TAG, "updateShadowTitle: $title")
        val container = mDragViewWeakRef.get() ?: return
        if (title.isNullOrEmpty()) return

        val text = container.findViewById<TextView>(ViewIdResIds.dragshadow_item_title) ?: return

        text.text = title

        when (shadowType) {
            SHADOW_TYPE_GRID -> {
                if (text is MiddleMultilineTextView) {
                    // 等待布局完成后再调用 setMultiText
                    container.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            container.removeOnLayoutChangeListener(this)
                            text.setMultiText(title)
                        }
                    })
                }
            }

            SHADOW_TYPE_LIST -> {
                if (text is TextViewSnippet) {
                    text.refreshDisplay()
                }
            }
        }
    }

    /**
     * Same as updateShadowDetail, but uses the given string as the text.
     */
    fun updateDetailFile(dragItem: String?) {
        val detailText = dragItem
        LogUtils.d(TAG, "updateShadowDetail : $detailText")
        if (detailText.isNullOrEmpty()) {
            return
        }
        val container = mDragViewWeakRef.get() ?: return
        val detailView = container.findViewById<TextView>(ViewIdResIds.dragshadow_item_details)
            ?: return
        detailView.text = detailText
    }

    /**
     * Replaces rather than appends, so the list holds only the latest point, which
     * getDropPositions exposes.
     */
    fun addDropPosition(shadowX: Float, shadowY: Float) {
        mDropPositions.clear()
        mDropPositions.add(shadowX)
        mDropPositions.add(shadowY)
    }

    /**
     * Draws the view at its current size. Bitmap.createBitmap throws when width or height is 0, so
     * the view must already be laid out; onDrawShadow does this just before drawImageStack calls
     * here.
     */
    fun createBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    override fun onDrawShadow(canvas: Canvas) {
        LogUtils.d(TAG, "onDrawShadow")
        // The clip bounds serve as the shadow area for the layout and for every inset rect below.
        val fullBounds = canvas.clipBounds

        // Nothing is laid out or drawn when the type matched no template.
        val view = mDragViewWeakRef.get() ?: return

        // Applies anti-aliasing and bitmap filtering to every draw that follows, which smooths the
        // rotated layers.
        canvas.drawFilter = PaintFlagsDrawFilter(
            0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        LogUtils.d(TAG, "onDrawShadow")
        // The template is measured and laid out to exactly the clip size on each draw. This gives
        // its child views sizes before they are snapshotted or drawn.
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(fullBounds.right - fullBounds.left, View.MeasureSpec.EXACTLY)
        val heightSpec =
            View.MeasureSpec.makeMeasureSpec(fullBounds.bottom - fullBounds.top, View.MeasureSpec.EXACTLY)
        view.measure(widthSpec, heightSpec)
        // This first layout also fires the one-shot listener added by updateShadowTitle, even when the
        // shadow is disabled.
        view.layout(fullBounds.left, fullBounds.top, fullBounds.right, fullBounds.bottom)

        if (!mEnableShadow) {
            return
        }

        // Runs before drawing, so the drop position uses the same bounds as the cards.
        computeDropPositions(fullBounds)
        when (shadowType) {
            SHADOW_TYPE_IMAGE, SHADOW_TYPE_SINGLE_IMAGE -> {
                drawImageStack(view, canvas, fullBounds)
            }

            SHADOW_TYPE_LIST, SHADOW_TYPE_GRID, SHADOW_TYPE_GRIDP -> {
                drawListAndGridShadow(canvas, fullBounds)
            }
        }
    }

    /**
     * Draws the template's three image views as flattened bitmaps. With 1 item: one shadowed card
     * and the main image. With 2: the second image flat, then a card and the main image at the
     * second offset, rotated 2 degrees about its center. Any other count, including 0, draws the
     * third image flat, the second at its offset rotated 2 degrees, a card to right + mTopDx, and
     * the main image at the top offset rotated -2 degrees. All three bitmaps are made whatever the
     * count.
     */
    fun drawImageStack(
        view: View,
        canvas: Canvas,
        bounds: Rect,
    ) {
        val dragImageView = view.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_one)
            ?: return
        val dragImageRightView = view.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_two)
            ?: return
        val dragImageRightBottomView = view.findViewById<ImageView>(ViewIdResIds.dragshadow_item_image_three)
            ?: return
        val rightBottomImg = createBitmapFromView(dragImageRightBottomView)
        val rightImg = createBitmapFromView(dragImageRightView)
        val mainImg = createBitmapFromView(dragImageView)

        // Card area inset by the padding, with the top pushed down by mShadowMarginTop and the
        // right pulled in by mShadowMarginEnd. Bounds 0, 0, 240, 140 with padding 8, top margin 10
        // and end margin 12 give 8, 18, 220, 132.
        val x = bounds.left.toFloat() + mItemLayoutPadding
        val y = bounds.top.toFloat() + mItemLayoutPadding + mShadowMarginTop
        val right = bounds.right.toFloat() - mItemLayoutPadding - mShadowMarginEnd
        val bottom = bounds.bottom.toFloat() - mItemLayoutPadding

        // The fill is transparent, so the round rects drawn with this paint add no fill of their
        // own. What they add comes from the shadow layer, blurred by mBlurRadius and shifted 10 px
        // down.
        mCardPaint.color = Color.TRANSPARENT
        mCardPaint.setShadowLayer(
            mBlurRadius, 0f, 10f, mListDragShadowBackgroundShadowColor
        )
        when (dropCount) {
            1 -> {
                canvas.drawRoundRect(x, y, right, bottom, mCornerRadius, mCornerRadius, mCardPaint)
                canvas.drawBitmap(mainImg, x, y, null)
            }

            2 -> {
                canvas.drawBitmap(rightImg, x, y, null)
                val transformMatrixLeftX = x + mSecondDx
                val transformMatrixLeftY = y + mSecondDy
                // Save and restore run in finally, so the translate and rotate cannot carry into
                // later drawing even if a draw throws.
                val transformSaveCount = canvas.save()
                try {
                    canvas.drawRoundRect(
                        transformMatrixLeftX,
                        transformMatrixLeftY,
                        right,
                        bottom,
                        mCornerRadius,
                        mCornerRadius,
                        mCardPaint
                    )
                    canvas.translate(transformMatrixLeftX, transformMatrixLeftY)
                    // The pivot is the bitmap's center in the translated space, so the image tilts
                    // in place at the offset.
                    canvas.rotate(2f, mainImg.width / 2f, mainImg.height / 2f)
                    canvas.drawBitmap(mainImg, 0f, 0f, null)
                } finally {
                    canvas.restoreToCount(transformSaveCount)
                }
            }

            else -> {
                // 图3 - 无偏移
                canvas.drawBitmap(rightBottomImg, x, y, null)
                // 图2 - 偏移:mSecondDx, mSecondDy
                val transformMatrixLeftX = x + mSecondDx
                val transformMatrixLeftY = y + mSecondDy
                val transformSaveCount = canvas.save()
                try {
                    canvas.translate(transformMatrixLeftX, transformMatrixLeftY)
                    canvas.rotate(2f, rightImg.width / 2f, rightImg.height / 2f)
                    canvas.drawBitmap(rightImg, 0f, 0f, null)
                } finally {
                    canvas.restoreToCount(transformSaveCount)
                }
                // 图1 - 偏移:mTopDx, mTopDy
                val shadowLeft = x + mSecondDx
                val shadowTop = y + mSecondDy
                val shadowBottom = bottom
                val shadowRight = right + mTopDx
                val transformMatrixRightX = x + mTopDx
                val transformMatrixRightY = y + mTopDy

                val transformSaveCount2 = canvas.save()
                try {
                    canvas.drawRoundRect(
                        shadowLeft, shadowTop, shadowRight, shadowBottom, mCornerRadius, mCornerRadius, mCardPaint
                    )

                    canvas.translate(transformMatrixRightX, transformMatrixRightY)
                    canvas.rotate(-2f, mainImg.width / 2f, mainImg.height / 2f)
                    canvas.drawBitmap(mainImg, 0f, 0f, null)
                } finally {
                    canvas.restoreToCount(transformSaveCount2)
                }
            }
        }
    }

    /**
     * Insets the bounds the same way as drawImageStack, then dispatches on dropCount to one, two
     * or three layered cards. Zero or negative counts draw nothing.
     */
    fun drawListAndGridShadow(
        canvas: Canvas,
        bounds: Rect,
    ) {
        if (dropCount <= 0) return
        LogUtils.d(TAG, "drawListAndGridNew dropCount:$dropCount")
        mCardPaint.color = Color.TRANSPARENT
        mCardPaint.setShadowLayer(
            mBlurRadius, 0f, 10f, mListDragShadowBackgroundShadowColor
        )
        mCardPaint.isAntiAlias = true

        val l = bounds.left.toFloat() + mItemLayoutPadding
        val t = bounds.top.toFloat() + mItemLayoutPadding + mShadowMarginTop
        val r = bounds.right.toFloat() - mItemLayoutPadding - mShadowMarginEnd
        val b = bounds.bottom.toFloat() - mItemLayoutPadding

        when (dropCount) {
            1 -> drawSingleItem(canvas, l, t, r, b)
            2 -> drawTwoItems(canvas, l, t, r, b)
            else -> drawThreeItems(canvas, l, t, r, b)
        }
    }

    /**
     * Each layer is drawn into its own offscreen layer at 85 percent opacity (0.85 * 255 = 216.75,
     * truncated to 216), so each is faded on its own before the next is drawn over it. The order
     * is mShadowViews[0] flat, then [1] at the second offset rotated 2 degrees, then [2] at the
     * top offset rotated -2 degrees, then the badge over the last. mShadowViews must hold at least
     * three entries.
     */
    fun drawThreeItems(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        val secondView: View = mShadowViews[1]
        val thirdView: View = mShadowViews[2]
        val surfaceIndex = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )
        // Each layer's rotation pivot is the card center moved by that layer's offset.
        val centerX = (l + r) / 2
        val centerY = (t + b) / 2

        drawTopItem(canvas, l, t, r, b)
        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex)
        //-----------------------------------------------------------------------------------------//
        val surfaceIndex2 = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )
        val location = IntArray(2)

        val secondLeft = l + mSecondDx
        val secondTop = t + mSecondDy
        secondView.getLocationOnScreen(location)

        // The card's size follows the snapshot view's size rather than r and b.
        val secondRight = l + secondView.width + mSecondDx
        val secondBottom = t + secondView.height + mSecondDy
        val angle = 2f
        val secondPivotX = centerX + mSecondDx
        val secondPivotY = centerY + mSecondDy
        val secondSaveCount = canvas.save()
        try {
            // Rotating before translating keeps the pivot in canvas coordinates. The card shadow
            // and the view are both drawn under the same rotation.
            canvas.rotate(angle, secondPivotX, secondPivotY)
            // 阴影
            drawCardShadow(canvas, secondLeft, secondTop, secondRight, secondBottom)
            canvas.translate(
                secondLeft,
                secondTop
            )
            secondView.draw(canvas)
        } finally {
            canvas.restoreToCount(secondSaveCount)
        }

        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex2)
        //-----------------------------------------------------------------------------------------//
        val surfaceIndex3 = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )
        val topLeft = l + mTopDx
        val topTop = t + mTopDy

        val angle3 = -2f
        val savePivotX = centerX + mTopDx
        val savePivotY = centerY + mTopDy
        thirdView.getLocationOnScreen(location)

        val topRight = l + thirdView.width + mTopDx
        val topBottom = t + thirdView.height + mTopDy

        val saveCount = canvas.save()
        try {
            canvas.rotate(angle3, savePivotX, savePivotY)
            drawCardShadow(canvas, topLeft, topTop, topRight, topBottom)
            canvas.translate(
                topLeft,
                topTop
            )
            thirdView.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }

        // draw the circle
        val badgeSaveCount = canvas.save()
        try {
            // The badge sits at the top layer's offset, inside the same 85 percent layer as the
            // outermost card.
            drawBadge(canvas, r, t, l, mTopDx, mTopDy)
        } finally {
            canvas.restoreToCount(badgeSaveCount)
        }
        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex3)
    }

    /**
     * Draws mShadowViews[0] with no offset. First comes the card with mCardPaint's shadow layer,
     * then drawCardShadow's blur and fill over it, then the snapshot at (l, t). The caller must
     * set up mCardPaint first, as drawListAndGridShadow does.
     */
    fun drawTopItem(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        val topView = mShadowViews[0]
        drawRoundedCard(canvas, l, t, r, b)
        drawCardShadow(canvas, l, t, r, b)
        val topLocation = IntArray(2)
        topView.getLocationOnScreen(topLocation)
        val saveCount = canvas.save()
        try {
            canvas.translate(l, t)
            topView.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Uses whatever shadow layer and color the caller last set on mCardPaint.
     */
    fun drawRoundedCard(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        canvas.drawRoundRect(
            l, t, r, b, mCornerRadius, mCornerRadius, mCardPaint
        )
    }

    /**
     * Same layering as drawThreeItems, minus the outermost card: mShadowViews[0] flat, [1] at the
     * second offset rotated 2 degrees, and the badge at the second offset. mShadowViews must hold
     * at least two entries.
     */
    fun drawTwoItems(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        val surfaceIndex = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )

        drawTopItem(canvas, l, t, r, b)
        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex)
        //-----------------------------------------------------------------------------------------//
        val surfaceIndex2 = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )
        val secondView: View = mShadowViews[1]
        val secondLeft = l + mSecondDx
        val secondTop = t + mSecondDy
        val location = IntArray(2)

        secondView.getLocationOnScreen(location)

        val secondRight = l + secondView.width + mSecondDx
        val secondBottom = t + secondView.height + mSecondDy
        val angle = 2f
        val secondPivotX = (l + r) / 2 + mSecondDx
        val secondPivotY = (t + b) / 2 + mSecondDy
        val secondSaveCount = canvas.save()
        try {
            canvas.rotate(angle, secondPivotX, secondPivotY)
            // 阴影
            drawCardShadow(canvas, secondLeft, secondTop, secondRight, secondBottom)
            canvas.translate(
                secondLeft,
                secondTop
            )
            secondView.draw(canvas)
        } finally {
            canvas.restoreToCount(secondSaveCount)
        }

        // draw the circle
        val badgeSaveCount = canvas.save()
        try {
            drawBadge(canvas, r, t, l, mSecondDx, mSecondDy)
        } finally {
            canvas.restoreToCount(badgeSaveCount)
        }
        LogUtils.d(
            TAG,
            " secondLayerDx:$mSecondDx $mSecondDy topLayerDx:$mTopDx $mTopDy"
        )
        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex2)
    }

    /**
     * Draws only mShadowViews[0] and the badge, both with no offset, inside one 85 percent layer;
     * mShadowViews must not be empty.
     */
    fun drawSingleItem(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        val surfaceIndex = canvas.saveLayerAlpha(
            0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), 0.85f.times(255).toInt()
        )
        // 第一层 - 偏移 0, 0
        drawTopItem(canvas, l, t, r, b)

        // draw the circle
        val saveCount = canvas.save()
        try {
            drawBadge(canvas, r, t, l, 0, 0)
        } finally {
            canvas.restoreToCount(saveCount)
        }
        // 恢复到阴影层的绘制（矩阵保存时和恢复时都在这里处理）
        canvas.restoreToCount(surfaceIndex)
    }

    /**
     * The shadow paint goes first and the background fill second on the same rect, so the fill
     * lies over the inner part of the shadow.
     */
    fun drawCardShadow(
        canvas: Canvas,
        l: Float,
        t: Float,
        r: Float,
        b: Float
    ) {
        canvas.drawRoundRect(l, t, r, b, mCornerRadius, mCornerRadius, getShadowPaint())
        canvas.drawRoundRect(l, t, r, b, mCornerRadius, mCornerRadius, getBackgroundPaint())
    }

    /**
     * Runs only on OS16 and later, and replaces the single stored point. RTL always uses the
     * top-left corner. LTR uses the top-right, moved by the outermost layer's offset. With three
     * or more items, r = 300, t = 20 and mTopDx = 6, mTopDy is -6, giving (306, 14).
     */
    fun computeDropPositions(fullBounds: Rect) {
        // A count of 0 passes this check; for list and grid types it reaches the outermost-layer
        // branch below.
        if (dropCount < 0) return

        // Before OS16 the badge marks the stack instead, so no point is stored.
        if (!AndroidVersion.isAtLeastOs16()) return

        val l = fullBounds.left.toFloat() + mItemLayoutPadding
        val t = fullBounds.top.toFloat() + mItemLayoutPadding + mShadowMarginTop
        val r = fullBounds.right.toFloat() - mItemLayoutPadding - mShadowMarginEnd

        when (shadowType) {
            SHADOW_TYPE_IMAGE, SHADOW_TYPE_SINGLE_IMAGE -> {
                if (mIsRtl) {
                    addDropPosition(l, t)
                } else {
                    addDropPosition(r, t)
                }
            }

            SHADOW_TYPE_GRID, SHADOW_TYPE_LIST, SHADOW_TYPE_GRIDP -> {
                when (dropCount) {
                    1 -> {
                        if (mIsRtl) {
                            addDropPosition(l, t)
                        } else {
                            addDropPosition(r, t)
                        }
                    }

                    // With two items, LTR moves the point by the second layer's offset: r = 300, t
                    // = 20, mSecondDx 4 and mSecondDy 4 give (304, 24).
                    2 -> {
                        if (mIsRtl) {
                            addDropPosition(l, t)
                        } else {
                            addDropPosition(r + mSecondDx, t + mSecondDy)
                        }
                    }

                    else -> {
                        if (mIsRtl) {
                            addDropPosition(l, t)
                        } else {
                            addDropPosition(r + mTopDx, t + mTopDy)
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates the canvas, so callers wrap it in save and restore. LTR applies the offset twice
     * from the right edge: r = 300, t = 20, dx = 4, dy = -4 gives (308, 12). RTL applies it once
     * from the left. Before updateBadgeCount finds the badge view, nothing is drawn.
     */
    fun drawBadge(canvas: Canvas, r: Float, t: Float, l: Float, dx: Int, dy: Int) {
        // From OS16 on, no badge is drawn here; computeDropPositions records a point instead.
        if (AndroidVersion.isAtLeastOs16()) return
        if (mIsRtl) {
            canvas.translate((l + dx), (t + dy))
        } else {
            canvas.translate((r + dx * 2), (t + dy * 2))
        }
        mSwipeBadge?.draw(canvas)
    }

    /**
     * The touch point is the shadow's center: 228 by 126 gives (114, 63). This overwrites the
     * values set by the super call.
     */
    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
        outShadowSize.set(mShadowWidth, mShadowHeight)
        outShadowTouchPoint.set(mShadowWidth / 2, mShadowHeight / 2)
    }

    fun getBadgeCount() = mDropCountBadgeCount

    /**
     * Returns the list object itself, so callers see the point written by the next addDropPosition
     * call.
     */
    fun getDropPositions() = mDropPositions

    /**
     * Both paints are lazy and are built on first use from the constructor's context.
     */
    fun getBackgroundPaint(): Paint {
        return mBackgroundPaint
    }

    fun getShadowPaint(): Paint {
        return mShadowPaint
    }

    fun getContext(): Context {
        return context
    }
}
