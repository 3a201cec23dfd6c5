package audiopreview

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewAudioCard
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.velvatra.common.view.TextViewSnippet
import preview.factory.R

/**
 * The audio preview page's info views (fragment_preview_audio): the player card, the file's
 * name/date/size, a spinner while the player prepares and the plain info panel when it can't play.
 */
class AudioPreviewContainer(rootLayout: View) : PreviewBase() {
    private val loadingLayout: View = rootLayout.findViewById(R.id.loading_layout)
    private val infoSuite: PreviewFileInfoSuite = rootLayout.findViewById(R.id.preview_audio_def_info)
    private val audioCard: PreviewAudioCard = rootLayout.findViewById(R.id.preview_audio_card)
    private val titleView: TextViewSnippet = rootLayout.findViewById(R.id.preview_remote_title)
    private val timeView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_time_info)
    private val sizeInfoView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_size_info)

    override val loadingState: PreviewFileInfoSuite get() = infoSuite
    override val nameView: TextViewSnippet get() = titleView
    override val dateView: AppCompatTextView get() = timeView
    override val sizeView: AppCompatTextView get() = sizeInfoView

    /** true: the file can't be played, the info panel shows instead of the card. */
    override fun setLoading(loading: Boolean) {
        loadingLayout.visibility = View.GONE
        infoSuite.visibility = if (loading) View.VISIBLE else View.GONE
        audioCard.visibility = if (loading) View.GONE else View.VISIBLE
        super.setLoading(loading)
    }

    /** The spinner, while the player prepares. */
    override fun clearInfo() {
        super.clearInfo()
        loadingLayout.visibility = View.VISIBLE
    }
}
