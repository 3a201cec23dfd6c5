package renbetec

import androidx.lifecycle.LifecycleOwner
import com.oplus.filemanager.preview.core.PreviewViewModel

/**
 * 文档文件预览的 presenter
 */
internal interface RenbeTecPresenter {
    /**
     * 关联文件信息容器到 presenter 上。
     */
    fun attach(containerManager: RenbeTecContainerManager)

    /**
     * 释放 presenter 中资源，如移除加载监听；
     * 需要在 Fragment#onDestroyView 中调用
     */
    fun release()

    /**
     * 创建 presenter 工厂类
     */
    companion object Factory {
        /**
         * 创建 presenter 实例
         */
        fun create(
            lifecycleOwner: LifecycleOwner,
            previewModel: PreviewViewModel
        ): RenbeTecPresenter {
            // Each call returns a new, unattached instance. The caller must attach a container and
            // later call release.
            return RenbeTecImpl(lifecycleOwner, previewModel)
        }
    }
}
