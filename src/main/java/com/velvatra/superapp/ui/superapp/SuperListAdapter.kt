/*
 * Backs a RecyclerView that lists one app's files as plain rows, wide rows, grid cells or
 * thumbnails, and can append one footer row after the files. getItemViewType picks a type from
 * viewMode and the offset given to the constructor, onCreateViewHolder turns that type into a
 * holder class, and onBindViewHolder fills it from the shared item list, selection states,
 * itemCache and threadManager. The footer exists when the helper reports a flag for the package or
 * when the workspace tip is on. The footer shows tips whose link opens the package's data folder
 * in the system documents UI. The adapter observes the lifecycle and clears its cache on destroy.
 */
package com.velvatra.superapp.ui.superapp

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.android.documentsui.DocumentUtil
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.GridThumbViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import com.velvatra.superapp.R
import com.velvatra.superappsource.helper.SuperAppHelper
import app.filelist.FileItem
import decoration.FileBrowserSettings
import linktext.setFileNotFoundTips
import linktext.setPrivacyFileNotFoundTips
import linktext.setWorkSpaceTips
import java.io.File
import java.util.HashMap
import java.util.Locale

class SuperListAdapter : BaseSelectionRecycleAdapter, LifecycleObserver {

    companion object

    private var appPackageName: String? = null
    private var showWorkSpace = false
    private var hasFooter = false
    /**
     * Handed to every file holder on bind, so the holders share one cache; it lives until
     * onDestroy clears it.
     */
    private val itemCache: HashMap<String, String> = HashMap()
    private val itemRadius =
        MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
    private lateinit var threadManager: ThreadManager
    /**
     * Added to viewMode to form the item view type, so one viewMode can yield different holders
     * for different callers.
     */
    private val itemTypeOffset: Int
    private var sortEnabled = CommonUtils.isRtl()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listKey: String? = null
    /**
     * Starts at 2, so until setViewMode is called items use type 2 plus itemTypeOffset.
     */
    private var viewMode = 2

    /**
     * Path passed to updateData; it is consumed by the first bind that uses it and is reset to
     * null.
     */
    private var highlightKey: String? = null
    /**
     * Only refreshed by setViewMode(2) with an Activity context; it keeps its old value otherwise.
     */
    private var spanCount = 0
    private var gridSpacing = 0

    constructor(
        content: Context,
        baseViewOffset: Int,
        lifecycle: Lifecycle,
        packageName: String?,
        showWorkSpace: Boolean,
    ) : super(content) {
        this.threadManager = ThreadManager(lifecycle)
        this.itemTypeOffset = baseViewOffset
        lifecycle.addObserver(this)
        // setPackageName already computes the footer flag, but showWorkSpace is still false at
        // that point, so the flag is computed again below once it is set.
        setPackageName(packageName)
        this.showWorkSpace = showWorkSpace
        refreshFooterVisibility(content)
    }

    override fun onSelectModeChanged(selectionModeStatus: Boolean) {
        // Only view mode 1 follows the selection mode; in every other mode mChoiceMode keeps its
        // current value.
        if (viewMode == 1) {
            mChoiceMode = selectionModeStatus
        }
    }

    /**
     * Fades the view's background from its current color to black at alpha 31 and back over 1.5 s;
     * a background that is not a plain ColorDrawable starts and ends at 0, which is fully
     * transparent.
     */
    fun animateHighlight(view: View) {
        val bg = view.background
        val startColor = if (bg is ColorDrawable) {
            bg.color
        } else {
            0
        }
        val conversionColor = Color.argb(31, 0, 0, 0)
        ValueAnimator.ofObject(ArgbEvaluator(), startColor, conversionColor, startColor).apply {
            duration = 1500L // 动画时长
            addUpdateListener { animator ->
                view.setBackgroundColor(animator.animatedValue as Int)
            }
            start()
        }
    }

    override fun getItemCount(): Int {
        // The footer takes the slot right after the last file: 10 files with a footer gives 11,
        // and position 10 is the footer.
        return if (hasFooter) {
            super.getItemCount() + 1 // Adjust data count, add footer
        } else {
            super.getItemCount()
        }
    }

    override fun getItemId(position: Int): Long {
        // A null key gives NO_ID, so a row without a key has no stable id.
        val key: Int? = getKeyFor(position)
        return if (key != null) {
            key.toLong()
        } else {
            RecyclerView.NO_ID
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any position at or past the file count is the footer, type 999, which onCreateViewHolder
        // maps to FooterViewHolder.
        if (position >= items.size) {
            return 999
        }
        // Mode 1 ignores itemTypeOffset: split layout gives -1 for wide rows, otherwise 1, which
        // falls into the default plain list holder.
        if (viewMode == 1) {
            return if (WindowUtils.isSplitLayoutEnabled(mContext)) {
                -1
            } else {
                1
            }
        }
        // For example mode 2 with offset 0 gives 2, a grid cell, while offset 1 gives 3, a
        // thumbnail cell.
        return viewMode + itemTypeOffset
    }

    private fun refreshFooterVisibility(context: Context) {
        // A null flag with the workspace tip off hides the footer, so getItemCount stays equal to
        // the file count.
        hasFooter = SuperAppHelper.getAppFlag(context, appPackageName) != null || showWorkSpace
    }

    /**
     * 使用文件路径的 Hash 值生成唯一 Key
     */
    override fun getItemKey(item: Any, position: Int): Int? {
        // A null or empty path falls back to the position, so such keys move when the list order
        // changes.
        val path = (item as FileItem).path ?: return position
        if (path.isEmpty()) return position

        // The path is lower-cased first, so "/A" and "/a" share a key: "/a".hashCode() is 47 * 31
        // + 97 = 1554. Different paths can also share a hash.
        val fileName = path.lowercase(Locale.getDefault())
        val key = fileName.hashCode()
        FileManagerLog.debugWithTag("SuperListAdapter", "getItemKey key: $key ")
        return key
    }

    fun updateData(data: ArrayList<out FileItem>, selectionArray: ArrayList<Int>, path: String?) {
        // Data and selection are replaced before the full refresh, so rebinding rows read the new
        // lists and the new highlight path.
        setDataList(data)
        updateSelectedKeys(selectionArray)
        highlightKey = path
        notifyDataSetChanged()
        sortEnabled = CommonUtils.isRtl()
    }

    /** Marks the clicked file as the current one, so its row is drawn selected. */
    fun onItemClick(item: FileItem) {
        setCurrentFile(item)
    }

    fun setListKey(key: String) {
        listKey = key
    }

    fun setViewMode(mode: Int) {
        viewMode = mode
        // Only mode 2 recomputes span count and spacing, and only when the context is an Activity.
        if (mode == 2) {
            val ctx = mContext
            if (ctx is Activity) {
                spanCount =
                    FileBrowserSettings.FileBrowserSettingsFactory.getSpanCount(ctx, 2)
                gridSpacing =
                    FileBrowserSettings.FileBrowserSettingsFactory.getGridSpacing(ctx)
            }
        }
    }

    fun setPackageName(packageName: String?) {
        this.appPackageName = packageName
        refreshFooterVisibility(mContext)
    }

    /**
     * The footer can appear or vanish here, which changes the item count, so the whole list is
     * refreshed.
     */
    fun setShowWorkSpace(showWorkSpace: Boolean) {
        this.showWorkSpace = showWorkSpace
        refreshFooterVisibility(mContext)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is skipped when the hosting context is already destroyed, so holders never load
        // into a dead screen.
        if (position < 0 || position >= itemCount) return
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            FileManagerLog.debugWithTag("SuperListAdapter", "onBindViewHolder: Activity is Destroyed!")
            return
        }
        // The footer is handled before items is read, because its position equals items.size and
        // would be out of range.
        if (holder is FooterViewHolder) {
            holder.bindFooter(
                mContext,
                viewMode,
                showWorkSpace,
                appPackageName,
                itemTypeOffset
            )
            return
        }
        val data = items[position] as FileItem
        when (holder) {
            is NormalListViewHolder -> {
                // Passes the last item's index so the holder can decide on the divider, for
                // example hiding it on the final row.
                holder.updateDividerVisibility(items.size - 1, position)
                holder.bindData(
                    mContext,
                    getItemKey(data, position),
                    data,
                    mChoiceMode,
                    mCheckStates.toList(),
                    itemCache,
                    threadManager,
                    this
                )
                // The row is drawn selected only when its path equals the file set by onItemClick;
                // with no current file, no row is selected.
                val rootPath = getCurrentFile()?.path
                holder.setRootSelected(rootPath != null && rootPath == data.path)
            }

            is FileBrowserLargeListVH -> {
                holder.updateDividerVisibility(items.size - 1, position)
                holder.bindData(
                    mContext,
                    getItemKey(data, position),
                    data,
                    mChoiceMode,
                    mCheckStates.toList(),
                    itemCache,
                    threadManager,
                    this
                )
                val rootPath = getCurrentFile()?.path
                holder.setRootSelected(rootPath != null && rootPath == data.path)
            }

            is FileGridViewHolder -> {
                holder.bindData(
                    mContext,
                    getItemKey(data, position),
                    data,
                    mChoiceMode,
                    mCheckStates.toList(),
                    itemCache,
                    threadManager,
                    this
                )
                // A grid cell takes the pending highlight path and clears it, so only the first
                // grid cell bound after updateData receives it.
                highlightKey?.let {
                    holder.highlightPath = it
                    highlightKey = null
                }
            }

            is GridThumbViewHolder -> {
                // Thumbnail size follows spanCount, which is set by setViewMode(2).
                holder.setThumbSize(spanCount)
                holder.bindData(
                    mContext,
                    getItemKey(data, position),
                    data,
                    mChoiceMode,
                    mCheckStates.toList(),
                    itemCache,
                    threadManager,
                    this
                )
            }

            else -> {}
        }
        // For other holders, the row at position 0 flashes once while a highlight path is still
        // pending, and clearing it stops later binds from repeating the flash.
        if (position == 0 && highlightKey != null) {
            animateHighlight(holder.itemView)
            highlightKey = null
        }
        val itemView = holder.itemView
        if (itemView != null) {
            val fileBeans = DragUtils.getFileBeans()
            // Rows whose files are being dragged are dimmed to 0.3 alpha; all other rows are reset
            // to full opacity, because recycled views may still carry the dim.
            if (fileBeans != null && fileBeans.contains(data) && DragUtils.isDragStarted()) {
                itemView.alpha = 0.3f
            } else {
                itemView.alpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Types 6, 5, 7 and 2 share the grid layout, and 3 and 4 use thumbnails; anything else,
        // type 1 included, becomes a plain list row with rounded background radius.
        return when (viewType) {
            999 -> {
                val view = inflater.inflate(R.layout.super_app_footer_item, parent, false)
                FooterViewHolder(view)
            }
            -1 -> FileBrowserLargeListVH.create(parent)
            6, 5, 7, 2 -> FileGridViewHolder(
                inflater.inflate(FileGridViewHolder.getLayoutId(), parent, false)
            )
            3, 4 ->
                GridThumbViewHolder(
                    inflater.inflate(GridThumbViewHolder.layoutId, parent, false)
                )
            else -> NormalListViewHolder(
                inflater.inflate(NormalListViewHolder.getItemLayout(), parent, false),
                itemRadius
            )
        }
    }

    /**
     * Runs because the constructor registered this adapter as a lifecycle observer; it also drops
     * any pending main-thread callbacks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        itemCache.clear()
        mainHandler.removeCallbacksAndMessages(null)
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object

        private fun openAppDataFolder(context: Context, pkgName: String) {
            val qqWeChatPath = SuperAppHelper.getQqWechatDir(pkgName)
            val sb = StringBuilder()
            // Builds <external storage>/Android/data/<pkgName>, and appends the helper's subfolder
            // for the package when that subfolder is not empty.
            sb.append(Environment.getExternalStorageDirectory().absolutePath)
                .append(File.separator).append("Android").append(File.separator).append("data")
                .append(File.separator).append(pkgName)
            if (qqWeChatPath.isNotEmpty()) {
                sb.append(File.separator).append(qqWeChatPath)
            }
            // The click on "all system files" is reported against the page matched to the package.
            DocumentUtil.startDocumentsUIIntent(context, DocumentUtil.getIntent(sb.toString()))
            OptimizeStatisticsUtil.reportClickAllSystemFile(
                OptimizeStatisticsUtil.signalToPage(
                    pkgName
                )
            )
        }

        /**
         * Viewmodes 1 and 2 count as compact.
         */
        private fun isCompactMode(viewMode: Int): Boolean {
            return viewMode == 2 || viewMode == 1
        }

        /**
         * 绑定数据
         */
        fun bindFooter(
            context: Context,
            viewMode: Int,
            showWorkSpace: Boolean,
            pkgName: String?,
            itemTypeOffset: Int,
        ) {
            // Without a package the footer keeps whatever text its view already has.
            if (pkgName == null) {
                return
            }
            val footerView = itemView.findViewById<TextView>(R.id.footer_view)
            // The workspace tip replaces the file-not-found tips; tapping it launches the
            // workspace app with an entrance tag.
            if (showWorkSpace) {
                footerView?.setWorkSpaceTips(
                    context,
                    StorageUtils.getOworkSpaceResId(1),
                    StringRes.owork_space_desc_one,
                    StringRes.owork_space_desc_two
                ) {
                    KtAppUtils.startOWork(context, "entrance_file_manager_work_space")
                }
                footerView?.gravity = Gravity.START
                footerView?.let {
                    resetItemViewPadding(
                        it,
                        viewMode == 2,
                        itemTypeOffset
                    )
                }
                return
            }
            // On API levels below 30 the footer text is left unset when the workspace tip is off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Two specific packages get their own privacy wording; every other package gets 0
                // and the generic tips.
                val privacyStringResId = when (pkgName) {
                    "com.tencent.mm" -> StringRes.string_wechat
                    "com.tencent.mobileqq" -> StringRes.string_qq
                    else -> 0
                }

                // Both variants open the same data folder when the link is tapped.
                if (privacyStringResId == 0) {
                    footerView?.setFileNotFoundTips(
                        context,
                        StringRes.all_system_files,
                        StringRes.file_not_found_tips
                    ) {
                        openAppDataFolder(context, pkgName)
                    }
                } else {
                    footerView?.setPrivacyFileNotFoundTips(
                        context,
                        StringRes.all_system_files,
                        StringRes.privacy_file_not_found_tips,
                        privacyStringResId
                    ) {
                        openAppDataFolder(context, pkgName)
                    }
                }
            }
        }

        private fun resetItemViewPadding(footerView: TextView, isGrid: Boolean, viewMode: Int) {
            FileManagerLog.debugWithTag(
                "SuperListAdapter",
                "resetItemViewPadding -> isGrid = $isGrid"
            )
            // Only a grid layout whose third argument is neither 1 nor 2 gets zero start padding;
            // every other case gets 16 dp, and the other sides keep their current padding.
            if (isGrid && !isCompactMode(viewMode)) {
                footerView.setPadding(0, footerView.paddingTop, footerView.paddingRight, footerView.paddingBottom)
            } else {
                footerView.setPadding(
                    MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp),
                    footerView.paddingTop,
                    footerView.paddingRight,
                    footerView.paddingBottom
                )
            }
        }
    }
}
