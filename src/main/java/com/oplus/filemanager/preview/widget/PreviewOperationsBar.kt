package com.oplus.filemanager.preview.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import com.velvatra.common.R

/**
 * The preview pages' bottom bar: Open, Label, Send and a More popup built from a menu resource.
 * PreviewOperationsController binds it (initOperations, updateMoreMenu and the click listeners).
 */
class PreviewOperationsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val openButton = TextView(context)
    private val labelButton = TextView(context)
    private val sendButton = TextView(context)
    private val moreButton = TextView(context)

    @MenuRes
    private var moreMenuRes = 0
    private var hiddenMoreItems: Set<Int> = emptySet()
    private var onMoreItemClick: ((MenuItem) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        listOf(openButton, labelButton, sendButton, moreButton).forEach {
            it.gravity = Gravity.CENTER
            addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        labelButton.setText(R.string.menu_file_list_label)
        sendButton.setText(R.string.preview_operation_send)
        moreButton.setText(R.string.preview_operation_more)
        moreButton.setOnClickListener { showMoreMenu() }
    }

    /** Names the Open button. */
    fun initOperations(@StringRes openTextRes: Int) {
        openButton.setText(openTextRes)
    }

    /** The More popup shows [menuRes] without the items in [hiddenItems]. */
    fun updateMoreMenu(@MenuRes menuRes: Int, hiddenItems: Set<Int>) {
        moreMenuRes = menuRes
        hiddenMoreItems = hiddenItems
    }

    fun setOnOpenClickListener(listener: () -> Unit) {
        openButton.setOnClickListener { listener() }
    }

    fun setOnLabelClickListener(listener: () -> Unit) {
        labelButton.setOnClickListener { listener() }
    }

    fun setOnSendClickListener(listener: () -> Unit) {
        sendButton.setOnClickListener { listener() }
    }

    fun setOnMoreItemClickListener(listener: (MenuItem) -> Unit) {
        onMoreItemClick = listener
    }

    /** The Send button's place on screen, where the share panel anchors. */
    fun getSendButtonRect(): Rect {
        val location = IntArray(2)
        sendButton.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + sendButton.width, location[1] + sendButton.height)
    }

    /** The buttons take clicks only while the bar is shown. */
    fun updateState() {
        val enabled = isShown
        listOf(openButton, labelButton, sendButton, moreButton).forEach { it.isEnabled = enabled }
    }

    /** Drops the listeners when the page's view goes. */
    fun release() {
        listOf(openButton, labelButton, sendButton).forEach { it.setOnClickListener(null) }
        onMoreItemClick = null
    }

    private fun showMoreMenu() {
        if (moreMenuRes == 0) return
        val popup = PopupMenu(context, moreButton)
        popup.inflate(moreMenuRes)
        hiddenMoreItems.forEach { popup.menu.findItem(it)?.isVisible = false }
        popup.setOnMenuItemClickListener { item ->
            onMoreItemClick?.invoke(item)
            true
        }
        popup.show()
    }
}
