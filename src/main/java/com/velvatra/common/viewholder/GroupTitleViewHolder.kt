/*
 * Binds a group header row in a RecyclerView. It shows the item's header label and sets the
 * label's start and end margins from FileImageVHUtils.
 */
package com.velvatra.common.viewholder

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.filelist.FileItem2
import com.velvatra.common.LayoutResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.FileImageVHUtils

class GroupTitleViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

    val groupTitle: TextView = convertView.findViewById(ViewIdResIds.tv_group_title)

    fun bindGroupTitle(fileInfo: FileItem2) {
        // This one label value hides the title, and the margin update is skipped for it.
        if (fileInfo.headerLabel == "1970/01/01") {
            groupTitle.visibility = View.GONE
            return
        }
        groupTitle.visibility = View.VISIBLE
        groupTitle.text = fileInfo.headerLabel
        updateMargins()
    }
    /**
     * The title's parent must be a ConstraintLayout, or the cast throws. Assigning layoutParams
     * back makes the view apply the new margins.
     */
    private fun updateMargins() {
        val params = groupTitle.layoutParams as ConstraintLayout.LayoutParams
        params.marginStart = FileImageVHUtils.getCurrentMargin()
        params.marginEnd = FileImageVHUtils.getDefaultMargin()
        groupTitle.layoutParams = params
    }
    companion object {
        fun getLayoutResId(): Int = LayoutResIds.file_group_title_item
    }
}
