/*
 * Shows an audio file in the preview pane. bindViews builds the player over the page's views,
 * onConfigListChanged hands it new settings, and onDestroyView releases it. The fragment holds the
 * player only between view creation and view destruction.
 */
package audiopreview

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.oplus.filemanager.preview.audio.AudioFilePreviewImpl
import com.oplus.filemanager.preview.audio.AudioPreviewViewModel
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import previewapi.AudioPreview
import preview.factory.R

/**
 * The preview pane's page for an audio file (PreviewProviderImpl, type 3): plays it in a player
 * card with its tags, name, date and size.
 */
class AudioPreviewFragment : PreviewBaseFragment(R.layout.fragment_preview_audio) {
    /**
     * Set in bindViews and cleared in onDestroyView, so it is null whenever no view exists.
     */
    private var audioPreview: AudioPreview? = null

    override val logTag: String get() = TAG

    override val operationsBarId: Int get() = R.id.preview_operations_bar

    override fun getViewModelClass(): Class<out PreviewViewModel> = AudioPreviewViewModel::class.java

    /**
     * Decides whether this page takes a file at all; the audio check is done by FileTypeChecker,
     * with TAG passed along.
     */
    override fun canPreview(context: Context, fileBean: FileItem2): Boolean =
        FileTypeChecker(context).isAudioFile(fileBean, TAG)

    /**
     * The path row is cleared on every lookup, so nothing from a previous file stays shown.
     */
    override fun findFilePathItem(view: View): PreviewFilePathItem =
        view.findViewById<PreviewFilePathItem>(R.id.preview_remote_location_info).also { it.reset() }

    override fun bindViews(view: View, viewModel: PreviewViewModel) {
        // The cast assumes the view model is of the class getViewModelClass names. Otherwise it
        // throws ClassCastException.
        audioPreview = AudioFilePreviewImpl(requireContext(), viewLifecycleOwner, viewModel as AudioPreviewViewModel)
            .also { it.attach(view.findViewById(R.id.preview_audio_card), AudioPreviewContainer(view)) }
    }

    override fun onConfigListChanged(configList: Collection<*>) {
        // Settings that arrive while no player exists are dropped, not stored for later.
        audioPreview?.setConfigs(configList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling after release means a second onDestroyView, or a late onConfigListChanged, does
        // nothing.
        audioPreview?.release()
        audioPreview = null
    }

    override fun getFragment(): Fragment = this

    companion object {
        private const val TAG = "AudioPreviewFragment"
    }
}
