/*
 * Binds the rows of a directory-selection list, either as path rows or as shortcut-folder rows
 * depending on the view type fixed at construction. For path rows, onBindViewHolder hands off to
 * bindFileItem, which sets title, thumbnail, enablement and divider. bindSizeText then fills the
 * detail line from sizeCache, or on a miss submits a SizeTask to threadManager. The task computes
 * an item count or size on a worker thread and posts the result through handler, where it is
 * applied and cached only if the detail view's tag still equals the task's path. Observing the
 * lifecycle lets onDestroy clear the cache and pending posts.
 */
package com.oplus.selectdir

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import app.threads.NamedRunnable
import app.compat.FeatureCompat
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import cloudconfig.CloudConfigApi
import selectdir.holder.ShortcutFolderViewHolder
import java.lang.ref.WeakReference
import java.util.Locale

class SelectDirPathAdapter(
    content: Context,
    lifecycle: Lifecycle,
    private val viewType: Int,
    private val callback: SelectDirViewModel
) : FileListAdapter(content), LifecycleObserver {

    companion object {
        private const val TAG = "SelectDirPathAdapter"
    }

    private var itemClickListener: ItemClickListener? = null
    /**
     * Maps path + dateModified + hidden-files flag to the formatted size or item-count text, so a
     * changed modification time or hidden-files setting misses and triggers a recount; entries are
     * written only inside the handler post in updateSizeText.
     */
    private val sizeCache: HashMap<String, String> = hashMapOf()
    /**
     * Executor for SizeTask, built from the same lifecycle the adapter observes.
     */
    private val threadManager = ThreadManager(lifecycle)
    /**
     * Corner radius in pixels, shared by the thumbnail border and the thumbnail loader so both use
     * the same rounding.
     */
    private val thumbRadius = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    init {
        // Registers so onDestroy runs on ON_DESTROY of the owner.
        lifecycle.addObserver(this)
    }

    fun onSelectionModeChanged(enabled: Boolean) {
        setChoiceModeWithNotify(enabled)
    }

    /**
     * Every position reports the constructor's viewType, so onCreateViewHolder builds only
     * shortcut-folder rows (77) or only path rows for one adapter instance.
     */
    override fun getItemViewType(position: Int): Int = viewType

    /**
     * Ids are positions, so an item's id changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemKey(item: Any, position: Int): Int? = computeItemHash(item as FileItem2, position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding after the host context is destroyed is skipped, leaving whatever the recycled
        // holder last showed.
        if (AndroidCompatUtils.isContextDestroyed(getContext())) {
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: Activity is Destroyed!")
            return
        }
        // The cast throws if the list holds anything other than FileItem2.
        val data = getFiles()[position] as FileItem2
        when (holder) {
            is PathViewHolder -> {
                bindFileItem(data, holder, position)
            }
            is ShortcutFolderViewHolder -> {
                val fileItem = data
                val directoryName = getKeyFor(position)
                holder.bindData(
                    fileItem,
                    directoryName,
                    getFiles().size,
                    position,
                    isChoiceMode(),
                    callback
                )
                // Check state comes from the adapter's selection for this position; holders
                // without a checkbox skip it.
                holder.getCheckBox()?.let { updateCheckState(it, position) }
            }
            else -> {}
        }
    }

    /**
     * Returns early on null data or null path; in that case only the first alpha pass and the
     * title visibility have been applied, and other views keep content from the holder's previous
     * item.
     */
    fun bindFileItem(data: FileItem2?, holder: PathViewHolder, position: Int) {
        if (data == null) {
            FileManagerLog.debugWithTag(TAG, "doData() file null")
            return
        }
        // First alpha pass from the display name. It is overwritten below for title, detail and
        // thumbnail by the enabled/disabled pass, so it is the only pass that sets
        // anotherNameView's alpha.
        val alpha = FileDisplayHelper.getAlphaForName(data.displayName, isChoiceMode())
        holder.getTitleView()?.alpha = alpha
        holder.getDetailView()?.alpha = alpha
        holder.getThumbView()?.alpha = alpha
        holder.getAnotherNameView()?.alpha = alpha
        holder.getTitleView()?.visibility = View.VISIBLE
        val path = data.path
        if (path == null) {
            FileManagerLog.debugWithTag(TAG, "doData() path null")
            return
        }
        val displayFileType = data.localType
        // Directories narrow the title to getDirTitleMaxWidth when that is positive, otherwise the
        // default width holds. Example: a 1080 px screen and a 300 px size column give 780.
        var titleMaxWidth = getDefaultTitleMaxWidth()
        // type 2 is a directory, marked with mark_dir
        if (displayFileType == 2) {
            if (getDirTitleMaxWidth() > 0) {
                titleMaxWidth = getDirTitleMaxWidth()
            }

            // The path is stored as the tag on several views; the detail view's tag is what
            // SizeTask compares against to reject results for a row that was rebound.
            holder.getAnotherNameView()?.tag = path
            holder.getAnotherNameView()?.visibility = View.VISIBLE
            if (!FeatureCompat.isLargeScreenOs()){
                Injector.injectFactory<CloudConfigApi>()
            }
            holder.getJumpMarkView()?.visibility = View.VISIBLE
            // The mark_dir tag records on the jump mark whether this row is a directory.
            holder.getJumpMarkView()?.setTag(ViewIdResIds.mark_dir, true)
        } else {
            holder.getAnotherNameView()?.visibility = View.GONE
            holder.getJumpMarkView()?.visibility = View.INVISIBLE
            holder.getJumpMarkView()?.setTag(ViewIdResIds.mark_dir, false)
        }

        holder.getTitleView()?.text = data.displayName
        holder.getTitleView()?.maxWidth = titleMaxWidth
        holder.getTitleView()?.tag = path
        holder.getDetailView()?.tag = path
        // localType 4 and 16 get stroke style 3 and a divider-height border; all other types get
        // style 0 and a zero border height.
        holder.getThumbView()?.let { thumbView ->
            if ((data.localType == 4 || data.localType == 16)
            ) {
                thumbView.setStrokeStyle(3)
            } else {
                thumbView.setStrokeStyle(0)
            }
            val dividerHeight =
                if (data.localType == 4 || data.localType == 16) {
                    ViewUtils.getDividerBackgroundHeight()
                } else {
                    0f
                }
            thumbView.setBorderStyle(
                dividerHeight, thumbRadius.toFloat()
            )
            FileImageLoader.instance.clearImage(getContext(), thumbView)
            FileImageLoader.instance.displayThumbnail(
                data,
                thumbView,
                0,
                thumbRadius
            )
            // The detail line is made visible only when the holder has a thumb view.
            holder.getDetailView()?.visibility = View.VISIBLE
        }
        bindSizeText(data, holder, path)

        // Non-directories are disabled and take the alpha computed for the fixed name ".test"
        // instead of their own; directories are set enabled explicitly because a recycled holder
        // may still carry false.
        if (displayFileType != 2) {
            holder.itemView.isEnabled = false
            holder.getTitleView()?.alpha =
                FileDisplayHelper.getAlphaForName(".test", isChoiceMode())
            holder.getDetailView()?.alpha =
                FileDisplayHelper.getAlphaForName(".test", isChoiceMode())
            holder.getThumbView()?.alpha =
                FileDisplayHelper.getAlphaForName(".test", isChoiceMode())
        } else {
            val alpha = FileDisplayHelper.getAlphaForName(data.displayName, isChoiceMode())
            holder.itemView.isEnabled = true
            holder.getTitleView()?.alpha = alpha
            holder.getDetailView()?.alpha = alpha
            holder.getThumbView()?.alpha = alpha
        }
        // Every row but the last shows a divider; INVISIBLE keeps the last row's layout height
        // equal to the others.
        if (position < getFiles().size - 1) {
            holder.getDividerView()?.visibility = View.VISIBLE
        } else {
            holder.getDividerView()?.visibility = View.INVISIBLE
        }
    }

    /**
     * The key is the hash of the lowercased path, so "/a/B" and "/a/b" give the same key; a null
     * or empty path falls back to the position.
     */
    fun computeItemHash(item: FileItem2, position: Int): Int? {
        val key = item.path
        return if (key.isNullOrEmpty()) {
            position
        } else {
            key.lowercase(Locale.getDefault()).hashCode()
        }
    }

    fun setOnItemClickListener(onItemClickListener: ItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        sizeCache.clear()
        // Drops everything queued on handler, including SizeTask results not yet applied.
        handler?.removeCallbacksAndMessages(null)
    }

    /** Screen width minus the folder size column, as ShortcutFolderViewHolder.maxWidth; 0 off an Activity. */
    private fun getDirTitleMaxWidth(): Int {
        val activity = getContext() as? android.app.Activity ?: return 0
        return ViewUtils.getScreenSize(activity).x -
            activity.resources.getDimensionPixelOffset(DimenRes.file_list_adapter_folder_max_size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 77 selects the shortcut-folder layout; any other value inflates the path row.
        return if (viewType == 77) {
            val view = LayoutInflater.from(parent.context)
                .inflate(ShortcutFolderViewHolder.layoutResId, parent, false)
            ShortcutFolderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.selectdir_path_recycler_item, parent, false)
            PathViewHolder(view)
        }
    }

    fun bindSizeText(data: FileItem2, viewHolder: PathViewHolder, path: String) {
        val modifiedTime = data.dateModified
        // The cache key concatenates path, modification time and the hidden-files flag; for
        // example path "/x", time 1000 and flag true give "/x1000true".
        val sizeText = sizeCache[path + modifiedTime + FileDisplayHelper.isHiddenFilesShown()]
        if (sizeText.isNullOrEmpty()) {
            // The text is cleared before the async load so a recycled row does not show the
            // previous item's size while the count runs.
            viewHolder.getDetailView()?.text = ""
            loadFolderSize(viewHolder.getDetailView(), path, data)
        } else {
            val formatDate = CommonUtils.formatDateTimeShort(getContext(), modifiedTime)
            viewHolder.getDetailView()?.text =
                CommonUtils.formatSizeAndLabel(getContext(), sizeText, formatDate)
        }
    }

    private fun loadFolderSize(view: TextView?, path: String, data: FileItem2) {
        // The TextView is held weakly so a pending task does not keep a recycled or detached view
        // reachable.
        threadManager.submitDefault(
            SizeTask(
                WeakReference(view),
                sizeCache,
                data,
                handler,
                path
            )
        )
    }

    /**
     * The runnable body is computeDetailText; its inputs are captured by the lambda rather than
     * stored as fields.
     */
    class SizeTask(
        weakTextView: WeakReference<TextView?>,
        sizeCache: HashMap<String, String>,
        data: FileItem2,
        handler: Handler,
        path: String
    ) : NamedRunnable({ computeDetailText(data, handler, weakTextView, path, sizeCache) }, TAG) {
        companion object {
            private fun computeDetailText(
                data: FileItem2,
                handler: Handler,
                weakTextView: WeakReference<TextView?>,
                path: String,
                sizeCache: HashMap<String, String>
            ) {
                // Directories get a pluralised item count, excluding hidden files when they are
                // not shown; other items get a size text from StorageUtils. This runs on the
                // worker thread.
                val formatSizeAndLabel: String = if (data.isDirectory) {
                    val itemNum = JavaFileHelper.countFiles(
                        data,
                        !FileDisplayHelper.isHiddenFilesShown()
                    )
                    MyApplication.getContext().resources.getQuantityString(
                        StringResIds.text_x_items, itemNum, itemNum
                    )
                } else {
                    StorageUtils.getSizeText(data)
                }
                // The view update is posted to handler so it runs on that handler's thread rather
                // than the worker's.
                handler.post { updateSizeText(weakTextView, data, path, sizeCache, formatSizeAndLabel) }
            }

            private fun updateSizeText(
                weakTextView: WeakReference<TextView?>,
                data: FileItem2,
                path: String,
                sizeCache: HashMap<String, String>,
                formatSizeAndLabel: String
            ) {
                val textView = weakTextView.get()
                if (textView != null) {
                    val tag = textView.tag
                    val tagPath = if (tag is String) tag else null
                    val modifiedTime = data.dateModified
                    // Applies only while the view still carries this path as its tag; if the
                    // holder was rebound meanwhile, the result is discarded and not cached either.
                    if (path == tagPath) {
                        val formatDate =
                            CommonUtils.formatDateTimeShort(
                                textView.context,
                                modifiedTime
                            )
                        sizeCache[path + modifiedTime + FileDisplayHelper.isHiddenFilesShown()] =
                            formatSizeAndLabel
                        textView.text = CommonUtils.formatSizeAndLabel(textView.context, formatSizeAndLabel, formatDate)
                    }
                }
            }
        }
    }

    /**
     * Each lookup yields null when the layout lacks that id, which is why the adapter reaches
     * these views through safe calls.
     */
    class PathViewHolder(convertView: View) :
        BaseSelectionViewHolder(convertView) {
        private val thumbView: FileThumbView? = convertView.findViewById(ViewIds.file_list_item_icon)
        private val jumpMarkView: ImageView? = convertView.findViewById(ViewIds.jump_mark)
        private val titleView: TextViewSnippet? = convertView.findViewById(ViewIds.file_list_item_title)
        private val detailView: TextView? = convertView.findViewById(ViewIds.mark_file_list_item_detail)
        private val anotherNameView: TextViewSnippet? = convertView.findViewById(ViewIds.another_name_view)
        private val dividerView: View? = convertView.findViewById(ViewIds.divider_line)

        /**
         * The cast to non-null View throws when the title view is absent.
         */
        val clickableView: View
            get() = titleView as View

        override fun getItemPadding(): Int {
            return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp)
        }

        val isDraggable: Boolean
            get() = true

        fun getThumbView() = thumbView

        fun getJumpMarkView() = jumpMarkView

        override fun getTitleView(): TextViewSnippet? = titleView

        fun getDetailView() = detailView

        fun getAnotherNameView() = anotherNameView

        fun getDividerView() = dividerView
    }
}
