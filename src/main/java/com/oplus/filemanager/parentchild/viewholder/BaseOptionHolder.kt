package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import com.velvatra.common.ColorRes

/**
 * A row of the side navigation: its category type, the wrapper view its state is drawn on and the
 * text colours of its title and subtitle. While it is on screen it follows the list's edit mode:
 * the edit progress reaches it as [onSlide] (1 is fully in edit mode).
 */
open class BaseOptionHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView),
    AnimationHelper.EditAnimationListener {

    private var wrapperView: View? = null
    private var type = 0

    val wrapper: View?
        get() = wrapperView

    val categoryType: Int
        get() = type

    val titleColor: Int = context.getColor(ColorRes.couiColorLabelPrimary)
    val subtitleColor: Int = context.getColor(ColorRes.couiColorLabelSecondary)

    fun setWrapper(view: View?) {
        wrapperView = view
    }

    fun setCategoryType(categoryType: Int) {
        type = categoryType
    }

    open fun setState(disable: Boolean) {}

    open fun onAnimate(isRestore: Boolean, slideOffset: Float) {}

    open fun onSlide(slideOffset: Float, isOpen: Boolean) {}

    override fun onEditModeChanged(enterEdit: Boolean) {}

    override fun onAnimationUpdate(fraction: Float, enterEdit: Boolean) {
        onSlide(fraction, enterEdit)
    }
}
