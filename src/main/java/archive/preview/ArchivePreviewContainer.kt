/*
 * Owns the archive preview views and switches between three states: the loading layout, the
 * archive card and the plain file info suite. clearInfo() shows only the loading layout.
 * setLoading(false) shows the card and hides the operations bar, while setLoading(true) shows the
 * file info and the operations bar. A PreviewScrollController pairs the scroll area with the
 * operations bar, so each state also sets or clears the scroll area's minimum height.
 */
package archive.preview

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.thumbnail2.PreviewScrollController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.preview.archive.ArchivePreviewCardUiImpl
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.oplus.filemanager.preview.widget.PreviewOperationsBar
import com.oplus.filemanager.preview.widget.PreviewScrollView
import preview.factory.R

class ArchivePreviewContainer(
    fragment: ArchivePreviewFragment,
    archiveModel: ArchivePreviewViewModel,
    rootLayout: View
) : PreviewBase(), PreviewContainerManager {
    companion object {
        private const val TAG = "ArchivePreviewContainerManager"
    }

    private val infoSuite: PreviewFileInfoSuite = rootLayout.findViewById(R.id.preview_archive_def_info)
    private val cardUi: ArchiveCardUi
    private val fileInfoUi: FileInfoUi
    private val loadingLayout = rootLayout.findViewById<View>(R.id.loading_layout)
    private val remoteTimeView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_time_info)
    private val remoteSizeView: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_size_info)
    private val remoteTitle: TextViewSnippet = rootLayout.findViewById(R.id.preview_remote_title)
    private val scrollController: PreviewScrollController

    init {
        val archivePreviewCardLayout: ConstraintLayout = rootLayout.findViewById(R.id.preview_archive_preview_layout)
        cardUi = ArchivePreviewCardUiImpl(fragment, archiveModel, archivePreviewCardLayout)
        // loadingState returns infoSuite, which already has its value here because its initializer
        // runs before this init block.
        fileInfoUi = ArchiveInfoBinder(loadingState)
        val audioScrollArea: PreviewScrollView = rootLayout.findViewById(R.id.preview_audio_scroll_area)
        val operationsBar: PreviewOperationsBar = rootLayout.findViewById(R.id.preview_operations_bar)
        scrollController = PreviewScrollController(audioScrollArea, operationsBar)
    }

    override val loadingState: PreviewFileInfoSuite
        get() = infoSuite

    override fun setLoading(loading: Boolean) {
        FileManagerLog.debugWithTag(TAG, "showAsFileContainer: $loading")
        // Either argument ends the loading layout; the flag only decides whether the card or the
        // file info suite replaces it.
        loadingLayout.visibility = View.GONE
        getCardUi().setVisible(!loading)
        getFileInfoUi().setVisible(loading)
        if (loading) {
            scrollController.clearScrollMinHeight()
            scrollController.showOperations()
        } else {
            // With the card shown, the scroll area keeps at least the min-height dimension; the
            // file info state clears that minimum.
            scrollController.setScrollMinHeight(
                loadingState.resources.getDimensionPixelOffset(
                    R.dimen.preview_remote_scroll_layout_min_height
                )
            )
            scrollController.hideOperations()
        }
        super.setLoading(loading)
    }

    override fun getCardUi(): ArchiveCardUi {
        return cardUi
    }

    /**
     * The item list is not stored; any change only hides the operations bar.
     */
    override fun setItems(configList: Collection<*>) {
        scrollController.hideOperations()
    }

    override val nameView: TextViewSnippet
        get() = remoteTitle

    override fun getFileInfoUi(): FileInfoUi {
        return fileInfoUi
    }

    override fun clearInfo() {
        super.clearInfo()
        FileManagerLog.debugWithTag(TAG, "showAsLoading")
        getCardUi().setVisible(false)
        getFileInfoUi().setVisible(false)
        // Both content views are hidden first, so the loading layout is the only state left
        // visible.
        loadingLayout.visibility = View.VISIBLE
        scrollController.showOperations()
    }

    override val sizeView: AppCompatTextView
        get() = remoteSizeView

    override val dateView: AppCompatTextView
        get() = remoteTimeView
}
