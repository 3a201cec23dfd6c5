/*
 * Adapts the shared large-list holder to remote-device files by overriding its hooks for icon
 * choice, alpha, duration, detail text, title and checkbox alpha. Entries that are RemoteFileBean
 * get alias-aware titles and item-count details; other entries get the base title or no detail
 * change. createViewHolder inflates the base layout and turns off rounded thumbnails and detail
 * updates after construction.
 */
package app.browser.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvatra.common.DimenRes
import com.velvatra.common.StringResIds
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.hasIllegalFileNameChar
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import app.filelist.FileItem2
import app.filelist.RemoteFileBean

/**
 * File list view holder for remote device file manager.
 * 远程设备文件管理器的列表项 ViewHolder。
 */
class FileListHolder(
    convertView: View,
    radiusPx: Int
) : FileBrowserLargeListVH(convertView, radiusPx, false) {
    /**
     * Both hooks delegate to BaseRemoteFileViewHolder helpers, so remote grid and list cells share
     * one rule for folder icons and for what counts as a recent folder.
     */
    override fun getFileIconResId(file: FileItem2): Int {
        return BaseRemoteFileViewHolder.getFolderIconRes(file, false)
    }

    override fun isApkFile(file: FileItem2): Boolean {
        return BaseRemoteFileViewHolder.isRecentFolder(file)
    }

    /**
     * Uses the inherited selected flag together with the illegal-name or restricted test, then
     * lets resolveAlpha combine it with isSelectable.
     */
    override fun getAlphaFor(file: FileItem2, isSelectable: Boolean): Float {
        val doFilter = file.displayName.hasIllegalFileNameChar() || file.isRestricted
        val selected = this.selected && doFilter
        return FileDisplayHelper.resolveAlpha(selected, isSelectable)
    }

    /**
     * Only type 16 shows the label, filled from the file extension of the path; a null extension
     * leaves the previous text. Other types hide the label.
     */
    override fun bindDuration(durationTv: TextView, file: FileItem2) {
        val type = file.fileType
        if (16 == type) {
            durationTv.visibility = View.VISIBLE
            val duration = FileNameUtils.getFileExtension(file.path)
            if (duration != null) {
                durationTv.text = duration
            }
        } else {
            durationTv.visibility = View.GONE
        }
    }

    override fun bindAnotherName(
        detailTv: TextView,
        anotherNameTv: TextViewSnippet,
        file: FileItem2
    ) {
        // Non-remote items leave the detail view exactly as the base class set it.
        if (file !is RemoteFileBean) return
        val context = detailTv.context
        if (file.isDirectory) {
            // The folder count is both the plural selector and the format argument, so 3 items
            // picks the plural form for 3 and formats 3 into it.
            val countStr = context.resources.getQuantityString(StringResIds.text_x_items, file.folderFileNum, file.folderFileNum)
            detailTv.visibility = View.VISIBLE
            detailTv.text = countStr
        } else {
            detailTv.visibility = View.GONE
            detailTv.text = ""
        }
    }

    /**
     * For remote beans the keyword is ignored: the alias or display name is shown as is, the path
     * goes into the tag, and the snippet is refreshed.
     */
    override fun bindTitle(titleTv: TextViewSnippet, file: FileItem2, keyword: String) {
        if (file is RemoteFileBean) {
            val name = if (file.isAliasDifferent()) file.alias else file.displayName
            titleTv.tag = file.path
            titleTv.text = name
            titleTv.refreshSnippet()
        } else {
            super.bindTitle(titleTv, file, keyword)
        }
    }

    override fun applyAlpha(file: FileItem2, isSelectable: Boolean) {
        super.applyAlpha(file, isSelectable)
        // Directories also get the computed alpha on the checkbox, on top of what the base
        // applyAlpha already set.
        if (file.isDirectory) {
            getCheckBox()?.alpha = getAlphaFor(file, isSelectable)
        }
    }

    companion object {
        fun createViewHolder(parent: ViewGroup, radiusPx: Int): FileListHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)
            val rootView = inflater.inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            // A radius of 0 means none was given, so the list background radius dimension is used
            // instead.
            val finalRadius = if (radiusPx == 0) {
                context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
            } else {
                radiusPx
            }
            return FileListHolder(rootView, finalRadius).apply {
                thumbnailRounded = false
                enableDetailUpdate = false
            }
        }
    }
}
