/*
 * Shows an album set as a row of the shared large-list layout. bindAlbum stores the album and the
 * thread manager, converts the album to a file bean and passes it to the base bindData. The
 * overrides put a dash in place of the size, the album_set string as the type and the album count
 * as the detail text. An unknown count (type 0) is queried on a background thread and posted back,
 * where the view's tag decides whether the result still applies.
 */
package albumset.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.threads.NamedRunnable
import com.velvatra.common.DimenRes
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import java.util.HashMap
import java.util.Locale

/**
 * 说明：相册集列表模式下的 ViewHolder，继承自 FileBrowserLargeListVH。
 **/
class AlbumSetListViewHolder(
    convertView: View,
    detailAvatarRoundRadius: Int,
) : FileBrowserLargeListVH(convertView, detailAvatarRoundRadius, false) {

    // 补充相册项信息
    /**
     * albumItem and threadManager (the base holder's) are set only in bindAlbum and must be
     * assigned before super.bindData runs, because bindAnotherName reads both.
     */
    lateinit var albumItem: FileInfo

    /** 覆写：在 detailTv 显示相册数量 */
    override fun bindAnotherName(detailTv: TextView, anotherNameTv: TextViewSnippet, file: FileItem2) {
        if (albumItem.type == 0) {
            // The album's mimeType string is what gets passed as the path for the count query and
            // as the view tag.
            startCountLoad(file, detailTv, albumItem.mimeType)
        } else {
            setCountText(detailTv, albumItem.type)
        }
    }

    /** 相册无大小，显示占位符 "--" */
    override fun bindSizeOrDash(
        context: Context,
        textView: TextView,
        file: FileItem2,
        sizeCache: HashMap<String, String>,
    ) {
        textView.text = "--"
    }

    /** 相册项类型文本为字符串资源 album_set */
    override fun bindType(textView: TextView, file: FileItem2) {
        textView.setText(StringRes.album_set)
    }

    fun startCountLoad(file: FileItem2, view: TextView, path: String) {
        // Tagging the view with the path lets the posted result be dropped if the view was rebound
        // in the meantime.
        view.tag = path
        // Captured now because albumItem may be reassigned by a later bind before the task runs.
        val item = albumItem
        threadManager.submitDefault(
            NamedRunnable(
                {
                    loadAlbumCount(path, item, this, view)
                }, "AlbumSetLargeListVH"
            )
        )
    }

    /**
     * 绑定相册列表项数据。fileItem 仅用于封面与通用展示，albumItem 负责相册集特有的数量、类型逻辑。
     */
    fun bindAlbum(
        context: Context,
        position: Int?,
        albumItem: FileInfo,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        this.albumItem = albumItem
        this.threadManager = threadManager

        val fileItem = AlbumSetViewHolder.buildFileBean(albumItem, context)
        super.bindData(
            context,
            position,
            fileItem,
            false,
            ArrayList<Any>(),
            sizeCache,
            threadManager,
            adapter,
        )

        // Passes the last item index and this row's position; for example, 5 items give 4, and
        // with no adapter the last index is -1.
        updateDividerVisibility((bindingAdapter?.itemCount ?: 0) - 1, bindingAdapterPosition)
    }

    /**
     * 设置数量文本
     */
    private fun setCountText(view: TextView, number: Int) {
        // Formats with the default locale, so 12 becomes "12" or the same number in that locale's
        // digits.
        view.setText(String.format(Locale.getDefault(), "%d", number))
    }

    companion object {
        private fun loadAlbumCount(
            path: String,
            albumItem: FileInfo,
            holder: AlbumSetListViewHolder,
            countView: TextView
        ) {
            // This runs on a background thread. The count is cached in the album it was asked for,
            // but a count of 0 still looks unloaded, so it is queried again on the next bind.
            val count = MediaStoreCompat.getRowIdByPath(path)
            albumItem.type = count
            FileManagerLog.d("AlbumSetLargeListVH", "getAlbumItemCount count:$count")
            countView.post {
                updateCountIfTagMatches(countView, path, holder, count)
            }
        }

        private fun updateCountIfTagMatches(
            countView: TextView,
            taskTag: String,
            holder: AlbumSetListViewHolder,
            count: Int
        ) {
            val viewTag = countView.tag as? String
            // Example: a view started for path A and then rebound to path B carries tag B, so A's
            // late count is not written into it.
            if (taskTag == viewTag) {
                holder.setCountText(countView, count)
            }
        }

        /**
         * 创建 ViewHolder
         */
        fun create(parent: ViewGroup, detailAvatarRoundRadius: Int = 0): AlbumSetListViewHolder {
            val context = parent.context
            val itemView = LayoutInflater.from(context)
                .inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            // A radius of 0, which is the default, is replaced by the file_list_bg_radius
            // dimension.
            val roundRadius = if (detailAvatarRoundRadius == 0)
                context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
            else detailAvatarRoundRadius
            return AlbumSetListViewHolder(itemView, roundRadius).apply {
                // Both base flags are switched off on every holder made here.
                thumbnailRounded = false
                enableDetailUpdate = false
            }
        }
    }
}
