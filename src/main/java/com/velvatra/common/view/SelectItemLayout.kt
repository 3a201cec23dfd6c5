package com.velvatra.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * List item layout that shows its item's checked state: a checked item is drawn activated, so the
 * item's background picks its selected look from its state list.
 */
open class SelectItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    fun setChecked(checked: Boolean) {
        isActivated = checked
    }
}
