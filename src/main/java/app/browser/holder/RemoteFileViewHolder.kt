/*
 * Binds one remote-device file entry into a list row. bindItem is the entry point: it resets
 * margins, works out the title's maximum width, fills the alias and title, then calls
 * bindThumbnail and loadThumbnail for the icon and detail line, and finally sets alpha, checkbox
 * state, duration and position. The title and detail views are tagged with the item's path, and
 * the asynchronous app-icon callback checks that tag so a recycled row keeps its own details. Icon
 * alignment is redone after layout through a posted task, because it depends on whether the title
 * wraps.
 */
package app.browser.holder

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.filelist.ItemCheckState
import app.filelist.RemoteFileBean
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileWrapper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.category.remotedevice.RemoteDeviceDrawables
import com.oplus.filemanager.category.remotedevice.RemoteDeviceLayouts
import widgetres.WidgetDrawables

class RemoteFileViewHolder(
    view: View,
    private var viewType: Int = 0,
    private var hasCheckable: Boolean = false,
) : BaseRemoteFileViewHolder(view) {
    companion object {
        val itemLayoutId: Int
            get() = RemoteDeviceLayouts.remote_list_item
    }

    /**
     * Pixel size of the 2dp dimension, read once per holder and passed to the doc-thumbnail choice
     * in loadThumbnail.
     */
    private val twoDpPx =
        MyApplication.context.resources.getDimensionPixelSize(DimenRes.dimen_2dp)

    /**
     * Called by bindItem to fill anotherNameView for a path, and only when the screen is not a
     * large-screen OS.
     */
    interface OnPathBoundListener {
        fun onPathBound(textview: TextViewSnippet?, path: String?)
    }

    private var listener: OnPathBoundListener? = null

    fun setListener(listener: OnPathBoundListener) {
        this.listener = listener
    }

    private var root: ConstraintLayout = view.findViewById(ViewIdResIds.file_browser_item_list_root)

    var thumbView: FileThumbView = view.findViewById(ViewIdResIds.file_list_item_icon)

    private var jumpMark: ImageView = view.findViewById(ViewIdResIds.jump_mark)

    var titleView: TextViewSnippet = view.findViewById(ViewIdResIds.file_list_item_title)

    var detailView: TextView = view.findViewById(ViewIdResIds.mark_file_list_item_detail)

    var anotherNameView: TextViewSnippet = view.findViewById(ViewIdResIds.another_name_view)

    init {
        // Assigns the base class's checkBox, which stays nullable there, so later uses go through
        // safe calls.
        checkBox = view.findViewById(ViewIdResIds.listview_scrollchoice_checkbox)
    }

    private var durationView: TextView = view.findViewById(ViewIdResIds.file_duration_tv)

    private var apkIcon: ImageView = view.findViewById(ViewIdResIds.apk_icon)

    private var iconContainer: View =
        view.findViewById(ViewIdResIds.file_list_item_icon_container)

    /**
     * Title width budget. In an Activity it is the screen width minus the folder max-size
     * dimension, e.g. 1080 - 400 = 680 px; otherwise it is a fixed dimension. On narrow screens
     * the Activity result can be zero or negative, which bindItem ignores.
     */
    private fun computeItemWidth(ctx: Context?): Int =
        if (ctx is Activity) {
            val pt = ViewUtils.getScreenSize(ctx)
            pt.x - ctx.resources.getDimensionPixelOffset(DimenRes.file_list_adapter_folder_max_size)
        } else {
            MyApplication.context.resources.getDimensionPixelOffset(
                DimenRes.file_list_item_info_selected_width_new,
            )
        }

    /**
     * needCenter true ties the icon's top to the title block's top. False pins it to both the
     * parent's top and bottom, which centers it vertically. Because the set is cloned from root,
     * only the icon's vertical links change.
     */
    private fun adjustIconAlignment(needCenter: Boolean) {
        // 图标位置已符合要求时不再调整
        val parentIsRL = titleView.parent is RelativeLayout
        val parentRL = if (parentIsRL) titleView.parent as RelativeLayout else null
        // Returns early only when the title sits in a RelativeLayout and the icon's y already
        // matches the wanted state; with any other parent the constraints are always rewritten.
        if (parentRL != null &&
            ((needCenter && thumbView.y == parentRL.y) ||
                (!needCenter && thumbView.y != parentRL.y))
        ) {
            return
        }
        val cs = androidx.constraintlayout.widget.ConstraintSet()
        cs.clone(root)
        // Both vertical links are cleared first so an old top or bottom constraint cannot remain
        // beside the new one.
        cs.clear(ViewIdResIds.file_list_item_icon, androidx.constraintlayout.widget.ConstraintSet.TOP)
        cs.clear(ViewIdResIds.file_list_item_icon, androidx.constraintlayout.widget.ConstraintSet.BOTTOM)
        if (needCenter) {
            cs.connect(
                ViewIdResIds.file_list_item_icon,
                androidx.constraintlayout.widget.ConstraintSet.TOP,
                ViewIdResIds.rl_item_title,
                androidx.constraintlayout.widget.ConstraintSet.TOP,
            )
        } else {
            cs.connect(
                ViewIdResIds.file_list_item_icon,
                androidx.constraintlayout.widget.ConstraintSet.TOP,
                androidx.constraintlayout.widget.ConstraintSet.PARENT_ID,
                androidx.constraintlayout.widget.ConstraintSet.TOP,
            )
            cs.connect(
                ViewIdResIds.file_list_item_icon,
                androidx.constraintlayout.widget.ConstraintSet.BOTTOM,
                androidx.constraintlayout.widget.ConstraintSet.PARENT_ID,
                androidx.constraintlayout.widget.ConstraintSet.BOTTOM,
            )
        }
        cs.applyTo(root)
    }

    /**
     * Recycled rows may carry earlier margins, so each bind resets the icon container's start
     * margin and the jump mark's end margin; writing layoutParams back requests a relayout.
     */
    private fun applyMargins() {
        val margin = FileImageVHUtils.getCurrentMargin()
        var lp = iconContainer.layoutParams as ConstraintLayout.LayoutParams
        lp.setMarginStart(margin)
        iconContainer.layoutParams = lp

        lp = jumpMark.layoutParams as ConstraintLayout.LayoutParams
        lp.marginEnd = FileImageVHUtils.getDefaultMargin()
        jumpMark.layoutParams = lp
    }

    /**
     * Size and stroke are set before loading so the image fits its final bounds, and FIT_CENTER is
     * applied after the loader call.
     */
    fun bindThumbnail(ctx: Context, file: FileItem2, fileType: Int, path: String) {
        FileImageVHUtils.updateFileListImgSize(ctx, thumbView, file)
        if (file.fileType == 4 ||
            file.fileType == 16
        ) {
            thumbView.setStrokeStyle(6)
        } else {
            thumbView.setStrokeStyle(0)
        }
        thumbView.setDrmState(false)
        loadThumbnail(fileType, ctx, file, path)
        thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    fun loadThumbnail(fileType: Int, ctx: Context, file: FileItem2, path: String) {
        when (fileType) {
            // App icons load asynchronously and this branch returns early, so onApkDetailLoaded
            // fills the detail line later instead of bindDetail below.
            64 -> {
                thumbView.setBorderStyle(0f, 0f)
                FileImageLoader.instance.clearImage(ctx, thumbView)
                FileImageLoader.instance.loadApplicationIcon(
                    file,
                    thumbView,
                    { detail ->
                        onApkDetailLoaded(ctx, file, path, detail)
                    },
                )
                return
            }
            16 -> {
                thumbView.setPadding(
                    MyApplication.context.resources
                        .getDimension(DimenRes.file_list_image_padding)
                        .toInt(),
                    MyApplication.context.resources
                        .getDimension(DimenRes.file_list_image_padding)
                        .toInt(),
                    MyApplication.context.resources
                        .getDimension(DimenRes.file_list_image_padding)
                        .toInt(),
                    MyApplication.context.resources
                        .getDimension(DimenRes.file_list_image_padding)
                        .toInt(),
                )
            }
            else -> {
                thumbView.setPadding(0, 0, 0, 0)
            }
        }
        val isDocImage = ViewUtils2.chooseByDocThumbnail(fileType, twoDpPx, viewType)
        // Clears any image left from an earlier binding of this recycled view before the new
        // thumbnail request.
        FileImageLoader.instance.clearImage(ctx, thumbView)
        FileImageLoader.instance.displayThumbnail(
            file,
            thumbView,
            0,
            isDocImage,
            0,
            false,
            true,
            0,
            true,
            0,
        )

        detailView.visibility = View.VISIBLE
        bindDetail(ctx, file, detailView, path, true)
    }

    private fun onApkDetailLoaded(
        ctx: Context,
        file: FileItem2,
        path: String,
        detail: ApplicationInfoDetail?,
    ) {
        // The tag holds the path set in bindItem. If the row was rebound before this callback
        // arrived, the paths differ and the generic detail is bound instead.
        val target = detailView.getTag() as? String

        // A null detail never passes, because the version check fails on null and the else branch
        // runs.
        if (detail?.mPath == target && !TextUtils.isEmpty(detail?.mApkVersion)) {
            detailView.visibility = View.VISIBLE
            if (detail != null) {
                val apkPath = detail.mPath
                // Name, version and size text replace the detail only when a size text exists for
                // the path; otherwise the current text stays.
                if (apkPath != null &&
                    !TextUtils.isEmpty(
                        CommonUtils.getFileSizeText(
                            FileWrapper(apkPath),
                        ),
                    )
                ) {
                    detailView.text =
                        CommonUtils.buildFileInfoText(
                            ctx, detail.mApkName, detail.mApkVersion,
                            FileWrapper(detail.mPath),
                        )
                }
            }
        } else {
            bindDetail(ctx, file, detailView, path, true)
        }
    }

    /**
     * The duration view is shown only for fileType 16, and its text changes only when
     * getDisplayName returns non-null.
     */
    private fun bindFileDuration(file: FileItem2, view: TextView) {
        if (16 == file.fileType) {
            view.visibility = View.VISIBLE
            getDisplayName(file)?.let { duration ->
                durationView.text = duration
            }
        } else {
            view.visibility = View.GONE
        }
    }

    private fun realignTitle(title: String?) {
        if (title == null) return
        // Runs from a posted task, after the title is laid out, so the multi-line check can
        // measure it; a wrapping title moves the icon to the title's top.
        val isOverflowing = titleView.isMultiLine(title)
        adjustIconAlignment(isOverflowing)
    }

    override fun bindItem(
        ctx: Context,
        position: Int?,
        file: FileItem2,
        checked: Boolean,
        selectionArray: List<*>,
        adapter: BaseSelectionRecycleAdapter,
    ) {
        val path = file.path
        val fileType = file.fileType
        // Without a path nothing is bound, since tags, thumbnails and details all need it.
        if (path == null) {
            FileManagerLog.debugWithTag("RemoteFileListVH", "updateViewHolder path null")
            return
        }
        applyMargins()

        val itemWidth = computeItemWidth(ctx)
        var maxTextWidth = adapter.getDefaultTitleMaxWidth()
        // Example with a default of 600 and itemWidth 500: for fileType 2 the title gets 500 while
        // the alias shows and 600 once the alias is empty. For other types it gets max(600, 500) =
        // 600. A non-positive itemWidth keeps the default.
        if (fileType == 2) {
            if (itemWidth > 0) {
                maxTextWidth = itemWidth
            }
            anotherNameView.tag = path
            anotherNameView.setVisibility(View.VISIBLE)
            if (!FeatureCompat.isLargeScreenOs()) {
                listener?.onPathBound(anotherNameView, path)
            }
            // The listener may have filled the alias synchronously. An empty alias hides the view
            // and gives the title the wider of the two widths.
            if (anotherNameView.getText().isEmpty()) {
                anotherNameView.setVisibility(View.GONE)
                maxTextWidth = Math.max(adapter.getDefaultTitleMaxWidth(), itemWidth)
            }
        } else {
            if (itemWidth > 0) {
                maxTextWidth = Math.max(maxTextWidth, itemWidth)
            }
            anotherNameView.setVisibility(View.GONE)
        }
        // Requires a RemoteFileBean; any other FileItem2 makes this cast throw ClassCastException.
        val currentFileItem = file as RemoteFileBean
        val title =
            if (currentFileItem.isAliasDifferent()) currentFileItem.alias else currentFileItem.name

        titleView.maxWidth = maxTextWidth
        titleView.tag = path
        detailView.tag = path

        titleView.text = title
        titleView.ellipsize()
        titleView.post { realignTitle(title) }

        bindThumbnail(ctx, file, fileType, path)
        updateAlpha(file, adapter, checked)
        bindSelectionAction(file, adapter, checked)
        bindFileDuration(file, durationView)
        bindApkIcon(file, apkIcon, false)
        // Passes the last valid index and this holder's position; with an empty adapter the first
        // argument is -1.
        updatePosition(adapter.getDataCount() - 1, getPosition())
    }

    fun updateAlpha(file: FileItem2, adapter: BaseSelectionRecycleAdapter, checked: Boolean) {
        val containsIllegalChar = EmojiUtils.hasIllegalFileNameChar(file.name)
        // Only checked items that are directories or whose names contain an illegal character are
        // marked for dimming. resolveAlpha also uses choice mode, and the same alpha goes to all
        // four views.
        val shouldDim = checked && (containsIllegalChar || file.isDirectory)
        val alpha = FileDisplayHelper.resolveAlpha(
            shouldDim,
            adapter.isChoiceMode(),
        )
        titleView.alpha = alpha
        detailView.alpha = alpha
        thumbView.alpha = alpha
        checkBox?.alpha = alpha
    }

    fun setSelectedState(selected: Boolean) {
        root.isSelected = selected
    }

    /**
     * Directories get a next arrow and other files a remote-file icon, and the mark_dir tag stores
     * the same flag for later reads.
     */
    fun bindSelectionAction(file: FileItem2, adapter: BaseSelectionRecycleAdapter, checked: Boolean) {
        if (file.isDirectory) {
            jumpMark.setImageResource(WidgetDrawables.coui_btn_next)
            jumpMark.setTag(ViewIdResIds.mark_dir, true)
        } else {
            jumpMark.setImageResource(RemoteDeviceDrawables.remote_file_icon)
            jumpMark.setTag(ViewIdResIds.mark_dir, false)
        }

        // Both branches animate the checkbox with the same check state. Only the jump mark
        // argument differs: one branch passes null, the other passes the jump mark.
        checkBox?.let { checkBox ->
            if (KtAppUtils.isOwnerOnePlus()) {
                adapter.animateCheckBox(
                    ItemCheckState(
                        true,
                        checked,
                        null,
                        checkBox,
                        layoutPosition,
                        true,
                        false,
                    ),
                )
            } else {
                adapter.animateCheckBox(
                    ItemCheckState(
                        true,
                        checked,
                        jumpMark,
                        checkBox,
                        layoutPosition,
                        true,
                        false,
                    ),
                )
            }
        }
        // INVISIBLE rather than GONE keeps the jump mark's space, so the row does not shift when
        // it is checked.
        if (checked) {
            jumpMark.visibility = View.INVISIBLE
        } else {
            jumpMark.visibility = View.VISIBLE
        }
    }
}
