package archive.preview

import com.oplus.filemanager.preview.core.PreviewInfoView

/**
 * The archive preview page's views (ArchivePreviewContainer) as ArchiveFilePreview drives them:
 * the info views of [PreviewInfoView], the archive's content card and the plain file info panel.
 */
interface PreviewContainerManager : PreviewInfoView {
    fun getCardUi(): ArchiveCardUi

    fun getFileInfoUi(): FileInfoUi
}
