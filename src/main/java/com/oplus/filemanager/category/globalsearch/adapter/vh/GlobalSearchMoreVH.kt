/*
 * Binds the "more" button shown under a group of global search results. bindMoreButton picks a
 * label template by category type, and formatMoreLabel fills in a "+count" piece.
 * buildHighlightedLabel then colours that piece and the text before it separately, and a click
 * opens GlobalSearchMoreActivity with the category and query. The button's colours depend on
 * selection mode, and its margins are reset on every bind.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import com.coui.appcompat.button.COUIButton
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.globalsearch.ui.more.GlobalSearchMoreActivity
import app.filelist.BaseSelectionViewHolder
import globalsearch.DimenRes
import globalsearch.IdRes
import globalsearch.LayoutRes
import color.ColorUtils
import com.velvatra.common.ColorRes

/**
 * 查看更多ViewHolder
 */
class GlobalSearchMoreVH constructor(
    convertView: View,
) : BaseSelectionViewHolder(
    convertView,
    false
) {

    /**
     * Looked up once when the holder is created. Every bind step writes to this same button, and
     * buildHighlightedLabel takes its context from it.
     */
    var moreButton: COUIButton = convertView.findViewById(IdRes.more_btn)

    companion object {
        private const val TAG = "MoreFileItemVH"

        // Layout resource for the view this holder wraps, for the code that inflates it.
        fun getMoreLabelRes(): Int {
            return LayoutRes.search_file_more
        }

        /**
         * 点击”更多“按钮
         */
        fun onMoreClick(categoryType: Int, queryStr: String, view: View) {
            FileManagerLog.info(TAG, "moreBtn more button on Click")
            // Kept in the companion so it needs no holder instance. The category type and query
            // string go straight to GlobalSearchMoreActivity.start with the clicked view's
            // context.
            val context = view.context
            queryStr.let {
                GlobalSearchMoreActivity.start(context, categoryType, queryStr)
            }
        }
    }

    /**
     * 获取”更多“按钮文字颜色
     */
    fun getButtonTextColor(context: Context, isSelected: Boolean): Int =
        if (isSelected) {
            // In selection mode the text colour comes from a theme attribute; otherwise it comes
            // from a fixed colour resource.
            ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary)
        } else {
            context.getColor(ColorRes.coui_btn_secondary_text_color)
        }

    /**
     * 获取显示资源
     */
    fun formatMoreLabel(resId: Int, count: Int): Pair<String, String> {
        val template = MyApplication.getContext().getString(resId)
        // A leading space is added only when the raw template has no "(". For example, count 12
        // gives " +12" for a template without parentheses and "+12" for one with them.
        val separator = if (template.indexOf("(") == -1) " +%d" else "+%d"
        val countText = String.format(separator, count)
        // The template is read twice: once raw, to test for "(", and once formatted with countText
        // as its argument. The returned pair lets the caller find countText inside fullText.
        val fullText = MyApplication.getContext().getString(resId, countText)

        return fullText to countText
    }

    /**
     * 获取数字颜色
     */
    fun getCountColor(context: Context, isSelected: Boolean): Int =
        if (isSelected) {
            ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary)
        } else {
            // Outside selection mode the count uses the secondary label colour, which differs from
            // the button text colour.
            ColorUtils.getAttrColor(context, ColorRes.couiColorLabelSecondary)
        }

    fun applyButtonMargins(moreButton: COUIButton) {
        val horizontalMargin = moreButton.context.resources
            .getDimension(DimenRes.more_button_margin_start_end)
            .toInt()

        // The button must sit in a FrameLayout, since the cast fails for other layout params.
        // Assigning layoutParams back makes the view take up the new margins.
        val layoutParams = moreButton.layoutParams as FrameLayout.LayoutParams
        layoutParams.marginStart = horizontalMargin
        layoutParams.marginEnd = horizontalMargin
        moreButton.layoutParams = layoutParams
    }

    fun buildHighlightedLabel(
        fullText: String,
        countText: String,
        isSelected: Boolean
    ): Spanned {
        // 显示文案.
        val spannable = SpannableString(fullText)
        val number = countText

        // 获取数字起始坐标
        val numberStart = fullText.indexOf(countText)
        val color = moreButton.context

        // 高亮数字
        spannable.setSpan(
            ForegroundColorSpan(getCountColor(color, isSelected)),
            numberStart,
            numberStart + number.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 设置文字颜色（非数字部分）
        spannable.setSpan(
            ForegroundColorSpan(getButtonTextColor(color, isSelected)),
            0,
            numberStart,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * 绑定更多按钮显示数据
     */
    fun bindMoreButton(
        categoryType: Int,
        count: Int,
        selectMode: Boolean,
        queryString: String,
    ) {

        // 按搜索分类选择文案
        val (fullText, numberText) = when (categoryType) {
            // Each listed code selects its own label template, and any code not listed falls back
            // to the same template as 2055.
            1010000 ->
                formatMoreLabel(StringRes.search_result_category_remote_file_more , count)

            2055 ->
                formatMoreLabel(StringRes.search_result_category_local_more, count)

            2056 ->
                formatMoreLabel(StringRes.search_result_category_cloud_more, count)

            2057 ->
                formatMoreLabel(StringRes.search_result_category_thirdapp_more_new, count)

            else ->
                formatMoreLabel(StringRes.search_result_category_local_more, count)
        }

        // 设置背景色
        if (selectMode) {
            // The background fill differs between selection mode and normal mode, and both colours
            // are read from theme attributes.
            moreButton.setDrawableColor(ColorUtils.getAttrColor(moreButton.context, ColorRes.couiColorContainer4))
        } else {
            moreButton.setDrawableColor(ColorUtils.getAttrColor(moreButton.context, ColorRes.couiColorContainer8))
        }

        // The label is rebuilt on every bind because the count and selection mode can change
        // between binds.
        moreButton.text = buildHighlightedLabel(fullText, numberText, selectMode)
        moreButton.setOnClickListener {
            // The listener captures this bind's category and query, and it replaces any listener
            // set by an earlier bind.
            onMoreClick(categoryType, queryString, it)
        }
        applyButtonMargins(moreButton)
    }
}
