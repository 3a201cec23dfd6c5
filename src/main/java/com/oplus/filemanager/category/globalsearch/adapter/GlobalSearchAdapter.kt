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

class GlobalSearchAdapter(
    content: Context,
    lifecycle: Lifecycle,
    private val searchMode: Int
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    private var keyword: String? = null

    private var clickListener: View.OnClickListener? = null

    private val sizeCache = HashMap<String, String>()
    private val uiHandler: Handler = Handler(Looper.getMainLooper())
    private val cornerRadius =
        MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
    private var deviceName: String = ""

    private val showSizeFlag = lazy { CommonUtils.isRtl() }

    var allSelected: Boolean? = false

    /**
     * Tasks are submitted through a ThreadManager tied to the same lifecycle as this adapter.
     */
    private var threadManager: ThreadManager = ThreadManager(lifecycle)

    private var iconMargin: Int =
        content.resources.getDimensionPixelOffset(DimenRes.dimen_4dp)

    init {
        // Registering here is what makes onDestroy below run.
        lifecycle.addObserver(this)
    }

    companion object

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
            private fun computeSize(
                file: FileItem2,
                uiHandler: Handler,
                weakTextView: WeakReference<TextView?>,
                path: String,
                sizeCache: HashMap<String, String>
            ) {
                var formatStorageDetail = ""
                if (file.isDir) {
                    val list = JavaFileHelper.listFileItems(
                        file,
                        !FileDisplayHelper.isHiddenFilesShown()
                    )
                    // When the listing is null the text stays empty but is still posted and
                    // cached. bindFileSize treats empty as uncached, so the next bind retries.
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

                // The text is computed on a worker thread but applied through the main-looper
                // handler, because views may only be touched on the main thread.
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

            private fun applySize(
                weakTextView: WeakReference<TextView?>,
                file: FileItem2,
                path: String,
                sizeCache: HashMap<String, String>,
                formatStorageDetail: String
            ) {
                val textView = weakTextView.get() ?: return
                val tag = textView.tag as? String
                val lastModifyTime =
                    (file as? FileEntity)?.dateModified ?: file.lastModified
                // The view may have been recycled for another path meanwhile
                if (path != tag) return

                // A modification time of 0 shows no date.
                val modifyTime = if (lastModifyTime == 0L) {
                    ""
                } else {
                    CommonUtils.formatDateTimeShort(
                        textView.context,
                        lastModifyTime
                    )
                }
                // The cache entry is written only when the view still shows this path, so results
                // for recycled views are dropped rather than cached. The key joins path, size,
                // modification time and the hidden-files flag; a change in any of them misses the
                // cache. For example, "/a/b", size 10, time 0 and false give "/a/b100false".
                sizeCache[path + file.size + lastModifyTime + FileDisplayHelper.isHiddenFilesShown()] =
                    formatStorageDetail
                setSizeText(
                    textView,
                    file,
                    formatStorageDetail,
                    modifyTime
                )
            }

            private fun setSizeText(a: TextView, b: FileItem2, c: String, d: String) {
                TextViewUtils.showNewFlagLabel(
                    b,
                    a.context,
                    a
                )
                // The detail text is built from the view itself, so it waits for the first layout
                // when the width is still 0. The listener removes itself after one run.
                if (a.width == 0) {
                    a.viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val fileDetail =
                                DetailShowHelper.getNormalFileDetail(a, b, c, d)
                            a.text = fileDetail
                            a.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                } else {
                    a.text = DetailShowHelper.getNormalFileDetail(a, b, c, d)
                }
            }
        }
    }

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
            setCheckBox(convertView.findViewById<COUICheckBox>(ViewIdResIds.listview_scrollchoice_checkbox))
        }
        override fun getItemPadding(): Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_24dp)

        override fun isNotLastItem(): Boolean {
            // A row is selectable only where shouldShowDivider is true for its adapter position.
            return adapter.shouldShowDivider(bindingAdapterPosition)
        }

        override fun isInSelectHotspot(event: MotionEvent): Boolean {
            return selectable
        }

        override fun getTitleView(): View {
            return titleSnippet as View
        }
    }

    class LabelVH(convertView: View) : BaseSelectionViewHolder(convertView) {
        var position2: Int = 0
        var count: Int = 0
        override fun getItemPadding(): Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_32dp)

        /**
         * The last label in the run is not selectable. With count 3, positions 0 and 1 are
         * selectable and 2 is not.
         */
        override fun isNotLastItem(): Boolean {
            return position2 < (count - 1)
        }

        val container: View = convertView.findViewById(IdRes.search_label_container)

        val labelName: TextViewSnippet = convertView.findViewById(IdRes.label_name)

        val countView: TextView = convertView.findViewById(IdRes.file_count)

        val pinIcon: ImageView = convertView.findViewById(IdRes.pin_iv)

        override fun getTitleView(): View {
            return labelName
        }

        /**
         * The first argument is the total label count and the second is this label's index in the
         * run, matching getLabelPosition.
         */
        fun setRange(j2: Int, k: Int) {
            count = j2
            position2 = k
        }
    }

    private fun bindFileIcon(f: FileItem2, v: ImageView?) {
        val appPkgName = f.packageName
        // The app icon is shown only for localType 2 items with a package name. Every other case
        // hides the view so recycled rows do not keep an old icon.
        if (f.localType == 2 && !TextUtils.isEmpty(appPkgName)) {
            if (v != null) {
                v.visibility = View.VISIBLE
                // A fresh item carrying only the package name is passed to the loader.
                val fileItem = FileItem2()
                fileItem.packageName = f.packageName
                FileImageLoader.instance
                    .loadApplicationIcon(fileItem, v, { _ ->
                        FileManagerLog.debugWithTag("GlobalSearchAdapter", "showApkIconIfNeed")
                    }, false)
            }
            return
        }
        v?.visibility = View.GONE
    }

    private fun bindFileSize(c: FileItem2, self: FileItemVH, path: String, i: Int) {
        val lastModifyTime =
            (c as? FileEntity)?.dateModified ?: c.lastModified
        // Must build the same key as applySize, or cached sizes are never found. An empty cached
        // value counts as a miss, so a directory whose listing returned null is computed again on
        // the next bind.
        val key = path + c.size + lastModifyTime + FileDisplayHelper.isHiddenFilesShown()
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
            self.detailView?.let { setHighlightText(it, c, size, modifyTime) }
        } else {
            // The old text is cleared so a recycled holder does not show another file's size while
            // the task runs.
            self.detailView?.text = ""
            loadFileSizeAsync(self.detailView, path, c)
        }
    }

    fun setKeyword(key: String) {
        this.keyword = key
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * ConstraintSet uses 3 for TOP, 4 for BOTTOM and 0 for the parent. A multi-line title or a
     * visible content line pins the icon to the title top. The margin applies only when the title
     * is single-line. Otherwise the icon is centred vertically.
     */
    private fun adjustIconConstraint(constraintLayout: ConstraintLayout, top: Boolean, showPath: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 3)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 4)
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

    /**
     * The view is held weakly so a queued task does not keep a recycled or detached view alive.
     */
    private fun loadFileSizeAsync(textView: TextView?, path: String, c: FileItem2) {
        threadManager.submitDefault(
            SizeCalculateTask(
                WeakReference(textView),
                sizeCache,
                c,
                uiHandler,
                path
            )
        )
    }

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

    override fun onSelectModeChanged(z: Boolean) {
        markChoiceAnimator(z)
    }

    /**
     * Items without a selection key get -1.
     */
    override fun getItemId(position: Int): Long {
        val adapterPosition = getKeyFor(position)
        return adapterPosition?.toLong() ?: -1L
    }

    /**
     * Each data class maps to one view type. Unknown classes fall to 0, which is the plain file
     * row.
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
        // Binding is skipped once the context is destroyed, leaving the holder as it was.
        if (AndroidCompatUtils.isContextDestroyed(getContextRef())) {
            FileManagerLog.debugWithTag("GlobalSearchAdapter",
                "onBindViewHolder: Activity is Destroyed!"
            )
            return
        }

        // getItemViewType is evaluated again here, so a rotation between create and bind can hand
        // over a holder of another class. The `is` checks below then skip binding.
        val data = getItem(position)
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
                    // The listener is set on every bind, so a recycled holder's previous listener
                    // is replaced.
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

            8 -> {
                (holder as DeepSearchTipsVH).bindTips(getContextRef(), clickListener)
            }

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

        // Holders are recycled, so alpha is reset to 1 for every item not being dragged.
        holder.itemView.apply {
            if (DragUtils.getFileBeans()?.contains(data) == true && DragUtils.isDragStarted()) {
                alpha = 0.3f
            } else {
                alpha = 1f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSelectionViewHolder {
        FileManagerLog.info("GlobalSearchAdapter", "onCreateViewHolder viewType: $viewType")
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
                // Rows allow selection on the hotspot unless searchMode is 1001.
                FileItemVH(this, view, searchMode != 1001)
            }
        }
    }

    //lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clears cached texts and drops every pending main-thread post, so no applySize callback
        // touches views after destroy.
        sizeCache.clear()
        uiHandler.removeCallbacksAndMessages(null)
        DrawableCache.clearCache()
    }

    private fun bindLabel(f: LabelFileBean, e: LabelVH, i: Int) {
        e.labelName.setTextWithKeyword(
            f.label.name,
            f.matchedKeyword ?: keyword
        )
        e.countView.text = "${f.fileList.size}"
        e.pinIcon.visibility = if (f.isPinned) {
            View.VISIBLE
        } else {
            View.GONE
        }
        e.container.alpha =
            FileDisplayHelper.resolveAlpha(isSelectMode(), getAlphaMode())
        val labelPosition = getLabelPosition(i)
        e.setRange(labelPosition.first, labelPosition.second)
        // The card background shape depends on where this label sits among all labels.
        val cardPosition = COUICardListHelper.getPositionInGroup(labelPosition.first, labelPosition.second)
        COUICardListHelper.setItemCardBackground(e.container, cardPosition)
    }

    /**
     * Assumes labels form one contiguous run. Returns the label count and the offset from the
     * first label. For data [folder, label, label, label] and i = 3, this gives first = 1 and the
     * result (3, 2). With no labels, first stays 0.
     */
    fun getLabelPosition(i: Int): Pair<Int, Int> {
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
        val result = Pair(count, i - first)
        FileManagerLog.debugWithTag("GlobalSearchAdapter", "getLabelPosition position:$i -> first:$first index:$result")
        return result
    }

    /**
     * False for the last item, and for an item followed by a "more" button (4) or a category title
     * (2). With 5 items, index 4 always returns false.
     */
    fun shouldShowDivider(i: Int): Boolean {
        val itemCount = getItemCount()
        if (i >= itemCount - 1) return false
        val nextItemType = getItemViewType(i + 1)
        return nextItemType != 4 && nextItemType != 2
    }

    private fun bindItem(c: FileItem2?, self: FileItemVH, i: Int) {
        self.setItemPosition(i)
        self.markImage?.visibility = View.INVISIBLE
        // With a null item the holder keeps whatever the previous bind left, apart from the hidden
        // mark.
        if (c == null) return
        val isSelectMode = isSelectMode()
        // When everything is selected in select mode, one shared alpha applies. Otherwise alpha
        // follows the display name.
        val alpha =
            if (isSelectMode && (allSelected == true)) {
                FileDisplayHelper.resolveAlpha(true, getAlphaMode())
            } else {
                FileDisplayHelper.getAlphaForName(c.displayName, getAlphaMode())
            }
        self.titleSnippet?.alpha = alpha
        self.contentSnippet?.alpha = alpha
        self.detailView?.alpha = alpha
        self.getCheckBox()?.alpha = alpha
        self.anotherNameSnippet?.alpha = alpha
        self.thumbView?.alpha = alpha
        self.titleSnippet?.visibility = View.VISIBLE
        // A null path stops binding here, after alpha and visibility are already set.
        val path = c.path ?: return
        val localType = c.localType
        // localType 2 is treated as a folder: the jump mark is tagged as a directory and the
        // second-name line is shown.
        val isFolder = if (localType == 2) {
            self.anotherNameSnippet?.let { snippet ->
                snippet.tag = path
                snippet.visibility = View.VISIBLE
                val packageName = c.packageName
                if (!packageName.isNullOrEmpty()) {
                    // Show the app label next to the package, looked up off the main thread
                    GlobalScope.launch(Dispatchers.IO) {
                        val labelMap = AndroidDataHelper.cachedAppLabels
                        val label = labelMap?.get(c.packageName) ?: ""
                        withContext(Dispatchers.Main) {
                            if (snippet.tag == path) {
                                snippet.text = if (label != c.packageName) "    $label" else ""
                            }
                        }
                    }
                } else {
                    snippet.text = ""
                }
            }
            self.markImage?.setTag(ViewIdResIds.mark_dir, true)
            true
        } else {
            self.anotherNameSnippet?.text = ""
            self.anotherNameSnippet?.visibility = View.GONE
            self.markImage?.visibility = View.INVISIBLE
            self.markImage?.setTag(ViewIdResIds.mark_dir, false)
            false
        }
        bindFileIcon(c, self.apkIcon)
        self.titleSnippet?.tag = path
        self.detailView?.tag = path

        // With no keyword, or when the "si" language is active, the title is shown without
        // highlighting.
        if (TextUtils.isEmpty(keyword)) {
            self.titleSnippet?.text = c.displayName
        } else if (CommonUtils.isTargetLanguage("si")) {
            self.titleSnippet?.text = c.displayName
        } else {
            val textContentInfo = c.highLight?.title
            val titleContent = textContentInfo?.content
            // Without a highlighted title from the search result, the adapter keyword is
            // highlighted. Otherwise the first key of the result's title key list is used.
            if (TextUtils.isEmpty(titleContent)) {
                self.titleSnippet?.setDMPTitleList(null)
                self.titleSnippet?.setTextWithKeyword(
                    c.displayName,
                    keyword,
                    hasAnotherName = !self.anotherNameSnippet?.text.isNullOrEmpty()
                )
            } else {
                self.titleSnippet?.setDMPTitleList(c.highLight?.getTitleKeyList())
                self.titleSnippet?.setTextWithKeyword(
                    c.displayName,
                    c.highLight?.getTitleKeyList()?.get(0),
                    hasAnotherName = !self.anotherNameSnippet?.text.isNullOrEmpty()
                )
            }
        }
        val textContentInfo = c.highLight?.content
        val contentStr = textContentInfo?.content
        if (TextUtils.isEmpty(contentStr)) {
            self.contentSnippet?.text = ""
            self.contentSnippet?.visibility = View.GONE
        } else {
            self.contentSnippet?.text = contentStr
            self.contentSnippet?.let { snippet ->
                var highLightKey: String? = null
                if (contentStr != null) {
                    // The highlight range defaults to 0..0 when absent, which yields an empty key.
                    highLightKey = contentStr.substring(
                        c.highLight?.contentHighLightStart ?: 0,
                        c.highLight?.contentHighLightEnd ?: 0
                    )
                }
                snippet.setTextWithKeyword(
                    contentStr,
                    highLightKey,
                    false
                )
            }

            self.contentSnippet?.visibility = View.VISIBLE
        }
        // Posted so it runs after this bind has set the content snippet's visibility, which
        // updateItemState reads through isShown.
        self.titleSnippet?.let { snippet ->
            snippet.post {
                updateItemState(c, snippet, self, this)
            }
        }
        self.thumbView?.setDrmState(localType == 1610612736)
        // localType 4 and 16 get stroke style 3. All other types get 0.
        if (c.localType != 4 && c.localType != 16) {
            self.thumbView?.setStrokeStyle(0)
        } else {
            self.thumbView?.setStrokeStyle(3)
        }
        // For localType 64 the detail line is filled by bindApkIcon through the icon callback
        // instead of by bindFileSize.
        if (localType == 64) {
            self.thumbView?.let { thumb ->
                thumb.setBorderStyle(0f, 0f)
                FileImageLoader.instance
                    .loadApplicationIcon(c, thumb, { detail ->
                        bindApkIcon(self, this, c, path, i, detail)
                    })
            }
        } else {
            self.thumbView?.let { thumb ->
                val padding = if (c.localType == 8) {
                    MyApplication.getAppContext().resources.getDimension(DimenRes.file_list_image_padding).toInt()
                } else {
                    0
                }
                thumb.setPadding(padding, padding, padding, padding)
                FileImageLoader.instance
                    .displayThumbnail(c, thumb, cornerRadius = this.cornerRadius)
                self.detailView?.visibility = View.VISIBLE
            }
            bindFileSize(c, self, path, i)

        }
        self.getCheckBox()
            ?.let { box ->
                animateCheckBox(
                    ItemCheckState(
                        isFolder,
                        isSelectMode(),
                        self.markImage,
                        box,
                        i,
                        isGrid = false
                    )
                )
            }

        // Outside select mode folders always show the jump mark. Other rows keep the mark hidden
        // unless selected.
        if (isSelectMode()) {
            if (!isItemSelected(i)) {
                self.markImage?.visibility = View.INVISIBLE
            }
        } else {
            if (isFolder) {
                self.markImage?.visibility = View.VISIBLE
            } else {
                if (!isItemSelected(i)) {
                    self.markImage?.visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun updateItemState(
        c: FileItem2,
        textView: TextViewSnippet,
        self: FileItemVH,
        adapter: GlobalSearchAdapter
    ) {
        val text = c.displayName ?: return
        val boolean = textView.isMultiLine(text)
        val contentShown = self.contentSnippet?.isShown ?: false
        self.itemLayout?.let {
            adapter.adjustIconConstraint(
                it,
                boolean,
                contentShown
            )
        }
        // Spoken as the folder or file word, a blank line, then the name. Returns early when
        // displayName is null.
        textView.contentDescription =
            (if (c.isDir) ResourceUtils.getString2(StringRes.folder) else ResourceUtils.getString2(
                StringRes.file
            )) + "\n\n" + c.displayName
    }

    private fun bindApkIcon(
        self: FileItemVH,
        adapter: GlobalSearchAdapter,
        c: FileItem2,
        path: String,
        i: Int,
        detail: ApplicationInfoDetail?
    ) {
        val tag = self.detailView?.tag as? String
        // The callback is applied only if the detail view still shows this path and an app version
        // is known. Otherwise the item falls back to the plain size and date text.
        if (detail?.mPath == tag && !TextUtils.isEmpty(detail?.mApkVersion)) {
            self.detailView?.visibility = View.VISIBLE
            (adapter.getContextRef() as? BaseVMActivity)?.launch(Dispatchers.Main) {
                if (detail == null) return@launch
                val mPath = detail.mPath ?: return@launch
                val isDfm = CommonUtil.isFileBeanDfm(self.detailView?.context, c)
                if (!TextUtils.isEmpty(CommonUtils.getFileSizeText(FileWrapper(mPath))) || isDfm) {
                    val textView = self.detailView ?: return@launch
                    val detailText = withContext(Dispatchers.IO) {
                        DetailShowHelper.getApkDetail(textView, c, detail)
                    }
                    textView.text = detailText
                }
            }
        } else {
            FileManagerLog.debugWithTag("GlobalSearchAdapter", "tag not match")
            adapter.bindFileSize(c, self, path, i)
        }
    }

    /**
     * Every entry of the data list must be a FileItem2, or this cast throws.
     */
    fun getItem(i: Int): FileItem2 {
        return getDataList()[i] as FileItem2
    }

    fun getContextRef(): Context = mContext

    fun isSelectMode(): Boolean = isChoiceMode()

    /** The checked keys, as the large-list holders take them. */
    private fun getSelection(): List<Int> = mCheckStates.toList()

    private fun setSelectionList(keys: List<Int>) {
        mCheckStates.clear()
        mCheckStates.addAll(keys)
    }

    private fun isItemSelected(position: Int): Boolean = mCheckStates.contains(getKeyFor(position))

    private fun setHighlightText(detailView: TextView, c: FileItem2, str: String, str2: String) {
        TextViewUtils.showNewFlagLabel(
            c,
            detailView.context,
            detailView
        )
        // Same width-0 deferral as setSizeText. The listener runs once and then removes itself.
        if (detailView.width == 0) {
            detailView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val normalFileDetail =
                        DetailShowHelper.getNormalFileDetail(detailView, c, str, str2)
                    detailView.text = normalFileDetail
                    detailView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } else {
            detailView.text = DetailShowHelper.getNormalFileDetail(detailView, c, str, str2)
        }
    }

    /**
     * The selection is set before the data, and the device name is refreshed on every call. It
     * falls back to empty when no DeviceManager is injected. The whole list is rebound.
     */
    fun setData(data: ArrayList<FileItem2>, selectionArray: ArrayList<Int>) {
        setSelectionList(selectionArray)
        setDataList(data)
        val deviceManager = Injector.injectFactory<DeviceManager>()
        val info = deviceManager?.getConnectedDevice()
        deviceName = info?.deviceName ?: ""
        notifyDataSetChanged()
    }

    // Consumes clicks on the label container without any action
    private fun onIgnoreClick(view: View) {

    }

    class DeepSearchTipsVH(convertView: View) : BaseSelectionViewHolder(convertView, false) {
        val titleView: COUITextView = convertView.findViewById(IdRes.deep_search_tips_title)
        fun bindTips(content: Context, clickListener: View.OnClickListener?) {
            titleView.text = AndroidDataHelper.buildClickableText(
                content,
                StringRes.deep_search_tips_title,
                StringRes.deep_search,
                clickListener
            )

            // LinkMovementMethod is needed for the clickable span built above to receive taps.
            titleView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
