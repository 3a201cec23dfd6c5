/*
 * Maps a TransferTask onto a file item for a remote listing by reusing task fields as file
 * attributes. Title and subtitle become the display name and original path, and the task's flags,
 * counters and times fill directory state, size, dates, folder count, image size and audio
 * channels. originalPath is set before any code that reads isRecentUseDir, because that check
 * decides the path and which times are used. toString prints every field and formats the three
 * timestamps as readable date-times.
 */
package app.filelist

import android.net.Uri
import remote.device2.TransferTask
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.PathUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class RemoteFileBean : FileItem2 {
    var remoteUri: Uri? = null
    /**
     * Set only from the task subtitle in the constructor; it is an empty string when the empty
     * constructor is used.
     */
    override var originalPath: String? = ""
        private set
    var remoteId: String? = null
        private set
    /**
     * -1 marks a value never filled in, which is what the empty constructor leaves here and in the
     * counters below.
     */
    private var createTime = -1L
    var folderFileNum = -1
        private set
    var picWidth = -1
        private set
    var picHeight = -1
        private set
    var audioChannels = -1
        private set
    var alias: String? = null
        private set

    /**
     * True only when originalPath is exactly the RECENT_USE_DIR marker; this switches the path
     * layout and the source of the modified and create times.
     */
    val isRecentUseDir: Boolean
        get() = originalPath == "RECENT_USE_DIR"

    constructor() {

    }

    constructor(data: TransferTask) : this() {
        val remoteRootPath = PathUtils.getCurrentRootPath()
        displayName = data.title
        originalPath = data.subtitle
        // Example: with root /r, the recent-use entry gets /remote_mac/r/RECENT_USE_DIR. Any other
        // subtitle is appended with no separator, so /docs/a.txt gives /remote_mac/docs/a.txt and
        // the subtitle needs its own leading slash.
        if (isRecentUseDir && remoteRootPath != null) {
            path = "/remote_mac" + remoteRootPath + File.separator + originalPath
        } else {
            path = "/remote_mac" + originalPath
        }
        alias = data.thumbnailPath
        // finished sets both isDirectory here and fileType 2 below; size is taken from the task's
        // createdTime and totalSize from its size.
        isDirectory = data.finished
        size = data.createdTime
        val modifiedValue: Long
        // The recent-use directory takes endTime for both its modified and create times; other
        // entries use startTime and modifiedTime.
        if (this.isRecentUseDir) {
            modifiedValue = data.endTime
        } else {
            modifiedValue = data.startTime
        }
        this.dateModified = modifiedValue
        lastOpenTime = data.endTime
        val i: Int
        i = if (data.finished) {
            2
        } else {
            FileTypeHelper.getFileTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
        }
        fileType = i
        mimeType = FileTypeHelper.getMimeType(displayName)
        totalSize = data.size
        remoteId = data.taskId
        val createValue: Long
        if (this.isRecentUseDir) {
            createValue = data.endTime
        } else {
            createValue = data.modifiedTime
        }
        createTime = createValue
        folderFileNum = data.status
        picWidth = data.progress
        picHeight = data.errorCode
        audioChannels = data.type
    }

    /**
     * Creates a new formatter on every call, using the default locale and time zone, so the same
     * millisecond value can print differently on devices with different settings.
     */
    fun formatTime(middlePauseValue: Long): String {
        val date = Date(middlePauseValue)
        val format: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    /**
     * True only when an alias exists and differs from the display name; a null alias counts as no
     * difference.
     */
    fun isAliasDifferent(): Boolean {
        return alias != null && alias != displayName
    }

    /**
     * Each timestamp appears both as raw milliseconds and formatted; createTime stays -1 for a
     * bean built with the empty constructor.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("RemoteFileBean(originalPath='")
        stringBuilder.append(originalPath)
        stringBuilder.append("', remoteId: ")
        stringBuilder.append(remoteId)
        stringBuilder.append(", mDisplayName=")
        stringBuilder.append(displayName)
        stringBuilder.append(", alias=")
        stringBuilder.append(alias)
        stringBuilder.append(", mData: ")
        stringBuilder.append(path)
        stringBuilder.append(", modifyTime=")
        stringBuilder.append(dateModified)
        stringBuilder.append(": ")
        stringBuilder.append(formatTime(dateModified))
        stringBuilder.append(", lastOpenTime=")
        stringBuilder.append(lastOpenTime)
        stringBuilder.append(": ")
        stringBuilder.append(formatTime(lastOpenTime))
        stringBuilder.append(", createTime=")
        stringBuilder.append(createTime)
        stringBuilder.append(", : ")
        stringBuilder.append(formatTime(createTime))
        stringBuilder.append("folderFileNum=")
        stringBuilder.append(folderFileNum)
        stringBuilder.append(", remotePicWidth=")
        stringBuilder.append(picWidth)
        stringBuilder.append(", remotePicHeight=")
        stringBuilder.append(picHeight)
        stringBuilder.append(", remoteAudioChannels=")
        stringBuilder.append(audioChannels)
        stringBuilder.append(")")
        return stringBuilder.toString()
    }
}
