/*
 * Builds the large-list file row on top of FileBrowserLargeListVH and sends its clicks to an
 * ItemActionListener. bindData lets the base class bind first, then sets this holder's own click
 * and long-click handlers. The Factory inflates the shared layout and builds the holder.
 */
package filemanager.browser.holder

import app.filelist.FileItem
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.filelist.FileItem2
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import filemanager.browser.holder.BaseFileBrowserHolder.ItemActionListener

class LargeListItemViewHolder(
    parent: View,
    viewType: Int,
    enableDetailUpdate: Boolean,
    private var itemListener: ItemActionListener?,
) : FileBrowserLargeListVH(parent, viewType, enableDetailUpdate) {

    /**
     * Forwards only when the bound item is a FileItem; other FileItem2 kinds are ignored. No touch
     * event is passed.
     */
    private fun onFileClick(fileItem2: FileItem2, view: View?) {
        if (fileItem2 is FileItem) {
            itemListener?.onItemClick(view!!, fileItem2, null)
        }
    }

    private fun onFileLongClick(fileItem2: FileItem2, view: View?): Boolean {
        if (fileItem2 is FileItem) {
            itemListener?.onItemLongClick(view, fileItem2)
        }
        // The long click is consumed whether or not it was forwarded.
        return true
    }

    override fun bindData(
        context: Context, selectionKey: Int?,
        fileItem2: FileItem2, enableDetailUpdate: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter,
    ) {
        super.bindData(
            context,
            selectionKey,
            fileItem2,
            enableDetailUpdate,
            selectionArray,
            sizeCache,
            threadManager,
            adapter
        )

        // Set after super.bindData, so these handlers are the ones in effect, whatever the base
        // binding installed.
        itemView.setOnClickListener { v: android.view.View? ->
            onFileClick(
                fileItem2,
                v
            )
        }
        itemView.setOnLongClickListener { v ->
            onFileLongClick(
                fileItem2,
                v
            )
        }
    }

    companion object Factory {
        fun create(
            parent: ViewGroup,
            viewType: Int = 0,
            enableDetailUpdate: Boolean = false,
            listener: ItemActionListener? = null,
        ): LargeListItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            return LargeListItemViewHolder(view, viewType, enableDetailUpdate, listener)
        }
    }
}
