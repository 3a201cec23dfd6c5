/*
 * Binds one folder row in a directory-selection list: thumbnail, title, an added-flag label and a
 * selection check box. bindData must run each time the holder is reused. It sets the selection
 * key, enabled state and alpha, thumbnail, title width, flag state and divider, then wires the
 * check box to select or deselect that key in SelectDirViewModel. Only rows whose fileType is 2
 * are enabled; other rows are disabled and get the alpha FileDisplayHelper gives for a fixed name.
 * Width values are computed once per holder and then cached.
 */
package selectdir.holder

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.selectdir.LayoutIds
import com.oplus.selectdir.SelectDirViewModel
import com.oplus.selectdir.ViewIds
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileBean

class ShortcutFolderViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {
    /**
     * Read once when the holder is built and used as the thumbnail's corner radius.
     */
    private val bgRadius: Int = MyApplication.getContext().getResources()
        .getDimensionPixelSize(DimenRes.file_list_bg_radius)
    private val selectedWidth: Int by lazy {
        MyApplication.getAppContext().getResources()
            .getDimensionPixelOffset(DimenRes.file_list_item_info_selected_width_new)
    }
    /**
     * With an Activity context this is the screen width minus a dimension, for example 1080 − 200
     * = 880 px; otherwise it is selectedWidth. bindTitle uses it only for type-2 rows and only
     * when it is positive.
     */
    val maxWidth: Int by lazy {
        val context = convertView.getContext()
        if (context is Activity) {
            ViewUtils.getScreenSize(context).x -
                context.getResources().getDimensionPixelOffset(DimenRes.file_list_adapter_folder_max_size)
        } else {
            selectedWidth
        }
    }
    var thumbView: FileThumbView? = convertView.findViewById(ViewIds.file_list_item_icon)
    var titleView: TextViewSnippet? = convertView.findViewById(ViewIds.file_list_item_title)
    var detailView: TextView? = convertView.findViewById(ViewIds.mark_file_list_item_detail)
    var anotherNameView: TextViewSnippet? = convertView.findViewById(ViewIds.another_name_view)
    var addFlagView: TextView? = convertView.findViewById(ViewIds.add_flag_tv)

    /**
     * Property initializers and init blocks run in declaration order, so the check box is set
     * before checkboxLayout is looked up.
     */
    init {
        setCheckBox(convertView.findViewById(ViewIds.listview_scrollchoice_checkbox))
    }

    var checkboxLayout: LinearLayout? = convertView.findViewById(ViewIds.checkbox_layout)

    fun getHotspotWidth(): Int {
        return MyApplication.getAppContext().getResources()
            .getDimensionPixelSize(DimenRes.dimen_16dp)
    }

    fun isSelectionEnabled(): Boolean {
        return true
    }

    fun getClickView(): View {
        return titleView as View
    }

    /**
     * A touch counts only inside the select region and only when the check box exists and is
     * enabled. Disabled rows and rows with the flag shown therefore never count.
     */
    override fun isClickArea(event: MotionEvent): Boolean {
        if (isInSelectRegion(
                event
            )
        ) {
            val checkBox = getCheckBox()
            if (checkBox != null && checkBox.isEnabled()) {
                return true
            }
        }
        return false
    }

    fun bindData(
        file: FileBean?,
        key: Int?,
        size: Int,
        position: Int,
        isEnableStyle: Boolean,
        viewModel: SelectDirViewModel?
    ) {
        // The early return skips every update, so the reused view keeps whatever the previous row
        // bound.
        if (file == null || file.path == null) {
            LogUtils.warnWithTag(TAG, "bindData() file or path is null")
            return
        }
        setSelectionKey(key)
        updateEnabledAndAlpha(file, isEnableStyle)
        bindThumbView(file)
        bindTitle(file)
        hideAnotherNameView(file)
        updateCheckVisibility(file)
        // The divider is decided from position − 1, so position 1 is checked as index 0 against
        // size.
        updateDividerVisibility(position - 1, size)
        // Setting a listener makes the layout clickable, so taps on it are consumed and do not
        // reach the row.
        checkboxLayout?.setOnClickListener {
            // 什么都不做
        }
        val checkBox = getCheckBox()
        if (checkBox != null) {
            // A CompoundButton toggles before its click listener runs, so isChecked already shows
            // the new state. A null key makes the tap do nothing in the view model.
            checkBox.setOnClickListener {
                LogUtils.debugWithTag(
                    TAG,
                    "setOnClickListener checkBox isChecked " + checkBox.isChecked() + " key " + key
                )
                if (key != null) {
                    if (checkBox.isChecked()) {
                        viewModel?.selectItems2(listOf(key))
                    } else {
                        viewModel?.deselectItems2(listOf(key))
                    }
                }
            }
        }
    }

    private fun updateEnabledAndAlpha(file: FileBean, isEnableStyle: Boolean) {
        val alpha: Float
        // Only type-2 rows are enabled. updateCheckVisibility, which runs later, can still disable
        // the check box of such a row.
        if (file.fileType == 2) {
            itemView.setEnabled(true)
            getCheckBox()?.setEnabled(true)
            alpha = FileDisplayHelper.getAlphaForName(
                file.displayName, isEnableStyle
            )
        } else {
            itemView.setEnabled(false)
            getCheckBox()?.setEnabled(false)
            alpha = FileDisplayHelper.getAlphaForName(".test", isEnableStyle)
        }

        titleView?.setAlpha(alpha)
        detailView?.setAlpha(alpha)
        thumbView?.setAlpha(alpha)
        anotherNameView?.setAlpha(alpha)
    }

    private fun hideAnotherNameView(file: FileBean?) {
        anotherNameView?.setVisibility(View.GONE)
    }

    private fun updateCheckVisibility(file: FileBean) {
        addFlagView?.setVisibility(if (file.isAddFlagShown()) View.VISIBLE else View.GONE)
        getCheckBox()?.setClickable(!file.isAddFlagShown())
        // This runs after updateEnabledAndAlpha and overrides its check-box state. A type-2 row
        // with the flag shown ends with a check box that is disabled and not clickable.
        getCheckBox()?.setEnabled(file.fileType == 2 && !file.isAddFlagShown())
    }

    private fun bindThumbView(file: FileBean) {
        if (thumbView == null) {
            return
        }
        // Types 4 and 16 get stroke style 3 and a bottom-left radius equal to the divider height.
        // Every other type gets style 0 and radius 0.
        if (file.fileType == 4 || file.fileType == 16) {
            thumbView!!.setStrokeStyle(3)
        } else {
            thumbView!!.setStrokeStyle(0)
        }
        var radiusLeftBottom = 0f
        if (file.fileType == 4
            || file.fileType == 16
        ) {
            radiusLeftBottom = ViewUtils.getDividerBackgroundHeight()
        }
        thumbView!!.setBorderStyle(radiusLeftBottom, bgRadius.toFloat())

        // The old image is cleared before loading, so a reused view does not keep the previous
        // row's thumbnail while the new one loads.
        FileImageLoader.getInstance().clearImage(thumbView!!.getContext(), thumbView!!)
        FileImageLoader.getInstance().loadThumbnail(file, thumbView!!, 0, bgRadius)
    }

    private fun bindTitle(file: FileBean) {
        var width = selectedWidth
        // Non-type-2 rows, or a maxWidth of zero or less, fall back to selectedWidth.
        if (file.fileType == 2 && maxWidth > 0) {
            width = maxWidth
        }
        // The path is stored as the title's tag, so code holding the view can read which file it
        // shows.
        titleView?.setTag(file.path)
        titleView?.setText(file.displayName)
        titleView?.setMaxWidth(width)
    }

    companion object {
        private const val TAG: String = "SelectShortcutFolderViewHolder"
        /**
         * The getter returns the layout id every time it is read; nothing is stored.
         */
        val layoutResId: Int
            get() = LayoutIds.selectdir_path_recycler_item_shortcut_folder
    }
}
