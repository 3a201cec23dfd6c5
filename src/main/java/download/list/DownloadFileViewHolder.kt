/*
 * Fills one download row: thumbnail, video extension tag, name, downloaded marker, size and
 * divider state. bind is the entry point and runs the private helpers in order for each item.
 * Because holders are recycled, every helper sets each view property on both branches so nothing
 * carries over from the previous item. Dimensions come from application resources; bgRadius is
 * read at construction, while maxTitleWidth and iconSize are read lazily on first use and then
 * kept for this holder.
 */
package download.list

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import com.bumptech.glide.Glide
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.category.remotedevice.R
import download.item.DownloadItem

class DownloadFileViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {

    /**
     * 图标
     */
    var thumbView: FileThumbView = convertView.findViewById(R.id.item_file_icon)

    /**
     * 视频tag
     */
    var typeText: TextView = convertView.findViewById(R.id.video_type_tv)

    /**
     * 文件名
     */
    var titleView: TextViewSnippet = convertView.findViewById(R.id.item_file_title_tv)

    /**
     * 下载状态
     */
    var dateIcon: ImageView = convertView.findViewById(R.id.item_download_state_img)

    /**
     * 文件大小
     */
    var sizeText: TextView = convertView.findViewById<TextView>(R.id.item_file_size_tv)


    /**
     * Used only on the FileImageLoader branch of loadThumbnail.
     */
    private val bgRadius = MyApplication.getAppContext().resources.getDimensionPixelSize(
        DimenRes.file_list_bg_radius
    )
    /**
     * Read the first time showTitle runs and reused for every later bind of this holder.
     */
    private val maxTitleWidth by lazy {
        MyApplication.getAppContext().resources.getDimensionPixelOffset(DimenRes.file_list_item_info_selected_width_new)
    }

    /**
     * Assigned in the init block at the end of the class.
     */
    private val mSmallPadding: Int

    override fun f(): Boolean {
        return true
    }

    /**
     * 获取点击区域.
     */
    fun getClickTargetView(): View {
        return titleView
    }

    /**
     * Used for both width and height in the Glide override, giving a square icon.
     */
    private val iconSize: Int by lazy {
        convertView.resources.getDimensionPixelOffset(DimenRes.dimen_24dp)
    }

    fun bind(context: Context, selectionKey: Int, position: Int, downloadFileItem: DownloadItem, itemCount: Int) {
        // The key is the adapter's item id, so selection follows the item's unique key rather than
        // its position.
        setSelectionKey(selectionKey)
        //设置缩略图
        loadThumbnail(context, thumbView, downloadFileItem.fileType, downloadFileItem, bgRadius)

        //显示视频type
        showType(typeText, downloadFileItem)

        //显示文件名
        showTitle(titleView, downloadFileItem.displayName ?: "")

        //显示文件下载状态
        dateIcon.visibility = when (downloadFileItem.isDownloaded) {
            true -> View.VISIBLE  //目前已下载完成
            false -> View.INVISIBLE
        }

        //显示文件大小
        sizeText.text = StorageUtils.getSizeText(downloadFileItem)
        // itemCount - 1 is the last adapter position; with 3 items itemCount is 4, so the row at
        // position 3 is the last.
        updateDividerVisibility(itemCount - 1, position)
    }

    /**
     * 加载缩略图.
     *
     * @param context 上下文
     * @param imageView 图片视图
     * @param fileIconType 文件缩略图类型
     * @param item 列表项
     * @param radius 圆角
     */
    private fun loadThumbnail(context: Context, imageView: FileThumbView, fileIconType: Int, item: FileItem2, radius: Int) {
        // Resetting to 0 clears padding left over when this holder last showed a type 4 or 16
        // item.
        var padding = 0
        //类型4和16(视频)加内边距，并用Glide加载占位图标
        if (fileIconType == 4 || fileIconType == 16) {
            padding = MyApplication.getContext().resources.getDimension(DimenRes.file_list_image_padding).toInt()
        }
        imageView.setPadding(padding, padding, padding, padding)
        if (fileIconType == 4 || fileIconType == 16) {
            // The stroke style is set on both branches for the same recycling reason.
            imageView.setStrokeStyle(6)
            val iconId = FileIconUtils.getIconResId(fileIconType)
            // Glide takes the item itself as its model, sized iconSize square, and shows the
            // type's icon until the load finishes.
            Glide.with(context).asDrawable().load(item).override(iconSize, iconSize).placeholder(iconId).into(imageView)
        } else {
            imageView.setStrokeStyle(0)
            val fileImageLoader = FileImageLoader.instance
            fileImageLoader.displayThumbnail(item, imageView, 0, radius, 0, false, true, isDriveThumb = true)
        }
    }

    /**
     * 更新文件名.
     * @param titleSnippet  TextViewSnippet
     * @param fileName  String
     */
    private fun showTitle(titleSnippet: TextViewSnippet, fileName: String) {
        titleSnippet.text = fileName
        // The width is applied on every bind, since recycled holders share this view.
        titleSnippet.setMaxWidth(maxTitleWidth)
        FileManagerLog.debugWithTag(TAG, "showTitle $fileName")
        // Runs only after both the text and the width are set, so the display uses the new values.
        titleSnippet.refreshDisplay()
    }

    /**
     * 显示视频的type
     * @param typeTv TextView
     * @param downloadItem DownloadItem
     */
    private fun showType(typeTv: TextView, downloadItem: DownloadItem) {
        // Only type 16 shows the extension tag; every other type hides it with GONE, so a recycled
        // row keeps no stale tag.
        if (16 == downloadItem.fileType) {
            typeTv.let {
                it.visibility = View.VISIBLE
                it.text = FileNameUtils.getFileExtension(downloadItem.displayName)
            }

        } else {
            typeTv.let { it.visibility = View.GONE }
        }
    }

    /**
     * 获取分隔线偏移量.
     * @return The divider inset.
     */

    fun getDividerInset(): Int {
        // The inset is in pixels and is read from resources on every call.
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp)
    }


    companion object {
        private const val TAG = "MultiDownloadFileVH"
        fun getLayoutId(): Int {
            return R.layout.layout_download_file_item
        }
    }

    init {
        mSmallPadding = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_4dp)
    }
}
