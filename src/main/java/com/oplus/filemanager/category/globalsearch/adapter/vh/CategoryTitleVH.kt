/*
 * Binds a category header row in the search results, choosing its title text and enabled state
 * from a business type code.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.view.View
import android.widget.TextView
import app.filelist.BaseSelectionViewHolder
import com.velvatra.common.StringRes
import globalsearch.IdRes
import globalsearch.LayoutRes

class CategoryTitleVH(convertView: View) : BaseSelectionViewHolder(convertView, false) {
    private val categoryTitle: TextView = convertView.findViewById(IdRes.category_title)

    fun bindCategory(
        bizType: Int,
        supportMultiCloudDrive: Boolean,
    ) {
        // 业务类型：2055 本地，2056 云文档，2057 三方应用，1010000 远程电脑
        categoryTitle.isEnabled = if (!supportMultiCloudDrive || bizType != 2057) {
            true
        } else {
            false
        }
        // Any code not listed here, including 2055, falls through to the local category title.
        val titleRes = when (bizType){
            2056-> {
                StringRes.cloud_docs
            }
            2057->{
                StringRes.search_result_category_thirdapp_2
            }
            1010000 -> {
                StringRes.remote_computer_file
            }
            else -> {
                StringRes.search_result_category_local
            }
        }
        categoryTitle.setText(titleRes)

    }

    companion object {
        val categoryTitleLayoutId: Int
            get() = LayoutRes.search_file_category
    }
}
