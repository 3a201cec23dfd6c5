/*
 * Binds one remote-file row in the global search list. bindData checks the name, then sets alpha,
 * thumbnail, a keyword-highlighted title, the size and date detail, the device name and finally
 * the checkbox state from the adapter's check set. Two steps finish later: bindTitle posts a line
 * check that moves the icon to the title's top when the name wraps, and bindDeviceName shrinks the
 * device-name view after layout so it fits the title row. The adapter given to the constructor
 * decides dividers and item keys.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.velvatra.common.MyApplication
import com.velvatra.common.DimenRes
import com.velvatra.common.StringResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.category.globalsearch.adapter.GlobalSearchAdapter
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem
import app.filelist.ItemCheckState
import app.filelist.RemoteFileBean
import globalsearch.IdRes
import globalsearch.LayoutRes
import com.velvatra.common.utils.TextViewUtils
import com.coui.appcompat.textutil.COUIChangeTextUtil

class RemoteFileVH(
    private val adapter: GlobalSearchAdapter,
    convertView: View
) : BaseSelectionViewHolder(convertView, true) {

    /**
     * Read once per holder from the application context, then passed to the thumbnail loader as
     * the corner radius.
     */
    private val bgRadius =
        com.velvatra.common.MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    /**
     * Nullable, so updateAlpha and bindTitle skip their changes to it when it is not found.
     */
    private val itemLayout: ConstraintLayout? = convertView.findViewById(IdRes.item_layout)
    private val iconView: FileThumbView = convertView.findViewById(IdRes.file_list_item_icon)
    private val titleLayout: ConstraintLayout = convertView.findViewById(IdRes.rl_item_title)
    private val titleView: TextViewSnippet = convertView.findViewById(IdRes.file_list_item_title)
    private val sourceImage: ImageView = convertView.findViewById(IdRes.file_list_item_source_img)
    private val pcNameView: TextView = convertView.findViewById(IdRes.file_list_item_pc_name)
    private val dividerLine2: View = convertView.findViewById(IdRes.file_list_item_divider_line_1)
    private val detailView: TextView = convertView.findViewById(IdRes.file_list_item_detail)


    companion object {

        fun getLayoutRes(): Int {
            return LayoutRes.search_remote_file_item
        }
    }

    init {
        // The checkbox is registered with the base class at construction, before any bind calls
        // getCheckBox.
        setCheckBox(convertView.findViewById(IdRes.listview_scrollchoice_checkbox))
    }

    override fun getItemPadding(): Int {
        return com.velvatra.common.MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_24dp)
    }

    override fun isNotLastItem(): Boolean {
        // The search adapter decides the divider from this row's current adapter position.
        return adapter.shouldShowDivider(bindingAdapterPosition)
    }

    override fun getTitleView(): View? {
        return titleView
    }

    override fun isInDragHotspot(event: MotionEvent): Boolean {
        return false
    }

    /**
     * When the title spans more than one line, the icon's top aligns with the title block's top
     * and its bottom is left free. Otherwise the icon is pinned to the parent's top and bottom,
     * which centres it vertically. Both edges are cleared first so constraints from an earlier
     * bind do not stay.
     */
    private fun updateIconConstraints(layout: ConstraintLayout, isMarquee: Boolean) {
        val constraintSet = ConstraintSet().apply {
            // Clone current constraints
            clone(layout)
            // Clear existing constraints
            clear(IdRes.file_list_item_icon, ConstraintSet.TOP)
            clear(IdRes.file_list_item_icon, ConstraintSet.BOTTOM)
            if (isMarquee) {
                connect(IdRes.file_list_item_icon, ConstraintSet.TOP,
                    IdRes.rl_item_title, ConstraintSet.TOP)
            } else {
                // Reconnect to parent
                connect(
                    IdRes.file_list_item_icon, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP
                )
                connect(
                    IdRes.file_list_item_icon, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
                )
            }
        }
        constraintSet.applyTo(layout)
    }

    private fun dispatchCheckChange(
        adapter: BaseSelectionRecycleAdapter,
        checked: Boolean,
        isEditModel: Boolean,
        onClickView: View?
    ) {
        // Does nothing when no checkbox is registered. animate is false, so the state is set
        // directly at layoutPosition.
        getCheckBox()?.let {
            adapter.animateCheckBox(
                ItemCheckState(
                    endState = checked,
                    choiceMode = isEditModel,
                    checkBoxBg = onClickView,
                    checkBox = it,
                    position = layoutPosition,
                    animate = false,
                )
            )
        }
    }

    /**
     * 加载缩略图
     */
    private fun loadThumbnail(
        iconView: FileThumbView,
        fileType: Int,
        file: FileItem,
        bgRaduis: Int
    ) {
        val context = iconView.context
        var padding = 0
        // 类型4、16的小图标需要留出内边距
        if (fileType == 4 || fileType == 16) {
            padding = com.velvatra.common.MyApplication.getContext().resources.getDimension(
                DimenRes.file_list_image_padding
            ).toInt()
        }
        // Padding is set for every type, zero included, so a reused view does not keep padding
        // from an earlier item.
        iconView.setPadding(padding, padding, padding, padding)
        if (4 == fileType || 16 == fileType) {
            iconView.setStrokeStyle(6)
        } else {
            iconView.setStrokeStyle(0)
        }
        // The previous image is cleared before the new thumbnail is requested, so a reused view
        // does not show it.
        FileImageLoader.instance.clearImage(context, iconView)

        FileImageLoader.instance.displayThumbnail(
            file,
            iconView,
            0,
            bgRaduis,
            0,
            false,
            true
        )
    }

    /**
     * 设置item透明度
     */
    fun updateAlpha(
        data: RemoteFileBean,
        adapter: GlobalSearchAdapter,
        selectMode: Boolean
    ) {
        // The checks run in order. A name with illegal characters is dimmed through
        // resolveAlpha(true, ...) even in selection mode. Otherwise, in selection mode the flag
        // passed is adapter.allSelected == false. Outside both cases, alpha is derived from the
        // name.
        val alpha = when {
            EmojiUtils.hasIllegalFileNameChar(data.displayName) -> {
                // 处理非法字符
                FileDisplayHelper.resolveAlpha(true, adapter.getAlphaMode())
            }

            selectMode -> {
                // 选择模式
                FileDisplayHelper.resolveAlpha(adapter.allSelected == false, adapter.getAlphaMode())
            }

            else -> {
                // 根据文件名计算透明度
                FileDisplayHelper.getAlphaForName(data.displayName, adapter.getAlphaMode())
            }
        }

        // The row layout and the checkbox always share the same alpha.
        itemLayout?.alpha = alpha
        getCheckBox()?.alpha = alpha
    }

    /**
     * 绑定数据
     */
    fun bindDetail(
        view: TextView,
        data: RemoteFileBean
    ) {
        view.textSize = 14f
        COUIChangeTextUtil.adaptFontSize(view, 2)
        val context = view.context
        view.text = ""
        // A folder shows the item-count quantity string, with folderFileNum as both quantity and
        // argument. A file shows the size text. Either one is joined with the short modified date.
        val sizeInfo = if (data.isDirectory) {
            val items = data.folderFileNum
            MyApplication.getContext().resources.getQuantityString(
                StringResIds.text_x_items, items, items
            )
        } else {
            val size = StorageUtils.getSizeText(data)
            size
        }
        view.text = CommonUtils.formatSizeAndLabel(
            context,
            sizeInfo,
            CommonUtils.formatDateTimeShort(context, data.dateModified)
        )
    }

    /**
     * 绑定DeviceName
     */
    fun bindDeviceName(
        deviceView: TextView,
        deviceName: String
    ) {
        deviceView.textSize = 14f
        COUIChangeTextUtil.adaptFontSize(deviceView, 2)
        deviceView.text = deviceName

        // Widths are measured on the next layout of detailView, when the title row has its width.
        // The listener removes itself on its first call, so each registration measures once.
        detailView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)

                val paint = detailView.paint
                val detail = paint.measureText(detailView.text.toString())
                val deviceNamePaint = deviceView.paint
                val deviceNameSize = (deviceNamePaint.measureText(deviceName)).toInt()

                // For example, a name measuring 120 px, a detail of 200 px and a 26dp gap of 78 px
                // give a total of 398. With a 350 px title row, over is 48, so the name view
                // becomes 72 px wide. If over passed 120 the width would clamp to 0, and if over
                // is 0 or less the name keeps its measured width.
                val total =
                    deviceView.context.resources.getDimensionPixelOffset(DimenRes.dimen_26dp) + deviceNameSize + detail

                val titleWidth = titleLayout.width

                val over = (total - titleWidth).toInt()

                FileManagerLog.debugWithTag("RemoteFileVH", "deviceName:$deviceNameSize detail:$detail total:$total title:$titleWidth  over:$over")

                if (over > 0) {
                    deviceView.setWidth(Math.max(deviceNameSize - over, 0))
                } else {
                    deviceView.setWidth(deviceNameSize)
                }
            }
        })

    }

    /**
     * 绑定主标题
     */
    fun bindTitle(
        view: TextViewSnippet,
        data: RemoteFileBean,
        filterString: String?
    ) {
        val name = data.displayName
        // Keyword highlighting applies only for a non-empty filter and only when the target
        // language is not "si". A null or empty filter shows the plain name.
        if (filterString != null && filterString.isNotEmpty()) {
            if (CommonUtils.isTargetLanguage("si")) {
                // 对于僧伽罗语，不使用高亮效果
                view.setText(name)
            } else {
                view.setTextWithKeyword(name, filterString)
            }
        } else {
            view.setText(name)
        }

        // Posted to run on a later main-thread turn, after the new text is set. It then updates
        // the icon constraints from whether the name spans more than one line.
        view.post {
            if (name == null) return@post
            val isOverOneLine =  view.isMultiLine(name)
            val layout = this.itemLayout
            if (layout != null) {
                updateIconConstraints(layout, isOverOneLine)
            }
        }
    }

    fun bindData(
        data: RemoteFileBean,
        deviceName: String,
        filterString: String?,
        isEditModel: Boolean,
        adapter: BaseSelectionRecycleAdapter
    ) {

        FileManagerLog.info("RemoteFileVH", "bindData data $data, keyword: $filterString")

        // 设置位置
        setItemPosition(bindingAdapterPosition)

        val path = data.displayName
        val fileType = data.fileType

        // A null display name ends the bind after logging, so none of the later steps run.
        if (path == null) {
            FileManagerLog.debugWithTag("RemoteFileVH", "bindData path is null")
            return
        }

        // 设置透明度
        updateAlpha(data, adapter as GlobalSearchAdapter, isEditModel)

        // 构建缩略图
        loadThumbnail(iconView, fileType, data, bgRadius)

        // 设置标题
        bindTitle(titleView, data, filterString)

        // 设置时间，大小
        bindDetail(detailView, data)

        // 设置设备型号
        bindDeviceName(pcNameView, deviceName)

        // The row is checked when the adapter's check set holds this item's key. The constructor's
        // adapter computes that key from the data and the binding position.
        dispatchCheckChange(adapter, adapter.mCheckStates.contains(this.adapter.getItemKey(data, bindingAdapterPosition)), isEditModel, null)

    }

}
