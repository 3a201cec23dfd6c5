package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * The preview pages' scroll area above the operations bar (fragmen_preview_archive,
 * the audio and remote pages).
 */
class PreviewScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : NestedScrollView(context, attrs) {

    /** Whether the content is taller than the area, so it scrolls. */
    fun isScrollVisible(): Boolean {
        val child = getChildAt(0) ?: return false
        return child.height > height - paddingTop - paddingBottom
    }
}
