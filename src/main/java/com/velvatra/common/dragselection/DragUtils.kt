/*
 * Keeps process-wide drag state and provides helpers for dragging files out of a list. It records
 * whether a drag has started, the file beans being dragged, a weak reference to the dragged view
 * and the shadow builder. It also tracks whether the drop landed outside the app. The shadow
 * builder from createDragShadowInfo is later read by updateBadge. The outside flag set by
 * markDragOutside is read and cleared by onDragEnded. The remaining helpers measure shadow sizes,
 * render rounded thumbnails, capture a row as a bitmap without its checkboxes, and build detail
 * text, MIME types and ClipData.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.R
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.GridThumbView
import com.oplus.view.OplusView
import app.filelist.FileBean
import java.lang.ref.WeakReference
import java.util.Date

/**
 * 拖拽工具
 *
 */
object DragUtils {
    private const val TAG = "DragUtils"
    private const val DRAG_BADGE_INTENT = "com.oplus.view.DRAGBADGE"
    private const val BADGE_STATUS = "badge_status"
    /**
     * Set only by createDragShadowInfo and cleared by clearReferences. updateBadge does nothing
     * while this is null.
     */
    @JvmStatic
    var dragShadowInfo: DragSelectionShadowBuilder? = null
        private set
    /**
     * Held weakly so this singleton does not keep the view, or its context, alive. Callers of
     * getDragView must expect the reference to be null or cleared.
     */
    private var dragViewRef: WeakReference<View>? = null
    private var fileBeans: ArrayList<FileBean>? = null
    /**
     * Set by markDragOutside or markDragInside before the drag ends. onDragEnded reads it and
     * resets it to false.
     */
    private var isDragOutSide: Boolean = false
    /**
     * One Intent instance is reused by every sendBadgeBroadcast call, so each call overwrites the
     * previous status extra.
     */
    private val mBadgeIntent: Intent = Intent(DRAG_BADGE_INTENT)
    var dragStarted: Boolean = false
    var dragFinished: Boolean = false
    var dragLabel: String? = null
    var dragTitle: String? = null
    /**
     * -1 means no position, and resetDragPosition restores that value.
     */
    var dragPosition: Int = -1

    /** Whether a drag that this app started is in progress. */
    @JvmStatic
    fun isDragStarted(): Boolean = dragStarted

    /**
     * reset
     */
    @JvmStatic
    fun reset() {
        // Clears the shadow builder and view reference, then the file list, label, start and
        // finish flags and the drag position.
        clearReferences()
        resetDragState()
        dragLabel = null
        dragStarted = false
        dragFinished = false
        resetDragPosition()
    }

    /**
     * 重置拖拽位置
     */
    @JvmStatic
    fun resetDragPosition() {
        dragPosition = -1
    }

    /**
     * Draws the bitmap through a clamped shader into a new ARGB_8888 bitmap of the same size,
     * clipped to a rounded rectangle. The input bitmap is recycled, so callers must not use it
     * afterwards.
     */
    @JvmStatic
    fun roundCorners(bitmap: Bitmap, radius: Float): Bitmap {
        val roundCornersBitmap: Bitmap =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(roundCornersBitmap)
        val paint = android.graphics.Paint()
        paint.shader = android.graphics.BitmapShader(
            bitmap,
            android.graphics.Shader.TileMode.CLAMP,
            android.graphics.Shader.TileMode.CLAMP
        )
        paint.isAntiAlias = true
        //绘制圆角矩形
        val rect = android.graphics.RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        return roundCornersBitmap
    }

    /**
     * Sends the shared badge intent with the given status under the badge_status extra.
     */
    @JvmStatic
    fun sendBadgeBroadcast(status: Int, context: Context) {
        mBadgeIntent.putExtra(BADGE_STATUS, status)
        var flag = Intent.FLAG_ACTIVITY_NEW_TASK
        mBadgeIntent.setFlags(flag)
        context.sendBroadcast(mBadgeIntent)
    }

    /**
     * 徽标更新操作
     */
    @JvmStatic
    fun updateBadge(badgeStatus: Int, view: View) {
        // Returns without any effect below OS 16, when no shadow builder exists, or when the
        // builder reports no drop positions. The first two drop positions are passed as the badge
        // coordinates.
        if (!VersionUtils.isAtLeastOs16()) {
            return
        }
        val dragShadowInfo = dragShadowInfo ?: return
        val dropPositions = dragShadowInfo.getDropPositions() ?: return
        if (dropPositions.size < 1) {
            return
        }
        // A missing badge count is treated as 0 and shown as its decimal text.
        var badgeCount = dragShadowInfo.getBadgeCount() ?: 0
        var badgeStatus2 = badgeStatus
        var displayNumber = badgeCount.toString()
        // For a count of exactly 1 the number text is blanked, and a status of 0 is sent as -1.
        // Other statuses pass through unchanged.
        if (badgeCount == 1) {
            badgeStatus2 = if (badgeStatus2 == 0) -1 else badgeStatus2
            displayNumber = ""
        }
        val bundle = Bundle()
        bundle.putBoolean("badge_skip_anima", false)
        val oplusView = OplusView(view)
        oplusView.updateDragShadowBadge(
            dragShadowInfo,
            dropPositions[0],
            dropPositions[1],
            displayNumber,
            badgeStatus2,
            bundle
        )
    }

    /**
     * 拖拽结束处理，拖到外部且传输失败时提示
     */
    @JvmStatic
    fun onDragEnded(event: DragEvent, activity: Activity): Boolean {
        FileManagerLog.debugWithTag(
            TAG, "actionDragEnded dragOutSide:" +
                    this.isDragOutSide
        )
        // The toast appears only when the drag was marked outside and the platform reports that
        // the drop was not consumed. Clearing the flag first means the next drag starts from
        // inside.
        if (this.isDragOutSide) {
            this.isDragOutSide = false
            val result = event.getResult()
            FileManagerLog.debugWithTag(TAG, "actionDragEnded r:" + result + ", ")
            // 判断ClipData是否传输成功，成功则＝true，失败则=false
            if (!result) {
                ToastUtils.showToast(R.string.drag_unable_share_to_app)
            }
        }
        // Always returns true, whatever the result.
        return true
    }

    /**
     * 标记拖拽在内部结束
     */
    @JvmStatic
    fun markDragInside(): Boolean {
        this.isDragOutSide = false
        return true
    }

    /**
     * 标记拖拽在外部结束
     */
    @JvmStatic
    fun markDragOutside(): Boolean {
        this.isDragOutSide = true
        return true
    }

    /**
     * Fixes the height at maxSize and scales the width by the same ratio, truncating. For example,
     * scaleByHeight(200, 150, 100) uses ratio 0.5 and returns (75, 100) as (width, height).
     */
    @JvmStatic
    fun scaleByHeight(height: Int, width: Int, maxSize: Int): Pair<Int, Int> {
        val ratio = maxSize.toDouble() / height
        return Pair<Int, Int>(
            (width * ratio).toInt(), maxSize
        )
    }

    /**
     * Fixes the width at maxSize and scales the height, truncating. For example, scaleByWidth(210,
     * 420, 105) uses ratio 0.25 and returns (105, 52) as (width, height).
     */
    @JvmStatic
    fun scaleByWidth(height: Int, width: Int, maxSize: Int): Pair<Int, Int> {
        val ratio = maxSize.toDouble() / width
        return Pair<Int, Int>(
            maxSize, (height * ratio).toInt()
        )
    }

    /**
     *
     * 构造ClipData
     * @param description 剪贴板描述
     * @param items 剪贴板多个元素
     * @return ClipData
     */
    @JvmStatic
    fun buildClipData(
        description: ClipDescription,
        items: ArrayList<ClipData.Item>
    ): ClipData {
        // ClipData needs one item at construction, so an empty list still yields a ClipData
        // holding a single item.
        if (items.isEmpty()) {
            return ClipData(description, ClipData.Item(Uri.parse("")))
        }
        //获取第一个Item作为初始化参数
        val firstItem = items.get(0)
        // The first item seeds the ClipData and the rest are appended in list order.
        val clipData = ClipData(description, firstItem)
        if (items.size >= 2) {
            //添加后续的Item
            for (i in 1..<items.size) {
                clipData.addItem(items.get(i))
            }
        }

        return clipData
    }

    @JvmStatic
    fun setFileBeans(fileBeans: ArrayList<FileBean>) {
        // Copies into a new list so later changes to the caller's list do not change the dragged
        // files. The copy is cleared by resetDragState.
        this.fileBeans = ArrayList<FileBean>()
        this.fileBeans!!.addAll(fileBeans)
    }

    /**
     * 创建拖拽阴影信息
     * @param context Context
     * @param type shadowType
     * @param view 被拖拽的View
     * @param selectViews 选中的View
     * @return 拖拽阴影信息
     */
    @JvmStatic
    fun createDragShadowInfo(
        context: Context,
        type: Int,
        view: View,
        selectViews: ArrayList<View>
    ): DragSelectionShadowBuilder? {
        // 测量View的实际大小
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
        )
        // Measuring with EXACTLY specs of the current width and height makes the measured size
        // equal the laid-out size. The builder gets that size plus the selected view count, and it
        // is stored for updateBadge.
        dragShadowInfo =
            DragSelectionShadowBuilder(
                context,
                type,
                view.measuredWidth,
                view.measuredHeight,
                selectViews.size
            )
        println("Measured width: " + view.measuredWidth + ", Measured height: " + view.measuredHeight)
        return dragShadowInfo
    }

    @JvmStatic
    fun setDragView(view: View) {
        // Replaces any earlier dragged view. clearReferences drops it.
        this.dragViewRef = WeakReference<View>(view)
    }

    /**
     * 重置拖拽状态
     */
    @JvmStatic
    fun resetDragState() {
        // Also called from reset. It clears only the started flag and the file list, leaving the
        // shadow builder and view reference in place.
        dragStarted = false
        fileBeans = null
    }

    /**
     * 清理引用
     */
    @JvmStatic
    fun clearReferences() {
        dragShadowInfo = null
        dragViewRef = null
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        // A drawable with no intrinsic size, for example one reporting -1, cannot be rasterised
        // here, so null is returned.
        if (width <= 0 || height <= 0) {
            return null
        }
        // Only drawables that report OPAQUE get RGB_565, which has no alpha channel. Every other
        // opacity keeps ARGB_8888 so transparency survives.
        val config =
            if (drawable.getOpacity() != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        val bitmap = Bitmap.createBitmap(width, height, config)
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw, otherwise the drawable may render at its previous or
        // empty bounds.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * 构建item count文本，用于拖拽文件夹阴影
     * @param context Context
     * @param fileBean 被拖拽文件
     * @param showDetailText 显示详情文本
     * @return 文件项数标签文本
     */
    @JvmStatic
    fun buildItemCountText(
        context: Context,
        fileBean: FileBean,
        showDetailText: Boolean
    ): String {
        // Hidden files are excluded from the count unless hidden files are shown. The count
        // selects both the plural form and the number in the text.
        val count: Int = JavaFileHelper.countFiles(
            fileBean,
            !FileDisplayHelper.isHiddenFilesShown()
        )
        val countText =
            context.resources.getQuantityString(R.plurals.text_x_items, count, count)

        // 不需要详情文本
        if (!showDetailText) return countText

        // 需要详情文本
        val dateText = AppState.formatDate(context, Date(fileBean.dateModified))

        // Joins the item count and the long-form modified date into one label.
        return CommonUtils.formatSizeAndLabel(context, countText, dateText)
    }

    /**
     * 返回文件详情文本
     * @param context Context
     * @param fileBean 文件详情
     * @param showExtraText 是否显示额外文本(项数、日期等)
     * @return 文件详情字符串
     */
    @JvmStatic
    fun buildFileDetailText(
        context: Context,
        fileBean: FileBean?,
        showExtraText: Boolean
    ): String? {
        if (fileBean == null) {
            return null
        }

        // fileType 2 takes the folder path with an item count. Any other type shows its size.
        val isFolder = fileBean.fileType == 2

        // 详情文本
        return if (isFolder) {
            buildItemCountText(context, fileBean, showExtraText)
        } else {
            // 文件字节数
            val countText = StorageUtils.getSizeText(fileBean)

            // 字节数..日期
            if (showExtraText) {
                // Files use the short date-time format, while folders use AppState.formatDate.
                val dateText = CommonUtils.formatDateTimeShort(context, fileBean.dateModified)
                CommonUtils.formatSizeAndLabel(context, countText, dateText)
            } else {
                countText
            }
        }

    }

    /**
     * 创建拖拽阴影drawable
     * @param context Context
     * @param drawable 被拖拽的drawable
     * @param shadowType 阴影类型
     * @return 拖拽阴影的drawable
     */
    @JvmStatic
    fun createDragShadowDrawable(
        context: Context,
        drawable: Drawable?,
        shadowType: Int
    ): Drawable? {
        if (drawable == null) {
            return null
        }
        val width: Int
        val height: Int
        val radius: Int
        // Types 5 and 9 share a square size and radius, and type 6 has its own width, height and
        // radius. Every other type gets zero for all three.
        when (shadowType) {
            5, 9 -> {
                radius =
                    context.resources.getDimensionPixelOffset(R.dimen.drag_shadow_layout_background_radius)
                width =
                    context.resources.getDimensionPixelOffset(R.dimen.img_drag_shadow_one_height)
                height =
                    context.resources.getDimensionPixelOffset(R.dimen.img_drag_shadow_one_height)
            }

            6 -> {
                radius =
                    context.resources.getDimensionPixelOffset(R.dimen.single_img_drag_shadow_layout_background_radius)
                width =
                    context.resources.getDimensionPixelOffset(R.dimen.single_img_drag_shadow_one_width)
                height =
                    context.resources.getDimensionPixelOffset(R.dimen.single_img_drag_shadow_one_height)
            }

            else -> {
                radius = 0
                width = 0
                height = 0
            }
        }
        // The drawable is rasterised, centre-cropped to the target size by extractThumbnail, then
        // rounded. A null at either of the first two steps returns null.
        val bitmap = drawableToBitmap(drawable) ?: return null
        val extractThumbnail =
            ThumbnailUtils.extractThumbnail(
                bitmap,
                width,
                height
            )
                ?: return null
        // roundCorners recycles the thumbnail, so only the rounded copy is wrapped.
        return BitmapDrawable(
            context.resources,
            roundCorners(extractThumbnail, radius.toFloat())
        )
    }

    /**
     * 获取阴影的宽高
     * @param shadowType 阴影类型
     * @param itemSize 选中的选项大小
     * @param width 被拖拽View的宽度
     * @param height 被拖拽View的高度
     * @param context Context
     * @return 阴影的宽高(w:Int, h:Int)
     */
    @JvmStatic
    fun computeShadowSize(
        shadowType: Int,
        itemSize: Int,
        width: Int,
        height: Int,
        context: Context
    ): Pair<Int, Int> {
        // Height is enlarged by a 1.05 factor and truncated. Float rounding can leave the result
        // one pixel below the exact product.
        val scaledHeight = (height * 1.05f).toInt()

        val shadowWidth =
            if (shadowType == 7) {
                (width * 1.05f).toInt()
            } else {
                // A view already as wide as the screen keeps its width. Otherwise the width is
                // enlarged like the height, and type 7 is always enlarged.
                val screenWidth = ViewUtils.getScreenSize(context as? Activity?).x
                if (width == screenWidth) {
                    width
                } else {
                    (width * 1.05f).toInt()
                }
            }

        // The cap comes from dimens. Pad screens use the middle-large maximum unless the type is
        // 7. Type 7 and non-pad screens use the small-screen maximum.
        val scaledHeight2 = if (WindowUtils.isPadScreen(context)) {
            if (shadowType == 7) {
                // 类型7使用小屏幕最大值
                context.resources.getDimensionPixelOffset(R.dimen.drag_shadow_item_layout_small_screen_height_max)
            } else {
                // 中大屏幕使用最大值
                context.resources.getDimensionPixelOffset(R.dimen.drag_shadow_item_layout_middle_large_screen_height_max)
            }
        } else {
            context.resources.getDimensionPixelOffset(R.dimen.drag_shadow_item_layout_small_screen_height_max)
        }

        // 只选中一个且类型不是7
        if (itemSize == 1 && shadowType != 7) {
            // A single selection of any type other than 7 is capped only on height, keeping the
            // aspect ratio, so its width may still exceed the cap.
            return if (scaledHeight > scaledHeight2) {
                scaleByHeight(scaledHeight, shadowWidth, scaledHeight2)
            } else {
                Pair<Int, Int>(shadowWidth, scaledHeight)
            }
        }

        // When both sides exceed the cap, the longer side is scaled down to the cap. With a cap of
        // 105, a 420 by 210 shadow becomes (105, 52).
        if (scaledHeight > scaledHeight2 && shadowWidth > scaledHeight2) {
            return if (scaledHeight > shadowWidth) {
                scaleByHeight(scaledHeight, shadowWidth, scaledHeight2)
            } else {
                scaleByWidth(scaledHeight, shadowWidth, scaledHeight2)
            }
        } else if (shadowWidth > scaledHeight2) {
            // Only the width exceeds the cap, so the width is pinned to the cap.
            return scaleByWidth(scaledHeight, shadowWidth, scaledHeight2)
        } else if (scaledHeight > scaledHeight2) {
            return scaleByHeight(scaledHeight, shadowWidth, scaledHeight2)
        } else {
            return Pair<Int, Int>(shadowWidth, scaledHeight)
        }
    }

    /**
     * @return  拖拽的文件
     */
    @JvmStatic
    fun getFileBeans(): ArrayList<FileBean>? {
        return this.fileBeans
    }

    /**
     * @return  被拖拽的View
     */
    @JvmStatic
    fun getDragView(): WeakReference<View>? {
        return dragViewRef
    }

    /**
     * 隐藏viewGroup中的缩略图、复选框和分割线后截取bitmap，之后恢复被隐藏的View
     * @param viewGroup 要遍历的ViewGroup
     * @param originalView 要截图的根View
     * @param tempViews 被隐藏的View
     * @return 根View的bitmap，非根View时为null
     */
    @JvmStatic
    fun captureViewGroup(
        viewGroup: ViewGroup,
        originalView: View,
        tempViews: ArrayList<View?>? = null
    ): Bitmap? {
        // One list is shared through the recursion so the root call can restore every view hidden
        // in nested groups.
        val views = tempViews ?: ArrayList<View?>()
        // 遍历viewGroup下的所有view
        val count = viewGroup.childCount
        for (i in 0..<count) {
            val view = viewGroup.getChildAt(i)
            FileManagerLog.debugWithTag(TAG, "view is child $view")
            if (view is ViewGroup) {
                captureViewGroup(view, originalView, views)
            } else {
                // Thumbnail views are always recorded and have their drawable hidden with flag 0.
                // They are restored with flag 1.
                if (view is GridThumbView) {
                    view.setDrawableVisible(0)
                    views.add(view)
                }
                // Only checkboxes or dividers that were visible are recorded, so views already
                // hidden stay hidden after restore.
                if (view is COUICheckBox || view.id == R.id.divider_line) {
                    if (view.visibility == View.VISIBLE) {
                        views.add(view)
                    }
                    view.setVisibility(View.GONE)
                }
            }
        }
        // Only the call whose viewGroup is originalView draws and restores; nested calls return
        // null. Bitmap.createBitmap throws when the width or height is 0.
        return if (viewGroup == originalView) {
            val bitmap =
                Bitmap.createBitmap(viewGroup.width, viewGroup.height, Bitmap.Config.ARGB_8888)
            viewGroup.draw(Canvas(bitmap))
            // The restore must run after draw, so the bitmap lacks the hidden views while the
            // screen shows them again.
            for (i in views) {
                if (i is GridThumbView) {
                    i.setDrawableVisible(1)
                } else {
                    i?.visibility = View.VISIBLE
                }
            }
            bitmap
        } else {
            null
        }
    }

    /**
     * 获取文件的MIME type并加入列表
     *
     * @param file 文件
     * @param mimeType MIME type列表
     * @return 最终获取到的mimeType
     */
    fun addMimeType(file: FileBean, mimeType: ArrayList<String>): String {
        val tempMime = FileTypeHelper.getMimeType(file.path)
        val finalMimeType: String
        if (tempMime.isNullOrEmpty()) {
            finalMimeType = "application/*"
        } else {
            finalMimeType = tempMime
        }

        mimeType.add(finalMimeType)
        return finalMimeType
    }

    /**
     * 根据类型获取MIME type
     *
     * @param type 文件类型
     */
    fun getMimeType(type: Int): String? {
        // Delegates to FileTypeHelper and passes any null through.
        val mimeType = FileTypeHelper.getMimeTypeByType(type)
        return mimeType
    }
}
