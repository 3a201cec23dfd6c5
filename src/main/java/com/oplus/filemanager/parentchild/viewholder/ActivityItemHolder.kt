/*
 * Binds a sidebar category row from a SideCategoryBean: title, subtitle, icon, drop tag, edit-text
 * fields and accessibility text. The disable flag is written by setState, bindData and
 * updateEditTextState, and updateAlpha reads it to dim the wrapper. Rows whose type is 1016, 1017
 * or in the one-million range get a null tag instead of a DropTag. onSlide uses that difference to
 * keep only tagged rows opaque during a drag. onAnimate fades those untagged rows on itemView,
 * while the other alpha paths act on the wrapper.
 */
package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.velvatra.common.dragselection.DropTag
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.main.view.CropImageView
import com.oplus.filemanager.main.view.SideEditText
import accessibility.ViewUtils
import androidx.core.content.ContextCompat
import app.helper.CategoryHelper
import java.io.File
import resources2.DrawableResources
import resources2.IdResources
import app.sidebar2.SideCategoryBean

open class ActivityItemHolder(
    context: Context,
    private val activity: ComponentActivity,
    itemView: View
) : BaseOptionHolder(
    context,
    itemView
) {

    val titleView: TextView =
        itemView.findViewById(IdResources.option_title)
    val mSubTitleView: TextView =
        itemView.findViewById(IdResources.option_subtitle)
    val iconView: ImageView =
        itemView.findViewById(IdResources.option_icon)
    val widgetContainer: LinearLayout =
        itemView.findViewById(IdResources.option_widget)
    val mDragView: ImageView =
        itemView.findViewById(IdResources.drag_view)
    private var mBean: SideCategoryBean? = null
    var disable = false

    init {
        itemView.let {
            val buttonClassName = Button::class.java.name
            ViewUtils.setAccessibilityClassName(mDragView, buttonClassName)
            // The wrapper set here is the view that updateAlpha and onSlide fade.
            setWrapper(it.findViewById(IdResources.option_wrapper))
        }
    }

    fun bindEditText(bean: SideCategoryBean) {
        val editTextView: SideEditText? = titleView as? SideEditText
        // The activity comes from casting context, not from the constructor's activity, and it is
        // null when context is not a ComponentActivity.
        editTextView?.activity = context as? ComponentActivity

        editTextView?.apply {
            // Four-million-range types get a name, type and path. Above-five-million types get
            // only a name and type. Other types leave the edit text unchanged. Example: an empty
            // name with summary "/storage/x/Docs" gives "Docs".
            if (CategoryHelper.isTypeInRangeFourMillion(bean.categoryType)) {
                val title =
                    bean.name.ifEmpty { File(bean.summary).name }
                name = title
                fileType = bean.categoryType
                filePath = bean.summary
            } else if (CategoryHelper.isTypeAboveFiveMillion(bean.categoryType)) {
                name = bean.name
                fileType = bean.categoryType
            }
        }
    }

    open fun updateAlpha() {
        // A disabled row shows at 0.26, otherwise at 1.0.
        val alpha = if (disable) 0.26f else 1.0f
        wrapper?.alpha = alpha
    }

    override fun setState(disable: Boolean) {
        this.disable = disable
        itemView.isEnabled = !disable
        // Unlike bindData, this does not call updateAlpha, so the wrapper alpha stays as it was
        // until the next bind or slide.
        updateEditTextState(this.disable)
    }

    override fun onAnimate(isRestore: Boolean, slideOffset: Float) {
        // Types that get no drop tag fade with the animation.
        if (categoryType == 1016 ||
            categoryType == 1017 ||
            CategoryHelper.isTypeInRangeOneMillion(categoryType)
        ) {
            // Example: at slideOffset 0 a restore gives 1.0 and the other direction gives 0.26. At
            // 1 these are reversed. At 0.5 both give 0.63.
            itemView.alpha = if (isRestore) (1f - (1f - 0.26f) * slideOffset) else (0.26f + (1f - 0.26f) * slideOffset)
        }
        super.onAnimate(isRestore, slideOffset)
    }

    override fun onSlide(slideOffset: Float, isOpen: Boolean) {
        // While dragging, rows tagged with a DropTag in bindData stay at full alpha, and all
        // others dim to 0.26.
        if (MainApi.isDragging(activity)) {
            itemView.tag.let {
                if (it is DropTag) {
                    wrapper?.alpha = 1f
                } else {
                    wrapper?.alpha = 0.26f
                }
            }
        } else {
            // Example: slideOffset 0 gives 1.0, 0.5 gives 0.63, and 1 gives 0.26.
            val alpha = 0.26f + (1f - 0.26f) * (1f - slideOffset)
            wrapper?.alpha = alpha
        }
    }

    fun bindData(bean: SideCategoryBean, state: Boolean, onItemViewCallback: (View, SideCategoryBean) -> Unit) {
        disable = state
        mBean = bean
        // The callback runs before the holder's own binding, so anything it sets that is written
        // below, such as the tag, is overwritten.
        onItemViewCallback.invoke(itemView, bean)

        setCategoryType(bean.categoryType)

        // This is the same type test as onAnimate.
        if (bean.categoryType != 1016 && bean.categoryType != 1017 && !CategoryHelper.isTypeInRangeOneMillion(
                categoryType
            )
        ) {
            itemView.tag = DropTag(categoryType, DropTag.Type.ITEM_VIEW)
        } else {
            itemView.tag = null
        }
        itemView.isEnabled = !state
        titleView.text = bean.name

        // A nonzero count is used as a drawable resource id without cropping. Otherwise the bean's
        // icon is used with cropping. Without either, a download drawable is shown.
        if (bean.count != 0) {
            (iconView as? CropImageView)?.setEnableCropping(false)
            iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    bean.count
                )
            )
        } else if (bean.icon != null) {
            (iconView as? CropImageView)?.setEnableCropping(true)
            iconView.setImageDrawable(bean.icon)
        } else {
            (iconView as? CropImageView)?.setEnableCropping(false)
            iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    DrawableResources.ic_download
                )
            )
        }

        bindEditText(bean)

        // This writes disable again with the same state value.
        updateEditTextState(state)

        titleView.setTextColor(titleColor)

        titleView.setHintTextColor(titleColor)
        mSubTitleView.text = bean.description
        mSubTitleView.setTextColor(subtitleColor)
        widgetContainer.setVisibility(View.GONE)

        mDragView.setVisibility(View.GONE)
        mDragView.contentDescription = bean.name
        // Example: name "Docs" with a visible subtitle "12" gives "Docs\n\n12". A hidden subtitle
        // gives "Docs\n\n". Visibility is not set in this method.
        val accessibilityDes =
            bean.name + "\n\n" + (if (mSubTitleView.getVisibility() == View.VISIBLE) bean.description else "")
        wrapper?.contentDescription = accessibilityDes
        // This runs last so the wrapper alpha matches the disable state stored at the start of
        // bindData.
        updateAlpha()
    }

    fun updateEditTextState(disable: Boolean) {
        this.disable = disable
        val editTextView: SideEditText? = titleView as? SideEditText
        editTextView?.applyEditState(disable)
    }

    companion object
}
