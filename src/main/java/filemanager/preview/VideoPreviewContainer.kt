package filemanager.preview

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.oplus.filemanager.preview.widget.PreviewVideoPlaySuite
import com.velvatra.common.view.TextViewSnippet
import preview.factory.R

/**
 * The video preview page's views (fragment_preview_video): the player, the file's name/date/size,
 * a spinner while the player prepares and the plain info panel when it can't play.
 */
class VideoPreviewContainer(rootLayout: View) : PreviewBase(), VideoPreviewHost {
    private val loadingLayout: View = rootLayout.findViewById(R.id.loading_layout)
    private val infoSuite: PreviewFileInfoSuite = rootLayout.findViewById(R.id.preview_video_def_info)
    private val playSuite: PreviewVideoPlaySuite = rootLayout.findViewById(R.id.preview_video_play_suite)
    private val titleView: TextViewSnippet = rootLayout.findViewById(R.id.preview_remote_title)
    private val timeView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_time_info)
    private val sizeInfoView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_size_info)

    override fun getPlaySuite(): PreviewVideoPlaySuite = playSuite

    override val loadingState: PreviewFileInfoSuite get() = infoSuite
    override val nameView: TextViewSnippet get() = titleView
    override val dateView: AppCompatTextView get() = timeView
    override val sizeView: AppCompatTextView get() = sizeInfoView

    /** true: the file can't be played, the info panel shows instead of the player. */
    override fun setLoading(loading: Boolean) {
        loadingLayout.visibility = View.GONE
        infoSuite.visibility = if (loading) View.VISIBLE else View.GONE
        playSuite.visibility = if (loading) View.GONE else View.VISIBLE
        super.setLoading(loading)
    }

    override fun clearInfo() {
        super.clearInfo()
        loadingLayout.visibility = View.VISIBLE
    }
}
