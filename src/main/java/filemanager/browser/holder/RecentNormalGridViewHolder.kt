/*
 * Fills one cell of a recent-files grid from a FileItem: title and its spoken description,
 * thumbnail scale and stroke, detail text, source label, selection checkbox, dimming alpha and a
 * duration label. The constructor looks up the child views once, reads two pixel sizes and
 * registers the checkbox and listener. bindContent rebuilds every view on each recycle. Type 64
 * items load through loadApplicationIcon, which retries on error. All other items go through
 * displayThumbnail and bindDetail. The path stored as the detail view's tag lets the asynchronous
 * icon callback check that the cell still shows the same item.
 */
package filemanager.browser.holder

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.filelist.BaseFileBean
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.ViewUtils2 as GridThumbUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.MiddleMultilineTextView
import decoration.FileBrowserSettings
import java.util.HashMap
import app.filelist.FileItem

open class RecentNormalGridViewHolder(
    ctx: Activity?, convertView: View, listener: BaseFileBrowserHolder.ItemActionListener?
) : BaseFileBrowserHolder(convertView) {
    /**
     * Each cast runs once in the constructor, so the holder fails at construction if the inflated
     * layout lacks one of these ids or uses a different view type.
     */
    private val mItemLayout: RelativeLayout = convertView
        .findViewById(ViewIdResIds.file_grid_item_layout) as RelativeLayout
    private val mThumbView: FileThumbView = convertView
        .findViewById(ViewIdResIds.file_grid_item_icon) as FileThumbView
    private val mTitleView: MiddleMultilineTextView = convertView
        .findViewById(ViewIdResIds.title_tv) as MiddleMultilineTextView
    private val mDetailView: TextView = convertView
        .findViewById(ViewIdResIds.detail_tv) as TextView
    private var mTimeTV = convertView
        .findViewById(ViewIdResIds.file_duration_tv) as TextView
    private val mSourceTV = convertView
        .findViewById(ViewIdResIds.source_tv) as TextView
    /**
     * Pixel sizes read once in init; bindContent passes both to chooseByDocThumbnail to pick the
     * thumbnail size.
     */
    private val mSpacing: Int
    private val mCornerRadius: Int
    private var mSpanCount = 0
    private var mSelectionMode = false

    init {
        val c: Context = MyApplication.getAppContext()
        mSpacing = c.resources.getDimensionPixelSize(DimenRes.dimen_4dp)
        mCornerRadius = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.scan_grid_bg_radius)
        // The cast is nullable, so a layout without this checkbox is accepted; bindContent skips
        // all checkbox handling when getCheckBox returns null.
        setCheckBox(convertView
            .findViewById(ViewIdResIds.gridview_scrollchoice_checkbox) as COUICheckBox?)
        updateSpanCount(ctx)
        itemListener = listener
    }

    /**
     * Returns null, so the holder offers no separate action view.
     */
    override val actionView: View?
        get() = null

    override fun bindContent(
        context: Context,
        id: Int?,
        file: FileItem,
        edit_mode: Boolean, selectionArray: MutableList<Int>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager, adapter: BaseSelectionRecycleAdapter,
        position: Int
    ) {
        // The passed context must be an Activity or this cast throws. Re-reading the span count on
        // every bind picks up a column change on the next rebind.
        updateSpanCount(context as Activity)
        val path: String? = file.path
        val type: Int = file.fileType
        // A null path returns before any view is touched, so the cell keeps whatever the previous
        // item left there.
        if (path == null) {
            LogUtils.debugWithTag("RecentNormalGridVH", "updateViewHolder path null")
            return
        }

        if (edit_mode) {
            mItemLayout.setBackgroundResource(DrawableResIds.file_browser_scan_grid_item_bg)
        } else {
            mItemLayout.setBackground(null)
        }
        // Both tags hold the bound path; the icon callback in loadThumbnail compares its result's
        // path against the detail tag to ignore icons for an item the cell no longer shows.
        mTitleView.setTag(path)
        mDetailView.setTag(path)
        if (null != file.displayName) {
            mTitleView.setText(file.displayName)
            val prefix: String
            prefix = if (file.isDirectory) {
                ResourceUtils.getString2(StringRes.folder)
            } else {
                ResourceUtils.getString2(StringRes.file)
            }
            // The description is the folder-or-file word, a blank line, then the display name.
            mTitleView.setContentDescription("""$prefix

${file.displayName}""")
        }
        // setMultiText runs only after the item has been laid out. The listener removes itself on
        // its first call, so each bind adds one listener that fires once.
        itemView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, i: Int, i1: Int, i2: Int, i3: Int, i4: Int,
                i5: Int, i6: Int, i7: Int
            ) {
                itemView.removeOnLayoutChangeListener(this)
                val name = file.displayName
                if (null != name) {
                    mTitleView.setMultiText(name)
                }
            }
        })

        TextViewUtils.showNewFlagLabel(file, context, mTitleView)
        FileImageVHUtils.updateFileGridImgSize(context, mThumbView, file)
        mThumbView.setStrokeStyle(0)
        // For this type, a non-empty MIME type starting with "video/" or "image/" gets stroke
        // style 3 and FIT_XY. Any other or empty MIME type is centred.
        if (type == 1610612736) {
            // DRM-protected file
            mThumbView.setDrmState(true)
            val mime = FileTypeHelper.getMimeType(path)
            if (!TextUtils.isEmpty(mime)) {
                if (mime!!.startsWith("video/") || mime!!.startsWith("image/")) {
                    mThumbView.setStrokeStyle(3)
                    mThumbView.setScaleType(ImageView.ScaleType.FIT_XY)
                } else {
                    mThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
            } else {
                mThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        } else {
            mThumbView.setDrmState(false)
            // Types 4 and 16 fill the frame with stroke 3. Archive types 8388608 and 16777216 sit
            // at the end. Every other type, 64 included, is centred.
            if (type == 4 || type == 16) {
                mThumbView.setStrokeStyle(3)
                mThumbView.setScaleType(ImageView.ScaleType.FIT_XY)
            } else if (FileTypeHelper.isArchiveType(type)) {
                if (8388608 == type || type == 16777216) {
                    mThumbView.setScaleType(ImageView.ScaleType.FIT_END)
                } else {
                    mThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
            } else if (type == 64) {
                mThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            } else {
                mThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        }
        // The old image is cleared first so a recycled cell does not show the previous item. The
        // error counter is reset to 0 before the callback is set, and each onLoadError from the
        // thumb view calls loadThumbnail again.
        if (type == 64) {
            // These items show an application icon and reload it when the thumb view asks for it
            FileImageLoader.instance.clearImage(context, mThumbView)
            mThumbView.setMErrorLoadTimes(0)
            mThumbView.setCallBack(object : FileThumbView.ThumbCallback {
                override fun onLoadError() {
                    loadThumbnail(context, file, path, sizeCache, threadManager)
                }
            })
            loadThumbnail(context, file, path, sizeCache, threadManager)
        } else {
            val thumbSize: Int = GridThumbUtils.chooseByDocThumbnail(
                type,
                mSpacing, mCornerRadius
            )
            // This branch always shows the detail view and fills it through bindDetail with an
            // empty completion block. Type 64 items instead decide their detail text in the
            // loadThumbnail callback.
            FileImageLoader.instance.clearImage(context, mThumbView)
            FileImageLoader.instance.displayThumbnail(
                file, mThumbView,
                0, thumbSize,
                1, true, true
            )
            mDetailView.setVisibility(View.VISIBLE)
            bindDetail(context, file, mDetailView, path, sizeCache, threadManager, false) {  }
        }
        mSourceTV.setText(file.anotherName)
        // In edit mode, ids found in selectionArray get state 2 and all others state 0, and the
        // box is shown either way. Outside edit mode the box is reset and hidden.
        // jumpDrawablesToCurrentState makes the reset appear without a transition.
        val checkBox: COUICheckBox? = getCheckBox()
        if (null != checkBox) {
            if (edit_mode) {
                if (selectionArray.contains(id)) {
                    checkBox.setState(2)
                    checkBox.setVisibility(View.VISIBLE)
                } else {
                    checkBox.setEnabled(false)
                    checkBox.setState(0)
                    checkBox.setVisibility(View.VISIBLE)
                    checkBox.setEnabled(true)
                }
            } else {
                checkBox.setState(0)
                checkBox.jumpDrawablesToCurrentState()
                checkBox.setVisibility(View.GONE)
            }
        }
        // One alpha, taken from the name and the adapter's alpha mode, is applied to the title,
        // detail, thumbnail and source views; the checkbox and duration label keep theirs.
        val alpha = FileDisplayHelper
            .getAlphaForName(file.displayName, adapter.getAlphaMode())
        mTitleView.setAlpha(alpha)
        mDetailView.setAlpha(alpha)
        mThumbView.setAlpha(alpha)
        mSourceTV.setAlpha(alpha)
        bindDuration(file, mTimeTV)
    }

    /**
     * Open so subclasses can derive the span count differently; it is called from init and from
     * each bindContent.
     */
    open fun updateSpanCount(ctx: Activity?) {
        mSpanCount = FileBrowserSettings.getSpanCount(ctx)
    }

    fun setSelectionMode(isSelectionMode: Boolean) {
        mSelectionMode = isSelectionMode
    }

    /**
     * A duration appears only for type 16 with a non-zero duration; all other cases hide the view.
     * The value is divided by 1000 before formatting, so 125000 becomes 125. Every path
     * dereferences view with !!, so a null view throws.
     */
    fun bindDuration(item: FileItem, view: TextView?) {
        if (16 == item.fileType) {
            if (0L != item.duration) {
                view!!.setVisibility(View.VISIBLE)
                val duration = StorageUtils.formatDuration(item.duration / 1000)
                view.setText(duration)
            } else {
                view!!.setVisibility(View.GONE)
            }
        } else {
            view!!.setVisibility(View.GONE)
        }
    }

    /**
     * The hotspot is the item's whole visible rectangle in screen coordinates, so it is tested
     * against the event's raw, not local, coordinates.
     */
    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        val r = Rect()
        itemView.getGlobalVisibleRect(r)
        return r.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Icon loading for type 64 items. When the result's path still equals the detail tag and it
     * carries a non-empty APK version, the detail view shows the file size. A null result, a
     * changed tag or an empty version falls back to bindDetail.
     */
    private fun loadThumbnail(
        context: Context, file: BaseFileBean,
        path: String, sizeCache: HashMap<String, String>, threadManager: ThreadManager
    ) {
        FileImageLoader.instance.loadApplicationIcon(file, mThumbView,
            { applicationInfoDetail ->
                // Show the size only if the loaded icon still belongs to the bound item
                val tagPath = mDetailView.tag as? String
                if (applicationInfoDetail != null && (applicationInfoDetail.mPath == tagPath) && !TextUtils.isEmpty(
                        applicationInfoDetail.mApkVersion
                    )
                ) {
                    mDetailView.visibility = View.VISIBLE
                    val valueText = StorageUtils.getSizeText(file)
                    mDetailView.text = valueText
                } else {
                    bindDetail(context, file, mDetailView, path, sizeCache, threadManager, false) {  }
                }
            },
            true
        )
    }

    companion object {
        /**
         * Layout to inflate for this holder; its view ids must match those looked up in the
         * constructor.
         */
        fun getLayoutId(): Int {
            return LayoutResIds.recent_file_grid_img_item
        }
    }
}
