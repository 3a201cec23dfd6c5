/*
 * Binds a mixed list of global-search results to a RecyclerView and picks a view holder for each
 * item by its class, moving some types to large-list holders in landscape. getItemViewType maps
 * each item to a type number, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder sends each type to its binder, mostly the holder classes' own bind methods.
 * Plain file rows are filled by bindItem: title and content highlighting, icons, check box, and a
 * detail line whose size or item-count text comes from sizeCache or is computed by
 * SizeCalculateTask on a worker and posted back to the main thread. setData replaces the list and
 * selection and refreshes the connected device name. The adapter observes the lifecycle and clears
 * its cache and pending main-thread posts on destroy.
 */
package com.oplus.filemanager.category.globalsearch.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.coui.appcompat.checkbox.COUICheckBox
import com.coui.appcompat.textview.COUITextView
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.CategoryTitleVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.DriveFileSearchItemVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.DriveFileSearchLargeVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.GlobalSearchDetailVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.GlobalSearchMoreVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.RemoteFileLargeListVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.RemoteFileVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.ThirdAppCardVH
import com.oplus.filemanager.category.globalsearch.adapter.vh.ThirdAppFileVH
import com.oplus.filemanager.category.globalsearch.bean.FileItem
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import app.filelist.FileItem2
import app.filelist.BaseSelectionViewHolder
import app.filelist.ItemCheckState
import app.filelist.HighLightFileItem
import app.filelist.RemoteFileBean
import app.threads.NamedRunnable
import detail.DetailShowHelper
import detail.DrawableCache
import detail.SearchUtil
import globalsearch.IdRes
import globalsearch.LayoutRes
import remotedevice.DeviceManager
import com.coui.appcompat.cardlist.COUICardListHelper
import entity.FileEntity
import drive.DriveDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

/**
 * Registers itself as an observer of the given lifecycle in init, so onDestroy runs with the host.
 * searchMode is read only in onCreateViewHolder, where the value 1001 creates default rows whose
 * select hotspot is switched off.
 */
class GlobalSearchAdapter(
    content: Context,
    lifecycle: Lifecycle,
    private val searchMode: Int
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    /**
     * Set through setKeyword. Null or empty shows titles without highlighting, and the large-list
     * holders receive "" in its place.
     */
    private var keyword: String? = null

    /**
     * Passed to DeepSearchTipsVH.bindTips as the handler for the clickable part of the tips text.
     */
    private var clickListener: View.OnClickListener? = null

    /**
     * Maps a key built from path, size, modified time and the hidden-files flag to size or
     * item-count text. applySize writes it from a main-thread post and bindFileSize reads it while
     * binding. The large-list holders receive the same map.
     */
    private val sizeCache = HashMap<String, String>()
    /**
     * Main-looper handler that SizeCalculateTask uses to post its results. onDestroy removes
     * everything still queued on it, so no late result touches a view.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Corner radius in pixels for thumbnails drawn by displayThumbnail in bindItem.
     */
    private val cornerRadius =
        MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
    /**
     * Name of the connected device, refreshed in each setData call and set to "" when there is
     * none. The remote-file holders receive it.
     */
    private var deviceName: String = ""

    private val showSizeFlag = lazy { CommonUtils.isRtl() }

    /**
     * Nullable, and only the value true counts: while in select mode it switches every row to the
     * select-mode alpha instead of the per-name alpha.
     */
    var allSelected: Boolean? = false

    /**
     * Bound to the adapter's lifecycle. It runs the size tasks and is handed to the large-list
     * holders for their own background work.
     */
    private var threadManager: ThreadManager = ThreadManager(lifecycle)

    /**
     * Top margin given to the icon when it is aligned to the title row for a content line while
     * the title is a single line (see adjustIconConstraint).
     */
    private var iconMargin: Int =
        content.resources.getDimensionPixelOffset(DimenRes.dimen_4dp)

    init {
        lifecycle.addObserver(this)
    }

    companion object

    /**
     * A named Runnable whose work sits in companion functions, so the task holds only its
     * constructor arguments. The TextView is held weakly, so the task can finish after the view is
     * gone, and applySize then does nothing.
     */
    class SizeCalculateTask(
        weakTextView: WeakReference<TextView?>,
        sizeCache: HashMap<String, String>,
        file: FileItem2,
        uiHandler: Handler,
        path: String
    ) : NamedRunnable({
        computeSize(file, uiHandler, weakTextView, path, sizeCache)
    }, "GlobalSearchAdapter") {
        companion object {
            /**
             * Runs on the worker. A directory yields a quantity string of its child count, with
             * hidden entries skipped when hidden files are not shown; a file yields its size text.
             * The result is always handed to the main thread through uiHandler.
             */
            private fun computeSize(
                file: FileItem2,
                uiHandler: Handler,
                weakTextView: WeakReference<TextView?>,
                path: String,
                sizeCache: HashMap<String, String>
            ) {
                var formatStorageDetail = ""
                // Example: a directory with 3 visible children gives the text_x_items plural for
                // 3, while the size of the directory entry itself is not used.
                if (file.isDir) {
                    val list = JavaFileHelper.listFileItems(
                        file,
                        !FileDisplayHelper.isHiddenFilesShown()
                    )
                    // A null listing leaves the text as "". applySize caches that empty string,
                    // but bindFileSize treats an empty hit as a miss, so such rows are computed
                    // again on the next bind.
                    list?.let {
                        val size = it.size
                        formatStorageDetail = MyApplication.getAppContext().resources.getQuantityString(
                            StringResIds.text_x_items,
                            size,
                            size
                        )
                    }
                } else {
                    formatStorageDetail = StorageUtils.getSizeText(file)
                }

                // The view and the cache are touched only from this main-thread post, never from
                // the worker.
                uiHandler.post {
                    applySize(
                        weakTextView,
                        file,
                        path,
                        sizeCache,
                        formatStorageDetail
                    )
                }
            }

            /**
             * Main-thread half of the task. It stores the result in the cache and shows it only
             * when the view still exists and still carries the path the task was started for.
             */
            private fun applySize(
                weakTextView: WeakReference<TextView?>,
                file: FileItem2,
                path: String,
                sizeCache: HashMap<String, String>,
                formatStorageDetail: String
            ) {
                val textView = weakTextView.get() ?: return
                // bindItem sets the detail view's tag to the row's path, so a recycled holder
                // carries a different tag.
                val tag = textView.tag as? String
                val lastModifyTime =
                    (file as? FileEntity)?.dateModified ?: file.lastModified
                // The view may have been recycled for another path meanwhile
                if (path != tag) return

                // A modified time of 0 shows no date instead of a formatted epoch.
                val modifyTime = if (lastModifyTime == 0L) {
                    ""
                } else {
                    CommonUtils.formatDateTimeShort(
                        textView.context,
                        lastModifyTime
                    )
                }
                // Must match the key built in bindFileSize exactly, or the cache never hits.
                // Example: path "/a/b", size 10, time 5 and hidden files shown give "/a/b105true".
                sizeCache[path + file.size + lastModifyTime + FileDisplayHelper.isHiddenFilesShown()] =
                    formatStorageDetail
                setSizeText(
                    textView,
                    file,
                    formatStorageDetail,
                    modifyTime
                )
            }

            /**
             * Same logic as setHighlightText. getNormalFileDetail receives the view itself, so
             * while the view has no width yet the text is built on the first global layout, and
             * the listener removes itself after that one call.
             */
            private fun setSizeText(textView: TextView, file: FileItem2, formatStorageDetail: String, modifyTime: String) {
                TextViewUtils.showNewFlagLabel(
                    file,
                    textView.context,
                    textView
                )
                if (textView.width == 0) {
                    textView.viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val fileDetail =
                                DetailShowHelper.getNormalFileDetail(textView, file, formatStorageDetail, modifyTime)
                            textView.text = fileDetail
                            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                } else {
                    textView.text = DetailShowHelper.getNormalFileDetail(textView, file, formatStorageDetail, modifyTime)
                }
            }
        }
    }

    /**
     * Default row holder for file results. Every view field is nullable because findViewById
     * returns null when the inflated layout lacks that id, and bindItem guards each use.
     */
    class FileItemVH(
        private val adapter: GlobalSearchAdapter,
        convertView: View,
        private val selectable: Boolean
    ) : BaseSelectionViewHolder(convertView) {
        val thumbView: FileThumbView? =
            convertView.findViewById(ViewIdResIds.file_list_item_icon)
        val markImage: ImageView? =
            convertView.findViewById(ViewIdResIds.jump_mark)
        val titleSnippet: TextViewSnippet? =
            convertView.findViewById(ViewIdResIds.file_list_item_title)
        val detailView: TextView? =
            convertView.findViewById(ViewIdResIds.mark_file_list_item_detail)
        val contentSnippet: TextViewSnippet? =
            convertView.findViewById(ViewIdResIds.file_list_item_content)
        val anotherNameSnippet: TextViewSnippet? =
            convertView.findViewById(ViewIdResIds.another_name_view)
        val itemLayout: ConstraintLayout? =
            convertView.findViewById(ViewIdResIds.item_layout)
        val apkIcon: ImageView? =
            convertView.findViewById(ViewIdResIds.apk_icon)

        init {
            // Registers the row's check box with the selection base class, which animateCheckBox
            // and the select mode then drive.
            setCheckBox(convertView.findViewById<COUICheckBox>(ViewIdResIds.listview_scrollchoice_checkbox))
        }
        override fun getItemPadding(): Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_24dp)

        /**
         * The divider after this row follows shouldShowDivider for the holder's current binding
         * position.
         */
        override fun isNotLastItem(): Boolean {
            return adapter.shouldShowDivider(bindingAdapterPosition)
        }

        /**
         * Returns the same answer for every touch point: the whole row counts as the select
         * hotspot unless the adapter was built with searchMode 1001.
         */
        override fun isInSelectHotspot(event: MotionEvent): Boolean {
            return selectable
        }

        override fun getTitleView(): View {
            return titleSnippet as View
        }
    }

    /**
     * Holder for label rows. setRange must be called on each bind, because isNotLastItem compares
     * the stored index with the stored total.
     */
    class LabelVH(convertView: View) : BaseSelectionViewHolder(convertView) {
        var labelIndex: Int = 0
        var count: Int = 0
        override fun getItemPadding(): Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_32dp)

        override fun isNotLastItem(): Boolean {
            // Example: total 3 and index 2 give false, so only the last label is treated as the
            // final item.
            return labelIndex < (count - 1)
        }

        val container: View = convertView.findViewById(IdRes.search_label_container)

        val labelName: TextViewSnippet = convertView.findViewById(IdRes.label_name)

        val countView: TextView = convertView.findViewById(IdRes.file_count)

        val pinIcon: ImageView = convertView.findViewById(IdRes.pin_iv)

        override fun getTitleView(): View {
            return labelName
        }

        fun setRange(total: Int, index: Int) {
            count = total
            labelIndex = index
        }
    }

    /**
     * Shows the package's application icon only when localType is 2 and the package name is not
     * empty. The loader receives a new FileItem2 that carries only that package name. Every other
     * case hides the icon.
     */
    private fun bindFileIcon(file: FileItem2, iconView: ImageView?) {
        val appPkgName = file.packageName
        if (file.localType == 2 && !TextUtils.isEmpty(appPkgName)) {
            if (iconView != null) {
                iconView.visibility = View.VISIBLE
                val fileItem = FileItem2()
                fileItem.packageName = file.packageName
                FileImageLoader.instance
                    .loadApplicationIcon(fileItem, iconView, { _ ->
                        FileManagerLog.debugWithTag("GlobalSearchAdapter", "showApkIconIfNeed")
                    }, false)
            }
            return
        }
        iconView?.visibility = View.GONE
    }

    /**
     * A non-empty cached text is drawn at once with the formatted date. Otherwise the detail text
     * is cleared and a size task is queued for this view and path.
     */
    private fun bindFileSize(file: FileItem2, holder: FileItemVH, path: String, position: Int) {
        val lastModifyTime =
            (file as? FileEntity)?.dateModified ?: file.lastModified
        val key = path + file.size + lastModifyTime + FileDisplayHelper.isHiddenFilesShown()
        val size = sizeCache[key]
        if (!size.isNullOrEmpty()) {
            val modifyTime = if (lastModifyTime == 0L) {
                ""
            } else {
                CommonUtils.formatDateTimeShort(
                    getContextRef(),
                    lastModifyTime
                )
            }
            holder.detailView?.let { setHighlightText(it, file, size, modifyTime) }
        } else {
            // Clearing first keeps a recycled holder from showing the previous file's size until
            // the task finishes.
            holder.detailView?.text = ""
            loadFileSizeAsync(holder.detailView, path, file)
        }
    }

    fun setKeyword(key: String) {
        this.keyword = key
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Rebuilds the icon's vertical constraints on a clone of the layout. 3 and 4 are the
     * ConstraintSet TOP and BOTTOM sides and 0 is the parent id. Old constraints are cleared first
     * because holders are reused.
     */
    private fun adjustIconConstraint(constraintLayout: ConstraintLayout, top: Boolean, showPath: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 3)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 4)
        // A multi-line title or a visible content line pins the icon top to the title row;
        // otherwise the icon is centred between the parent's top and bottom. Example: top=false
        // and showPath=true gives a margin of iconMargin, and top=true gives 0.
        if (top || showPath) {
            constraintSet.connect(ViewIdResIds.file_list_item_icon, 3, ViewIdResIds.rl_item_title, 3)
            val iconTopMargin = if (!top) iconMargin else 0
            constraintSet.setMargin(ViewIdResIds.file_list_item_icon, 3, iconTopMargin)
        } else {
            constraintSet.connect(ViewIdResIds.file_list_item_icon, 3, 0, 3)
            constraintSet.connect(ViewIdResIds.file_list_item_icon, 4, 0, 4)
        }
        constraintSet.applyTo(constraintLayout)
    }

    private fun loadFileSizeAsync(textView: TextView?, path: String, file: FileItem2) {
        // A null textView gives an empty weak reference, so the computed result is dropped in
        // applySize.
        threadManager.submitDefault(
            SizeCalculateTask(
                WeakReference(textView),
                sizeCache,
                file,
                uiHandler,
                path
            )
        )
    }

    /**
     * Every item must be a FileItem2, because the selection key is its hash code from SearchUtil.
     */
    override fun getItemKey(item: Any, position: Int): Int? {
        return SearchUtil.getItemHashCode(item as FileItem2, false)
    }

    override fun getOffsetScope(): Pair<Int, Int> {
        val valueSelector = 0
        val valueSelectResPos = 16
        return Pair(valueSelector, valueSelectResPos)
    }

    fun getLargeItemOffset(): Pair<Int?, Int?> {
        return Pair(0, 24)
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        markChoiceAnimator(selectMode)
    }

    /**
     * Uses the selection key as the stable id, or -1 when no key exists for the position.
     */
    override fun getItemId(position: Int): Long {
        val adapterPosition = getKeyFor(position)
        return adapterPosition?.toLong() ?: -1L
    }

    /**
     * The first matching class wins, so an object that matches several checks gets the earlier
     * type. Type 0 covers any other FileItem2.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        var type = when (item) {
            is LabelFileBean -> 1
            is FileItem -> 8
            is FolderItem -> 2
            is GroupFileBean -> 4
            is HighLightFileItem -> 5
            is SearchCardItem -> 6
            is RemoteFileBean -> 7
            else -> 0
        }
        // Orientation is read on every call, so a rotation changes the type on the next bind.
        // Landscape maps 0 to 9, 5 to 11 and 7 to 12.
        val isLandscape = WindowUtils.isLandscape(getContextRef())
        // On large screens some item types use their large-list layouts
        if (type == 0 && isLandscape) {
            type = 9
        }
        if (type == 3 && isLandscape) {
            type = 10
        }
        if (type == 5 && isLandscape) {
            type = 11
        }
        return if (type == 7 && isLandscape) 12 else type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Skips binding once the context is destroyed, which leaves the holder as last bound.
        if (AndroidCompatUtils.isContextDestroyed(getContextRef())) {
            FileManagerLog.debugWithTag("GlobalSearchAdapter",
                "onBindViewHolder: Activity is Destroyed!"
            )
            return
        }

        val data = getItem(position)
        // The type is computed again here with the same rules onCreateViewHolder used. Several
        // branches check the holder's class with "is" and bind nothing when it does not match.
        when (getItemViewType(position)) {
            0 -> {
                with(holder as FileItemVH) {
                    setSelectionKey(getItemKey(data, position))
                    bindItem(data, this, position)
                }
            }

            1 -> {
                with(holder as LabelVH) {
                    setSelectionKey(getItemKey(data, position))
                    bindLabel(data as LabelFileBean, this, position)
                    // The click is consumed with no action; onIgnoreClick does nothing.
                    container.setOnClickListener {
                        onIgnoreClick(it)
                    }
                }
            }

            2 -> {
                with(holder as CategoryTitleVH) {
                    (data as FolderItem).let { item ->
                        bindCategory(item.category, isSelectMode())
                    }
                }
            }

            3 -> {
                // The item is first passed through DriveDataHelper.checkAndroidDataSupport, and
                // the drive holder binds the result it returns.
                val item = DriveDataHelper.checkAndroidDataSupport(data)
                if (holder is DriveFileSearchItemVH) {
                    with(holder) {
                        setSelectionKey(getItemKey(data, position))
                        bindData(
                            item,
                            keyword,
                            isSelectMode(),
                            this@GlobalSearchAdapter
                        )
                    }
                }
            }

            4 -> {
                with(holder as GlobalSearchMoreVH) {
                    (data as GroupFileBean).let { item ->
                        bindMoreButton(item.category, item.childCount, isSelectMode(), keyword ?: "")
                    }
                }
            }

            5 -> {
                val item = data as HighLightFileItem
                if (holder is ThirdAppFileVH) {
                    holder.setSelectionKey(getItemKey(data, position))
                    holder.bindData(item, keyword, isSelectMode(), this@GlobalSearchAdapter)
                }
            }

            6 -> {
                with(holder as ThirdAppCardVH) {
                    bindIgnoreClick(data as SearchCardItem, this@GlobalSearchAdapter, position)
                }
            }

            7 -> {
                val item = data as RemoteFileBean
                if (holder is RemoteFileVH) {
                    holder.setSelectionKey(getItemKey(data, position))
                    holder.bindData(item, deviceName, keyword, isSelectMode(), this@GlobalSearchAdapter)
                }
            }

            // FileItem results map to type 8, which shows the deep-search tips row with the
            // adapter's click listener.
            8 -> {
                (holder as DeepSearchTipsVH).bindTips(getContextRef(), clickListener)
            }

            // The four large-list branches set the keyword first and useDiskSize after binding,
            // from the same divider rule the small rows use.
            9 -> {
                if (holder is FileBrowserLargeListVH) {
                    holder.keyword = keyword ?: ""
                    holder.bindItemDetails(
                        getContextRef(),
                        getItemKey(data, position),
                        data,
                        isSelectMode(),
                        getSelection(),
                        sizeCache,
                        threadManager,
                        this
                    )
                    holder.useDiskSize = shouldShowDivider(position)
                }
            }

            10 -> {
                if (holder is DriveFileSearchLargeVH) {
                    holder.keyword = keyword ?: ""
                    holder.bindItemDetails(
                        getContextRef(),
                        getItemKey(data, position),
                        data,
                        isSelectMode(),
                        getSelection(),
                        sizeCache,
                        threadManager,
                        this
                    )
                    holder.useDiskSize = shouldShowDivider(position)
                }

            }

            11 -> {
                if (holder is GlobalSearchDetailVH) {
                    holder.keyword = keyword ?: ""
                    holder.bindItemDetails(
                        getContextRef(),
                        getItemKey(data, position),
                        data,
                        isSelectMode(),
                        getSelection(),
                        sizeCache,
                        threadManager,
                        this
                    )
                    holder.useDiskSize = shouldShowDivider(position)
                }
            }

            12 -> {
                if (holder is RemoteFileLargeListVH) {
                    holder.deviceName = deviceName
                    holder.keyword = keyword ?: ""
                    holder.bindItemDetails(
                        getContextRef(),
                        getItemKey(data, position),
                        data,
                        isSelectMode(),
                        getSelection(),
                        sizeCache,
                        threadManager,
                        this
                    )
                    holder.useDiskSize = shouldShowDivider(position)
                }
            }
        }

        holder.itemView.apply {
            // Rows that are part of a drag in progress are dimmed to 0.3 alpha. All other rows get
            // full alpha back, since holders are reused.
            if (DragUtils.getFileBeans()?.contains(data) == true && DragUtils.isDragStarted()) {
                alpha = 0.3f
            } else {
                alpha = 1f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSelectionViewHolder {
        FileManagerLog.info("GlobalSearchAdapter", "onCreateViewHolder viewType: $viewType")
        // Must create a holder for each type getItemViewType can return. Any type not listed,
        // including 0, gets the default file row.
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.search_file_label_item, parent, false)
                LabelVH(view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(CategoryTitleVH.categoryTitleLayoutId, parent, false)
                CategoryTitleVH(view)
            }

            3 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(DriveFileSearchItemVH.layoutId, parent, false)
                DriveFileSearchItemVH(this, view)
            }

            4 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(GlobalSearchMoreVH.getMoreLabelRes(), parent, false)
                GlobalSearchMoreVH(view)
            }

            5 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(ThirdAppFileVH.getLayoutId(), parent, false)
                ThirdAppFileVH(this, view)
            }

            6 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(ThirdAppCardVH.layoutId, parent, false)
                ThirdAppCardVH(view)
            }

            7 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(RemoteFileVH.getLayoutRes(), parent, false)
                RemoteFileVH(this, view)
            }

            8 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.search_deep_tips_item, parent, false)
                DeepSearchTipsVH(view)
            }

            9 -> FileBrowserLargeListVH.create(parent)

            10 -> DriveFileSearchLargeVH.create(parent)

            11 -> GlobalSearchDetailVH.create(parent)

            12 -> RemoteFileLargeListVH.create(parent)

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(LayoutResIds.file_browser_recycler_search_item_dfm, parent, false)
                // Rows are selectable by touch hotspot unless the search runs in mode 1001.
                FileItemVH(this, view, searchMode != 1001)
            }
        }
    }

    //lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clearing the cache and every queued main-thread post means a pending applySize never
        // runs after destroy. DrawableCache is cleared along with them.
        sizeCache.clear()
        uiHandler.removeCallbacksAndMessages(null)
        DrawableCache.clearCache()
    }

    private fun bindLabel(bean: LabelFileBean, holder: LabelVH, position: Int) {
        // The bean's own matched keyword is preferred, and the adapter keyword is used only when
        // it is null.
        holder.labelName.setTextWithKeyword(
            bean.label.name,
            bean.matchedKeyword ?: keyword
        )
        // The count shown is the size of the label's file list.
        holder.countView.text = "${bean.fileList.size}"
        holder.pinIcon.visibility = if (bean.isPinned) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.container.alpha =
            FileDisplayHelper.resolveAlpha(isSelectMode(), getAlphaMode())
        // The label's total and offset drive both the divider rule in LabelVH and the card-group
        // background chosen below.
        val labelPosition = getLabelPosition(position)
        holder.setRange(labelPosition.first, labelPosition.second)
        val cardPosition = COUICardListHelper.getPositionInGroup(labelPosition.first, labelPosition.second)
        COUICardListHelper.setItemCardBackground(holder.container, cardPosition)
    }

    /**
     * Assumes labels form one contiguous run. Returns the label count and the offset from the
     * first label. For data [folder, label, label, label] and position = 3, this gives first = 1
     * and the result (3, 2). With no labels, first stays 0.
     */
    fun getLabelPosition(position: Int): Pair<Int, Int> {
        //找出总数量和当前位置
        val count = getDataList().count { it is LabelFileBean }
        var first = 0
        for (j in 0 until getDataList().size) {
            val label = getDataList().get(j)
            if (label is LabelFileBean) {
                first = j
                break
            }
        }
        //first:label起始位置
        val result = Pair(count, position - first)
        FileManagerLog.debugWithTag("GlobalSearchAdapter", "getLabelPosition position:$position -> first:$first index:$result")
        return result
    }

    /**
     * False for the last row and for any row followed by a type-4 or type-2 row. Example: with 5
     * items, position 4 gives false, and position 2 gives false if position 3 is type 4.
     */
    fun shouldShowDivider(position: Int): Boolean {
        val itemCount = getItemCount()
        if (position >= itemCount - 1) return false
        val nextItemType = getItemViewType(position + 1)
        return nextItemType != 4 && nextItemType != 2
    }

    /**
     * Binds a default file row. Every view state is reset or set on each call because the holder
     * may still show a previous file.
     */
    private fun bindItem(file: FileItem2?, holder: FileItemVH, position: Int) {
        holder.setItemPosition(position)
        holder.markImage?.visibility = View.INVISIBLE
        // A null file returns after only the position and the mark image have been reset.
        if (file == null) return
        val isSelectMode = isSelectMode()
        // In select mode with allSelected true the select-mode alpha applies to all rows;
        // otherwise alpha follows the display name and the base alpha mode.
        val alpha =
            if (isSelectMode && (allSelected == true)) {
                FileDisplayHelper.resolveAlpha(true, getAlphaMode())
            } else {
                FileDisplayHelper.getAlphaForName(file.displayName, getAlphaMode())
            }
        holder.titleSnippet?.alpha = alpha
        holder.contentSnippet?.alpha = alpha
        holder.detailView?.alpha = alpha
        holder.getCheckBox()?.alpha = alpha
        holder.anotherNameSnippet?.alpha = alpha
        holder.thumbView?.alpha = alpha
        holder.titleSnippet?.visibility = View.VISIBLE
        // Rows without a path stop here, after alpha and title visibility.
        val path = file.path ?: return
        val localType = file.localType
        // localType 2 rows are treated as folders: they show the extra name line and set the
        // mark_dir tag to true.
        val isFolder = if (localType == 2) {
            holder.anotherNameSnippet?.let { snippet ->
                snippet.tag = path
                snippet.visibility = View.VISIBLE
                val packageName = file.packageName
                if (!packageName.isNullOrEmpty()) {
                    // Show the app label next to the package, looked up off the main thread
                    GlobalScope.launch(Dispatchers.IO) {
                        val labelMap = AndroidDataHelper.cachedAppLabels
                        val label = labelMap?.get(file.packageName) ?: ""
                        withContext(Dispatchers.Main) {
                            if (snippet.tag == path) {
                                // A label equal to the package name shows nothing; any other label
                                // is shown after four spaces. Example: package "a.b" with label
                                // "Notes" gives "    Notes".
                                snippet.text = if (label != file.packageName) "    $label" else ""
                            }
                        }
                    }
                } else {
                    snippet.text = ""
                }
            }
            holder.markImage?.setTag(ViewIdResIds.mark_dir, true)
            true
        } else {
            holder.anotherNameSnippet?.text = ""
            holder.anotherNameSnippet?.visibility = View.GONE
            holder.markImage?.visibility = View.INVISIBLE
            holder.markImage?.setTag(ViewIdResIds.mark_dir, false)
            false
        }
        bindFileIcon(file, holder.apkIcon)
        holder.titleSnippet?.tag = path
        holder.detailView?.tag = path

        // No keyword, or the "si" target language, shows the plain name. Otherwise the title is
        // highlighted, with the first title key used when highlight data carries a title.
        if (TextUtils.isEmpty(keyword)) {
            holder.titleSnippet?.text = file.displayName
        } else if (CommonUtils.isTargetLanguage("si")) {
            holder.titleSnippet?.text = file.displayName
        } else {
            val textContentInfo = file.highLight?.title
            val titleContent = textContentInfo?.content
            if (TextUtils.isEmpty(titleContent)) {
                holder.titleSnippet?.setDMPTitleList(null)
                holder.titleSnippet?.setTextWithKeyword(
                    file.displayName,
                    keyword,
                    hasAnotherName = !holder.anotherNameSnippet?.text.isNullOrEmpty()
                )
            } else {
                holder.titleSnippet?.setDMPTitleList(file.highLight?.getTitleKeyList())
                holder.titleSnippet?.setTextWithKeyword(
                    file.displayName,
                    file.highLight?.getTitleKeyList()?.get(0),
                    hasAnotherName = !holder.anotherNameSnippet?.text.isNullOrEmpty()
                )
            }
        }
        // The content line is shown only when the highlight carries content text. It is hidden and
        // cleared otherwise so recycled rows do not keep old text.
        val textContentInfo = file.highLight?.content
        val contentStr = textContentInfo?.content
        if (TextUtils.isEmpty(contentStr)) {
            holder.contentSnippet?.text = ""
            holder.contentSnippet?.visibility = View.GONE
        } else {
            holder.contentSnippet?.text = contentStr
            holder.contentSnippet?.let { snippet ->
                var highLightKey: String? = null
                if (contentStr != null) {
                    // Missing bounds default to 0, which gives an empty key. Example: content
                    // "hello world" with start 6 and end 11 gives "world".
                    highLightKey = contentStr.substring(
                        file.highLight?.contentHighLightStart ?: 0,
                        file.highLight?.contentHighLightEnd ?: 0
                    )
                }
                snippet.setTextWithKeyword(
                    contentStr,
                    highLightKey,
                    false
                )
            }

            holder.contentSnippet?.visibility = View.VISIBLE
        }
        // Posted so the title has been laid out before updateItemState asks whether the name
        // wraps.
        holder.titleSnippet?.let { snippet ->
            snippet.post {
                updateItemState(file, snippet, holder, this)
            }
        }
        // The DRM state depends only on localType equal to 1610612736; other values clear it.
        holder.thumbView?.setDrmState(localType == 1610612736)
        // localType 4 and 16 get stroke style 3, and every other type gets 0.
        if (file.localType != 4 && file.localType != 16) {
            holder.thumbView?.setStrokeStyle(0)
        } else {
            holder.thumbView?.setStrokeStyle(3)
        }
        // localType 64 loads an application icon into the thumbnail. The detail line is then
        // decided in bindApkIcon, which gets the loader's result, instead of in bindFileSize.
        if (localType == 64) {
            holder.thumbView?.let { thumb ->
                thumb.setBorderStyle(0f, 0f)
                FileImageLoader.instance
                    .loadApplicationIcon(file, thumb, { detail ->
                        bindApkIcon(holder, this, file, path, position, detail)
                    })
            }
        } else {
            holder.thumbView?.let { thumb ->
                val padding = if (file.localType == 8) {
                    MyApplication.getAppContext().resources.getDimension(DimenRes.file_list_image_padding).toInt()
                } else {
                    0
                }
                thumb.setPadding(padding, padding, padding, padding)
                FileImageLoader.instance
                    .displayThumbnail(file, thumb, cornerRadius = this.cornerRadius)
                holder.detailView?.visibility = View.VISIBLE
            }
            bindFileSize(file, holder, path, position)

        }
        // The check box animation takes the folder flag, the select mode and the mark image
        // together with the position.
        holder.getCheckBox()
            ?.let { box ->
                animateCheckBox(
                    ItemCheckState(
                        isFolder,
                        isSelectMode(),
                        holder.markImage,
                        box,
                        position,
                        isGrid = false
                    )
                )
            }

        // In select mode the mark shows only for selected rows. Outside it, folder rows always
        // show the mark, and other rows show it only when selected.
        if (isSelectMode()) {
            if (!isItemSelected(position)) {
                holder.markImage?.visibility = View.INVISIBLE
            }
        } else {
            if (isFolder) {
                holder.markImage?.visibility = View.VISIBLE
            } else {
                if (!isItemSelected(position)) {
                    holder.markImage?.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Runs from the title's post after layout. It realigns the icon for a wrapped title or a
     * visible content line, then sets an accessibility description of "folder" or "file", two
     * newlines and the name.
     */
    private fun updateItemState(
        file: FileItem2,
        textView: TextViewSnippet,
        holder: FileItemVH,
        adapter: GlobalSearchAdapter
    ) {
        val text = file.displayName ?: return
        val isMultiLine = textView.isMultiLine(text)
        val contentShown = holder.contentSnippet?.isShown ?: false
        holder.itemLayout?.let {
            adapter.adjustIconConstraint(
                it,
                isMultiLine,
                contentShown
            )
        }
        textView.contentDescription =
            (if (file.isDir) ResourceUtils.getString2(StringRes.folder) else ResourceUtils.getString2(
                StringRes.file
            )) + "\n\n" + file.displayName
    }

    /**
     * Callback from the application-icon loader. It checks the result against the path stored in
     * the detail view's tag to learn whether the holder still shows the same file.
     */
    private fun bindApkIcon(
        holder: FileItemVH,
        adapter: GlobalSearchAdapter,
        file: FileItem2,
        path: String,
        position: Int,
        detail: ApplicationInfoDetail?
    ) {
        val tag = holder.detailView?.tag as? String
        // A matching path with a non-empty version builds the APK detail on an IO dispatcher and
        // sets it on the main thread. This only happens when the context is a BaseVMActivity,
        // whose scope runs the coroutine.
        if (detail?.mPath == tag && !TextUtils.isEmpty(detail?.mApkVersion)) {
            holder.detailView?.visibility = View.VISIBLE
            (adapter.getContextRef() as? BaseVMActivity)?.launch(Dispatchers.Main) {
                if (detail == null) return@launch
                val mPath = detail.mPath ?: return@launch
                val isDfm = CommonUtil.isFileBeanDfm(holder.detailView?.context, file)
                // The APK detail is shown when a size text exists for the path or when CommonUtil
                // reports the file as dfm.
                if (!TextUtils.isEmpty(CommonUtils.getFileSizeText(FileWrapper(mPath))) || isDfm) {
                    val textView = holder.detailView ?: return@launch
                    val detailText = withContext(Dispatchers.IO) {
                        DetailShowHelper.getApkDetail(textView, file, detail)
                    }
                    textView.text = detailText
                }
            }
        } else {
            FileManagerLog.debugWithTag("GlobalSearchAdapter", "tag not match")
            // A mismatched or versionless result falls back to the normal size/date detail line.
            adapter.bindFileSize(file, holder, path, position)
        }
    }

    fun getItem(position: Int): FileItem2 {
        // Every element of the data list is cast to FileItem2, and the other methods build on this
        // call.
        return getDataList()[position] as FileItem2
    }

    /**
     * The adapter's base-class context, used for locale, orientation and activity-scoped work.
     */
    fun getContextRef(): Context = mContext

    fun isSelectMode(): Boolean = isChoiceMode()

    /** The checked keys, as the large-list holders take them. */
    private fun getSelection(): List<Int> = mCheckStates.toList()

    /**
     * Replaces the checked keys in place. setData calls it before the data itself is replaced.
     */
    private fun setSelectionList(keys: List<Int>) {
        mCheckStates.clear()
        mCheckStates.addAll(keys)
    }

    /**
     * Selection is tracked by item key, not by position, so it follows the item even when
     * positions shift.
     */
    private fun isItemSelected(position: Int): Boolean = mCheckStates.contains(getKeyFor(position))

    /**
     * Shows the cached detail text in the same way as SizeCalculateTask.setSizeText, waiting for
     * the first layout when the view has no width yet.
     */
    private fun setHighlightText(detailView: TextView, file: FileItem2, formatStorageDetail: String, modifyTime: String) {
        TextViewUtils.showNewFlagLabel(
            file,
            detailView.context,
            detailView
        )
        if (detailView.width == 0) {
            detailView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val normalFileDetail =
                        DetailShowHelper.getNormalFileDetail(detailView, file, formatStorageDetail, modifyTime)
                    detailView.text = normalFileDetail
                    detailView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } else {
            detailView.text = DetailShowHelper.getNormalFileDetail(detailView, file, formatStorageDetail, modifyTime)
        }
    }

    /**
     * The selection and data are replaced before the device name is read, and one full
     * notifyDataSetChanged then rebinds every row with the new name.
     */
    fun setData(data: ArrayList<FileItem2>, selectionArray: ArrayList<Int>) {
        setSelectionList(selectionArray)
        setDataList(data)
        // When no DeviceManager is provided or no device is connected, deviceName becomes "".
        val deviceManager = Injector.injectFactory<DeviceManager>()
        val info = deviceManager?.getConnectedDevice()
        deviceName = info?.deviceName ?: ""
        notifyDataSetChanged()
    }

    // Consumes clicks on the label container without any action
    private fun onIgnoreClick(view: View) {

    }

    /**
     * Holder for the deep-search tips row.
     */
    class DeepSearchTipsVH(convertView: View) : BaseSelectionViewHolder(convertView, false) {
        val titleView: COUITextView = convertView.findViewById(IdRes.deep_search_tips_title)
        fun bindTips(content: Context, clickListener: View.OnClickListener?) {
            titleView.text = AndroidDataHelper.buildClickableText(
                content,
                StringRes.deep_search_tips_title,
                StringRes.deep_search,
                clickListener
            )

            // The link movement method lets the clickable span in the text receive taps, so
            // clickListener runs when the link is tapped.
            titleView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
