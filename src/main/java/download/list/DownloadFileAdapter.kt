/*
 * Feeds a RecyclerView with one header row followed by one row per download item, so each adapter
 * position is one ahead of its index in items. Position 0 gets view type 0 and a
 * TotalTitleViewHolder showing the item count and the totalSize text passed in. Every later
 * position gets view type 1 and a DownloadFileViewHolder bound to items[position - 1]. getItemId
 * also serves as the selection key handed to each file row.
 */
package download.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import download.item.DownloadItem

/**
 *文件列表的adapter
 *
 */
class DownloadFileAdapter(private val context: Context, private val items: List<DownloadItem>, private val totalSize: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // The extra one is the header row, so an empty list still shows one row.
        return items.size + 1
    }

    /**
     * Out-of-range positions get -1 and the header gets 0. Items get their unique key's String
     * hash widened to Long, so two keys with the same hash share an id.
     */
    override fun getItemId(position: Int): Long {
        if (position < 0 || position >= itemCount) {
            FileManagerLog.errorWithTag(TAG, "getItemId position is error, return")
            return -1L
        }
        if (position == 0) {
            return 0L
        }
        // For example, position 3 reads items[2].
        return items[position - 1].getUniqueKey().hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // 0 为总数标题，1 为文件项
        return if (position == 0) {
            0
        } else {
            1
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseSelectionViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(TotalTitleViewHolder.getLayoutId(), viewGroup, false)
                holder = TotalTitleViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(DownloadFileViewHolder.getLayoutId(), viewGroup, false)
                holder = DownloadFileViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding stops with only a log when the hosting activity is gone, so the recycled holder
        // keeps whatever it showed before.
        if (AndroidCompatUtils.isActivityDestroyed(context)) {
            FileManagerLog.errorWithTag(TAG, "onBindVH: activity is destroy")
            return
        }
        if (position < 0 || position >= itemCount) {
            FileManagerLog.errorWithTag(TAG, "position is error, return")
            return
        }
        if (holder is DownloadFileViewHolder) {
            holder.run {
                // The id came from an Int hash, so toInt gives that hash back as the selection
                // key; itemCount lets the row tell whether it is the last one.
                bind(
                    context, getItemId(position).toInt(), position, items[position - 1], itemCount
                )
            }

        } else if (holder is TotalTitleViewHolder) {
            holder.run {
                // The count is items.size, which leaves out the header row itself.
                bind(context, items.size, totalSize)
            }
        }
    }

    companion object {
        const val TAG = "DownloadFileAdapter"
    }
}
