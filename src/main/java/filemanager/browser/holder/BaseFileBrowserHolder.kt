/*
 * Provides the shared binding for file-browser rows: bindItem wires touch, click and long-click
 * handlers and then hands the content off to the subclass through bindContent. Clicks go to the
 * shared itemListener along with the most recent ACTION_DOWN event, which the touch listener
 * records. bindDetail fills the detail text from sizeCache when it can. Otherwise it computes the
 * size text on the thread manager, posts the result back to the TextView, and stores it in the
 * cache there.
 */
package filemanager.browser.holder

import app.filelist.FileItem
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import app.threads.NamedRunnable
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.StorageUtils

/**
 * 文件浏览器列表项的基类 Holder
 * 封装了文件浏览器场景的通用绑定逻辑与事件转发
 */
abstract class BaseFileBrowserHolder(convertView: View) : BaseSelectionViewHolder(convertView) {

    /**
     * Receives every click and long click from the row, and from actionView when it is wired,
     * always with the FileItem that was bound.
     */
    interface ItemActionListener {
        fun onItemClick(view: View, fileItem: FileItem?, event: MotionEvent?)
        fun onItemLongClick(view: View?, fileItem: FileItem?)
    }

    var itemListener: ItemActionListener? = null
    var position3: Int = 0

    /** Grid column of the row, set by the adapter when it binds the row. */
    var columnIndex: Int = 0
    /**
     * Copy of the last ACTION_DOWN seen on the row; it stays in place across rebinds until the
     * next press replaces it.
     */
    private var lastTouchEvent: MotionEvent? = null

    private val touchListener = View.OnTouchListener { v, event ->
        rememberTouchEvent(v, event)
    }

    /**
     * 标记当前项是否可点击
     */
    protected open fun isItemEnabled(): Boolean = true

    /**
     * 提供额外的操作控件，以复用点击/长按逻辑
     */
    protected abstract val actionView: View?

    fun bindItem(
        context: Context,
        selectionKey: Int?,
        fileItem: FileItem,
        enableDetailUpdate: Boolean,
        selectionArray: MutableList<Int>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter,
        logTag: Int
    ) {
        // Passes the adapter's total item count, not this row's adapter position.
        setItemPosition(adapter.itemCount)
        setSelectionKey(selectionKey)
        // The touch listener is set before the click listeners so the ACTION_DOWN is recorded
        // ahead of the click that follows it.
        itemView.setOnTouchListener(touchListener)
        itemView.setOnClickListener { v: android.view.View? ->
            onItemClick(fileItem, v)
        }
        itemView.setOnLongClickListener { v ->
            onItemLongClick(fileItem, v)
        }
        // actionView gets handlers only when the row itself is disabled; its handlers skip the
        // isItemEnabled check, so the action control can still report clicks for a disabled row.
        if (!isItemEnabled()) {
            actionView?.setOnClickListener { v: android.view.View? ->
                onActionClick(fileItem, v)
            }
            actionView?.setOnLongClickListener { v ->
                onActionLongClick(fileItem, v)
            }
        }
        // Subclass binding runs last, after the listeners are in place, so it can replace any of
        // them.
        bindContent(
            context,
            selectionKey,
            fileItem,
            enableDetailUpdate,
            selectionArray,
            sizeCache,
            threadManager,
            adapter,
            logTag
        )
    }

    private fun onItemClick(fileItem: FileItem, view: View?) {
        if (isItemEnabled()) {
            // The recorded down event is passed so the listener knows where the press started; it
            // is null if the row has never been touched.
            itemListener?.onItemClick(view!!, fileItem, lastTouchEvent)
        }
    }

    private fun onItemLongClick(fileItem: FileItem, view: View?): Boolean {
        if (isItemEnabled()) {
            itemListener?.onItemLongClick(view, fileItem)
        }
        // Always consumes the long click, even when the row is disabled or no listener is set, so
        // a plain click never fires after a long press.
        return true
    }

    private fun onActionClick(fileItem: FileItem, view: View?) {
        // Reports the whole row view, not the action control, so the listener treats both the same
        // way.
        itemListener?.onItemClick(itemView, fileItem, lastTouchEvent)
    }

    private fun onActionLongClick(fileItem: FileItem, view: View?): Boolean {
        itemListener?.onItemLongClick(itemView, fileItem)
        return true
    }

    fun rememberTouchEvent(v: View?, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchEvent = MotionEvent.obtain(event)
        }
        // Returning false leaves the event unconsumed, so the normal click and long-click handling
        // still runs.
        return false
    }

    /**
     * 填充详情文本，缓存未命中时异步计算并写入 sizeCache
     */
    fun bindDetail(
        context: Context,
        fileItem2: FileItem2,
        detail: TextView,
        path: String,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        showModifiedDate: Boolean,
        itemDescriptionUpdater: (String) -> Unit
    ) {
        val modifiedTime = fileItem2.modifiedTime
        // The cache key combines path, fileKey, modified time and the hidden-files flag, so
        // editing the file or toggling hidden files causes a cache miss and a fresh computation.
        val key =
            path + fileItem2.fileKey + modifiedTime + FileDisplayHelper.isHiddenFilesShown()

        val cachedSize = sizeCache[key]
        // An empty cached string counts as a miss and triggers recomputation.
        if (cachedSize != null && !cachedSize.isEmpty()) {
            if (showModifiedDate) {
                val detailText: CharSequence =
                    CommonUtils.formatSizeAndLabel(
                        context, cachedSize,
                        CommonUtils.formatDateTimeFull(context, modifiedTime)
                    )
                detail.text = detailText
                itemDescriptionUpdater.invoke(detailText.toString())
            } else {
                detail.text = cachedSize
            }
            return
        }

        // Clears the old text right away so a recycled row does not show the previous file's size
        // while the new one loads.
        detail.text = ""
        threadManager.submitDefault(
            NamedRunnable(
                Runnable {
                    prepareDetail(
                        fileItem2,
                        detail,
                        path,
                        sizeCache,
                        showModifiedDate,
                        context,
                        itemDescriptionUpdater
                    )
                },
                TAG
            )
        )
    }

    /**
     * Runs on the thread manager; only getSizeText runs here, and every view and cache update is
     * posted back to the TextView.
     */
    private fun prepareDetail(
        fileItem2: FileItem2,
        detail: TextView,
        path: String,
        sizeCache: HashMap<String, String>,
        showModifiedDate: Boolean,
        context: Context,
        itemDescriptionUpdater: (String) -> Unit
    ) {
        val formatStorageDetail: String = StorageUtils.getSizeText(fileItem2)
        detail.post {
            applyDetail(
                detail,
                fileItem2,
                path,
                sizeCache,
                formatStorageDetail,
                showModifiedDate,
                context,
                itemDescriptionUpdater
            )
        }
    }

    /**
     * Runs on the TextView's thread through post, so reads and writes of sizeCache happen on the
     * UI thread.
     */
    private fun applyDetail(
        detail: TextView,
        fileItem2: FileItem2,
        path: String,
        sizeCache: HashMap<String, String>,
        formatStorageDetail: String,
        showModifiedDate: Boolean,
        context: Context,
        itemDescriptionUpdater: (String) -> Unit
    ) {
        // Applies the result only if the TextView's tag is still this path string; if the view was
        // rebound to another file in the meantime, the stale result is dropped and not cached.
        if (detail.getTag() is String && path == detail.getTag()) {
            val modifiedTime = fileItem2.modifiedTime
            val key =
                path + fileItem2.fileKey + modifiedTime + FileDisplayHelper.isHiddenFilesShown()

            // The key is rebuilt the same way as in bindDetail, so the next bind of this file hits
            // the cache.
            sizeCache[key] = formatStorageDetail
            if (showModifiedDate) {
                val text = CommonUtils.formatSizeAndLabel(
                    context,
                    formatStorageDetail,
                    CommonUtils.formatDateTimeFull(context, modifiedTime)
                )
                detail.text = text
                itemDescriptionUpdater.invoke(text.toString())
            } else {
                detail.text = formatStorageDetail
            }
        }
    }

    protected abstract fun bindContent(
        context: Context,
        selectionKey: Int?,
        fileItem: FileItem,
        enableDetailUpdate: Boolean,
        selectionArray: MutableList<Int>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter,
        logTag: Int
    )

    companion object {
        private const val TAG: String = "BaseFileBrowserVH"
    }
}
