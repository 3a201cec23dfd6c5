/*
 * Shows an archive's name and type-specific zip icon in a PreviewFileInfoSuite, plus an optional
 * message.
 */
package archive.preview

import android.view.View
import app.filelist.FileItem2
import app.thumbnail2.ArchiveIcons
import com.velvatra.common.DrawableResIds
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite

class ArchiveInfoBinder(
    val defaultInfo: PreviewFileInfoSuite,
) : FileInfoUi {
    /**
     * Starts with the generic zip icon and no message, so the suite shows something before a file
     * is bound.
     */
    init {
        defaultInfo.setFileIcon(DrawableResIds.ic_file_compress_zip)
        setMessage(null)
    }

    override fun bindArchiveFile(archiveFile: FileItem2) {
        defaultInfo.setFileName(archiveFile.name)
        val iconId = ArchiveIcons.resolveZipIcon(archiveFile)
        defaultInfo.setFileIcon(iconId)
    }

    override fun setMessage(text: String?) {
        defaultInfo.setFileMessage(text)
    }

    override fun setVisible(visible: Boolean) {
        if (visible) {
            defaultInfo.visibility = View.VISIBLE
            // The path row stays hidden whenever the suite is shown.
            defaultInfo.setFilePathVisible(false)
        } else {
            defaultInfo.visibility = View.GONE
        }
    }
}
