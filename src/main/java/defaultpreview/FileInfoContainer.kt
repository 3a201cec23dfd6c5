package defaultpreview

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.velvatra.common.view.TextViewSnippet
import preview.factory.R

/**
 * The info views of the plain preview pages (fragment_preview_file: image, APK and unknown files):
 * the file's name, date and size, and the icon panel.
 */
class FileInfoContainer(rootLayout: View) : PreviewBase() {
    private val infoSuite: PreviewFileInfoSuite = rootLayout.findViewById(R.id.preview_container_default)
    private val titleView: TextViewSnippet = rootLayout.findViewById(R.id.preview_remote_title)
    private val timeView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_time_info)
    private val sizeInfoView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_size_info)

    override val loadingState: PreviewFileInfoSuite get() = infoSuite
    override val nameView: TextViewSnippet get() = titleView
    override val dateView: AppCompatTextView get() = timeView
    override val sizeView: AppCompatTextView get() = sizeInfoView

    /** true shows the icon panel (no picture of the file to show). */
    override fun setLoading(loading: Boolean) {
        infoSuite.visibility = if (loading) View.VISIBLE else View.GONE
        super.setLoading(loading)
    }
}
