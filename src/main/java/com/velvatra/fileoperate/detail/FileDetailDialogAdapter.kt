/*
 * Fills the rows of a file-details dialog. setDetail stores a detail bean and its dialog, then
 * picks an array of string resource ids; that array decides which rows appear and in what order,
 * and it also notifies the list. For each position, getView inflates a row, sets the row title
 * from the id, and dispatches on that id to a bind method. The bind method reads the stored bean
 * and fills either the value text or a group of label chips. Clicks on label chips or on the
 * file-position text dismiss the dialog and then go back or start another screen, depending on the
 * hosting activity. Until setDetail runs, items and detailBean are null and getCount returns 0.
 */
package com.velvatra.fileoperate.detail

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActivityCallbacks
import app.filebrowser.FileBrowserLauncher
import app.helper.VolumeEnvironment
import color.ColorUtils
import com.coui.appcompat.chip.COUIChip
import com.velvatra.common.R
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StorageUtils
import com.google.android.material.chip.ChipGroup
import java.io.File
import com.coui.appcompat.textutil.COUIChangeTextUtil
import com.velvatra.common.utils.AppState

/**
 * The dialog passed here can be replaced by setDetail. A requestCode equal to -1001 stops path
 * clicks from pressing back; null or any other value lets back be pressed.
 */
class FileDetailDialogAdapter(
    private val mContext: Context,
    private var dialog: Dialog? = null,
    private val requestCode: Int? = null,
) : BaseAdapter() {


    /**
     * Resolved once, on first access. When the factory returns null, label chip clicks do nothing
     * and path clicks always take the final else branch of onClickFilePath.
     */
    private val mainAction: ActivityCallbacks? by lazy { Injector.injectFactory<ActivityCallbacks>() }

    /**
     * String resource ids of the rows to show, in display order. Null means an empty list, and
     * then getItem returns 0.
     */
    private var items: IntArray? = null


    /**
     * Source of every value shown. Each bind method reads it at bind time, so a later setDetail
     * changes the next bind.
     */
    private var detailBean: FileDetailObserver.FileDetailBean? = null

    /**
     * Only holds the three views of one inflated row. getView builds a new one each time rather
     * than reusing convertView.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(com.velvatra.fileoperate.R.id.name_tv)
        val valueTextView: TextView = view.findViewById(com.velvatra.fileoperate.R.id.value_tv)
        val labelGroup: ChipGroup = view.findViewById(com.velvatra.fileoperate.R.id.detail_label_group)
    }

    override fun getCount(): Int = items?.size ?: 0

    override fun getItem(position: Int): Int = items?.get(position) ?: 0

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = onCreateViewHolder(parent, 0)
        onBindViewHolder(holder, position)
        return holder.itemView
    }

    private fun bindChipClick(chip: COUIChip, labelId: Long, name: String) {
        chip.setOnClickListener { v -> onChipClick(name, labelId, v) }
    }

    /**
     * Works only with an Activity context. When the host class matches the name checked here and
     * the saved label name equals this chip's name, the dialog is dismissed and back is pressed.
     * Otherwise a sub-label list is started with the chip's id and name. With no mainAction,
     * nothing happens.
     */
    private fun onChipClick(name: String, labelId: Long, v: View) {
        if (mContext !is Activity) return
        val className = mContext.componentName.className
        val label = PreferenceUtils.getString(key = "label_name_file_list")
        if (className == "com.oplus.filemanager.filelabel.list.LabelFileListActivity" && label == name) {
            dialog?.dismiss()
            mContext.onBackPressed()
        } else {
            mainAction?.startSubLabelListActivity(mContext, labelId, name, false, false, 5000000)
        }
    }

    private fun onFilePathClick(filePath: String, v: View) {
        if (mContext !is Activity) return
        onClickFilePath(mContext, filePath)
    }

    /**
     * Checks the cases in order, and the first match wins. First, a visible browser is closed.
     * Second, a parent-child activity outside the recent fragment goes back and may open the
     * parent folder. Otherwise the code goes back and opens a browser unless the host already is
     * one.
     */
    private fun onClickFilePath(activity: Activity, filePath: String) {
        val className = activity.componentName.className
        FileManagerLog.debugWithTag(TAG, "onClickFilePath: act=$className")
        val fileBrowserLauncher = Injector.injectFactory<FileBrowserLauncher>()
        // The dialog is dismissed before the browser closes, and the early return skips all other
        // navigation.
        if (fileBrowserLauncher != null && fileBrowserLauncher.isBrowserVisible(activity)) {
            dialog?.dismiss()
            FileManagerLog.debugWithTag(TAG, "isFromShortcutFolder")
            fileBrowserLauncher.closeBrowser(activity)
            return
        }
        if (mainAction != null && mainAction!!.isParentChildActivity(activity) && !mainAction!!.isRecentFragment(activity)) {
            dialog?.dismiss()
            // Back is skipped only for requestCode -1001. A null requestCode still presses back.
            if (requestCode == null || requestCode != -1001) {
                activity.onBackPressed()
            }
            // For the storage fragment, back has already been pressed, and no browser is opened.
            if (mainAction?.isStorageFragment(activity) == true) {
                FileManagerLog.debugWithTag(TAG, "isStorageFragment")
                return
            }
            FileManagerLog.debugWithTag(TAG, "onClickFilePath: toFileBrowserActivity")
            if (fileBrowserLauncher != null) {
                // Opens the parent folder of the file; for example, "/a/b/c.txt" becomes "/a/b".
                // filePath is expected to contain a separator.
                val path = filePath.substring(0, filePath.lastIndexOf(File.separator))
                fileBrowserLauncher.toFileBrowserActivity(activity, path, true)
            }
        } else {
            dialog?.dismiss()
            if (requestCode == null || requestCode != -1001) {
                activity.onBackPressed()
            }
            // When the host is one of these two browser activities, back alone is enough, and no
            // new browser is started.
            if (!("com.oplus.filebrowser.FileBrowserActivity" == className || "com.oplus.filebrowser.otg.OtgFileBrowserActivity" == className)) {
                FileManagerLog.debugWithTag(TAG, "onClickFilePath: enterFileBrowserActivity")
                openFileBrowser(filePath)
            }
        }
    }

    /**
     * Opens the folder that contains filePath. A path in the volume paths or on external SD uses
     * the explicit activity below, with a one-item path list and a title. Any other path uses the
     * implicit action with CurrentDir. Both kinds set fromDetail and CLEAR_TOP.
     */
    private fun openFileBrowser(filePath: String) {
        val intent = Intent()
        var isOtgPath = false
        val isInVolumePaths = VolumeEnvironment.isInVolumePaths(mContext, filePath)
        val isInExternalSd = VolumeEnvironment.isExternalSdPath(mContext, filePath)
        if (isInVolumePaths || isInExternalSd) {
            isOtgPath = true
        }
        if (isOtgPath) {
            val otgList = ArrayList<String>()
            intent.setClassName(mContext.packageName, "com.oplus.filebrowser.otg.OtgFileBrowserActivity")
            val path = filePath.substring(0, filePath.lastIndexOf(File.separator))
            otgList.add(path)
            intent.putStringArrayListExtra("OTG_LIST_PATH", otgList)
            intent.putExtra("TITLE_RES_ID", R.string.storage_otg)
            intent.putExtra("TITLE", mContext.getString(R.string.storage_otg))
        } else {
            intent.action = "oplus.intent.action.filemanager.BROWSER_FILE"
            val path = filePath.substring(0, filePath.lastIndexOf(File.separator))
            intent.putExtra("CurrentDir", path)
        }
        intent.putExtra("fromDetail", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        mContext.startActivity(intent)
    }

    /**
     * Replaces both the bean and the dialog, so later clicks dismiss the new dialog. An unknown
     * type leaves items null, and the list shows zero rows.
     */
    fun setDetail(detailBean: FileDetailObserver.FileDetailBean, dialog: Dialog?) {
        this.detailBean = detailBean
        this.dialog = dialog
        // Type 0 lists path details, 1 lists base details, 2 lists only size and contents
        val list = when (detailBean.type) {
            1 -> getBaseStatusIds(detailBean)
            0 -> getPathStatusIds(detailBean)
            2 -> {
                intArrayOf(R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            }
            else -> {
                null
            }
        }
        items = list
        notifyDataSetChanged()
    }

    /**
     * Directories get the delete-date row, and files get the modify-time row. The label row
     * appears only when hasChildren is true. A file with no children and a dateModified of 0 drops
     * the time row, which leaves 3 rows: name, size and contains.
     */
    private fun getBaseStatusIds(result: FileDetailObserver.FileDetailBean): IntArray {
        return if (result.directory) {
            if (result.hasChildren()) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.label ,R.string.text_recycle_detail_delete_date_new,R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            } else {
                intArrayOf(R.string.dialog_status_name_new ,R.string.text_recycle_detail_delete_date_new,R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            }
        } else {
            if (result.hasChildren()) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.label ,R.string.modify_time ,R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            } else if (result.dateModified == 0L) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            } else {
                intArrayOf(R.string.dialog_status_name_new ,R.string.modify_time ,R.string.dialog_status_size_new ,R.string.dialog_status_contains_new)
            }
        }
    }

    /**
     * Same selection as getBaseStatusIds, except that the last row is the origin path for
     * directories or the file position for files, and there is no contains row.
     */
    private fun getPathStatusIds(result: FileDetailObserver.FileDetailBean): IntArray {
        return if (result.directory) {
            if (result.hasChildren()) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.label ,R.string.text_recycle_detail_delete_date_new,R.string.dialog_status_size_new ,R.string.text_recycle_detail_origin_path_new)
            } else {
                intArrayOf(R.string.dialog_status_name_new ,R.string.text_recycle_detail_delete_date_new,R.string.dialog_status_size_new ,R.string.text_recycle_detail_origin_path_new)
            }
        } else {
            if (result.hasChildren()) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.label ,R.string.modify_time ,R.string.dialog_status_size_new ,R.string.dialog_status_file_position_new)
            } else if (result.dateModified == 0L) {
                intArrayOf(R.string.dialog_status_name_new ,R.string.dialog_status_size_new ,R.string.dialog_status_file_position_new)
            } else {
                intArrayOf(R.string.dialog_status_name_new ,R.string.modify_time ,R.string.dialog_status_size_new ,R.string.dialog_status_file_position_new)
            }
        }
    }


    fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(com.velvatra.fileoperate.R.layout.fop_detail_recycler_item, viewGroup, false)
        return ViewHolder(itemView)
    }

    /**
     * Positions outside 0 until count are ignored. An id matched by none of the branches keeps the
     * title but leaves the value text as inflated.
     */
    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position in 0..<count) {
            val curItem = holder.nameTextView
            items?.let {
                curItem.setText(it[position])
                val nameId = it[position]
                if (nameId == R.string.dialog_status_name_new) {
                    bindName(holder.valueTextView)
                } else if (nameId == R.string.modify_time) {
                    bindModifyTime(holder.valueTextView)
                } else if (nameId == R.string.text_recycle_detail_delete_date_new) {
                    bindDeleteDate(holder.valueTextView)
                } else if (nameId == R.string.dialog_status_size_new) {
                    bindSize(holder.valueTextView)
                } else if (nameId == R.string.dialog_status_file_position_new) {
                    bindFilePosition(holder.valueTextView)
                } else if (nameId == R.string.text_recycle_detail_origin_path_new) {
                    bindOriginPath(holder.valueTextView)
                } else if (nameId == R.string.dialog_status_contains_new) {
                    bindCountStatus(holder.valueTextView)
                } else if (nameId == R.string.label) {
                    bindLabels(holder.valueTextView, holder.labelGroup)
                }
            }
        }
    }


    /**
     * While cancelable is true, this shows the being-calculated text. Otherwise it joins the
     * folder plural and the file plural, each passed through applyBidiMark. For example, with 2
     * folders and 5 files, the folder phrase comes first and the file phrase follows directly.
     */
    private fun bindCountStatus(valueTextView: TextView) {
        detailBean?.let {
            if (!it.cancelable) {
                val folderCount = it.folderCount
                val fileCount = it.fileCount
                val folderFileCnt = CommonUtils.applyBidiMark(mContext.resources.getQuantityString(R.plurals.detail_dialog_status_folders, folderCount, folderCount), 3) + CommonUtils.applyBidiMark(mContext.resources.getQuantityString(R.plurals.detail_dialog_status_files, fileCount, fileCount), 3)
                valueTextView.text = folderFileCnt
            } else {
                valueTextView.text = mContext.getString(R.string.string_being_calculated)
            }
        }
    }

    /**
     * Swaps the value text for the chip group and clears the group first, so binding again does
     * not duplicate chips.
     */
    private fun bindLabels(valueTextView: TextView, labelGroup: ChipGroup) {
        valueTextView.visibility = View.GONE
        labelGroup.visibility = View.VISIBLE
        labelGroup.removeAllViews()
        // Each childSizes entry becomes a label id. The entry at the same index in childPaths
        // becomes its name, or an empty string when childPaths is null.
        detailBean?.childSizes?.forEachIndexed { index, size ->
            val labelId = size.toLong()
            val chip = LayoutInflater.from(mContext).inflate(R.layout.item_label_file_deatil, labelGroup, false) as COUIChip
            COUIChangeTextUtil.adaptFontSize(chip, 4)
            val labelName = detailBean?.childPaths?.get(index) ?: ""
            chip.text = labelName
            labelGroup.addView(chip)
            // Chips are checked and enabled only when the bean is not a directory. A null bean
            // also leaves them unchecked and disabled.
            chip.isChecked = detailBean?.directory == false
            chip.isEnabled = detailBean?.directory == false
            bindChipClick(chip, labelId, labelName)
        }
    }

    private fun bindDeleteDate(valueTextView: TextView) {
        detailBean?.let {
            val date = it.dateAdded
            valueTextView.text = CommonUtils.formatDateTimeFull(mContext, date)
        }
    }

    /**
     * Like the count row, this shows the being-calculated text until cancelable turns false.
     */
    private fun bindSize(valueTextView: TextView) {
        detailBean?.let {
            if (!it.cancelable) {
                valueTextView.text = CommonUtils.formatFileSize(it.totalSize)
            } else {
                valueTextView.text = mContext.getString(R.string.string_being_calculated)
            }
        }
    }

    private fun bindModifyTime(valueTextView: TextView) {
        detailBean?.let {
            val date = it.dateModified
            valueTextView.text = CommonUtils.formatDateTimeFull(mContext, date)
        }
    }

    private fun bindName(valueTextView: TextView) {
        detailBean?.let {
            val detailValue = it.name
            if (detailValue != null) {
                valueTextView.text = detailValue
            }
        }
    }

    /**
     * Shows the parent folder of path, mapped through getVirtualPath and formatted for
     * right-to-left. A path for which isDfmPath is true stays plain text with no click handler.
     * Any other path gets the theme color, and a click passes the full file path, not the parent,
     * to onFilePathClick.
     */
    private fun bindFilePosition(valueTextView: TextView) {
        detailBean?.let {
            val myPath = it.path
            if (myPath != null) {
                val path = myPath.substring(0, myPath.lastIndexOf(File.separator))
                val isDfmPath = StorageUtils.isDfmPath(path)
                val virtualPath = AppState.getVirtualPath(mContext, path)
                valueTextView.text = CommonUtils.formatRtlPath(virtualPath)
                if (isDfmPath) {
                    FileManagerLog.debugWithTag(TAG, "is dfm path, return")
                    return
                }
                valueTextView.setTextColor(ColorUtils.getColor(mContext, coui.R.color.couiColorContainerTheme))
                valueTextView.setOnClickListener { onFilePathClick(myPath, it) }
            }
        }
    }

    /**
     * Takes the bean's mimeType field as the text to map through getVirtualPath and format. When
     * that field is null, nothing is set.
     */
    private fun bindOriginPath(valueTextView: TextView) {
        detailBean?.let {
            val detailValue = it.mimeType
            if (detailValue != null) {
                val virtualPath = AppState.getVirtualPath(mContext, detailValue)
                valueTextView.text = CommonUtils.formatRtlPath(virtualPath)
            }
        }
    }

    companion object {
        private const val TAG = "FileDetailDialogAdapter"
    }

}
