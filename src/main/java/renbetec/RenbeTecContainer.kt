/*
 * Looks up the document preview views from a root layout once at construction and switches them
 * between three visible states. clearInfo shows the loading layout while the preview image is
 * hidden but still takes up space. setLoading(true) hides the loading layout and the preview area
 * and shows the file info suite without its path and name rows. setLoading(false) shows the
 * preview image and hides the info suite. The operations bar is shown in the first two states and
 * hidden in the third or when items are set. The title, date and size views are exposed both
 * through getters and through override properties.
 */
package renbetec

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatTextView
import app.thumbnail2.PreviewScrollController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import preview.factory.R

/**
 * 文档预览界面的容器视图
 */
internal class RenbeTecContainer(rootLayout: ViewGroup) :
    PreviewBase(),
    RenbeTecContainerManager {
    private val successContainer: ViewGroup
    private val loadingLayout: View
    private val previewImage: ImageView
    private val fileInfoSuite: PreviewFileInfoSuite
    /**
     * The operations bar and audio scroll area are reached only through this controller, and every
     * show or hide call goes through it.
     */
    private val operationsHolder: PreviewScrollController
    private val remoteTimeInfo: AppCompatTextView
    private val remoteSizeInfo: AppCompatTextView
    private val remoteTitle: TextViewSnippet

    override fun getFileInfoSuite(): PreviewFileInfoSuite {
        return fileInfoSuite
    }

    override val loadingState: PreviewFileInfoSuite get() = fileInfoSuite
    override val nameView: TextViewSnippet get() = remoteTitle
    override val dateView: AppCompatTextView get() = remoteTimeInfo
    override val sizeView: AppCompatTextView get() = remoteSizeInfo

    @CallSuper
    override fun setLoading(loading: Boolean) {
        FileManagerLog.d(TAG, "showAsFileContainer: $loading")
        // The true branch leaves only the info suite visible, so a caller falling back from the
        // image gets the suite as the whole preview.
        if (loading) {
            loadingLayout.visibility = View.GONE
            successContainer.visibility = View.GONE
            getFileInfoSuite().apply {
                visibility = View.VISIBLE
                setFilePathVisible(false)
                setFileNameVisible(false)
            }
        } else {
            loadingLayout.visibility = View.GONE
            successContainer.visibility = View.VISIBLE
            getPreviewImage().visibility = View.VISIBLE
            getFileInfoSuite().visibility = View.GONE
        }

        // The operations bar follows the same flag: it is shown with the info suite and hidden
        // once the image is displayed.
        if (loading) {
            operationsHolder.showOperations()
        } else {
            operationsHolder.hideOperations()
        }
        // The base setLoading runs last, after this class has set the visibilities, and @CallSuper
        // obliges subclasses to keep calling it.
        super.setLoading(loading)
    }

    /**
     * The passed collection is ignored; the only effect is hiding the operations bar.
     */
    override fun setItems(configList: Collection<*>) {
        operationsHolder.hideOperations()
    }

    override fun getRemoteTimeView(): AppCompatTextView {
        return remoteTimeInfo
    }

    override fun getRemoteSizeView(): AppCompatTextView {
        return remoteSizeInfo
    }

    override fun getRemoteTitle(): TextViewSnippet {
        return remoteTitle
    }

    override fun getPreviewImage(): ImageView {
        return previewImage
    }

    @CallSuper
    override fun clearInfo() {
        // The base reset runs before this class's views are switched back to the loading state.
        super.clearInfo()
        FileManagerLog.d(TAG, "showAsLoading")
        loadingLayout.visibility = View.VISIBLE
        successContainer.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the image's layout space while the loading layout is
        // shown over the success container.
        getPreviewImage().visibility = View.INVISIBLE
        getFileInfoSuite().visibility = View.GONE
        operationsHolder.showOperations()
    }

    companion object {
        private const val TAG = "RenbeTecContainerManager"
    }

    /**
     * Each view property is assigned exactly once here, so every id must be present in the root
     * layout passed to the constructor.
     */
    init {
        loadingLayout = rootLayout.findViewById(R.id.loading_layout)
        successContainer = rootLayout.findViewById(R.id.preview_container_success)
        previewImage = rootLayout.findViewById(R.id.preview_image_view)
        fileInfoSuite = rootLayout.findViewById(R.id.preview_container_default)
        operationsHolder = rootLayout.run {
            PreviewScrollController(
                audioScrollView = findViewById(R.id.preview_audio_scroll_area),
                operationsBar = findViewById(R.id.preview_operations_bar)
            )
        }
        remoteTimeInfo = rootLayout.findViewById(R.id.preview_remote_time_info)
        remoteSizeInfo = rootLayout.findViewById(R.id.preview_remote_size_info)
        remoteTitle = rootLayout.findViewById(R.id.preview_remote_title)
    }
}
