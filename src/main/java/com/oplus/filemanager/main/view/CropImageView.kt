package com.oplus.filemanager.main.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An icon view that can crop its drawable to fill the view (app icons taken from a package) or
 * show it whole (the app's own icon resources).
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setEnableCropping(enable: Boolean) {
        scaleType = if (enable) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
    }
}
