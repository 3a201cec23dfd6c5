/*
 * Handles the remote-file page of the preview pane. canPreview accepts a file only if
 * FileTypeChecker counts it as remote. bindViews builds a RemoteFilePreviewImpl over the page's
 * views, and onDestroyView releases it. The presenter gets the view's lifecycle owner, not the
 * fragment's.
 */
package com.oplus.filemanager.preview.remote

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import preview.R

/**
 * The preview pane's page for a file on a remote device (PreviewProviderImpl, type 8): its
 * thumbnail, name, time, size and path, and a button that downloads it.
 */
class RemotePreviewFragment : PreviewBaseFragment(R.layout.fragment_preview_remote) {
    private var remotePreview: RemotePreview? = null

    override val logTag: String get() = TAG

    override val operationsBarId: Int get() = -1

    override fun getViewModelClass(): Class<out PreviewViewModel> = RemotePreviewViewModel::class.java

    override fun canPreview(context: Context, fileBean: FileItem2): Boolean =
        FileTypeChecker(context).isRemoteFile(fileBean, TAG)

    override fun findFilePathItem(view: View): PreviewFilePathItem? = null

    override fun bindViews(view: View, viewModel: PreviewViewModel) {
        // The cast throws ClassCastException unless the model is the RemotePreviewViewModel named
        // by getViewModelClass.
        remotePreview = RemoteFilePreviewImpl(this, viewLifecycleOwner, viewModel as RemotePreviewViewModel)
            .also { it.bind(RemotePreviewContainer(view)) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        remotePreview?.release()
        // Cleared so a recreated view binds a new presenter and the released one is not reached
        // again.
        remotePreview = null
    }

    override fun getFragment(): Fragment = this

    companion object {
        private const val TAG = "RemotePreviewFragment"
    }
}
