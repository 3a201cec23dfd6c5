/*
 * Shows an empty-state layout in the preview area. The hidden and text flags can be set before the
 * view exists. onCreateView applies them after inflation, and the setters apply them at once when
 * the views are present.
 */
package com.velvatra.common.filepreview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvatra.common.utils.FileManagerLog

class PreviewEmptyFragment : Fragment() {
    /**
     * Null until onCreateView succeeds; while it is null, the update methods skip their work.
     */
    private var emptyView: View? = null
    private var emptyDescView: TextView? = null

    private var isHidden = false
    private var isTextVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup ?,
        savedInstanceState: Bundle ?
    ): View ? {
        // Any inflation error is logged and null is returned, so the fragment has no view and
        // later visibility calls do nothing.
        return try {
            return inflater.inflate(com.velvatra.common.LayoutResIds.preview_empty_layout, container, false).apply {
                emptyDescView = findViewById(com.velvatra.common.ViewIdResIds.empty_des_tv)
                emptyView = findViewById(com.velvatra.common.ViewIdResIds.empty_view_layout)
                updateTextVisibility()
                updateEmptyViewVisibility()
            }
        } catch (t: Throwable) {
            FileManagerLog.errorWithTag("PreviewEmptyFragment", "onCreateView " + t.message)
            null
        }
    }

    private fun updateEmptyViewVisibility() {
        emptyView?.let {
            // INVISIBLE rather than GONE, so the layout keeps its space.
            it.visibility = if (isHidden) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun updateTextVisibility() {
        if (isTextVisible) {
            emptyDescView?.let {
                it.visibility = View.VISIBLE
            }
            return
        }
        emptyDescView?.visibility = View.INVISIBLE
    }

    fun setHiddenView(hide: Boolean) {
        isHidden = hide
        updateEmptyViewVisibility()
    }

    /**
     * Sets whether the text should be visible.
     */
    fun setTextVisible(textVisible: Boolean) {
        // Changing the text visibility also un-hides the whole empty view.
        setHiddenView(false)
        isTextVisible = textVisible
        updateTextVisibility()
    }

    companion object {
        const val FRAGMENT_TAG: String = "PreviewEmptyFragment"
    }
}
