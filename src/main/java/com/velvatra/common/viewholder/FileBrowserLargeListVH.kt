/*
 * Binds one row of a large file list: a thumbnail or application icon, a title with optional
 * keyword highlight, a detail line, a media duration, the type, size and modified time, and the
 * checkbox margins and alpha. bindItemDetails is the entry point. It stores the selection flag,
 * shared size cache and thread manager, then updates spanCount first, because the date format and
 * the column widths read it. Slow values (sizes, item counts, durations, application labels) are
 * worked out off the main thread and are written to a view only while that view's tag still
 * matches the item's path or cache key. This keeps a recycled row from showing another item's
 * result. Size and count texts also go into the shared cache, so later binds of the same item
 * reuse them.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import cloudconfig.CloudConfigApi
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.MediaDurationUtil
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import app.compat.FeatureCompat
import app.filelist.FileItem2
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.thumbnail.DetailCallback
import app.threads.NamedRunnable
import app.threads.ThreadUtils

/**
 * viewType is passed on to the thumbnail size choice, and showCheckbox is passed on to the
 * new-flag label on the title.
 */
open class FileBrowserLargeListVH(
    convertView: View,
    val viewType: Int,
    var showCheckbox: Boolean
) : BaseFileBrowserViewHolder(convertView) {
    /**
     * Comes from the window type and is lowered to 2 on portrait tablets; a value of 3 selects the
     * short date format and the wider type and time columns.
     */
    var spanCount = 3
    var selected = false
        private set
    /**
     * When false, application-icon loads get no callback, so the detail line is not filled with
     * name, version and size.
     */
    var enableDetailUpdate = true
    var thumbnailRounded = true
    /**
     * When true, getFileSize prefers file.size and falls back to totalSize only when size is 0.
     */
    var useDiskSize = false
    /**
     * Empty shows the plain name; any other value is highlighted in the title through
     * setTextWithKeyword.
     */
    var keyword  = ""
    /**
     * Replaced on every bind by the map the adapter passes in, so rows share results;
     * DetailSizeTask posts its writes to the main thread.
     */
    var sizeCache: HashMap<String, String> = HashMap()
    var threadManager: ThreadManager = ThreadManager.getInstance()

    private lateinit var rootView: ConstraintLayout
    internal lateinit var thumbnailImg: FileThumbView
    private lateinit var apkIcon: ImageView
    lateinit var durationTv: TextView
    lateinit var titleTv: TextViewSnippet
    private lateinit var fileDetailTv: TextView
    lateinit var anotherNameTv: TextViewSnippet
    private lateinit var typeTv: TextView
    private lateinit var sizeTv: TextView
    private lateinit var timeTv: TextView

    /**
     * These pixel sizes are read once per holder from application resources and reused on every
     * bind.
     */
    private val smallPadding = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_2dp)
    private val littleWidth = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_120dp)
    private val shortWidth = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_60dp)
    private val tinyWidth = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_80dp)
    private val titleTimeGap = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_8dp)
    /**
     * End margin given to the checkbox when the row is not selected; layoutCheckbox sets it to 0
     * when selected.
     */
    private val checkboxGone = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.checkbox_gone_margin)

    /**
     * Every lateinit view is assigned here, so all of them exist before the first bind.
     */
    init {
        rootView =
            convertView.findViewById(ViewIdResIds.file_browser_item_list_root)
        thumbnailImg =
            convertView.findViewById(ViewIdResIds.file_list_item_icon)
        apkIcon = convertView.findViewById(ViewIdResIds.apk_icon)
        durationTv = convertView.findViewById(ViewIdResIds.file_duration_tv)
        titleTv =
            convertView.findViewById(ViewIdResIds.file_list_item_title)
        fileDetailTv =
            convertView.findViewById(ViewIdResIds.file_list_item_detail)
        anotherNameTv =
            convertView.findViewById(ViewIdResIds.another_name_text)
        typeTv = convertView.findViewById(ViewIdResIds.file_type_text)
        sizeTv = convertView.findViewById(ViewIdResIds.file_size_text)
        timeTv = convertView.findViewById(ViewIdResIds.file_time_text)
        setDividerLine(convertView.findViewById(ViewIdResIds.divider_line))
        setCheckBox(convertView.findViewById(ViewIdResIds.listview_scrollchoice_checkbox))
    }

    override fun bindItemDetails(
        context: Context,
        position: Int?,
        data: FileItem2,
        selected: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        // A null path returns before any view is touched, so the row keeps whatever the previous
        // bind left on it.
        if (data.path == null) {
            LogUtils.debugWithTag("FileBrowserLargeListVH", "updateViewHolder path null")
            return
        }
        // Stored before the binders run, because bindAnotherName reads this.sizeCache and
        // bindFileSize submits work through this.threadManager.
        this.selected = selected
        this.sizeCache = sizeCache
        this.threadManager = threadManager

        // Must come before bindSizeText and updateLayoutWidths, which both branch on spanCount.
        updateSpanCount(context)
        // For type 64 this tags the detail line and hands it to the icon callback; bindAnotherName
        // then returns early and leaves that line alone.
        bindThumbnail(context, thumbnailImg, fileDetailTv, data)

        bindTitle(titleTv, data, keyword)
        bindAnotherName(fileDetailTv, anotherNameTv, data)

        bindDuration(durationTv, data)
        showApkIconIfNeed(data, apkIcon)

        bindType(typeTv, data)
        bindSizeOrDash(context, sizeTv, data, sizeCache)
        // Despite the name, this writes the formatted modified time into timeTv.
        bindSizeText(context, timeTv, data)

        updateDividerVisibility(adapter.getDataCount() - 1, this.position)

        HighlightUtil.addItemHighlight(context, this, this.bindingAdapterPosition)
        // Applies the checkbox state and then the end margins that depend on the selection flag.
        layoutCheckbox(getCheckBox(), timeTv, adapter, selected, data.fileType)

        applyAlpha(data, adapter.isChoiceMode())

        // Runs last, so the column widths match the spanCount computed for this bind.
        updateLayoutWidths(context)
    }

    /**
     * Example: a window type of 3 on a tablet held in portrait becomes 2; the same window in
     * landscape stays 3.
     */
    fun updateSpanCount(context: Context) {
        spanCount = WindowUtils.getCurrentWindowType(context)
        val isPortraitTablet = UIConfigMonitor.getInstance().isPortrait(context) && ModelUtils.isTablet()
        // a portrait tablet gets at most two columns
        if ((spanCount == 3 && isPortraitTablet)) {
            spanCount = 2
        }
    }

    fun loadCloudConfigApi(): CloudConfigApi? {
        return cloudConfigApi
    }

    /**
     * Built at most once per holder; if injectFactory returns null, the !! throws inside
     * runCatching, the error is logged and the value becomes null.
     */
    private val cloudConfigApi: CloudConfigApi? by lazy {
        kotlin.runCatching {
            val api: CloudConfigApi = InjectorUtils.injectFactory()!!
            api
        }
            .onFailure { LogUtils.errorWithTag("Injector", "inject has error:" + it.message) }
            .getOrNull()
    }

    /**
     * A null checkbox skips the adapter's state update, but the margins are still applied. Cloning
     * the current constraints first means only the two end margins change.
     */
    fun layoutCheckbox(checkbox: COUICheckBox?, view: View, adapter: BaseSelectionRecycleAdapter, selected: Boolean, type: Int) {
        checkbox?.let {
            adapter.updateCheckState(checkbox, this.layoutPosition)
        }
        val cs = ConstraintSet()
        cs.clone(rootView)
        // Selected gives the time column the 8dp gap and the checkbox no end margin; unselected
        // gives the time column 0 and the checkbox checkboxGone.
        if (selected) {
            cs.setMargin(ViewIdResIds.file_time_text, ConstraintSet.END, titleTimeGap)
            cs.setMargin(ViewIdResIds.listview_scrollchoice_checkbox, ConstraintSet.END, 0)
        } else {
            cs.setMargin(ViewIdResIds.file_time_text, ConstraintSet.END, 0)
            cs.setMargin(ViewIdResIds.listview_scrollchoice_checkbox, ConstraintSet.END, checkboxGone)
        }
        cs.applyTo(rootView)
    }

    /**
     * One alpha goes to these six views; durationTv, apkIcon and anotherNameTv keep their current
     * alpha.
     */
    open fun applyAlpha(file: FileItem2, showAlpha: Boolean) {
        val alpha = getAlphaFor(file, showAlpha)

        thumbnailImg.setAlpha(alpha)
        titleTv.setAlpha(alpha)
        fileDetailTv.setAlpha(alpha)
        typeTv.setAlpha(alpha)
        sizeTv.setAlpha(alpha)
        timeTv.setAlpha(alpha)
    }

    /**
     * Depends only on the name and on whether choice mode is on; subclasses may override this.
     */
    open fun getAlphaFor(file: FileItem2, showAlpha: Boolean): Float {
        return FileDisplayHelper.getAlphaForName(
            file.name,
            showAlpha
        )
    }

    fun setRootSelected(b: Boolean) {
        rootView.isSelected = b
    }


    /**
     * The tag is set before any branch so that the background job can tell whether this view still
     * shows the same path.
     */
    open fun bindDuration(durationTv: TextView, file: FileItem2) {
        durationTv.tag = file.path
        // Each bind of a type-16 item whose duration is still 0 launches another IO job; the
        // result is stored on the item itself.
        if (file.fileType == 16) {
            if (file.duration == 0L) {
                // the duration is not known yet: read it off the main thread
                GlobalScope.launch(Dispatchers.IO) {
                    file.duration =
                        MediaDurationUtil.getMediaDuration(file)
                    // Back on the main thread before touching the view; a view that was rebound to
                    // another path ignores the result.
                    withContext(Dispatchers.Main) {
                        if (durationTv.tag == file.path) {
                            setDurationText(file, durationTv)
                        }
                    }
                }
                // The view stays hidden until the loaded duration arrives.
                setDurationText(file, durationTv)
                return
            }
        }
        setDurationText(file, durationTv)
    }

    /**
     * Example: a modifiedTime of 0 or less shows "--"; a positive time uses the short format when
     * spanCount is 3 and the default format otherwise.
     */
    open fun bindSizeText(context: Context, textView: TextView, file: FileItem2) {
        var dateText = ""
        val fileSize = file.modifiedTime
        if (fileSize > 0) {
            dateText = if (spanCount == 3) {
                CommonUtils.formatDateTimeShort(context, fileSize).toString()
            } else {
                CommonUtils.formatDateTimeDefault(context, fileSize).toString()
            }
        } else {
            dateText = "--"
        }

        textView.text = dateText
    }

    /**
     * For directories the tag is cleared, so a size task still pending for this view no longer
     * matches and cannot overwrite the "--".
     */
    open fun bindSizeOrDash(context: Context, textView: TextView, file: FileItem2, sizeCache: HashMap<String, String> ) {
        if (file.isDirectory) {
            textView.tag = null
            textView.text = "--"
        } else {
            bindFileSize(textView, file, sizeCache)
        }
    }

    /**
     * Example: with useDiskSize true, size 0 and totalSize 4096 give 4096, while size 2048 gives
     * 2048; with useDiskSize false the result is always totalSize.
     */
    fun getFileSize(file: FileItem2, useDiskSize: Boolean): Long {
        return if (useDiskSize) {
            if (file.size == 0L) file.totalSize else file.size
        } else {
            file.totalSize
        }
    }

    /**
     * For a directory this is only reached from bindAnotherName, and the text it produces is the
     * item count built by buildDetailText.
     */
    open fun bindFileSize(textView: TextView, file: FileItem2, sizeCache: HashMap<String, String>) {
        val fileSize = getFileSize(file, useDiskSize)
        // cache key: path, modified time, size and whether hidden files are shown
        val formattedDate = file.path.toString() + file.modifiedTime + fileSize + FileDisplayHelper.isHiddenFilesShown()
        val cachedSize = sizeCache[formattedDate]
        // Tagging before submitting lets the task write its text only if this view still waits for
        // the same key.
        textView.tag = formattedDate

        // An empty cached string counts as a miss: the text is blanked and computed again in the
        // background.
        if (cachedSize.isNullOrEmpty()) {
            textView.text = ""
            threadManager.submitDefault(DetailSizeTask.createTask(textView, file, formattedDate, sizeCache))
        } else {
            textView.text = cachedSize
        }
    }

    /**
     * Holds the TextView weakly so a queued task does not keep a discarded row alive; run returns
     * at once if the view is already gone.
     */
    open class DetailSizeTask(private var
        viewRef: WeakReference<TextView>,
                         private val file: FileItem2 ,
                         private val key: String,
                         private val sizeCache: HashMap<String, String>
    ) :
        Runnable {

        override fun run() {
            val textView = viewRef.get() ?: return
            // Computed on the worker thread; the cache write and the view update are then posted
            // together to the main thread.
            val fileText = buildDetailText(file, textView.context)

            ThreadUtils.runOnMainThread(Runnable {
                // Cached even when the view has moved on to another item, so the next bind of this
                // item finds the text ready.
                sizeCache[key] = fileText.toString()
                if (textView.tag == key) {
                    textView.text = fileText
                }
            })
        }

        /**
         * A directory gives a pluralized count of its files, leaving hidden files out unless they
         * are shown; anything else gives its size text.
         */
        open fun buildDetailText(file: FileItem2, context: Context): CharSequence {
            if (file.isDirectory) {
                val hideFiles = !FileDisplayHelper.isHiddenFilesShown()
                val itemCount = JavaFileHelper.countFiles(file, hideFiles)
                return context.resources.getQuantityString(StringResIds.text_x_items, itemCount, itemCount)
            } else {
                return StorageUtils.getSizeText(file)!!
            }
        }

        companion object {
            /**
             * Wraps the task in a NamedRunnable under this class's tag for submission to the
             * thread manager.
             */
            fun createTask(
                view: TextView?,
                file: FileItem2,
                key: String,
                sizeCache: HashMap<String, String>
            ): NamedRunnable {
                return NamedRunnable(
                    DetailSizeTask(WeakReference(view),  file, key, sizeCache),
                    "FileBrowserLargeListVH"
                )
            }
        }
    }

    /**
     * A directory shows the folder string; a file whose extension is empty shows "--".
     */
    open fun bindType(textView: TextView, file: FileItem2) {
        if (file.isDirectory) {
            textView.text = textView.context.getString(StringRes.folder)
        } else {
            val extension = FileNameUtils.getFileExtension(file.path)
            textView.text = if (TextUtils.isEmpty(extension)) "--" else extension
        }
    }

    /**
     * Assigning layoutParams again is what makes the view pick up the new width and lay itself out
     * again.
     */
    private fun setViewWidth(view: View, width: Int) {
        val params = view.layoutParams
        params.width = width
        view.layoutParams = params
    }

    /**
     * The duration is in milliseconds and is divided by 1000; for example 125000 becomes 125
     * seconds before formatting. Any other type, or a 0 duration, hides the view.
     */
    private fun setDurationText(file: FileItem2, text: TextView) {
        if (file.fileType == 16) {
            if (file.duration != 0L) {
                text.visibility = View.VISIBLE
                text.text = StorageUtils.formatDuration(file.duration / 1000)
            } else {
                text.visibility = View.GONE
            }
        } else {
            text.visibility = View.GONE
        }
    }

    /**
     * Type 64 returns untouched because the icon callback owns its detail line. Other
     * non-directories hide both lines, and directories show their item count plus an optional
     * label.
     */
    open fun bindAnotherName(detailTv: TextView, anotherNameTv: TextViewSnippet, file: FileItem2) {
        if (file.fileType == 64) {
            return
        }

        if (!file.isDirectory) {
            detailTv.visibility = View.GONE
            anotherNameTv.let { it.visibility = View.GONE }
            return
        }
        detailTv.visibility = View.VISIBLE
        bindFileSize(detailTv, file, sizeCache)
        anotherNameTv.let {
            // Tagged with the path so the label coroutine can drop its result if the view has been
            // rebound.
            it.tag = file.path
            it.visibility = View.VISIBLE
            if (FeatureCompat.isLargeScreenOs()) {
                it.text = ""
            } else {
                loadCloudConfigApi()
                it.text = ""
            }
            // The label is looked up only when the text is still empty; it was just cleared, so
            // every bind looks it up again.
            if (it.text.isEmpty()) {
                val anotherName = file.anotherName
                if (!anotherName.isNullOrEmpty()) {
                    // look up the cached label off the main thread
                    GlobalScope.launch(Dispatchers.IO) {
                        // The label comes from the cached application labels, keyed by
                        // anotherName; a missing map or entry gives an empty name.
                        val applicationInfoDetails = AndroidDataHelper.cachedAppLabels
                        val name = applicationInfoDetails?.get(anotherName) ?: ""

                        withContext(Dispatchers.Main) {
                            if (it.tag != file.path) return@withContext
                            if (name.isNotEmpty() && name != file.anotherName) {
                                // The label gets four leading spaces and is written only when it
                                // is non-empty and differs from the raw anotherName key.
                                it.text = "    $name"
                            }
                            // If no label was written, the label view is hidden after the lookup
                            // finishes.
                            if (it.text.isEmpty()) {
                                it.visibility = View.GONE
                            }
                        }
                    }
                    // Returns so that the synchronous hide below does not run; visibility is
                    // decided when the coroutine finishes.
                    return
                }
            }
            // Reached when anotherName is null or empty, so the empty label is hidden right away.
            if (it.text.isEmpty()) {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * The image size is set first. Types 4 and 16 get stroke style 6 and every other type gets 0;
     * the DRM state is true only for the single type value tested.
     */
    open fun bindThumbnail(context: Context, thumbnailImg: FileThumbView, detailTv: TextView, file: FileItem2) {
        val fileType = file.fileType

        FileImageVHUtils.updateFileListImgSize(context, thumbnailImg, file)
        if (fileType == 4 || fileType == 16) {
            thumbnailImg.setStrokeStyle(6)
        } else {
            thumbnailImg.setStrokeStyle(0)
        }

        thumbnailImg.setDrmState(fileType == 1610612736)

        if (fileType == 64) {
            // the tag lets the callback ignore results for a recycled view
            detailTv.tag = file.path
            thumbnailImg.setBorderStyle(0.0f, 0.0f)
            // When detail updates are off, no callback is passed, so the icon loads without
            // touching the detail line.
            val callback: DetailCallback? = if (enableDetailUpdate) {
                DetailCallback { applicationInfo ->
                    if (detailTv.tag as? String == applicationInfo?.mPath) {
                        if (!applicationInfo?.mApkVersion.isNullOrEmpty()) {
                            detailTv.visibility = View.VISIBLE
                            var sizeText = CommonUtils.getFileSizeText(FileWrapper(applicationInfo?.mPath))
                            if (!sizeText.isNullOrEmpty()) {
                                var result = CommonUtils.buildFileInfoText(context, applicationInfo?.mApkName, applicationInfo?.mApkVersion, FileWrapper(applicationInfo?.mPath))
                                detailTv.text = result
                            }
                        }
                    }
                }
            } else null

            // Cleared before loading so a recycled view does not show the previous item's image
            // while the new one loads.
            FileImageLoader.instance.clearImage(context, thumbnailImg)
            FileImageLoader.instance.loadApplicationIcon(file, thumbnailImg, callback)
        } else {
            // Padding is reset on every bind: type 16 gets the image padding dimension and every
            // other type gets 0, so reused views do not keep stale padding.
            var padding = 0
            if (fileType == 16) {
                padding = MyApplication.context.resources.getDimension(DimenRes.file_list_image_padding).toInt()
            }
            val size = ViewUtils2.chooseByDocThumbnail(fileType, smallPadding, viewType)
            thumbnailImg.setPadding(padding, padding, padding, padding)
            FileImageLoader.instance.clearImage(context, thumbnailImg)
            FileImageLoader.instance.displayThumbnail(
                file,
                thumbnailImg,
                0,
                size
            )
        }
    }

    /**
     * An empty keyword sets plain text and applies the style flag for type 2. For the "si"
     * language the name is shown without a highlight, and otherwise the keyword is highlighted.
     * The new-flag label is added after any of these.
     */
    open fun bindTitle(titleTv: TextViewSnippet, file: FileItem2, keyword :String ) {
        val name = file.name
        if (keyword.isEmpty()) {
            titleTv.text = name
            titleTv.setTextViewStyle(file.fileType == 2)
        } else if (CommonUtils.isCurrentLanguage("si")) {
            titleTv.text = name
        } else {
            titleTv.setTextWithKeyword(name, keyword)
        }
        val tvContext = titleTv.context
        TextViewUtils.showNewFlagLabel(file, tvContext, titleTv, showCheckbox)
    }

    companion object {
        /**
         * The view is inflated without attaching it to the parent, because the RecyclerView
         * attaches rows itself.
         */
        fun create(parent: ViewGroup, viewType: Int = 0, showCheckbox: Boolean = false): FileBrowserLargeListVH {
            val itemView = LayoutInflater.from(parent.context).inflate(
                layoutRes, parent, false
            )
            return FileBrowserLargeListVH(itemView, viewType, showCheckbox)
        }

        val layoutRes: Int
            get() = LayoutResIds.file_browser_large_list_item
    }

    /**
     * Example: spanCount 3 makes both the type and time columns 120dp wide; any other value gives
     * 60dp and 80dp. sizeTv's width is not changed here. Start and end padding come from the
     * shared margins, and the top and bottom padding are kept.
     */
    fun updateLayoutWidths(context: Context) {
        var sizeTvWidth = shortWidth
        var timeTvWidth = tinyWidth

        if (spanCount == 3) {
            sizeTvWidth = littleWidth
            timeTvWidth = sizeTvWidth
        }

        setViewWidth(typeTv, sizeTvWidth)
        setViewWidth(timeTv, timeTvWidth)

        val start = FileImageVHUtils.getCurrentMargin()
        val end = FileImageVHUtils.getDefaultMargin()

        rootView.setPaddingRelative(start, rootView.paddingTop, end, rootView.paddingBottom)
    }

}
