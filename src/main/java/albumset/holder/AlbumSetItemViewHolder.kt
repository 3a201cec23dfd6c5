/*
 * Binds an album set grid cell: it sets the rounded icon and the name, then loads the thumbnail
 * either at once or after the next global layout. It then fills the album count as the other album
 * holders do, sending type 0 to bindDetail and showing any other type as the count.
 */
package albumset.holder

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.view.FileThumbView
import com.oplus.filemanager.category.albumset.R
import com.oplus.filemanager.category.albumset.adapter.AlbumSetAdapter

/**
 * 说明：相册集列表项 ViewHolder，对应布局 album_set_grid_item
 */
class AlbumSetItemViewHolder(convertView: View) : AlbumSetViewHolder(convertView) {

    companion object {
        fun getLayoutRes(): Int = R.layout.album_set_grid_item
    }

    // 相册图标、名称、数量视图
    private val albumIcon: FileThumbView = convertView.findViewById(R.id.album_icon)
    val albumName: TextView = convertView.findViewById(R.id.album_name)
    val albumNum: TextView = convertView.findViewById(R.id.album_num)

    // 相册图标圆角
    private val iconRadius = MyApplication.getContext().resources
        .getDimensionPixelSize(DimenRes.album_set_grid_radius)

    // 绑定相册信息
    override fun fillDetail(context: Context, file: FileInfo, threadManager: ThreadManager) {
        albumIcon.setCornerRadius(iconRadius.toFloat())
        val fileItem = buildFileBean(file, context)
        // 相册名称
        albumName.text = fileItem.displayName

        // Without an AlbumSetAdapter the value falls back to 0, so startTime equals the time since
        // boot and is over 1000 ms once the device has been up for more than a second.
        val adapter = bindingAdapter as? AlbumSetAdapter
        val stationTime = adapter?.albumId ?: 0L
        // Example: if albumId is 9,500 and elapsedRealtime is 10,000, startTime is 500, so the
        // load waits for layout.
        val startTime = SystemClock.elapsedRealtime() - stationTime

        // 与适配器记录的时间相隔超过 1 秒时直接加载缩略图，否则等待布局完成后再加载
        if (startTime > 1000) {
            FileImageLoader.getInstance().clearImage(context, albumIcon)
            FileImageLoader.getInstance().loadThumbnail(
                fileItem, albumIcon, file.size, iconRadius, 1
            )

        } else {
            val observer = itemView.viewTreeObserver
            // The listener unregisters itself on its first callback, so a deferred bind loads the
            // thumbnail once, after layout has run.
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val observer = itemView.viewTreeObserver
                    observer.removeOnGlobalLayoutListener(this)

                    FileImageLoader.getInstance().clearImage(context, albumIcon)
                    FileImageLoader.getInstance().loadThumbnail(
                        fileItem, albumIcon, file.size, iconRadius, 1
                    )
                }

            })
        }
        // 相册数量
        if (file.type == 0) {
            bindDetail(threadManager, file, albumNum, file.mimeType)
        } else {
            // 数量已知，直接显示
            setImageCountText(albumNum, file.type)
        }
    }
}
