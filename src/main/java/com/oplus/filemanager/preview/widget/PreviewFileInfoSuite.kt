package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The preview pages' file info panel (fragment_preview_doc, fragmen_preview_archive): the file's
 * icon, name, path and a message line, shown while a file can't be previewed or is loading.
 */
class PreviewFileInfoSuite @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val iconView = ImageView(context)
    private val nameView = TextView(context)
    private val pathView = TextView(context)
    private val messageView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(iconView)
        addView(nameView)
        addView(pathView)
        addView(messageView)
        messageView.visibility = View.GONE
    }

    fun setFileIcon(resId: Int) {
        iconView.setImageResource(resId)
    }

    fun setFileName(name: String?) {
        nameView.text = name
    }

    fun setFilePath(path: String?) {
        pathView.text = path
    }

    /** A null or empty message hides the line. */
    fun setFileMessage(message: String?) {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setFileNameVisible(visible: Boolean) {
        nameView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setFilePathVisible(visible: Boolean) {
        pathView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
