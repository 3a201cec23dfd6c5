package app.callback

import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import com.velvatra.common.controller.LoaderCallbacks

/**
 * 基础数据加载器抽象类
 * 
 * 实现LoaderCallbacks接口，为数据加载提供通用功能
 * 管理加载器的生命周期和状态
 * 
 * @param viewModel 关联的ViewModel
 * @param mLoadingState 用于表示加载状态的LiveData
 */
abstract class BaseLoader(
    viewModel: BaseViewModel,
    val mLoadingState: MutableLiveData<Int>
) : LoaderCallbacks {

    /**
     * 当前加载器实例
     */
    var loader: ContentLoader? = null
        private set

    /**
     * 关联的ViewModel，加载器销毁后置空
     */
    var viewModel: BaseViewModel? = viewModel
        private set

    /**
     * 创建加载器
     * 
     * 子类必须实现此方法创建具体的加载器实例
     * @param viewModel 关联的ViewModel
     * @return 创建的加载器实例
     */
    abstract fun createLoader(viewModel: BaseViewModel?): ContentLoader?

    /**
     * 处理加载结果
     * 
     * 子类必须实现此方法处理加载的数据
     * @param viewModel 关联的ViewModel
     * @param data 加载的数据
     */
    abstract fun deliverLoadResult(viewModel: BaseViewModel?, data: Any?)

    /**
     * 创建加载器
     * @return 创建的加载器实例
     */
    final override fun onCreateLoader(): ContentLoader? {
        // 使用viewModel创建加载器
        val loader = createLoader(viewModel)
        // Kept so that onLoadDestroy can clear it. Only this class can assign it.
        this.loader = loader
        return loader
    }

    /**
     * 处理加载取消
     * 更新加载状态为已取消
     */
    final override fun onLoadCanceled() {
        mLoadingState.setValue(2)
    }

    /**
     * 处理加载完成
     * 更新加载状态并处理加载结果
     * @param data 加载的数据
     */
    override fun onLoadComplete(data: Any?) {
        // 更新加载状态为完成
        mLoadingState.setValue(1)
        // Observers of mLoadingState see 1 before the result is handled.
        deliverLoadResult(viewModel, data)
    }

    /**
     * 处理加载器销毁
     * 清理资源引用，避免内存泄漏
     */
    override fun onLoadDestroy() {
        // After destroy, createLoader and deliverLoadResult are passed a null viewModel.
        viewModel = null
        loader = null
    }

    /**
     * 处理加载开始
     * 更新加载状态为进行中
     */
    final override fun onLoadStart() {
        // State codes used here are 0 started, 1 complete and 2 cancelled.
        mLoadingState.setValue(0)
    }
}
