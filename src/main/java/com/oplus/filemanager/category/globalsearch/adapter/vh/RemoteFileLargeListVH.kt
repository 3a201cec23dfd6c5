/*
 * Shows remote files in the large-list style of search results, reusing FileBrowserLargeListVH's
 * layout and binding. It shows no duration, reports no drag hotspot and can show a device name
 * with an icon in the detail line. create inflates the shared layout, picks a corner radius and
 * sets two flags before returning the holder. The caller sets deviceName; while it is empty,
 * bindAnotherName leaves the detail line untouched.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velvatra.common.DimenRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import app.filelist.FileItem
import app.filelist.RemoteFileBean
import globalsearch.DrawableRes

class RemoteFileLargeListVH(view: View, bgRadius: Int) :
    FileBrowserLargeListVH(view, bgRadius, false) {

    companion object {
        /**
         * 创建viewHolder
         */
        fun create(parent: ViewGroup, bgRadius: Int = 0): RemoteFileLargeListVH {
            val context = parent.context
            val view = LayoutInflater.from(context)
                .inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            // A bgRadius of 0, the default, means the file list's standard radius from resources
            // is used. Any other value is used as given.
            val radius = if (bgRadius == 0) {
                context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
            } else {
                bgRadius
            }
            val viewHolder = RemoteFileLargeListVH(view, radius)
            // Both flags are set on the new holder before it is returned, so they hold from its
            // first bind.
            viewHolder.thumbnailRounded = false
            viewHolder.enableDetailUpdate = false
            return viewHolder
        }
    }

    /**
     * Empty by default. bindAnotherName changes the detail line only once this is non-empty.
     */
    var deviceName: String = ""

    /**
     * 远端文件这里不展示时长
     */
    override fun bindDuration(durationTv: TextView, file: FileItem) {
        // No Op
    }

    override fun bindAnotherName(
        detailTv: TextView,
        anotherNameTv: TextViewSnippet,
        file: FileItem
    ) {
        // Items that are not RemoteFileBean return here without touching either view.
        if (file !is RemoteFileBean) return

        if (deviceName.isNotEmpty()) {
            detailTv.visibility = View.VISIBLE
            val context = detailTv.context
            detailTv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(detailTv.context, DrawableRes.ic_remote_pc),
                null,
                null,
                null
            )
            detailTv.compoundDrawablePadding =
                context.resources.getDimensionPixelSize(DimenRes.dimen_4dp)
            // 显示文字
            detailTv.text = if (file.isDirectory) {
                val items = file.folderFileNum
                val sizeInfo =
                    context.resources.getQuantityString(StringResIds.text_x_items, items, items)
                CommonUtils.formatSizeAndLabel(context, deviceName, sizeInfo)
            } else {
                deviceName
            }
        }
    }

    /**
     * Always false, so no touch position on this row counts as a drag hotspot.
     */
    override fun isInDragHotspot(event: MotionEvent): Boolean {
        return false
    }
}
