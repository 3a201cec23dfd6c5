/*
 * Binds one file entry to a list row: an icon, the name with a search highlight, a detail line
 * with size and date, and a duration label. bindItemDetails is the entry point. It sets margins
 * and padding, stores the file path as the detail view's tag, and only then starts the icon load
 * and the size lookup. SizeLoadTask and the APK icon callback finish later and write to the row
 * only while that tag still equals their path, so a reused row keeps its own text. The caller's
 * sizeCache shares size text across rows.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.filelist.FileItem2
import app.filelist.ItemCheckState
import app.threads.NamedRunnable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.GridThumbView
import com.velvatra.common.view.TextViewSnippet
import java.lang.ref.WeakReference
import java.util.HashMap
import media.MediaItem
import fileinfo.VideoInfo
import app.thumbnail.DetailCallback

/**
 * Row holder for the list layout. viewMode is passed to ViewUtils2.chooseByDocThumbnail to pick
 * the thumbnail size.
 */
class NormalListViewHolder(convertView: View, private val viewMode: Int = 0) :
    BaseNormalViewHolder(convertView) {
    private val iconContainer: View =
        convertView.findViewById(ViewIdResIds.file_list_item_icon_container)
    private val thumbView: GridThumbView =
        convertView.findViewById(ViewIdResIds.file_list_item_icon)
    private val nameView: TextView = convertView.findViewById(ViewIdResIds.file_list_item_title)
    private val detailView: TextView = convertView.findViewById(ViewIdResIds.file_list_item_detail)
    private val durationView: TextView = convertView.findViewById(ViewIdResIds.file_duration_tv)
    private val rootLayout: ConstraintLayout =
        convertView.findViewById(ViewIdResIds.normal_list_item_root)

    /**
     * Resolved once per holder from the application context and reused as an input to the
     * thumbnail size choice.
     */
    private val twoDpPixels =
        MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_2dp)

    /**
     * Passed to displayThumbnail on every bind, so a change takes effect on the next bind, not at
     * once.
     */
    private var showThumb = true

    /**
     * Holds the result of CommonUtils.isRtl(). When true, bindItemDetails puts the text padding on
     * the left edge instead of the right.
     */
    private val isTablet = CommonUtils.isRtl()

    /**
     * Chooses what getFileSize returns for this row. The returned value is part of the size cache
     * key, so rows using different settings do not share cache entries.
     */
    private var mUseAltSize: Boolean = false

    init {
        setCheckBox(convertView.findViewById(ViewIdResIds.listview_scrollchoice_checkbox))
    }

    /**
     * getFileSize is shared by bindSize and SizeLoadTask, so both compute the same cache key and
     * date text for a file.
     */
    companion object SizeHelper {

        /**
         * When altSize is set, this returns totalSize, or dateModified if totalSize is 0. When
         * altSize is not set, it always returns dateModified.
         */
        fun getFileSize(file: FileItem2, altSize: Boolean): Long =
            if (altSize) file.totalSize.takeIf { it != 0L } ?: file.dateModified else file.dateModified

        /**
         * Layout resource that rows of this holder are inflated from.
         */
        fun getItemLayout(): Int = LayoutResIds.normal_scan_list_item
    }

    /**
     * Forwards the recycled flag and the h value to the thumbnail view unchanged.
     */
    fun setThumbState(isRecycled: Boolean, h: Int) {
        thumbView.updateThumbState(isRecycled, h)
    }

    fun setUseAltSize(useAltSize: Boolean) {
        mUseAltSize = useAltSize
    }

    fun setShowThumb(showThumb: Boolean) {
        this.showThumb = showThumb
    }

    fun setRootSelected(selected: Boolean) {
        rootLayout.isSelected = selected
    }

    /**
     * Clears the image and the three texts so a reused row shows nothing from its previous file
     * before the next bind.
     */
    fun recycle() {
        FileImageLoader.instance.clearImage(thumbView.context, thumbView)
        nameView.text = ""
        detailView.text = ""
        durationView.text = ""
    }

    /**
     * Compares raw screen coordinates with the checkbox's global visible rect, since both are in
     * screen space. With no checkbox, no touch counts as a select hit.
     */
    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        val checkBox = getCheckBox()
        val rect = Rect()
        if (checkBox == null) {
            return false
        }
        checkBox.getGlobalVisibleRect(rect)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    override fun bindItemDetails(
        context: Context,
        index: Int?,
        file: FileItem2,
        selectionModeEnabled: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        // A null path ends the bind right after logging. The row's views then keep whatever the
        // last bind or recycle left in them.
        val path = file.path
        if (path == null) {
            LogUtils.debugWithTag("NormalListVH", "updateViewHolder path null")
            return
        }
        (iconContainer.layoutParams as ConstraintLayout.LayoutParams).let {
            it.marginStart = FileImageVHUtils.getCurrentMargin()
            iconContainer.layoutParams = it
        }
        (nameView.layoutParams as ConstraintLayout.LayoutParams).let {
            it.marginEnd = FileImageVHUtils.getDefaultMargin()
            nameView.layoutParams = it
        }
        (detailView.layoutParams as ConstraintLayout.LayoutParams).let {
            it.marginEnd = FileImageVHUtils.getDefaultMargin()
            detailView.layoutParams = it
        }
        // Only MediaItem rows update this state. Other rows keep the value from the holder's last
        // media bind.
        if (file is MediaItem) {
            thumbView.setImgCShotState(file.cshotId > 0L)
        }
        TextViewUtils.showNewFlagLabel(file, context, nameView)

        // setPadding takes left, top, right, bottom. The first branch changes the left value and
        // the second changes the right value. In selection mode the edit-mode padding replaces the
        // default margin.
        if (isTablet) {
            if (!selectionModeEnabled) {
                nameView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.default_margin),
                    nameView.paddingTop, nameView.paddingRight, nameView.paddingBottom
                )
                detailView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.default_margin),
                    detailView.paddingTop, nameView.paddingRight, detailView.paddingBottom
                )
            } else {
                nameView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    nameView.paddingTop, detailView.paddingRight, nameView.paddingBottom
                )
                detailView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    detailView.paddingTop, detailView.paddingRight, detailView.paddingBottom
                )
            }
        } else {
            if (!selectionModeEnabled) {
                nameView.setPadding(
                    nameView.paddingLeft,
                    nameView.paddingTop,
                    context.resources.getDimensionPixelSize(DimenRes.default_margin),
                    nameView.paddingBottom
                )
                detailView.setPadding(
                    detailView.paddingLeft,
                    detailView.paddingTop, context.resources.getDimensionPixelSize(DimenRes.default_margin),
                    detailView.paddingBottom
                )
            } else {
                nameView.setPadding(
                    nameView.paddingLeft,
                    nameView.paddingTop,
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    nameView.paddingBottom
                )
                detailView.setPadding(
                    detailView.paddingLeft, detailView.paddingTop,
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    detailView.paddingBottom
                )
            }
        }
        // 1610612736 is the DRM file type
        thumbView.setDrmState(file.localType == 1610612736)
        // Thumbnail size is updated before the image is requested below, so the loader sees the
        // final view size.
        FileImageVHUtils.updateFileListImgSize(context, thumbView, file)
        nameView.text = file.displayName

        // The cast assumes the title view in the layout is a TextViewSnippet. Any other type
        // throws ClassCastException here.
        val textSnippet = nameView as TextViewSnippet
        textSnippet.resetHighlight()
        // Highlight is reset at once, but checked in a posted runnable that runs after the current
        // main-thread work. The icon constraints are then chosen from the result.
        textSnippet.post {
            val name = file.displayName
            if (name == null) {
                return@post
            }
            val hasHighlight = textSnippet.checkHighlight(name)
            updateIconConstraints(hasHighlight)
        }
        // This tag is the path check used by SizeLoadTask and loadApkIcon. It has to be set before
        // either is started below, or a fast result could be dropped.
        detailView.tag = path
        if (file.localType == 4 || file.localType == 16) {
            thumbView.setStrokeStyle(6)
        } else {
            thumbView.setStrokeStyle(0)
        }
        // Type 64 rows show an application icon instead of a thumbnail. The detail line comes from
        // the icon callback, with bindSize as its fallback.
        if (file.localType == 64) {
            thumbView.setBorderStyle(0f, 0f)
            FileImageLoader.instance.clearImage(context, thumbView)
            // The error count is reset before the failure callback is installed. Each failure then
            // calls loadApkIcon again for the same file.
            thumbView.setMErrorLoadTimes(0)
            thumbView.setCallBack(object : FileThumbView.ThumbCallback {
                override fun onLoadFailed() {
                    loadApkIcon(context, file, sizeCache, threadManager)
                }
            })
            loadApkIcon(context, file, sizeCache, threadManager)
        } else {
            // Only type 8 gets the image padding. Every other type gets 0, which clears padding
            // left by a previous bind of this row.
            val padding = if (file.localType == 8) {
                MyApplication.getContext().resources.getDimension(DimenRes.file_list_image_padding).toInt()
            } else {
                0
            }
            thumbView.setPadding(padding, padding, padding, padding)
            val fileListItemImgSize =
                ViewUtils2.chooseByDocThumbnail(file.localType, twoDpPixels, viewMode)
            // The old image is cleared before the new request, so a reused row does not show the
            // previous file's thumbnail while loading.
            FileImageLoader.instance.clearImage(context, thumbView)
            FileImageLoader.instance.displayThumbnail(
                file,
                thumbView,
                0,
                fileListItemImgSize,
                0,
                showThumb,
                true
            )
            bindSize(context, file, sizeCache, threadManager)
        }
        thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        bindDuration(file, durationView)
        val checkBox = getCheckBox()
        if (checkBox != null) {
            // The checkbox state is set from selectionModeEnabled on every bind, passing the row's
            // current layoutPosition.
            adapter.animateCheckBox(
                ItemCheckState(
                    false, selectionModeEnabled, null, checkBox, layoutPosition
                )
            )
        }
        // One alpha value is applied to the name, detail and icon, so the whole row fades
        // together.
        val alpha =
            FileDisplayHelper.getAlphaForName(file.displayName, adapter.isChoiceMode())
        nameView.alpha = alpha
        detailView.alpha = alpha
        thumbView.alpha = alpha
    }

    /**
     * durationText starts as null. Every branch that hides the label leaves it null, so the old
     * text is also cleared.
     */
    private fun bindDuration(fileItem: FileItem2, durationView: TextView) {
        var durationText: String? = null
        // For a VideoInfo of type 16, videoDuration is divided by 1000 before formatting. For
        // example, 90500 becomes 90. A value of 0 or below hides the label.
        if (fileItem is VideoInfo && fileItem.localType == 16 && fileItem.videoDuration != null) {
            val videoInfo: VideoInfo = fileItem
            val duration: Int? = videoInfo.videoDuration
            if (duration != null) {
                if (duration.toInt() > 0) {
                    durationView.visibility = View.VISIBLE
                    durationText = StorageUtils.formatDuration(duration.toInt() / 1000L)
                } else {
                    durationView.visibility = View.GONE
                }
            }
        } else if (16 == fileItem.localType && fileItem.duration != 0L) {
            durationView.visibility = View.VISIBLE
            durationText = StorageUtils.formatDuration(fileItem.duration / 1000L)
        } else {
            durationView.visibility = View.GONE
        }
        durationView.text = durationText
    }

    /**
     * Computes the size text in the background and shows it if the view still belongs to [path].
     */
    class SizeLoadTask(
        tag: String,
        detailView: TextView,
        sizeCache: HashMap<String, String>,
        file: FileItem2,
        path: String,
        altSize: Boolean
    ) : NamedRunnable(
        Runnable {
            /**
             * The view is checked, the size text is computed with StorageUtils.getSizeText, and
             * the result is posted back to the view.
             */
            val textView = detailView
            val textViewWeakRefWeakReference: WeakReference<TextView> =
                WeakReference<TextView>(textView)
            val textViewRef = textViewWeakRefWeakReference.get()
            if (textViewRef != null) {
                val detailText = StorageUtils.getSizeText(file)
                textViewRef.post(Runnable run@{
                    // The tag check drops the result if the row was rebound to another path while
                    // the size was being computed.
                    if (textViewRef.tag as? String != path) {
                        return@run
                    }
                    val fileSize = getFileSize(file, altSize)
                    val modifiedText = if (fileSize == 0L) "" else {
                        CommonUtils.formatDateTimeShort(MyApplication.getContext(), fileSize)
                    }
                    // Only the size text is cached. The date part is formatted again on every use.
                    // For example, path "/a.txt", size 10 and date value 0 give the key
                    // "/a.txt100".
                    sizeCache[path + file.size + fileSize] = detailText
                    // A date value of 0 gives empty date text, so only the size is shown.
                    if (modifiedText.isEmpty()) {
                        textViewRef.text = detailText
                    } else {
                        textViewRef.text = CommonUtils.formatSizeAndLabel(
                            textViewRef.context,
                            detailText,
                            modifiedText
                        )
                    }
                })
            }
        },
        tag
    )

    /**
     * On a cache hit, the text is set at once without touching the thread manager. On a miss, a
     * SizeLoadTask is submitted and the detail view keeps its current text until the task posts.
     */
    fun bindSize(
        context: Context,
        file: FileItem2,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager
    ) {
        val fileSize = getFileSize(file, mUseAltSize)
        val cachedText = sizeCache[file.path + file.size + fileSize]
        // An empty cached string counts as a miss, so the size is computed again.
        if (cachedText != null && cachedText.length != 0) {
            val detailText =
                if (fileSize == 0L) "" else CommonUtils.formatDateTimeShort(context, fileSize)
            if (detailText.isEmpty()) {
                detailView.text = cachedText
            } else {
                detailView.text = CommonUtils.formatSizeAndLabel(context, cachedText, detailText)
            }
            return
        }
        // bindItemDetails returns early when the path is null before this is reached, which the
        // non-null assertion depends on.
        val path = file.path
        threadManager.submitDefault(
            NormalListViewHolder.SizeLoadTask(
                "NormalListVH",
                detailView,
                sizeCache,
                file,
                path!!,
                mUseAltSize
            )
        )
    }

    /**
     * Asks FileImageLoader for the application icon. The detail callback then either fills the
     * detail line from the returned name and version, or falls back to bindSize.
     */
    private fun loadApkIcon(
        context: Context,
        fileItem: FileItem2,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager
    ) {
        FileImageLoader.instance.loadApplicationIcon(
            fileItem,
            thumbView,
            DetailCallback { detail ->
                val currentPath = detailView.tag as? String
                // The detail is used only when its path matches the row's current tag and its
                // version is not empty. Otherwise the plain size line is bound.
                if (detail?.mPath == currentPath && !TextUtils.isEmpty(detail?.mApkVersion)) {
                    detailView.visibility = View.VISIBLE
                    // When the context is not a BaseVMActivity, the label is made visible but no
                    // text is set.
                    val activity = context as? BaseVMActivity
                    if (activity != null) {
                        activity.launch(Dispatchers.Main) {
                            if (detail?.mPath != null && !TextUtils.isEmpty(
                                    CommonUtils.getFileSizeText(
                                        FileWrapper(
                                            detail.mPath
                                        )
                                    )
                                )
                            ) {
                                // The info text is built on the IO dispatcher and applied back on
                                // Main.
                                val text = withContext(Dispatchers.IO) {
                                    CommonUtils.buildFileInfoText(
                                        context,
                                        detail.mApkName,
                                        detail.mApkVersion,
                                        FileWrapper(detail.mPath)
                                    )
                                }
                                // The tag is checked again after the IO step, because the row may
                                // have been rebound while the text was being built.
                                if (detailView.tag as? String == detail.mPath) {
                                    detailView.text = text
                                }
                            }
                        }
                    }
                } else {
                    bindSize(context, fileItem, sizeCache, threadManager)
                }
            }
        )
    }

    /**
     * In ConstraintSet, 3 is TOP, 4 is BOTTOM and 0 is the parent id. Both vertical anchors of the
     * icon are cleared first, so the two branches never stack constraints.
     */
    private fun updateIconConstraints(addContent: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootLayout)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 3)
        constraintSet.clear(ViewIdResIds.file_list_item_icon, 4)
        // With a highlight, the icon's top is aligned to the title's top. Without one, the icon is
        // tied to the parent's top and bottom, which centers it vertically.
        if (addContent) {
            constraintSet.connect(
                ViewIdResIds.file_list_item_icon,
                3,
                ViewIdResIds.file_list_item_title,
                3
            )
        } else {
            constraintSet.connect(ViewIdResIds.file_list_item_icon, 3, 0, 3)
            constraintSet.connect(ViewIdResIds.file_list_item_icon, 4, 0, 4)
        }
        // The cloned set replaces the row's current constraints, including those from the previous
        // bind of this row.
        constraintSet.applyTo(rootLayout)
    }
}
