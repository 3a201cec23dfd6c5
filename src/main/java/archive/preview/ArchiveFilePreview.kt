/*
 * Connects an archive preview view model to the container UI and the operations bar. setListener
 * stores the container, shows the current file's name and icon, starts the loading phase and
 * observes the model. Each delivered result is wrapped in PreviewData, passed through the
 * ArchivePreviewHandler scheduler and drawn by handlePreviewData. The container and bar are shared
 * mutable fields read with safe calls, so bindOperationsBar must come before setListener for the
 * bar to get its action. release() detaches the observer and drops the container.
 */
package archive.preview

import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.compresspreview.ui.CompressPreviewViewModel
import com.oplus.filemanager.preview.core.PreviewLoadingScheduler
import com.oplus.filemanager.preview.widget.PreviewOperationsBar

class ArchiveFilePreview(
    val lifecycleOwner: LifecycleOwner,
    val previewModel: ArchivePreviewViewModel
) : PreviewBarBinder {

    companion object {
        private const val TAG = "ArchiveFilePreviewImpl"
    }

    private val previewHandler = ArchivePreviewHandler()
    private var containerManager: PreviewContainerManager? = null
    private var operationsBar: PreviewOperationsBar? = null
    // One shared reference, so release() removes the same observer that setListener() added
    private val launchObserver by lazy {
        ::onLaunchedPreviewData
    }

    override fun bindOperationsBar(bar: PreviewOperationsBar?) {
        this.operationsBar = bar
    }

    override fun setListener(containerManager: PreviewContainerManager) {
        this.containerManager = containerManager
        val file = previewModel.getCurrentFile()
        if (file != null) {
            val infoUi = containerManager.getFileInfoUi()
            infoUi.bindArchiveFile(file)
            infoUi.setMessage(null)
        }
        // Requested before observe() is registered, so the loading phase has already started when
        // the first result is handed to dismissLoading.
        previewHandler.requireShowLoading()
        previewModel.observe(lifecycleOwner, launchObserver)
    }

    inner class ArchivePreviewHandler : PreviewLoadingScheduler() {
        override val schedulerName: String
            get() = TAG

        override fun hideLoading(o: Any?) {
            // Only a PreviewData, the type onLaunchedPreviewData passes to dismissLoading, is
            // drawn; any other object is ignored.
            val data = o as? PreviewData ?: return
            handlePreviewData(data.loadResult, data.compressModel)
        }

        /**
         * Null before setListener and after release(), when no container is held.
         */
        override val loadingStartTime: Long?
            get() = containerManager?.timestamp

        override fun showLoading() {
            containerManager?.clearInfo()
        }
    }

    private fun onLaunchedPreviewData(loadResult: ArchivePreviewLoadResult, compressViewModel: CompressPreviewViewModel) {
        previewHandler.dismissLoading(
            PreviewData(
                loadResult, compressViewModel
            )
        )
    }

    private fun handlePreviewData(loadResult: ArchivePreviewLoadResult, compressViewModel: CompressPreviewViewModel) {
        FileManagerLog.debugWithTag(TAG, "handlePreviewData: resultCode=${loadResult.resultCode}")
        // Success shows the card bound to the compress model; any other code, FILE_LOAD_APK
        // included, shows the file info with the error message instead.
        if (loadResult.resultCode == ArchivePreviewLoadResult.FILE_LOAD_SUCCESS) {
            val cardUi = containerManager?.getCardUi()
            cardUi?.bindArchiveFile(loadResult.previewFile)
            cardUi?.bindCompressModel(compressViewModel)
            containerManager?.setLoading(false)
        } else {
            val i = containerManager?.getFileInfoUi()
            i?.bindArchiveFile(loadResult.previewFile)
            i?.setMessage(loadResult.errorMessage)
            containerManager?.setLoading(true)
        }

        val bar = this.operationsBar
        // The action label is chosen apart from success: an APK result offers install, and every
        // other code offers unzip.
        if (loadResult.resultCode == ArchivePreviewLoadResult.FILE_LOAD_APK) {
            bar?.initOperations(StringRes.install_string)
        } else {
            bar?.initOperations(StringRes.unzip)
        }
        containerManager?.bindFile(loadResult.previewFile)
    }

    data class PreviewData(val loadResult: ArchivePreviewLoadResult, val compressModel: CompressPreviewViewModel)

    override fun release() {
        previewModel.unobserve(launchObserver)
        previewHandler.resetLoading()
        /**
         * Later callbacks then reach no container because every use is a safe call; the operations
         * bar reference is kept.
         */
        containerManager = null
    }
}
