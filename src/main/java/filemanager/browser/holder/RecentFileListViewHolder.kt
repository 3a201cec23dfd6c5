/*
 * Binds one recent-file row in a list: title, detail line, thumbnail or app icon, duration badge,
 * checkbox state and alpha, all taken from a FileItem. bindContent drives the work, and several
 * results arrive later through posted or asynchronous callbacks. The title's posted line check and
 * each detail callback share one local flag through updateTextFit, so once either finds wrapping,
 * the icon stays pinned to the title's top. updateIconConstraints rebuilds the icon's vertical
 * constraints on the root ConstraintLayout. Outside binding, the adapter can call
 * updateNextDivider, setSelectedState and isInSelectHotspot.
 */
package filemanager.browser.holder

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.filelist.ItemCheckState
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.recent.adapter.MainRecentAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.filelist.FileItem
import resources2.IdResources
import com.coui.appcompat.textutil.COUIChangeTextUtil

/**
 * View holder built from an inflated recent_file_list_item view (see getLayoutRes); the optional
 * listener becomes itemListener during init.
 */
class RecentFileListViewHolder(
    convertView: View,
    listener: BaseFileBrowserHolder.ItemActionListener? = null
) :
    BaseFileBrowserHolder(convertView) {

    val thumbView: FileThumbView = convertView.findViewById(IdResources.file_list_item_icon)
    val titleView: TextView = convertView.findViewById(IdResources.file_list_item_title)
    val detailView: TextView = convertView.findViewById(ViewIdResIds.file_list_item_detail)
    val durationView: TextView = convertView.findViewById(ViewIdResIds.file_duration_tv)
    val rootLayout: ConstraintLayout = convertView.findViewById(ViewIdResIds.recent_file_list_root)
    val iconContainer: View = convertView.findViewById(ViewIdResIds.file_list_item_icon_container)

    val titleContainer: View = convertView.findViewById(ViewIdResIds.ll_item_title)

    private var isMarked = false

    /**
     * Takes its value from CommonUtils.isRtl() once, at construction; bindContent uses it to
     * choose which horizontal padding edge to set.
     */
    private val isCompactMode = CommonUtils.isRtl()

    /**
     * Corner radius in pixels, read from the application context; used for the thumbnail border
     * and passed to the thumbnail loader.
     */
    private val bgRadius = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    /**
     * Falls back to 0 when the container's resources are null.
     */
    var itemMargin = iconContainer.resources?.getDimensionPixelSize(DimenRes.file_list_margin) ?: 0

    init {
        // The checkbox found in the row is registered with the base holder before any use of
        // getCheckBox().
        setCheckBox(convertView.findViewById(IdResources.listview_scrollchoice_checkbox) as COUICheckBox)
        itemListener = listener

        // Applies COUIChangeTextUtil font-size adaptation to the detail text only.
        COUIChangeTextUtil.adaptFontSize(detailView, 4)

        (getCheckBox() as COUICheckBox).background = null
    }

    /**
     * Binding is partly synchronous and partly deferred: padding, title, thumbnail request,
     * duration, checkbox and alpha are set here, while the icon's vertical alignment and the app
     * detail text are settled later in posted or loader callbacks.
     */
    override fun bindContent(
        context: Context,
        iCategoryType: Int?,
        file: FileItem,
        inEditMode: Boolean,
        selectionArray: MutableList<Int>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter,
        showRecyclerType: Int
    ) {
        val path = file.path
        // A null path returns before any view is touched, so the row keeps whatever its previous
        // binding set.
        if (path == null) {
            LogUtils.debugWithTag("RecentFileListVH", "updateViewHolder path null")
            return
        }
        // Margins are set again on every bind from FileImageVHUtils rather than once at
        // construction.
        updateIconRootParams()
        // Captured by the title's posted check and every detail callback; once any of them sets it
        // to true, updateTextFit returns true and the icon is no longer re-centred for this bind.
        var isMoreOneLine = false
        // A recent item keeps the media store's seconds; the detail text formats milliseconds.
        val detailFile = FileItem().apply { copyFrom(file); dateModified = file.dateModified * 1000 }

        // Only one horizontal edge changes: the left padding when isCompactMode is true, otherwise
        // the right. Its value is default_margin outside edit mode and
        // category_edit_mode_padding_end in edit mode; the other three edges keep their current
        // values.
        if (isCompactMode) {
            if (!inEditMode) {
                titleView.setPadding(context.resources.getDimensionPixelSize(DimenRes.default_margin), titleView.paddingTop, titleView.paddingRight, titleView.paddingBottom)
                detailView.setPadding(context.resources.getDimensionPixelSize(DimenRes.default_margin), detailView.paddingTop, detailView.paddingRight, detailView.paddingBottom)
            } else {
                titleView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    titleView.paddingTop,
                    titleView.paddingRight,
                    titleView.paddingBottom
                )
                detailView.setPadding(
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    detailView.paddingTop,
                    detailView.paddingRight,
                    detailView.paddingBottom
                )
            }
        } else {
            if (!inEditMode) {
                titleView.setPadding(titleView.paddingLeft, titleView.paddingTop, context.resources.getDimensionPixelSize(DimenRes.default_margin), titleView.paddingBottom)
                detailView.setPadding(
                    detailView.paddingLeft, detailView.paddingTop, context.resources
                        .getDimensionPixelSize(DimenRes.default_margin), detailView.paddingBottom
                )
            } else {
                titleView.setPadding(
                    titleView.paddingLeft,
                    titleView.paddingTop,
                    context.resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end),
                    titleView.paddingBottom
                )
                detailView.setPadding(
                    detailView.paddingLeft, detailView.paddingTop, context
                        .resources.getDimensionPixelSize(DimenRes.category_edit_mode_padding_end), detailView.paddingBottom
                )
            }
        }

        // The thumbnail's DRM state is true only for this exact fileType value.
        thumbView.setDrmState(file.fileType == 1610612736)

        titleView.text = file.name
        // The accessibility text is the folder or file label, a blank line, then the name, so a
        // screen reader announces the kind before the name.
        titleView.contentDescription = if (file.isDirectory) {
            ResourceUtils.getString2(StringRes.folder)
        } else {
            ResourceUtils.getString2(StringRes.file)
        } + "\n\n" + file.name
        TextViewUtils.showNewFlagLabel(file, context, titleView)

        (titleView as TextViewSnippet).let { snippet ->
            snippet.refreshSnippet()
            // Posted so that isMultiLine runs on a later message-queue pass, after the new text
            // has been set and laid out. The check is skipped if a detail callback has already set
            // the flag.
            snippet.post {
                file.name?.let {
                    if (!isMoreOneLine) {
                        isMoreOneLine = snippet.isMultiLine(it)
                        updateIconConstraints(isMoreOneLine)
                    }
                }
            }
        }
        // The path tag lets the asynchronous app-info callback confirm that this recycled view
        // still shows the same file before it writes into it.
        detailView.tag = file.path
        // Type 64 rows load an application icon with no border radius; every other type loads a
        // thumbnail and binds its detail text at once.
        if (file.fileType == 64) {
            thumbView.setBorderStyle(0f, 0f)
            val instance = FileImageLoader.instance
            instance.clearImage(context, thumbView)
            FileImageLoader.instance.loadApplicationIcon(
                file,
                thumbView,
                { appInfo ->
                    val tag = detailView.getTag() as? String
                    // App-specific text is used only when the loaded info matches the current tag
                    // and has a non-empty version; otherwise the row falls back to the generic
                    // detail binding.
                    if (appInfo?.mPath == tag && !TextUtils.isEmpty(appInfo?.mApkVersion)) {
                        detailView.visibility = View.VISIBLE
                        val activity = context
                        // Without a BaseVMActivity there is no coroutine scope, so the detail view
                        // is left visible with whatever text it already held.
                        if (activity !is BaseVMActivity) return@loadApplicationIcon
                        activity.launch(Dispatchers.Main) {
                            // The info text is built on the IO dispatcher and then assigned on
                            // Main, keeping file access off the UI thread.
                            val detailText = withContext(Dispatchers.IO) {
                                CommonUtils.buildFileInfoText(
                                    context,
                                    appInfo?.mApkName,
                                    appInfo?.mApkVersion,
                                    FileWrapper(appInfo?.mPath)
                                )
                            }
                            detailView.text = detailText
                            detailView.post {
                                isMoreOneLine = updateTextFit(isMoreOneLine, detailText.toString())
                            }
                        }
                    } else {
                        bindDetail(
                            context,
                            detailFile,
                            detailView,
                            path,
                            sizeCache,
                            threadManager,
                            true,
                            { detailText ->
                                detailView.post {
                                    isMoreOneLine = updateTextFit(isMoreOneLine, detailText)
                                }
                            }
                        )
                    }
                }
            )
        } else {
            bindDetail(
                context,
                detailFile,
                detailView,
                path,
                sizeCache,
                threadManager,
                true,
                { detailText ->
                    detailView.post {
                        isMoreOneLine = updateTextFit(isMoreOneLine, detailText)
                    }
                }
            )

            // Types 4 and 16 get a top radius equal to the divider background height; all others
            // get 0.
            val topRadius = when (file.fileType) {
                4, 16 -> {
                    ViewUtils.getDividerBackgroundHeight()
                }

                else -> {
                    0f
                }
            }
            thumbView.setBorderStyle(bgRadius.toFloat(), topRadius)
            val instance = FileImageLoader.instance
            // The previous image is cleared first, so a recycled row does not show another file's
            // picture while the new load runs.
            instance.clearImage(context, thumbView)
            // No size limit, as the other list rows load theirs.
            FileImageLoader.instance.loadThumbnail(file, thumbView, 0, bgRadius)
        }

        // Called for every row; types other than 16 only hide the badge.
        bindDuration(file, durationView)

        //设置按钮
        getCheckBox()?.let {
            // Refreshes the checkbox through the adapter using this holder's current
            // layoutPosition and the edit-mode flag.
            adapter.animateCheckBox(ItemCheckState(false, inEditMode, null, it, layoutPosition, false))
        }

        // The same alpha goes to title, detail and thumbnail; the duration badge keeps its own.
        val itemAlpha = FileDisplayHelper.getAlphaForName(file.name, adapter.getAlphaState())

        titleView.alpha = itemAlpha
        detailView.alpha = itemAlpha
        thumbView.alpha = itemAlpha
    }

    private fun bindDuration(fileItem: FileItem, durationView: TextView) {
        // Shown only for type 16 with a positive duration, which is divided by 1000 before
        // formatting, so 95000 becomes 95.
        if (fileItem.fileType == 16 && fileItem.duration > 0) {
            durationView.visibility = View.VISIBLE
            durationView.text = StorageUtils.formatDuration(fileItem.duration / 1000)
        } else {
            durationView.visibility = View.GONE
        }
    }

    /**
     * Writes the margins back through layoutParams so that the layout change is applied.
     */
    private fun updateIconRootParams() {
        val iconRootParams = iconContainer.layoutParams as ConstraintLayout.LayoutParams
        iconRootParams.marginStart = FileImageVHUtils.getCurrentMargin()
        iconContainer.layoutParams = iconRootParams

        val titleParams = titleContainer.layoutParams as ConstraintLayout.LayoutParams
        titleParams.marginEnd = FileImageVHUtils.getDefaultMargin()
        titleContainer.layoutParams = titleParams
    }

    override val actionView: View?
        get() = null

    /**
     * Sticky check: a true input returns true without measuring. Otherwise it measures the detail
     * text and realigns the icon, e.g. false with text too wide returns true and pins the icon to
     * the title top.
     */
    fun updateTextFit(isMoreOneLine: Boolean, text: String): Boolean {
        if (isMoreOneLine) {
            return true
        }
        val wrapped = ViewUtils2.isTextTooWide(detailView, text)
        updateIconConstraints(wrapped)
        return wrapped
    }

    private fun updateIconConstraints(isMoreOneLine: Boolean) {
        // Starts from a clone of the root's current constraints and clears the icon's top and
        // bottom, so the old vertical link does not remain alongside the new one.
        ConstraintSet().apply {
            clone(rootLayout)
            clear(IdResources.file_list_item_icon, ConstraintSet.TOP)
            clear(IdResources.file_list_item_icon, ConstraintSet.BOTTOM)
            // Multi-line rows align the icon's top with the title container; single-line rows
            // attach top and bottom to the parent, centring the icon vertically.
            if (isMoreOneLine) {
                connect(IdResources.file_list_item_icon, ConstraintSet.TOP, ViewIdResIds.ll_item_title, ConstraintSet.TOP)
            } else {
                connect(IdResources.file_list_item_icon, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(IdResources.file_list_item_icon, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            applyTo(rootLayout)
        }
    }

    fun setSelectedState(flag: Boolean) {
        rootLayout.isSelected = flag
    }

    /**
     * Get item spacing
     */
    fun getItemSpacing(): Int {
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp)
    }

    /**
     * The divider below this row is hidden when there is no next item, when the lookup throws, or
     * when the next view type is 900 or 906; e.g. the last position gives nextPos == itemCount, so
     * -1, so hidden.
     */
    fun updateNextDivider(adapter: MainRecentAdapter, position: Int) {
        val nextPos = position + 1
        val nextViewType = try {
            if (nextPos < adapter.itemCount) adapter.getItemViewType(nextPos) else -1
        } catch (e: IndexOutOfBoundsException) {
            -1
        } catch (e: IllegalStateException) {
            -1
        }
        setDividerVisible(!(nextViewType == -1
            || nextViewType == 900
            || nextViewType == 906))
    }

    fun isMarked(): Boolean = isMarked

    override fun getTitleView(): View {
        return titleView
    }

    /**
     * Hit-tests the touch's raw coordinates against the checkbox's global visible rectangle;
     * without a checkbox it always returns false.
     */
    override fun isInSelectHotspot(ev: MotionEvent): Boolean {
        val selectBound = Rect()
        getCheckBox()?.let {
            it.getGlobalVisibleRect(selectBound)
            val x = ev.rawX.toInt()
            val y = ev.rawY.toInt()
            return selectBound.contains(x, y)
        }
        return false
    }

    companion object {

        /**
         * Layout that provides every view id this holder looks up in its initializers.
         */
        fun getLayoutRes(): Int {
            return LayoutResIds.recent_file_list_item
        }
    }
}
