package com.velvatra.common.utils

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.thumbnail.ThumbnailManager

object ViewUtils2 {
    /**
     * Calculate the index of the next item after scrolling
     * @param currentIndex Current position
     * @param editPaddingIndex The index to skip
     * @param step Scroll step
     * @param maxIndex Maximum index
     * @return The adjusted index that skips editPadding item
     */
    @JvmStatic
    fun computeNextIndex(currentIndex: Int, editPaddingIndex: Int, step: Int, maxIndex: Int): Int {
        var next = currentIndex + step

        // Check if we need to skip the editPadding item (only when it's > 0)
        if (editPaddingIndex in 1..next) {
            next += 1
        }

        // Cap the index at maxIndex
        return next.coerceAtMost(maxIndex)
    }

    /**
     * Returns docValue for categories that use document thumbnails, otherwise otherValue
     */
    @JvmStatic
    fun chooseByDocThumbnail(category: Int, docValue: Int, otherValue: Int): Int {
        // Categories 4 and 16 always get docValue, whether or not document thumbnails are
        // supported.
        return if ((FileTypeHelper.isDocType(category) &&
                    ThumbnailManager.isDocThumbnailSupported(MyApplication.getAppContext())) ||
            category == 4 ||
            category == 16
        ) {
            docValue
        } else {
            otherValue
        }
    }

    /**
     * Compute the adjusted index that accounts for optional editPadding.
     *
     * @param index The current position in the adapter
     * @param editPadding The padding position
     * @return The adjusted position that skips the padding item
     */
    @JvmStatic
    fun incrementIfAfter(index: Int, editPadding: Int): Int {
        // With editPadding 2, index 2 becomes 3 and index 1 stays 1. Padding at 0 is never
        // counted.
        return if (editPadding > 0 && editPadding <= index) {
            index + 1
        } else {
            index
        }
    }

    // Check if text is too wide to fit in the view
    @JvmStatic
    fun isTextTooWide(textView: TextView, text: String): Boolean {
        // Calculate available width (subtract padding)
        val horizontalPadding = textView.paddingLeft + textView.paddingRight
        val screenWidth = textView.resources.displayMetrics.widthPixels
        // With a width of 1200, padding of 40 and a screen of 1080, the result is min(1160, 270) =
        // 270. Before layout the width is 0, so available goes negative and any text counts as too
        // wide.
        val available =
            (textView.width - horizontalPadding).coerceAtMost(screenWidth / 4) // Keep width at most 1/4 of screen

        // Calculate text width using TextView's paint
        val textWidth = textView.paint.measureText(text)

        // Compare text width with available width
        return textWidth > available
    }

    /**
     * getHitRect is in parent coordinates, so x and y must be in the parent's coordinates.
     * Fractions are truncated.
     */
    @JvmStatic
    fun isPointInView(view: View, x: Float, y: Float): Boolean {
        val rect = Rect()
        view.getHitRect(rect)
        return rect.contains(x.toInt(), y.toInt())
    }
}
