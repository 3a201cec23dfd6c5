/*
 * Turns result codes from a file-detail action into UI. Code 0 carrying a FileDetailBean opens or
 * refreshes the detail dialog, 1 shows a not-found toast, and -1000 or -1002 hide the dialog. The
 * FileDetailDialog is created on the first bean and reused afterwards, with each new bean attached
 * again. FileDetailBean is the shared, parcelable record of names, dates, counts and label lists
 * that the action fills and the dialog reads.
 */
package com.velvatra.fileoperate.detail

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Parcel
import android.os.Parcelable
import android.view.ContextThemeWrapper
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ToastUtils
import entity.FileEntity

open class FileDetailObserver(context: ContextThemeWrapper, private val type: Int? = null): BaseFileActionObserver(context) {

    private var dialogHelper: FileDetailDialog? = null

    /**
     * Creating the dialog only when dialogHelper is null keeps one dialog across repeated code-0
     * results; the bean is re-attached each time so its dismiss wiring stays current.
     */
    private fun showDetail(context: Context, detailBean: FileDetailBean) {
        if (dialogHelper == null) {
            dialogHelper = FileDetailDialog(context,type)
            dialogHelper?.createDialog()
        }
        dialogHelper!!.attachDetailBean(detailBean)
    }

    fun handleConfigChange(configuration: Configuration?) {
        configuration ?: return
        LogUtils.debugWithTag("BaseFileActionObserver", "onConfigurationChanged")
        // The layout update runs 300 ms later on the base class handler; cancelCallbacks drops it
        // along with every other pending message.
        handler.postDelayed({
            dialogHelper?.updateConfiguration(configuration)
        }, 300)
    }

    fun cancelCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun isDialogShowing(): Boolean {
        return super.isDialogShowing() || dialogHelper?.isShowing() == true
    }

    @Suppress("UNCHECKED_CAST")
    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        when (result.first) {
            0 -> {
                if (result.second is FileDetailBean) {
                    showDetail(context, result.second as FileDetailBean)
                    dialogHelper?.showDialog()
                }
            }
            1 -> {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
            }
            -1000, -1002 -> {
                dialogHelper?.hideDialog()
                return false
            }
        }
        return true
    }

    /**
     * equals and hashCode compare type alone, so two beans of the same type are equal whatever
     * their counts.
     */
    class FileDetailBean(var type: Int = 0): Parcelable {
        var directory: Boolean = false
        var name: String? = null
        var path: String? = null
        var dateModified: Long = 0L
        var dateAdded: Long = 0L
        var fileCount = 0
        var folderCount = 0
        var totalSize = 0L
        var mimeType: String? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        var showing = false
        var cancelable = true
        var childSizes = ArrayList<Long>()
        var childPaths = ArrayList<String>()

        /**
         * Reads fields in exactly the order writeToParcel writes them; dismissListener, showing
         * and the child lists are not carried, so they start at their defaults.
         */
        constructor(parcel: Parcel) : this(parcel.readInt()) {
            directory = parcel.readByte() != 0.toByte()
            name = parcel.readString()
            path = parcel.readString()
            dateModified = parcel.readLong()
            dateAdded = parcel.readLong()
            mimeType = parcel.readString()
            cancelable = parcel.readByte() != 0.toByte()
            fileCount = parcel.readInt()
            folderCount = parcel.readInt()
            totalSize = parcel.readLong()
        }

        /**
         * A zero dateModified from the item is replaced by FileTimeUtil's time for the path, or
         * stays 0 when that is null. Only FileEntity items supply dateAdded, and their originPath
         * is stored in mimeType, which FileDetailAction.fillChildInfo uses as the recycle lookup
         * key.
         */
        fun bindFileInfo(fileItem: FileItem2?) {
            fileItem?.let {
                dateModified = it.dateModified
                name = it.name
                path = it.path

                if (dateModified == 0L) {
                    LogUtils.debugWithTag("BaseFileActionObserver", "mDateModified is 0")
                    dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
                }

                if (it is FileEntity) {
                    dateAdded = it.dateAdded
                    mimeType = it.originPath
                }
            }
        }

        fun clearListener() {
            dismissListener = null
        }

        /**
         * fillChildInfo fills childSizes and childPaths together, so checking the size of one is
         * enough.
         */
        fun hasChildren(): Boolean {
            return childSizes.size > 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(type)
            parcel.writeByte(if (directory) 1 else 0)
            parcel.writeString(name)
            parcel.writeString(path)
            parcel.writeLong(dateModified)
            parcel.writeLong(dateAdded)
            parcel.writeString(mimeType)
            parcel.writeByte(if (cancelable) 1 else 0)
            parcel.writeInt(fileCount)
            parcel.writeInt(folderCount)
            parcel.writeLong(totalSize)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "FileDetailBean(type=$type)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FileDetailBean) return false

            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            return type.hashCode()
        }

        companion object CREATOR : Parcelable.Creator<FileDetailBean> {
            override fun createFromParcel(parcel: Parcel): FileDetailBean {
                return FileDetailBean(parcel)
            }

            override fun newArray(size: Int): Array<FileDetailBean?> {
                return arrayOfNulls(size)
            }
        }

    }
}
