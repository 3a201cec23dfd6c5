package download.item

import android.os.Parcel
import android.os.Parcelable
import app.filelist.FileItem2
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.helper.FileTypeHelper
import java.io.File

/**
 * One remote file to download: its path on the remote device and its size (negative for a
 * folder), carried to the download screen as a parcelable. [filePath] is where it is saved here.
 */
class DownloadItem() : FileItem2(), Parcelable {

    override var filePath: String? = null

    var isDownloaded: Boolean = false
        private set

    constructor(file: Pair<String, Long>) : this() {
        path = file.first
        size = file.second
        displayName = File(file.first).name
        isDirectory = file.second < 0
        fileType = if (isDirectory) {
            2
        } else {
            FileTypeHelper.getFileTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
        }
    }

    private constructor(parcel: Parcel) : this(Pair(parcel.readString() ?: "", parcel.readLong())) {
        filePath = parcel.readString()
        isDownloaded = parcel.readInt() == 1
    }

    fun getSourcePath(): String = path ?: ""

    fun getUniqueKey(): String = path ?: ""

    fun isFolder(): Boolean = isDirectory

    fun markDownloaded() {
        isDownloaded = true
    }

    /** The file is saved under the folder [savePath] by its own name. */
    fun updateSavePath(savePath: String) {
        filePath = savePath + File.separator + displayName
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeLong(size)
        dest.writeString(filePath)
        dest.writeInt(if (isDownloaded) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DownloadItem> {
        override fun createFromParcel(parcel: Parcel): DownloadItem = DownloadItem(parcel)

        override fun newArray(size: Int): Array<DownloadItem?> = arrayOfNulls(size)
    }
}
