/*
 * Shows files and folders in a RecyclerView for a picker and tracks which rows are checked.
 * updateFiles stores the list and turns a map of already checked items into selectedPositions.
 * onBindViewHolder draws each row from that list and attaches a click listener, and the listener
 * updates both the list and the visible checkbox. selectionHolder keeps the views of the row last
 * marked checked, so a single-select click can uncheck that row before checking the new one.
 * setMultiSelectMode picks which selection rule clicks follow, and until it is called clicks
 * follow the single-select rule.
 */
package com.oplus.filemanager.filechoose.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import app.filelist.FileItem2
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.SelectItemLayout
import com.velvatra.common.view.TextViewSnippet
import cloud.CloudDriveNotifier
import cloudconfig.CloudConfigApi
import resources.Id
import resources.Layout

/**
 * Uses only one view type, inflated from a single layout in onCreateViewHolder.
 */
class SinglePickerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "SinglePickerAdapter"
    }
    private val selectedWidth =
        context.resources.getDimensionPixelOffset(DimenRes.file_list_item_info_selected_width_new) // 文字区域的基础宽度
    /**
     * Points at the checkbox and background of the row most recently marked checked;
     * onBindViewHolder drops the reference once that view is rebound unchecked.
     */
    private val selectionHolder by lazy { SelectionHolder() } // 选中的CheckItem
    /**
     * Holds the adapter positions of checked rows; remove(position) removes the value, not the
     * element at that index.
     */
    private val selectedPositions by lazy { arrayListOf<Int>() } // 选中的Position列表
    private var files: List<FileItem2>? = null
    private var maxWidth = 0 // 文字区域的最大宽度
    private var itemClickListener: ItemClickListener? = null
    /**
     * Null or false means single-select; only true lets several rows stay checked.
     */
    private var mode: Boolean? = null
    private val context: Context = context
    private val radius: Int =
        MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)


    init {
        updateMaxWidth(context) // 更新最大的宽度值
    }

    override fun getItemCount(): Int {
        return files?.size?:0
    }

    /**
     * The listener uses the position passed in at bind time, not the holder's current adapter
     * position, so it is only correct while the row has not moved since its last bind.
     */
    fun onRecyclerItemClick(holder: ViewHolder, position: Int) {
        holder.itemView.setOnClickListener {

        itemClickListener?.onItemClick(holder.itemView, position)
        // 根据位置获取当前点击的是哪个文件model
        val fileItem = files?.get(position)

        // A folder click clears every selected position and points selectionHolder at the folder's
        // row, whose checkbox binding has hidden and unchecked.
        if(fileItem?.isDirectory == true){

            selectedPositions.clear()
            refreshSelection(holder)
        }else {
            // 选中逻辑
            if (selectedPositions.contains(position)) {
                // In multi-select a second click on a checked file unchecks it; in single-select
                // the click leaves it checked.
                if(mode == true) {
                    selectedPositions.remove(position)
                    refreshSelection(holder)
                    selectionHolder.setChecked2(false)
                }
            } else if (mode == true) {
                selectedPositions.add(position)
                refreshSelection(holder)
                selectionHolder.setChecked2(true)
            } else {
                // Single-select first unchecks the views selectionHolder still points at, then
                // repoints the holder at this row and checks it. With row 2 checked, a click on
                // row 5 unchecks row 2's views and leaves selectedPositions as [5].
                selectionHolder.setChecked2(false)
                selectedPositions.clear()
                refreshSelection(holder)
                selectionHolder.setChecked2(true)
                selectedPositions.add(position)
            }
        }
        }
    }

    /**
     * Only repoints the holder; it changes no checked state by itself.
     */
    fun refreshSelection(holder: ViewHolder) {
        selectionHolder.checkBox = holder.mRadioButton
        selectionHolder.selectItemLayout = holder.select_item_layout
    }

    /**
     * Skips binding while the context is destroyed or the position lies outside the current list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(AndroidCompatUtils.isContextDestroyed(context)){
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: Activity is Destroyed!")
            return
        }

        if (position < 0 || position >= (files?.size ?: 0)) {
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: position index out of bounds")
            return
        }

        val vh = holder as? ViewHolder ?: return
        onRecyclerItemClick(vh, position)
        val fileItem = files?.get(position) ?: return
        val name = fileItem.path
        if(fileItem.isDirectory) {
            vh.title.maxWidth = maxWidth // 设置TextView的最大宽度

            vh.another_name_view.tag = name // 设置另一个名字的TextView部分标题(文件夹用)
            vh.another_name_view.visibility = View.VISIBLE

            val cloudConfigApi = Injector.injectFactory<CloudConfigApi>()
            CloudDriveNotifier.onInjected(cloudConfigApi)

            vh.jump_mark.setTag(ViewIdResIds.mark_dir,true) // 设置tag标记为文件夹，部分地方需要判断是不是文件夹
            vh.jump_mark.visibility = View.VISIBLE

            vh.mRadioButton.visibility = View.GONE // 隐藏单选按钮
            vh.mRadioButton.setChecked(false) // 清空单选按钮的选中状态
            vh.select_item_layout.setChecked(false) // 清空选中的背景
        }else {
            // File titles get the larger of selectedWidth and maxWidth, so they never get less
            // room than folder titles.
            vh.title.maxWidth =
                selectedWidth.coerceAtLeast(maxWidth) // 设置TextView的最大宽度 (常规的最大宽度)
            vh.another_name_view.visibility = View.GONE // 文件夹的另一个名字的TextView部分标题
            vh.jump_mark.visibility = View.GONE // 文件夹跳转标记图标
            vh.jump_mark.setTag(ViewIdResIds.mark_dir,false) // 设置tag标记为非文件夹，部分地方需要判断是不是文件夹

            // File rows take their checked state from selectedPositions, so a recycled view shows
            // the state of its new position.
            vh.mRadioButton.setChecked(selectedPositions.contains(position))
            vh.select_item_layout.setChecked(selectedPositions.contains(position)) // 同步选中的背景
            vh.mRadioButton.visibility = View.VISIBLE
        }

        // Keeps selectionHolder in step with recycling. A checked row becomes the tracked row, and
        // if the tracked view is reused for an unchecked row the reference is dropped, so a later
        // single-select click does not uncheck an unrelated row.
        if (vh.mRadioButton.isChecked) {
            selectionHolder.checkBox = vh.mRadioButton
            selectionHolder.selectItemLayout = vh.select_item_layout
        } else {
            if (vh.mRadioButton == selectionHolder.checkBox) {
                selectionHolder.checkBox = null
                selectionHolder.selectItemLayout = null
            }
        }
        vh.title.setTag(name)
        vh.title.text = fileItem.displayName
        vh.title.visibility = View.VISIBLE

        (vh.title as TextViewSnippet).refreshSnippet()
        vh.fileIcon.visibility = View.VISIBLE
        val fileCategory = fileItem.fileType
        // File types 4 and 16 get a border as thick as the divider around the thumbnail; every
        // other type gets a border width of zero.
        vh.fileIcon.setBorderStyle(
            radius.toFloat(),
            if ((fileCategory == 4
                        || fileCategory == 16)
            ) ViewUtils.getDividerBackgroundHeight() else 0F
        )
        // Clears the recycled view's previous image before the new thumbnail load starts.
        FileImageLoader.Companion.getInstance().clearImage(context, vh.fileIcon)
        FileImageLoader.Companion.getInstance().loadFileThumbnail(fileItem, vh.fileIcon, 0, radius)
        // The first row hides its divider with INVISIBLE, which keeps the divider's space in the
        // layout.
        if (position > 0) vh.dividerLine?.visibility = View.VISIBLE
        else vh.dividerLine?.visibility = View.INVISIBLE

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(Layout.mark_list_item_file_picker, parent, false)
        return ViewHolder(itemView)
    }

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val fileIcon: FileThumbView = itemView.findViewById(Id.mark_file_list_item_icon)
        val jump_mark: ImageView = itemView.findViewById(Id.jump_mark)
        val title: TextView = itemView.findViewById(Id.mark_file_list_item_title)
        val another_name_view: TextView = itemView.findViewById(Id.another_name_view)
        val mRadioButton: CheckBox = itemView.findViewById(Id.mark_radio_button)
        val select_item_layout : SelectItemLayout =  itemView.findViewById(Id.select_item_layout)
        var dividerLine:View? = itemView.findViewById(Id.divider_line)
    }

    /**
     * Replaces the list and rebuilds selectedPositions from checkedItems, whose keys are matched
     * against path hash codes; a null map leaves nothing selected. For example, if files[3].path
     * hashes to a key in the map, position 3 is checked.
     */
    fun updateFiles(
        files: List<FileItem2>,
        checkedItems: HashMap<Int, *>?,
    ) {
        this.files = files
        if (files != null) {
            selectedPositions.clear()
            files.forEachIndexed { index, fileItem2 ->
                if (checkedItems != null) {
                    val key = fileItem2.path
                    if (checkedItems.containsKey(key?.hashCode())) {
                        selectedPositions.add(index)
                    }
                }
            }
        }
        // Redraws every row, since both the list and the selection may have changed.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onRecyclerItemClickListener: ItemClickListener) {
        itemClickListener = onRecyclerItemClickListener
    }

    /**
     * Takes effect on the next click; rows that are already checked stay as they are.
     */
    fun setMultiSelectMode(isMulti: Boolean) {
        mode = isMulti
    }

    // 文字区域的最大宽度
    fun updateMaxWidth(context: Context) {
        // For example, a screen width of 1080 px and a folder size of 200 px give 880. A
        // non-Activity context, or a result of zero or less, falls back to selectedWidth.
        var maxWidth = 0
        if(context is Activity) {
            val maxSize = context.resources.getDimensionPixelOffset(DimenRes.file_list_adapter_folder_max_size) // 文件列表中文件夹的最大尺寸
            maxWidth = ViewUtils.getScreenSize(context).x - maxSize // (屏幕宽度 - 固定大小) == maxWidth
        }
        this.maxWidth = if (maxWidth <= 0) selectedWidth else maxWidth
    }

    /**
     * Wraps the tracked views so that checking or unchecking updates the checkbox and the
     * background together.
     */
    class SelectionHolder(
        var checkBox: CheckBox? = null,
        var selectItemLayout: SelectItemLayout? = null
    ) {

        /**
         * 判断并设置当前对像状态
         *
         * @param checked
         */
        fun setChecked2(checked: Boolean) {
            // A null view is skipped, so calls on an empty holder do nothing.
            if (null != checkBox) {
                checkBox!!.isChecked = checked
            }
            if (null != selectItemLayout) {
                selectItemLayout!!.setChecked(checked)
            }
        }
    }
}
