/*
 * Binds an image category row: each fillDetail converts the FileInfo with buildFileBean, resets
 * the icon and text margins, sets the name and the rounded thumbnail, then fills the count. A type
 * of 0 means the count is unknown, so it goes to bindDetail with the thread manager; any other
 * type is shown directly as the count.
 */
package albumset.holder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.view.FileThumbView
import com.oplus.filemanager.category.albumset.R

/**
 * 说明：图片分类列表项 ViewHolder，对应布局 album_recycler_item
 */
class AlbumItemViewHolder(convertView: View) : AlbumSetViewHolder(convertView) {

    companion object {
        fun getLayoutRes(): Int = R.layout.album_recycler_item
    }

    // 对应布局album_recycler_item视图
    // 相册图标
    val icon: FileThumbView = convertView.findViewById(R.id.file_list_item_icon)
    val nameView: TextView = convertView.findViewById(R.id.album_name)
    val countView: TextView = convertView.findViewById(R.id.album_num)

    // 相册图标容器
    private val iconContainer: View = convertView.findViewById(R.id.file_list_item_icon_container)

    // 图片分类、相册文本视图
    private val contentView: View = convertView.findViewById(R.id.album_content)

    // 图标圆角
    private var iconRadius: Int = MyApplication.getContext().resources
        .getDimensionPixelSize(DimenRes.file_list_bg_radius)

    /**
     * Margins are set again on every bind from FileImageVHUtils, so a reused row picks up the
     * current values; both casts require the views to sit in a LinearLayout.
     */
    private fun applyMargins() {
        (iconContainer.layoutParams as LinearLayout.LayoutParams).apply {
            marginStart = FileImageVHUtils.getCurrentMargin()
            iconContainer.layoutParams = this
        }
        (contentView.layoutParams as LinearLayout.LayoutParams).apply {
            marginEnd = FileImageVHUtils.getDefaultMargin()
            contentView.layoutParams = this
        }
    }

    /**
     * 绑定单元ITEM数据
     */
    override fun fillDetail(context: Context, file: FileInfo, threadManager: ThreadManager) {
        // 将 FileInfo 转换为 FileItem
        val fileItem = buildFileBean(file, context)
        // 调整边距
        applyMargins()
        // 相册名称
        nameView.text = fileItem.displayName
        // 相册图标圆角
        icon.setCornerRadius(iconRadius.toFloat())

        // The icon is cleared through the loader before the new thumbnail is requested, and the
        // same iconRadius is used for the view's corners and for the load.
        FileImageLoader.getInstance().clearImage(context, icon)
        FileImageLoader.getInstance().loadFileThumbnail(
            fileItem, icon, file.size, iconRadius
        )
        // 相册数量
        if (file.type == 0) {
            bindDetail(threadManager, file, countView, file.mimeType)
        } else {
            // 数量已知，直接显示
            setImageCountText(countView, file.type)
        }
    }
}
