/*
 * Holds and binds one global search row for a file from another app, using views looked up once
 * when the holder is built. bindData is the entry point: after recording the adapter position and
 * checking the file name, it fills the thumbnail, highlighted title, source icon, source app name
 * and divider. Each of these is faded or recoloured by the isSelected flag. Title binding posts a
 * check that runs after layout and re-anchors the icon through applyConstraints, depending on
 * whether the title wraps. Divider visibility is left to GlobalSearchAdapter.shouldShowDivider for
 * the holder's current position.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem
import app.filelist.HighLightFileItem
import color.ColorUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.DimenRes
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.category.globalsearch.adapter.GlobalSearchAdapter
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import globalsearch.DrawableRes
import globalsearch.IdRes
import globalsearch.LayoutRes
import com.velvatra.common.ColorRes

/**
 * searchAdapter is used here only for divider decisions. Selection visuals come from the
 * isSelected argument of bindData rather than from holder state.
 */
class ThirdAppFileVH(
    val searchAdapter: GlobalSearchAdapter,
    convertView: View) : BaseSelectionViewHolder(convertView, false) {

    companion object {
        fun getLayoutId() = LayoutRes.search_thrid_app_file_item_new
    }

    /**
     * Read once per holder from the application context, then passed to bindThumb as the thumbnail
     * corner radius.
     */
    val bgRadius = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
    /**
     * Nullable: if the layout lacks search_item_root, the post-layout icon re-anchoring in
     * bindTitle is skipped.
     */
    var rootLayout: ConstraintLayout? = convertView.findViewById<ConstraintLayout>(IdRes.search_item_root)
    var iconView: FileThumbView = convertView.findViewById<FileThumbView>(IdRes.file_list_item_icon)
    var titleView: TextViewSnippet = convertView.findViewById<TextViewSnippet>(IdRes.file_list_item_title)
    var cardView: CardView = convertView.findViewById<CardView>(IdRes.card_view)
    var sourceImageView: ImageView = convertView.findViewById<ImageView>(IdRes.file_list_item_source_img)
    var sourceTextView: TextViewSnippet = convertView.findViewById<TextViewSnippet>(IdRes.file_list_item_source)
    var dividerLine3: View = convertView.findViewById<View>(IdRes.file_list_item_divider_line_1)
    var sourcePackageView: TextView =
        convertView.findViewById<TextView>(IdRes.file_list_item_source_package)

    /**
     * Fixed at the dimen_24dp pixel size and read from the application context on every call.
     */
    override fun getItemPadding(): Int = MyApplication.getContext().resources
        .getDimensionPixelSize(DimenRes.dimen_24dp)

    override fun isNotLastItem(): Boolean {
        // Asks the adapter using the current binding position, so the answer follows inserts and
        // removals in the list.
        return searchAdapter.shouldShowDivider(bindingAdapterPosition)
    }

    override fun getTitleView(): View = titleView

    override fun isInDragHotspot(event: MotionEvent): Boolean = false

    fun bindData(
        data: HighLightFileItem,
        keyWord: String?,
        isSelected: Boolean,
        adapter: BaseSelectionRecycleAdapter
    ) {
        FileManagerLog.info("ThirdAppFileVH", "bindData data $data, keyword: $keyWord")
        // The position is recorded before the null check, so it is set even when binding stops
        // early.
        setItemPosition(bindingAdapterPosition)
        val filePath = data.fileName
        val fileType = data.fileType
        // fileName, held in filePath, is the only field checked. When it is null, none of the
        // views below are updated.
        if (filePath == null) {
            FileManagerLog.debugWithTag("ThirdAppFileVH", "bindData path is null")
            return
        }
        bindThumb(iconView, fileType, data, bgRadius, isSelected)
        bindTitle(titleView, data, keyWord, isSelected)
        bindSourceIcon(cardView, sourceImageView, data.packageName, isSelected)
        bindSourceName(sourcePackageView, data, isSelected)
        setDividerColor(dividerLine3, isSelected)
    }

    fun bindTitle(titleTv: TextViewSnippet, file: HighLightFileItem, keyword: String?, isSelected: Boolean) {
        val fileTitle = file.fileName
        val keyWordList = file.highLightItem.keyWordList
        val context = titleTv.context
        titleTv.setHighLightColor(resolveHighlightColor(context, isSelected))
        titleTv.setTextColor(resolveTextColor(context, isSelected))
        // Null and empty keywords both show the plain title. After that, a true "si" language
        // check also shows it plain. An empty keyWordList highlights the typed keyword, and
        // otherwise the list's first entry is highlighted.
        if (keyword.isNullOrEmpty()) {
            titleTv.text = fileTitle
        } else if (CommonUtils.isTargetLanguage("si")) {
            titleTv.text = fileTitle
        } else if (keyWordList.isEmpty()) {
            titleTv.setDMPTitleList(null)
            titleTv.highlightText(fileTitle, keyword)
        } else {
            titleTv.setDMPTitleList(keyWordList)
            titleTv.highlightText(fileTitle, keyWordList[0])
        }

        // 布局完成后根据标题行数调整图标位置
        titleTv.post {
            fileTitle?.let { titleTv.isMultiLine(it) }?.let { isTwoLines ->
                rootLayout?.let { applyConstraints(it, isTwoLines) }
            }
        }
    }

    fun bindSourceName(textView: TextView, file: HighLightFileItem, isSelected: Boolean) {
        // A null packageName is looked up as an empty string. The text uses the secondary label
        // colour normally and the tertiary one when selected.
        textView.text = CommonUtil.getThirdAppNameForPackage(textView.context, file.packageName ?: "")
        if (isSelected) {
            textView.setTextColor(ColorUtils.getColor(textView.context, ColorRes.couiColorLabelTertiary))
        } else {
            textView.setTextColor(ColorUtils.getColor(textView.context, ColorRes.couiColorLabelSecondary))
        }
    }

    fun bindSourceIcon(cardView: CardView, sourceImageView: ImageView, packageName: String?, isSelected: Boolean) {
        // Five package names, compared ignoring case, get bundled icons. Any other package shows
        // its installed icon if one is found, else one of the bundled icons.
        if (packageName.equals("com.ss.android.lark", ignoreCase = true)) {
            sourceImageView.setImageResource(DrawableRes.feishu_source_icon)
        } else if (packageName.equals("com.tencent.mm", ignoreCase = true)) {
            sourceImageView.setImageResource(DrawableRes.wechat_source_icon)
        } else if (packageName.equals("com.tencent.mobileqq", ignoreCase = true)) {
            sourceImageView.setImageResource(DrawableRes.qq_source_icon)
        } else if (packageName.equals("com.tencent.wework", ignoreCase = true)) {
            sourceImageView.setImageResource(DrawableRes.wework_source_icon)
        } else if (packageName.equals("com.alibaba.android.rimet", ignoreCase = true)) {
            sourceImageView.setImageResource(DrawableRes.dingtalk_source_icon)
        } else {
            CommonUtil.getApplicationIconForPackage(sourceImageView.context, packageName)?.let {
                sourceImageView.setImageDrawable(it)
            } ?: sourceImageView.setImageResource(DrawableRes.wechat_source_icon)
        }
        // When selected, the source icon card fades to 0.2 alpha, a little further than the
        // thumbnail's 0.3.
        if (isSelected) {
            cardView.alpha = 0.2f
        } else {
            cardView.alpha = 1.0f
        }
    }

    fun bindThumb(fileThumbView: FileThumbView, fileType: Int, file: FileItem, radius: Int, isSelected: Boolean) {
        val context = fileThumbView.context
        var padding = 0
        // fileType 4 and 16 get inset padding from file_list_image_padding, and every other type
        // uses zero padding. Padding is set on every bind, so a recycled view never keeps an
        // earlier inset.
        if (fileType == 4 || fileType == 16) {
            padding = MyApplication.getContext().resources.getDimension(DimenRes.file_list_image_padding).toInt()
        }
        if (isSelected) {
            fileThumbView.alpha = 0.3f
        } else {
            fileThumbView.alpha = 1.0f
        }
        fileThumbView.setPadding(padding, padding, padding, padding)
        // The loader clears the view first, then loads the thumbnail with the given radius and
        // isDriveThumb set to true.
        FileImageLoader.instance.let {
            it.clearImage(context, fileThumbView)
            it.displayThumbnail(
                file,
                fileThumbView,
                0,
                radius,
                0,
                isDriveThumb = true
            )
        }
    }

    /**
     * 根据是否双行更改图标的约束
     * @param constraintLayout 约束容器
     * @param isTwoLines 是否双行
     */
    private fun applyConstraints(constraintLayout: ConstraintLayout, isTwoLines: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        // Both vertical anchors of the icon are cleared before reconnecting, so constraints from
        // an earlier binding do not mix with the new ones.
        constraintSet.clear(IdRes.file_list_item_icon, ConstraintSet.TOP)
        constraintSet.clear(IdRes.file_list_item_icon, ConstraintSet.BOTTOM)
        if (isTwoLines) {
            // A two-line title pins the icon's top to the top of rl_item_title. A one-line title
            // connects the icon's top and bottom to the parent, which centres it vertically.
            constraintSet.connect(
                IdRes.file_list_item_icon, ConstraintSet.TOP,
                IdRes.rl_item_title, ConstraintSet.TOP,
            )
        } else {
            constraintSet.connect(
                IdRes.file_list_item_icon, ConstraintSet.TOP,
                ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            )
            constraintSet.connect(
                IdRes.file_list_item_icon, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
            )
        }
        // Writes the cloned and edited set back onto the same layout.
        constraintSet.applyTo(constraintLayout)
    }

    private fun resolveHighlightColor(context: Context, isSelected: Boolean): Int {
        val res = if (isSelected) ColorRes.couiColorDisable else ColorRes.couiColorLabelTheme
        return ColorUtils.getColor(context, res)
    }

    private fun resolveTextColor(context: Context, isSelected: Boolean): Int {
        val res = if (isSelected) ColorRes.couiColorLabelTertiary else ColorRes.couiColorPrimaryNeutral
        return ColorUtils.getColor(context, res)
    }

    /**
     * Selected rows draw the divider in the quaternary label colour and others in the secondary
     * label colour.
     */
    fun setDividerColor(view: View, isSelected: Boolean) {
        if (isSelected) {
            view.setBackgroundColor(ColorUtils.getColor(view.context, ColorRes.couiColorLabelQuaternary))
        } else {
            view.setBackgroundColor(ColorUtils.getColor(view.context, ColorRes.couiColorLabelSecondary))
        }
    }
}
