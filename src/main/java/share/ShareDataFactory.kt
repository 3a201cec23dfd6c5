/*
 * Turns FileItem2 lists into SharedData for the interconnect share SDK: one SharedRecord per file,
 * holding a MIME type chosen from the local type and a file URI. It also reads received SharedData
 * back into a count plus the file info for the first record.
 */
package share

import android.net.Uri
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.interconnect.share.sdk.data.MimeType
import com.oplus.interconnect.share.sdk.data.SharedData
import com.oplus.interconnect.share.sdk.data.SharedRecord

object ShareDataFactory {
    /**
     * This package list goes into every SharedData this object creates.
     */
    private val allowedPackages: List<String> = listOf(
        "com.coloros.filemanager",
        "com.ixlalor.filemanager"
    )

    fun createSharedData(
        category: Int,
        files: List<FileItem2>,
        isTemp: Boolean = false,
    ): SharedData {
        val records = toSharedRecords(files)
        // The label is built from the category; for example, category 3 gives "category_3".
        return SharedData(records, allowedPackages, "category_$category", isTemp)
    }

    fun toSharedRecords(list: List<FileItem2>): List<SharedRecord> {
        val records = mutableListOf<SharedRecord>()
        // Records keep the input order, and each one stores its URI as a string.
        list.forEach {
            val mimeType = getMimeType(it)
            val uri = UriHelper.getFileUri(it, null, it.localType)
            records.add(SharedRecord(mimeType, null, uri.toString(), null))
        }
        return records
    }

    fun getMimeType(item: FileItem2): MimeType {
        val localType = item.localType
        // local type codes: 4 image, 16 video, 8 audio, 512 text
        val mimeType = when (localType) {
            4 -> MimeType.IMAGE
            16 -> MimeType.VIDEO
            8 -> MimeType.AUDIO
            512 -> MimeType.TEXT
            else -> MimeType.FILE
        }
        FileManagerLog.debugWithTag("ShareDataFactory", "getMimeType ${item.path} local:$localType mimeType:$mimeType")
        return mimeType
    }

    /**
     * Null data or an empty record list gives (0, null). Otherwise only the first record is
     * resolved; for example, 3 records give (3, info of the first record).
     */
    fun parseSimple(data: SharedData?): Pair<Int, FileItem2?> {
        if (data == null) {
            FileManagerLog.warnWithTag("ShareDataFactory", "parseSimple share data is null")
            return Pair(0, null)
        }
        FileManagerLog.debugWithTag("ShareDataFactory", "parseSimple data:$data")
        val records = data.records
        if (records.isEmpty()) {
            return Pair(0, null)
        }
        val firstRecord = records[0]
        val uri = Uri.parse(firstRecord.uri)
        val context = MyApplication.getAppContext()
        val fileInfo = UriHelper.queryFileInfo(context, uri)
        return Pair(records.size, fileInfo)
    }
}
