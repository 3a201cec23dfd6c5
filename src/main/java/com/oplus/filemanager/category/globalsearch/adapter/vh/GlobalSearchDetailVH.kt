/*
 * Binds a global search result row built on FileBrowserLargeListVH. The size column always reads
 * "--", the title is highlighted against the search keyword, and the detail line shows the source
 * app's icon and name. Factory.create inflates layoutRes and, when radius is 0, substitutes the
 * file_list_bg_radius dimension. Title and source binding act only on HighLightFileItem, and any
 * other FileItem leaves those views as they were. Title and highlight colours follow the inherited
 * selected state through resolveHighlightColor and resolveTextColor.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.filelist.FileItem
import app.filelist.HighLightFileItem
import color.ColorUtils
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import detail.DrawableCache
import globalsearch.DrawableRes
import java.util.HashMap
import com.velvatra.common.ColorRes

class GlobalSearchDetailVH(convertView: View, radius: Int) : FileBrowserLargeListVH(
    convertView,
    radius,
    false
) {
    companion object Factory {
        fun create(
            parent: ViewGroup,
            radius: Int = 0
        ): GlobalSearchDetailVH {
            val context = parent.context
            val view = LayoutInflater.from(context).inflate(layoutRes, parent, false)
            // A radius of 0 means none was requested. So create(parent) takes the
            // file_list_bg_radius pixel size, while create(parent, 12) keeps 12.
            val finalRadius = if (radius == 0) {
                context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
            } else {
                radius
            }
            // Both inherited flags are switched off on every holder this factory builds, right
            // after construction.
            return GlobalSearchDetailVH(view, finalRadius).apply {
                thumbnailRounded = false
                enableDetailUpdate = false
            }
        }
    }

    /**
     * No touch position counts as a drag hotspot for this row.
     */
    override fun isInDragHotspot(event: MotionEvent): Boolean = false

    /**
     * 不显示大小，固定显示“--”
     */
    override fun bindSizeOrDash(context: Context, textView: TextView, file: FileItem, sizeCache: HashMap<String, String>) {
        textView.text = "--"
    }

    /**
     * 绑定title
     */
    override fun bindTitle(
        titleTv: TextViewSnippet,
        file: FileItem,
        keyword: String
    ) {
        // Only HighLightFileItem carries keyword data; any other item returns early and the title
        // keeps whatever text and colours it had.
        if (file !is HighLightFileItem) return
        val context = titleTv.context
        titleTv.setHighLightColor(resolveHighlightColor(context, selected))
        titleTv.setTextColor(resolveTextColor(context, selected))
        val fileTitle = file.fileName
        val keyWordList = file.highLightItem.keyWordList
        // The cases are checked in order. An empty keyword, or a true result from the "si"
        // language check, shows the plain title. An empty keyWordList highlights the typed
        // keyword. Otherwise the whole list goes to setDMPTitleList and only its first entry is
        // highlighted.
        if (keyword.isEmpty()) {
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
    }

    override fun bindAnotherName(detailTv: TextView, anotherNameTv: TextViewSnippet, file: FileItem) {
        if (file !is HighLightFileItem) return
        val context = detailTv.context
        val packageName = file.packageName
        // densityDpi holds the pixel size of dimen_14dp and is used as both the width and height
        // of the source icon.
        val densityDpi = detailTv.context.resources.getDimensionPixelSize(DimenRes.dimen_14dp)
        // Five package names, compared ignoring case, map to bundled icons through DrawableCache.
        // Any other package uses its installed app icon scaled to the same size, or one of the
        // bundled icons when no icon is found.
        val sourceIconDrawable = when {
            packageName.equals("com.ss.android.lark", true) -> DrawableCache.getCachedDrawable(context, DrawableRes.feishu_source_icon, densityDpi, densityDpi)
            packageName.equals("com.tencent.mm", true) -> DrawableCache.getCachedDrawable(context, DrawableRes.wechat_source_icon, densityDpi, densityDpi)
            packageName.equals("com.tencent.mobileqq", true) -> DrawableCache.getCachedDrawable(context, DrawableRes.qq_source_icon, densityDpi, densityDpi)
            packageName.equals("com.tencent.wework", true) -> DrawableCache.getCachedDrawable(context, DrawableRes.wework_source_icon, densityDpi, densityDpi)
            packageName.equals("com.alibaba.android.rimet", true) -> DrawableCache.getCachedDrawable(context, DrawableRes.dingtalk_source_icon, densityDpi, densityDpi)
            else -> {
                val appIcon = CommonUtil.getApplicationIconForPackage(context, packageName)
                if (appIcon != null) {
                    BitmapUtils.scaleDrawable(context, appIcon, densityDpi, densityDpi)
                } else {
                    DrawableCache.getCachedDrawable(context, DrawableRes.wechat_source_icon, densityDpi, densityDpi)
                }
            }
        }
        // The icon goes in the relative start slot, so it sits before the text in both
        // left-to-right and right-to-left layouts.
        detailTv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            sourceIconDrawable,
            null,
            null,
            null
        )
        detailTv.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.dimen_4dp)
        // A null packageName is passed to the name lookup as an empty string.
        detailTv.text = CommonUtil.getThirdAppNameForPackage(context, packageName ?: "")
    }

    /**
     * Selected rows highlight in the disabled colour and unselected rows in the theme label
     * colour.
     */
    fun resolveHighlightColor(context: Context, isSelected: Boolean): Int {
        return if (isSelected) {
            ColorUtils.getColor(context, ColorRes.couiColorDisable)
        } else {
            ColorUtils.getColor(context, ColorRes.couiColorLabelTheme)
        }
    }

    fun resolveTextColor(context: Context, isSelected: Boolean): Int {
        return if (isSelected) {
            ColorUtils.getColor(context, ColorRes.couiColorLabelTertiary)
        } else {
            ColorUtils.getColor(context, ColorRes.couiColorPrimaryNeutral)
        }
    }
}
