/*
 * Builds a sort bar row with a count label on one side and a sort-type label and direction arrow
 * on the other. Construction inflates the children, caps both labels at two lines, sets their
 * margins and sends taps on the label or arrow to one replaceable listener. Callers then fill in
 * the count with setCountText and the sort state with setDefaultOrder or setSortOrder.
 */
package com.velvatra.common.sort

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvatra.common.DrawableResIds
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import sort.SortPrefs
import com.velvatra.common.utils.TextViewUtils

class SortEntryView : ConstraintLayout {

    companion object {
        private const val TAG = "SortEntryView"
    }

    var clickListener: View.OnClickListener? = null

    var countTv: TextView? = null

    var sortOrderTv: TextView? = null

    var sortOrderImg: ImageView? = null


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflation must come before binding, because bindClickListeners works on the child views
        // that initViews looks up.
        initViews()
        bindClickListeners()
    }


    fun initViews() {
        inflate(context, LayoutResIds.layout_sort_entry, this)
        countTv = findViewById(ViewIdResIds.sort_entry_file_count_text)
        sortOrderImg = findViewById(ViewIdResIds.sort_entry_order_img)
        sortOrderTv = findViewById(ViewIdResIds.sort_entry_order_text)
        countTv?.let { TextViewUtils.setMaxLines(it, 2) }
        sortOrderTv?.let { TextViewUtils.setMaxLines(it, 2) }
        applyMargins()
    }

    fun applyMargins() {
        countTv?.let {
            val listParams = it.layoutParams
            // The cast assumes the inflated children sit directly in this ConstraintLayout; params
            // from any other parent would throw ClassCastException.
            val marginLayoutParams = listParams as ConstraintLayout.LayoutParams
            marginLayoutParams.marginStart = FileImageVHUtils.getCurrentMargin()
            it.layoutParams = marginLayoutParams
        }

        sortOrderImg?.let {
            val listParams = it.layoutParams
            val marginLayoutParams = listParams as ConstraintLayout.LayoutParams
            marginLayoutParams.marginEnd = FileImageVHUtils.getDefaultMargin()
            it.layoutParams = marginLayoutParams
        }
    }


    /**
     * The count is both the quantity that picks the plural form and the format argument, so a
     * resource such as "%d results" gets the number filled in.
     */
    fun setCountText(count: Int, stringResIdResId: Int = StringResIds.search_result_count) {
        countTv?.text = context.resources.getQuantityString(
            stringResIdResId,
            count,
            count
        )
    }

    fun setClickSortListener(listener: OnClickListener) {
        this.clickListener = listener
    }

    fun setDefaultOrder(recordMode: String) {
        // The saved mode and the saved direction are read for the same recordMode key, and
        // isOrderEnabled's result is used as the descending flag.
        val lastChosenSortMode: Int = SortPrefs.getRecordSortMode(MyApplication.appContext, recordMode)
        val isDesc: Boolean = SortPrefs.isOrderEnabled(recordMode)
        setSortOrder(lastChosenSortMode, isDesc)
    }

    fun setSortOrder(orderType: Int, isDesc: Boolean) {
        FileManagerLog.debugWithTag(
            TAG,
            "setSortOrder sortType:$orderType isDesc:$isDesc"
        )
        // Text and icon are set in a posted runnable, so they appear on a later UI pass; calls
        // made in a row are applied in order, and the last one wins.
        post(Runnable {
            sortOrderTv?.text = getSortTypeText(orderType)
            val orderRes: Int = getOrderIconRes(isDesc)
            sortOrderImg?.setImageResource(orderRes)
        })
    }

    /**
     * Turns the order arrow back to its resting angle when the sort popup closes.
     */
    fun rotateArrow() {
        sortOrderImg?.animate()?.rotation(0f)?.start()
    }

    fun dispatchClick(view: View) {
        clickListener?.onClick(view)
    }

    fun onRecycle() {
    }


    fun hideOrderViews() {
        // INVISIBLE, unlike GONE, keeps both views' space in the layout.
        sortOrderImg?.setVisibility(View.INVISIBLE)
        sortOrderTv?.setVisibility(View.INVISIBLE)
    }

    fun getOrderIconRes(isDesc: Boolean): Int {
        return if (isDesc) {
            DrawableResIds.icon_sort_desc
        } else {
            DrawableResIds.icon_sort_asc
        }
    }

    fun getSortTypeText(sortType: Int): String {
        // Unlisted sort ids fall back to the name label; for example 99 maps to the remain-time
        // string, while 5 ends up as sort_by_name.
        var resId: Int = StringRes.sort_by_name
        when (sortType) {
            0 -> resId = StringRes.sort_by_name
            9 -> resId = StringRes.modify_time
            7 -> resId = StringRes.sort_by_size
            2 -> resId = StringRes.sort_by_type
            99 -> resId = StringRes.sort_by_remain_time
            10 -> resId = StringRes.sort_by_last_open_time
            else -> {}
        }
        return context.getString(resId)
    }


    fun bindClickListeners() {
        // Both views forward the tapped view itself, so the listener can tell which one was
        // pressed.
        sortOrderImg?.setOnClickListener { v: View -> dispatchClick(v) }
        sortOrderTv?.setOnClickListener { v: View -> dispatchClick(v) }
    }

}
