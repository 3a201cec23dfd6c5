package com.oplus.filemanager.preview.remote

/**
 * The remote file preview's presenter (RemoteFilePreviewImpl): fills the page's views with the
 * remote file's thumbnail and info, and lets go of them in release.
 */
interface RemotePreview {
    fun bind(containerManager: RemotePreviewViews)

    fun release()
}
