/*
 * Declares how an archive preview binds an operations bar and a container listener, and supplies a
 * factory for it.
 */
package archive.preview

import androidx.lifecycle.LifecycleOwner
import com.oplus.filemanager.preview.widget.PreviewOperationsBar

interface PreviewBarBinder {

    fun bindOperationsBar(operationsBar: PreviewOperationsBar?)

    fun setListener(listener: PreviewContainerManager)

    fun release()

    companion object Factory {
        /**
         * 创建PreviewBarBinder实例
         */
        fun create(
            lifecycleOwner: LifecycleOwner,
            previewModel: ArchivePreviewViewModel
        ): PreviewBarBinder {
            // Every call builds a new ArchiveFilePreview from the given owner and model.
            return ArchiveFilePreview(lifecycleOwner, previewModel)
        }
    }
}
