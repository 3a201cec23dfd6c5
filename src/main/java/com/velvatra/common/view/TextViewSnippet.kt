package com.velvatra.common.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * A text view for search results: the name is shown with every match of the keyword (or of the
 * keywords the search service returned) in the highlight colour.
 */
open class TextViewSnippet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var highlightColor: Int = Color.BLUE
    private var fullText: CharSequence? = null
    private var keyword: String? = null
    private var titleKeywords: List<String>? = null

    /** Keywords from the search service; when set they are highlighted instead of the typed one. */
    fun setDMPTitleList(keywords: List<String>?) {
        titleKeywords = keywords
    }

    fun setHighLightColor(color: Int) {
        highlightColor = color
        refreshDisplay()
    }

    fun setTextWithKeyword(text: CharSequence?, keyword: String?, hasAnotherName: Boolean = false) {
        fullText = text
        this.keyword = keyword
        maxLines = if (hasAnotherName) 1 else 2
        refreshDisplay()
    }

    fun highlightText(text: CharSequence?, keyword: String?) = setTextWithKeyword(text, keyword)

    /** Shows the text again with the current keywords and colour. */
    fun refreshDisplay() {
        val source = fullText ?: return
        val keys = titleKeywords?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(keyword?.takeIf { it.isNotEmpty() })
        text = highlight(source, keys, highlightColor)
    }

    /** Highlights the keywords in the text set last, also when it was set through setText. */
    fun refreshSnippet() {
        fullText = text?.toString()
        refreshDisplay()
    }

    /** Marks the keywords anew in the text set last. */
    fun resetHighlight() = refreshSnippet()

    /** Whether [name] holds one of the keywords (case-insensitive), i.e. would show a highlight. */
    fun checkHighlight(name: String): Boolean {
        val keys = titleKeywords?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(keyword?.takeIf { it.isNotEmpty() })
        return keys.any { name.contains(it, ignoreCase = true) }
    }

    /** A long name is shortened in the middle, so that its extension stays in sight. */
    fun ellipsize() {
        ellipsize = TextUtils.TruncateAt.MIDDLE
    }

    /** Folder names are shown bold. */
    fun setTextViewStyle(isFolder: Boolean) {
        setTypeface(null, if (isFolder) Typeface.BOLD else Typeface.NORMAL)
    }

    /** True when the text needs more than one line at the view's current width. */
    fun isMultiLine(text: String?): Boolean {
        val available = width - paddingLeft - paddingRight
        return !text.isNullOrEmpty() && available > 0 && paint.measureText(text) > available
    }

    companion object {
        /** Marks every case-insensitive match of each keyword with the colour. */
        @JvmStatic
        fun highlight(text: CharSequence, keywords: List<String>, color: Int): CharSequence {
            if (keywords.isEmpty()) return text
            val spannable = SpannableString(text)
            val lower = text.toString().lowercase(Locale.getDefault())
            for (key in keywords) {
                val needle = key.lowercase(Locale.getDefault())
                var start = lower.indexOf(needle)
                while (start >= 0) {
                    spannable.setSpan(
                        ForegroundColorSpan(color), start, start + needle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    start = lower.indexOf(needle, start + needle.length)
                }
            }
            return spannable
        }
    }
}
