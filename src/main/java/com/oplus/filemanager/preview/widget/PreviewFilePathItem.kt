package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.fileop.FileBrowserCallback

/**
 * The preview pages' location line: shows the file's path; a click hands the path to the
 * listener (PreviewOnClickFilePathImpl opens its folder).
 */
class PreviewFilePathItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    fun setFilePath(path: String, listener: FileBrowserCallback.ItemClickListener?) {
        text = path
        if (listener == null) {
            setOnClickListener(null)
            isClickable = false
        } else {
            setOnClickListener { listener.onClickItem(it, path) }
        }
    }

    /** Clears what the item showed before. */
    fun reset() {
        text = null
        setOnClickListener(null)
        isClickable = false
    }

    fun prepare() = reset()
}
