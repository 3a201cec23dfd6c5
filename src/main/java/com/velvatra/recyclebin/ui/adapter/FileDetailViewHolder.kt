/*
 * Shows recycle-bin details for an item in the large-list row: how many days it has left and, for
 * folders, how many entries it holds. bindAnotherName writes the days text straight away for plain
 * files, but for directories it counts children on an IO coroutine and writes the combined text
 * back on the main thread. The countJob field carries the single in-flight count between binds, so
 * each rebind cancels the previous one first. Factory.create inflates the shared large-list layout
 * and builds the holder.
 */
package com.velvatra.recyclebin.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.StringResIds
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import entity.FileEntity
import recyclebin.RecycleBinUtils

class FileDetailViewHolder(convertView: View, position: Int, enableEdit: Boolean) : FileBrowserLargeListVH(convertView, position, enableEdit) {
    /**
     * The directory count that is still running for this holder, or null; only one is kept at a
     * time.
     */
    private var countJob: Job? = null

    override fun bindAnotherName(detailTv: TextView, anotherNameTv: TextViewSnippet, file: FileItem2) {
        // Holders are recycled, so an old count still running could later overwrite detailTv with
        // another file's item count; cancelling it first prevents that.
        countJob?.cancel()
        countJob = null
        // Items that are not FileEntity get no detail text here, and detailTv keeps whatever it
        // showed before.
        if (file is FileEntity) {
            detailTv.visibility = View.VISIBLE
            val remainingDaysString =
                RecycleBinUtils.getRecycleRemainingDaysTip(System.currentTimeMillis(), file.getRecycleTime())
            if (file.isDirectory) {
                // Counting the children touches the file system, so it runs off the main thread
                countJob = (detailTv.context as? AppCompatActivity)?.lifecycleScope?.launch(Dispatchers.IO) {
                    // Hidden entries are left out of the count whenever hidden files are not being
                    // shown.
                    val childCount: Int = JavaFileHelper.countFiles(
                        file,
                        !FileDisplayHelper.isHiddenFilesShown()
                    )
                    withContext(Dispatchers.Main) {
                        // The plural resource is chosen by childCount, so 1 and 3 children pick
                        // different quantity forms, and it is joined after the remaining-days tip.
                        detailTv.setText(
                            RecycleBinUtils.getDetailText(
                                detailTv.context, mutableListOf(
                                    remainingDaysString, detailTv.context.resources.getQuantityString(
                                        StringResIds.text_x_items,
                                        childCount,
                                        childCount
                                    )
                                )
                            )
                        )
                    }
                }
            } else {
                detailTv.setText(remainingDaysString)
            }
        }
    }

    companion object Factory {
        /**
         * 创建收集箱详情的viewHolder
         * @param parent parent容器view
         * @param editable 是否可编辑
         */
        fun create(parent: ViewGroup, itemBind: Int = 0, editable: Boolean = false): FileDetailViewHolder {
            val inflate = LayoutInflater.from(parent.context)
                .inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            // itemBind is passed as the base class's position argument.
            val fileDetailViewHolder = FileDetailViewHolder(inflate, itemBind, editable)
            // The flag is cleared on every holder this factory returns.
            fileDetailViewHolder.enableDetailUpdate = false
            return fileDetailViewHolder
        }
    }
}
