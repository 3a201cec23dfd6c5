package archive.preview

import app.filelist.FileItem2

/** The archive page's plain file info panel (ArchiveInfoBinder), shown while loading or when the archive can't be listed. */
interface FileInfoUi {
    fun bindArchiveFile(archiveFile: FileItem2)

    /** A message under the name; null for none. */
    fun setMessage(text: String?)

    fun setVisible(visible: Boolean)
}
