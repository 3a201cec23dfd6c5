package previewhost

import filemanager.preview.VideoPreviewHost

/** The video preview's presenter (VideoFilePreviewImpl): plays the page's file into its host views. */
interface FilePreview {
    fun attach(containerManager: VideoPreviewHost)

    fun release()
}
