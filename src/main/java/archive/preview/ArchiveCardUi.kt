package archive.preview

import app.filelist.FileItem2
import com.velvatra.compresspreview.ui.CompressPreviewViewModel

/** The card listing an archive's entries (ArchivePreviewCardUiImpl), shown once the archive loaded. */
interface ArchiveCardUi {
    fun bindArchiveFile(archiveFile: FileItem2)

    /** Shows the entries [compressModel] lists. */
    fun bindCompressModel(compressModel: CompressPreviewViewModel)

    fun setVisible(visible: Boolean)
}
