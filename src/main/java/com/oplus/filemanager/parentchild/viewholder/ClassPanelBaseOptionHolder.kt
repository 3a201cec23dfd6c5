/*
 * Binds class-panel rows and animates them as a panel slides. bindData stores the selected and
 * disabled flags, fills the views, and starts asyncItemsCount, which counts items on the IO
 * dispatcher and posts the result back to the main thread. At the end of bindData, onSlide is
 * called with 0 for selected rows or 1 for others, which sets the starting position. onSlide fades
 * the whole row and shifts the drag handle, icon, title and widget container by differences
 * between the margin dimensions. mOffsetFactor mirrors those shifts for right-to-left layouts.
 */
package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import com.oplus.filemanager.main.ui.category.MainCategoryHelper
import com.oplus.filemanager.main.view.CropImageView
import accessibility.ViewUtils
import category.CategoryProvider
import androidx.core.content.ContextCompat
import app.helper.CategoryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cloud.CloudDriveNotifier
import resources2.DimenResources
import resources2.DrawableResources
import resources2.IdResources
import app.sidebar2.SideCategoryBean

open class ClassPanelBaseOptionHolder(
    context: Context,
    itemView: View
) : BaseOptionHolder(
    context,
    itemView
) {

    /**
     * This holds the last row alpha computed by onSlide.
     */
    private var alphaValue = 1f
    private val mWidgetStartMarginEnd: Int
    private val mWidgetEndMarginEnd: Int
    private val mIconStartMargin: Int
    private val mIconEndMargin: Int
    val mTitleView: TextView
    val mSubtitleView: TextView
    val mIconView: ImageView
    val mWidgetContainer: LinearLayout
    val mDragView: ImageView
    private var disabled = false
    private val mIsRtl: Boolean
    /**
     * The value is +1 for right-to-left and -1 otherwise, so every translation in onSlide flips
     * with layout direction.
     */
    private val mOffsetFactor: Int
    var mSelected = false
    private var categoryHelper: MainCategoryHelper?
    private val mainHandler: Handler?

    init {
        mWidgetStartMarginEnd =
            context.resources.getDimensionPixelOffset(DimenResources.coui_sidebar_list_item_widget_start_margin_end)
        mWidgetEndMarginEnd =
            context.resources.getDimensionPixelOffset(DimenResources.coui_sidebar_list_item_widget_end_margin_end)
        mIconStartMargin =
            context.resources.getDimensionPixelOffset(DimenResources.coui_sidebar_list_item_icon_start_margin_start)
        mIconEndMargin =
            context.resources.getDimensionPixelOffset(DimenResources.coui_sidebar_list_item_icon_end_margin_start)
        val direction = ViewCompat.getLayoutDirection(itemView)
        // A value of 1 is View.LAYOUT_DIRECTION_RTL, read once when the holder is built.
        mIsRtl = direction == 1
        mOffsetFactor = if (mIsRtl) 1 else -1
        mTitleView = itemView.findViewById(IdResources.option_title)
        mSubtitleView = itemView.findViewById(IdResources.option_subtitle)
        mIconView = itemView.findViewById(IdResources.option_icon)
        mWidgetContainer = itemView.findViewById(IdResources.option_widget)
        mDragView = itemView.findViewById(IdResources.drag_view)
        val buttonClassName = Button::class.java.name
        ViewUtils.setAccessibilityClassName(mDragView, buttonClassName)
        val wrapper = itemView.findViewById<View>(IdResources.option_wrapper)
        setWrapper(wrapper)
        // A failed injection is logged and passes null on.
        CloudDriveNotifier.attach(Injector.injectFactory<CategoryProvider>())
        this.categoryHelper = MainCategoryHelper()
        // The main-looper handler carries count results from the IO coroutine back to the views.
        this.mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * This only stores selection, and the view changes wait for the next onSlide.
     */
    override fun setState(selected: Boolean) {
        mSelected = selected
    }

    /**
     * Disabled rows are not clickable and sit at 0.26 alpha. This overwrites whatever alpha
     * onSlide set.
     */
    private fun updateDisabledState() {
        itemView.isEnabled = !disabled
        if (disabled) {
            itemView.alpha = 0.26f
        } else {
            itemView.alpha = 1f
        }
    }

    override fun onSlide(slideOffset: Float, isOpen: Boolean) {
        // Example: slideOffset 0 gives 1.0 and 1 gives 0.26. A disabled row stays at 0.26 at any
        // offset.
        alphaValue = if (disabled) {
            0.26f
        } else {
            0.26f + (1f - 0.26f) * (1f - slideOffset)
        }
        itemView.alpha = alphaValue
        if (mSelected) {
            // For selected rows the shift fades out as the panel slides. Example: if the icon
            // margins differ by 8 in left-to-right, the shift is -8 at offset 0 and 0 at offset 1.
            val offsetX = (mIconEndMargin - mIconStartMargin) * mOffsetFactor * (1 - slideOffset).toFloat()
            mDragView.translationX = 0f + offsetX
            mDragView.alpha = slideOffset
            mIconView.translationX = 0f + offsetX
            mTitleView.translationX = 0f + offsetX
            val hasSubActionId = mSubtitleView.getTag(IdResources.option_subtitle) ?: 0
            // A subtitle tagged 2000000 keeps its alpha while sliding.
            if (hasSubActionId == 0 || hasSubActionId != 2000000) {
                mSubtitleView.alpha = 1f - slideOffset
            }
            // The widget moves opposite to the icon and also reaches 0 at offset 1.
            val widgetOffset =
                (mWidgetEndMarginEnd - mWidgetStartMarginEnd) * mOffsetFactor * -1 * (1 - slideOffset).toFloat()
            mWidgetContainer.translationX = 0f + widgetOffset
            mWidgetContainer.alpha = slideOffset
        } else {
            // For unselected rows the shift starts at 0 and grows. Example: a margin difference of
            // 8 in left-to-right gives +8 at offset 1.
            val offsetX = (mIconEndMargin - mIconStartMargin) * mOffsetFactor * -1 * slideOffset
            mDragView.translationX = 0f + offsetX
            mDragView.alpha = slideOffset
            mIconView.translationX = 0f + offsetX
            mTitleView.translationX = 0f + offsetX
            // The value moves from mWidgetEndMarginEnd at offset 0 to mWidgetStartMarginEnd at
            // offset 1, negated by mOffsetFactor. Unless a margin is zero, it never rests at 0.
            val widgetOffset = (mWidgetEndMarginEnd + (mWidgetStartMarginEnd - mWidgetEndMarginEnd) * slideOffset) *
                mOffsetFactor * -1
            mWidgetContainer.translationX = widgetOffset
            mWidgetContainer.alpha = slideOffset
        }
        // The drag handle and widget respond only on selected rows.
        mDragView.isEnabled = mSelected
        mWidgetContainer.isEnabled = mSelected
    }

    fun asyncItemsCount(
        bean: SideCategoryBean,
        onClassPanelCountCallback: (Int, Long) -> Unit
    ) {
        // A description is shown right away only if it reads as a non-negative number, and the
        // counted value replaces it later.
        mTitleView.tag = bean.name
        if (bean.description.toLong() >= 0) {
            mSubtitleView.text = bean.description
            mSubtitleView.setTextColor(subtitleColor)
        }
        FileManagerLog.debugWithTag("BaseOptionHolder", "asyncItemsCount type=${bean.categoryType}")
        val activity = context as? BaseVMActivity
        // No count runs when context is not a BaseVMActivity. The work is tied to the activity's
        // lifecycleScope, so it ends with that lifecycle.
        activity?.lifecycleScope?.launch(Dispatchers.IO) {
            var count = 0L
            // A negative rowCount skips the query, and a count of 0 is still collected and posted.
            if (bean.rowCount >= 0) {
                try {
                    categoryHelper?.let { helper ->
                        count = helper.getCountByCategory(bean.categoryType)
                        CategoryHelper.saveLastStatistics(bean.categoryType, count, 0L)
                    }
                } catch (e: Exception) {
                    FileManagerLog.errorWithTag(
                        "BaseOptionHolder",
                        "asyncItemsCount err : ${e.message}"
                    )
                    // After a failure nothing is collected or posted, so the subtitle keeps its
                    // earlier text.
                    return@launch
                }
            }
            CollectPrivacyUtils.collectCategoryCount(bean.categoryType, count)
            mainHandler?.post {
                // The count is applied only while mTitleView's option_subtitle keyed tag is an Int
                // equal to the bean's type. If that tag is absent or differs, the result is
                // dropped. That tag is separate from the plain tag set above.
                val holderType = mTitleView.getTag(IdResources.option_subtitle)
                if (holderType is Int && bean.categoryType == holderType) {
                    bean.description = count.toString()
                    mSubtitleView.text = bean.description
                    mSubtitleView.setTextColor(subtitleColor)
                    onClassPanelCountCallback.invoke(bean.categoryType, count)
                    // This resets the row alpha to 0.26 or 1, replacing the value from onSlide
                    // until the next slide.
                    updateDisabledState()
                }
            }
        }
    }

    fun bindData(
        bean: SideCategoryBean,
        selected: Boolean,
        disabled: Boolean,
        onClassPanelCountCallback: (Int, Long) -> Unit,
        onItemViewCallback: (View, SideCategoryBean) -> Unit
    ) {
        mSelected = selected
        this.disabled = disabled
        // The callback runs before the holder's own binding.
        onItemViewCallback.invoke(itemView, bean)
        if (bean.description.toLong() >= 0) {
            mSubtitleView.text = bean.description
        }
        // The count starts before the rest of the bind, and its result arrives later on the main
        // thread.
        asyncItemsCount(bean, onClassPanelCountCallback)
        setCategoryType(bean.categoryType)
        mTitleView.text = bean.name
        // The drop tag goes on the wrapper with the prohibit type, for every category.
        wrapper?.tag = DropTag(bean.categoryType, DropTag.Type.ITEM_VIEW_PROHIBIT)
        // Only position 2000000 is stored as the subtitle tag read in onSlide. Otherwise the tag
        // is cleared, so a reused holder does not keep it.
        if (bean.position == 2000000) {
            mSubtitleView.setTag(IdResources.option_subtitle, bean.position)
        } else {
            mSubtitleView.setTag(IdResources.option_subtitle, null)
        }
        // The icon follows the same order as ActivityItemHolder: count as a resource id, then the
        // bean icon with cropping, then the download drawable.
        if (bean.count != 0) {
            (mIconView as? CropImageView)?.setEnableCropping(false)
            mIconView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    bean.count
                )
            )
        } else if (bean.icon != null) {
            (mIconView as? CropImageView)?.setEnableCropping(true)
            mIconView.setImageDrawable(bean.icon)
        } else {
            (mIconView as? CropImageView)?.setEnableCropping(false)
            mIconView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    DrawableResources.ic_download
                )
            )
        }
        mIconView.contentDescription = bean.name
        mTitleView.setTextColor(titleColor)
        mWidgetContainer.setVisibility(View.GONE)
        mDragView.setVisibility(View.GONE)
        mDragView.contentDescription = bean.name
        // onSlide runs after this and overwrites itemView.alpha. Example: an enabled selected row
        // ends at 1.0, and an unselected one at 0.26.
        updateDisabledState()
        onSlide(
            if (mSelected) 0.0f else 1.0f,
            mSelected
        )
    }

    companion object
}
