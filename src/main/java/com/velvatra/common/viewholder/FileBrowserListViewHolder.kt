/*
 * Binds one row of the file list: title, a folder alias, a detail line with size or APK info, the
 * thumbnail, a duration label, the jump mark and the checkbox state. The adapter calls
 * bindItemDetails for each row; it resets margins, works out the title width from getItemWidth,
 * then branches on localType (2 for directories, 64 for APKs, 16 for items with a duration).
 * Background work runs on Dispatchers.IO through GlobalScope and writes back on Main only while a
 * view's tag still equals the bound path, so a recycled row ignores stale results.
 */
package com.velvatra.common.viewholder

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.filelist.ItemCheckState
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.fileinfo.DestPathHolder

/**
 * spacing is only used to choose the thumbnail width, and selectable is only passed to the
 * new-flag label.
 */
class FileBrowserListViewHolder(
    convertView: View,
    private val spacing: Int = 0,
    private val selectable: Boolean = false
) : BaseFileBrowserViewHolder(convertView) {

    private val twoDpSize =
        MyApplication.getAppContext().resources.getDimensionPixelSize(R.dimen.dimen_2dp)

    /**
     * Used both as a threshold on the measured row width and as the amount subtracted from it in
     * getItemWidth.
     */
    private val folderMaxSize =
        MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.file_list_adapter_folder_max_size)

    /**
     * Width used when the context is not an Activity.
     */
    private val selectedWidth =
        MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.file_list_item_info_selected_width_new)

    private val rootLayout: ConstraintLayout =
        convertView.findViewById(R.id.file_browser_item_list_root)

    private val thumbView: FileThumbView = convertView.findViewById(R.id.file_list_item_icon)

    private val jumpMark: ImageView = convertView.findViewById(R.id.jump_mark)

    private val titleView: TextViewSnippet = convertView.findViewById(R.id.file_list_item_title)

    private val detailView: TextView =
        convertView.findViewById(R.id.mark_file_list_item_detail)

    private val anotherNameView: TextViewSnippet =
        convertView.findViewById(R.id.another_name_view)

    private val durationView: TextView =
        convertView.findViewById(R.id.file_duration_tv)

    private val apkIcon: ImageView = convertView.findViewById(R.id.apk_icon)

    private val thumbContainer: View = convertView.findViewById(R.id.file_list_item_icon_container)

    init {
        // Registering the checkbox with the base class is what lets getCheckBox return it for hit
        // testing and animation.
        setCheckBox(convertView.findViewById(R.id.listview_scrollchoice_checkbox))
    }

    /**
     * Only consulted for directory rows, and only when the OS is not large-screen.
     */
    private var listener: OnAnotherNameListener? = null

    /**
     * In an Activity it uses the measured root width if that exceeds folderMaxSize, otherwise the
     * screen width, then subtracts folderMaxSize. For example, root 1080 and folderMaxSize 200
     * give 880. Root 0 (not yet laid out) on a 1080 screen also gives 880. The result can be zero
     * or negative, which is why callers check for > 0.
     */
    fun getItemWidth(context: Context): Int {
        var width: Int
        if (context is Activity) {
            val rootWidth = rootLayout.width
            width = if (rootWidth > folderMaxSize) {
                rootWidth
            } else {
                val screenPoint = ViewUtils.getScreenSize(context)
                screenPoint.x
            }
            width -= folderMaxSize
        } else {
            width = selectedWidth
        }
        return width
    }

    fun setItemSelected(selected: Boolean) {
        rootLayout.isSelected = selected
    }

    fun setListener(listener: OnAnotherNameListener) {
        this.listener = listener
    }

    private fun setDurationText(fileItem: FileItem2, durationView: TextView) {
        // Hidden unless the type is 16 and a duration is known; the duration is divided by 1000,
        // so 125000 is passed on as 125.
        if (16 != fileItem.localType || fileItem.duration == 0L) {
            durationView.visibility = View.GONE
        } else {
            durationView.visibility = View.VISIBLE
            durationView.text =
                StorageUtils.formatDuration(fileItem.duration / 1000)
        }
    }

    /**
     * Runs on every bind, so a recycled row always takes the current margins from
     * FileImageVHUtils. Reassigning layoutParams makes the change take effect.
     */
    private fun adjustMargins() {
        val thumbContainerParams = thumbContainer.layoutParams as ConstraintLayout.LayoutParams
        thumbContainerParams.marginStart = FileImageVHUtils.getCurrentMargin()
        thumbContainer.layoutParams = thumbContainerParams
        val layoutParams = jumpMark.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.marginEnd = FileImageVHUtils.getDefaultMargin()
        jumpMark.layoutParams = layoutParams
    }

    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        // Both the rect and rawX/rawY are in screen coordinates. With no checkbox the rect stays
        // empty, and contains returns false.
        val frame = Rect()
        val border = getCheckBox()
        border?.getGlobalVisibleRect(frame)
        return frame.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    override fun bindItemDetails(
        context: Context,
        key: Int?,
        file: FileItem2,
        selected: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        // Reset first so a recycled row starts hidden; it is shown later only for unselected
        // directory rows.
        jumpMark.visibility = View.INVISIBLE

        val path = file.path
        val itemType = file.localType
        if (path == null) {
            FileManagerLog.debugWithTag("FileBrowserListVH", "updateViewHolder path null")
            return
        }
        adjustMargins()
        val itemWidth = getItemWidth(context)
        // Held in an IntRef so the coroutine below can write to the same value.
        val titleMaxWidth = Ref.IntRef()
        titleMaxWidth.element = adapter.getDefaultTitleMaxWidth()
        // Set only for directory rows; it decides whether the jump mark is shown and is passed
        // into ItemCheckState.
        var canAnotherName = false
        // directory
        if (2 == itemType) {
            if (itemWidth > 0) {
                titleMaxWidth.element = itemWidth
            }
            // The tag marks which path this alias view is bound to; the coroutine checks it before
            // writing.
            anotherNameView.tag = path
            anotherNameView.visibility = View.VISIBLE
            // The alias is cleared first (off large-screen OS the listener may set it), so a
            // recycled row never keeps another folder's alias and the lookup below runs.
            if (!FeatureCompat.isLargeScreenOs()) {
                anotherNameView.text = ""
                listener?.setAnotherName(anotherNameView, path)
            } else {
                anotherNameView.text = ""
            }
            if (anotherNameView.text.isEmpty()) {
                // With no alias from the listener, the app label for the folder's package is
                // looked up off the main thread.
                if (!file.packageName.isNullOrEmpty()) {
                    GlobalScope.launch(Dispatchers.IO) {
                        // A package missing from the cache yields an empty name.
                        val appName = AndroidDataHelper.cachedAppLabels[file.packageName ?: ""].orEmpty()
                        withContext(Dispatchers.Main) {
                            if (anotherNameView.tag != path) return@withContext
                            // A label equal to the package name is not shown.
                            if (appName != file.packageName) {
                                anotherNameView.text = "    $appName"
                            }
                            if (anotherNameView.text.isEmpty()) {
                                anotherNameView.visibility = View.GONE
                                titleMaxWidth.element = max(adapter.getDefaultTitleMaxWidth(), itemWidth)
                                titleView.setMaxWidth(titleMaxWidth.element)
                            }
                        }
                    }
                } else {
                    anotherNameView.visibility = View.GONE
                    titleMaxWidth.element = max(adapter.getDefaultTitleMaxWidth(), itemWidth)
                }
            }
            // Records on the jump mark whether this row is a directory.
            jumpMark.setTag(R.id.mark_dir, true)
            canAnotherName = true
        } else if (itemWidth > 0) {
            // Non-directory rows never get less than the adapter's default title width.
            titleMaxWidth.element = max(titleMaxWidth.element, itemWidth)
            anotherNameView.visibility = View.GONE
            jumpMark.visibility = View.INVISIBLE
            jumpMark.setTag(R.id.mark_dir, false)
        } else {
            anotherNameView.visibility = View.GONE
            jumpMark.visibility = View.INVISIBLE
            jumpMark.setTag(R.id.mark_dir, false)
        }
        titleView.setMaxWidth(titleMaxWidth.element)
        titleView.tag = path
        detailView.tag = path
        titleView.text = file.displayName
        // The style flag is true only for directory rows.
        titleView.setTextViewStyle(itemType == 2)
        TextViewUtils.showNewFlagLabel(file, context, titleView, selectable)
        FileImageVHUtils.updateFileListImgSize(context, thumbView, file)
        if (4 == file.localType || 16 == file.localType) {
            thumbView.setStrokeStyle(6)
        } else {
            thumbView.setStrokeStyle(0)
        }
        thumbView.setDrmState(1610612736 == itemType)
        // apk
        if (64 == itemType) {
            // APK rows get no border. Their detail line is filled by onApkDetailLoaded once the
            // application info arrives, not by bindFileSize here.
            thumbView.setBorderStyle(0f, 0f)
            FileImageLoader.instance
                .clearImage(context, thumbView)
            FileImageLoader.instance.loadApplicationIcon(file, thumbView, { info ->
                onApkDetailLoaded(context, file, path, sizeCache, threadManager, info)
            })
        } else {
            // Only type 16 thumbnails get inner padding.
            val padding = if (16 == itemType) {
                MyApplication.getContext().resources.getDimension(R.dimen.file_list_image_padding).toInt()
            } else {
                0
            }
            val imageWidth = ViewUtils2.chooseByDocThumbnail(itemType, twoDpSize, spacing)
            thumbView.setPadding(padding, padding, padding, padding)
            FileImageLoader.instance
                .clearImage(context, thumbView)
            FileImageLoader.instance.displayThumbnail(file, thumbView, 0, imageWidth, 0, true, true)
            detailView.visibility = View.VISIBLE
            // The size text goes through the shared sizeCache and threadManager.
            bindFileSize(
                context = context,
                file = file,
                detail = detailView,
                path = path,
                sizeCache = sizeCache,
                threadManager = threadManager,
                showMergedSizeTime = true
            )
        }
        thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
        val cBox = getCheckBox()
        if (cBox != null) {
            if (KtAppUtils.isOwnerOnePlus()) {
                adapter.animateCheckBox(
                    ItemCheckState(
                        canAnotherName, selected, null, cBox, layoutPosition
                    )
                )
            } else {
                adapter.animateCheckBox(
                    ItemCheckState(
                        canAnotherName, selected, jumpMark, cBox, layoutPosition
                    )
                )
            }
        }
        // Final jump mark rules: selected rows hide it outside choice mode, and unselected
        // directory rows show it. Other unselected rows hide it outside choice mode and otherwise
        // keep whatever state they already have.
        if (selected) {
            if (!adapter.isChoiceMode()) {
                jumpMark.visibility = View.INVISIBLE
            }
        } else if (canAnotherName) {
            if (!KtAppUtils.isOwnerOnePlus()) {
                jumpMark.visibility = View.VISIBLE
            }
        } else if (!adapter.isChoiceMode()) {
            jumpMark.visibility = View.INVISIBLE
        }
        // The same alpha, derived from the display name and choice mode, is applied to the title,
        // detail and thumbnail.
        val alpha = FileDisplayHelper.getAlphaForName(file.displayName, adapter.isChoiceMode())
        titleView.alpha = alpha
        detailView.alpha = alpha
        thumbView.alpha = alpha
        if (16 == file.localType) {
            // When the duration is still 0, the label is first hidden. The duration is then loaded
            // on IO and re-applied on Main only if titleView is still bound to this path.
            if (file is DestPathHolder && 0L == file.duration) {
                setDurationText(file, durationView)
                GlobalScope.launch(Dispatchers.IO) {
                    (file as? DestPathHolder)?.loadDuration()
                    withContext(Dispatchers.Main) {
                        if (titleView.tag == path) {
                            setDurationText(file, durationView)
                        }
                    }
                }
            } else {
                setDurationText(file, durationView)
            }
        } else {
            setDurationText(file, durationView)
        }
        showApkIconIfNeed(file, apkIcon, false)
        // The divider logic is given the index of the last data item and this row's position.
        updateDividerVisibility(adapter.getDataCount() - 1, position)
        HighlightUtil.addItemHighlight(context, this, bindingAdapterPosition)
    }

    /**
     * imageTasks receives the adapter's size cache.
     */
    private fun onApkDetailLoaded(
        context: Context,
        item: FileItem2,
        path: String,
        imageTasks: HashMap<String, String>,
        threadManager: ThreadManager,
        info: ApplicationInfoDetail?
    ) {
        val title = detailView.tag
        var tagText = if (title is String) title else null

        // Falls back to the plain size text when the info belongs to another path or has no
        // version. A null info always falls back, because the tag holds the non-null bound path.
        if (info?.mPath != tagText || TextUtils.isEmpty(info?.mApkVersion)) {
            bindFileSize(
                context,
                item,
                detailView,
                path,
                imageTasks,
                threadManager,
                true)
            return
        }
        detailView.visibility = View.VISIBLE
        if (info != null) {
            val mPath = info.mPath
            // With no size text for the APK file, the method returns and the detail text is left
            // unchanged.
            if (mPath == null || TextUtils.isEmpty(CommonUtils.getFileSizeText(FileWrapper(mPath)))) return
        }
        // Shows the APK name and version together with the file info text.
        detailView.text = info?.let {
            CommonUtils.buildFileInfoText(
                context,
                it.mApkName,
                it.mApkVersion,
                FileWrapper(it.mPath))
        }
    }

    interface OnAnotherNameListener {
        /**
         * Implementations may write an alias for the given path into the view; an empty text
         * afterwards triggers the app-label lookup.
         */
        fun setAnotherName(textView: TextViewSnippet?, path: String?)
    }

    companion object {
        fun getLayoutId(): Int {
            return R.layout.file_browser_recycler_item
        }
    }
}
