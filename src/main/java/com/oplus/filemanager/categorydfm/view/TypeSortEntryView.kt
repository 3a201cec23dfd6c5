/*
 * A header bar above a file list that shows the file count, a sort label with an up or down icon,
 * and an optional type label. It inflates its own layout, sets margins and line limits, and sends
 * clicks on the sort and type parts to listeners the caller provides. setSortAndType reads the
 * sort mode and direction for a record key from SortPrefs, and updateSortState reads them again
 * later for the same key. The label and icon changes are posted to the UI thread, but visibility
 * and count changes take effect at once.
 */
package com.oplus.filemanager.categorydfm.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.categorydfm.LayoutIds
import com.oplus.filemanager.categorydfm.ViewIds
import com.velvatra.common.utils.TextViewUtils
import sort.SortPrefs

class TypeSortEntryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * These children stay null until initViews finds them, which is why every access uses a safe
     * call.
     */
    var countTv: TextView? = null
    var anchorView: View? = null
    var typeOrderImg: ImageView? = null
    var typeOrderTv: TextView? = null
    var sortOrderTv: TextView? = null
    var sortOrderImg: ImageView? = null
    var sortClickListener: OnClickListener? = null
    var typeClickListener: OnClickListener? = null

    /**
     * Views must be inflated and found before listeners are bound and the type part is hidden,
     * since both steps use the fields set by initViews.
     */
    init {
        initViews()
        bindClickListeners()
        setTypeOrderVisible(false)
    }

    fun setSortOrder(type: Int, isDesc: Boolean) {
        FileManagerLog.debugWithTag(TAG, "setSortOrder sortType:$type isDesc:$isDesc")
        // The update is queued with post, so the label and icon change after this call returns
        // rather than at once.
        post {
            sortOrderTv?.text = getSortLabel(type)
            val icon = getSortOrderIcon(isDesc)
            sortOrderImg?.setImageResource(icon)
        }
    }

    fun setTypeOrder(type: String) {
        FileManagerLog.debugWithTag(TAG, "setTypeOrder type:$type")
        post { typeOrderTv?.text = type }
    }

    fun setTypeOrderVisible(show: Boolean) {
        FileManagerLog.debugWithTag(TAG, "showTypeSort $show")
        // Unlike the setters, this acts at once, so it should be called on the UI thread; the type
        // image and text are always hidden or shown together.
        typeOrderImg?.visibility = if (show) View.VISIBLE else View.GONE
        typeOrderTv?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun applyMargins() {
        countTv?.apply {
            // The cast assumes the child sits directly in a ConstraintLayout, and assigning
            // layoutParams back is what applies the new margin.
            val layoutParams = layoutParams as LayoutParams
            layoutParams.marginStart = FileImageVHUtils.getCurrentMargin()
            this.layoutParams = layoutParams
        }
        sortOrderImg?.apply {
            val layoutParams = layoutParams as LayoutParams
            layoutParams.marginEnd = FileImageVHUtils.getDefaultMargin()
            this.layoutParams = layoutParams
        }
    }

    fun getSortOrderIcon(isDesc: Boolean): Int {
        return if (isDesc) DrawableResIds.icon_sort_desc
        else DrawableResIds.icon_sort_asc
    }

    /**
     * Maps stored sort codes to labels, for example 7 to the size label; any code not listed, such
     * as 5, falls back to the name label.
     */
    fun getSortLabel(type: Int): String {
        val options = when (type) {
            0 -> StringRes.sort_by_name

            7 -> StringRes.sort_by_size

            9 -> StringRes.modify_time

            2 -> StringRes.sort_by_type

            99 -> StringRes.sort_by_remain_time

            10 -> StringRes.sort_by_last_open_time

            else -> StringRes.sort_by_name
        }
        return context.getString(options)
    }

    private fun initViews() {
        // Inflates the layout with this view as its root, so the findViewById calls that follow
        // search the inflated children.
        inflate(context, LayoutIds.layout_type_sort_entry, this)
        countTv = findViewById(ViewIds.sort_entry_file_count_text)
        anchorView = findViewById(ViewIds.anchor_view)
        typeOrderImg = findViewById(ViewIds.type_order_img)
        typeOrderTv = findViewById(ViewIds.type_order_text)
        sortOrderImg = findViewById(ViewIds.sort_entry_order_img)
        sortOrderTv = findViewById(ViewIds.sort_entry_order_text)
        // The count, type and sort texts are each limited to two lines.
        countTv?.let { TextViewUtils.setMaxLines(it, 2) }
        typeOrderTv?.let { TextViewUtils.setMaxLines(it, 2) }
        sortOrderTv?.let { TextViewUtils.setMaxLines(it, 2) }
        applyMargins()
    }

    private fun bindClickListeners() {
        // The image and text of each part go to the same handler, so a tap on either one reaches
        // the same listener.
        typeOrderImg?.setOnClickListener { onTypeClick(it) }
        typeOrderTv?.setOnClickListener { onTypeClick(it) }
        sortOrderImg?.setOnClickListener { onSortClick(it) }
        sortOrderTv?.setOnClickListener { onSortClick(it) }
    }

    fun resetState() {
    }

    fun releaseResources() {
    }

    /** The sort record the entry was set up with (setSortAndType). */
    private var recordMode: String? = null

    /** Shows the sort type and direction saved for the entry's record again, as after a change. */
    fun updateSortState() {
        // Does nothing until setSortAndType has stored a record key.
        val mode = recordMode ?: return
        setSortOrder(SortPrefs.getRecordSortMode(MyApplication.getContext(), mode), SortPrefs.isOrderEnabled(mode))
    }

    fun setSortAndType(recordMode: String, type: String) {
        // The key is stored first so that updateSortState can later read the same record's
        // settings again.
        this.recordMode = recordMode
        setSortOrder(SortPrefs.getRecordSortMode(MyApplication.getContext(), recordMode), SortPrefs.isOrderEnabled(recordMode))
        setTypeOrder(type)
    }

    fun setCountText(count: Int, res: Int = StringResIds.search_result_count) {
        // getQuantityString picks the plural form for count and also formats count into it, so
        // count 3 uses the plural form with 3 filled in.
        countTv?.text = context.resources.getQuantityString(res, count, count)
    }

    fun setClickSortListener(sortListener: OnClickListener) {
        sortClickListener = sortListener
    }

    fun setClickTypeListener(listener: OnClickListener?) {
        typeClickListener = listener
    }

    fun onTypeClick(view: View) {
        // With no listener set, or one cleared with null, a tap on the type part is ignored.
        typeClickListener?.onClick(view)
    }

    fun onSortClick(view: View) {
        sortClickListener?.onClick(view)
    }

    companion object {
        private const val TAG = "TypeSortEntryView"
    }
}
