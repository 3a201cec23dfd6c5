/*
 * Loads a compressed-file preview and publishes the outcome to UI callers. putPreviewFile checks
 * the activity, gives the shared CompressPreviewViewModel a FileBrowsePathHelper for the file,
 * then runs loadPreviewData on an IO coroutine. That step either posts result code 1 at once or,
 * on the main thread, wraps the callback-based ArchivePreviewLoader in suspendCoroutine. The
 * loader drives a PreviewCompressController and turns its callbacks into result codes 0, 2, 3 or
 * 4. Each result lands in resultLiveData, which callers watch through observe and stop watching
 * through unobserve, keyed by the callback they passed.
 */
package archive.preview

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import app.preview.PasswordDecompressObserver
import app.preview.PreviewCache
import app.preview.PreviewCompressController
import app.upgrade.FileExistChecker
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import app.fileops.path.FileBrowsePathHelper
import app.fileops.path.FilePathHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.compresspreview.ui.CompressPreviewViewModel
import com.oplus.filemanager.preview.core.PreviewViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 压缩文件预览ViewModel
 */
class ArchivePreviewViewModel : PreviewViewModel() {

    /**
     * Shared with every observer: it is passed alongside each result, and it receives the path
     * helper and the loadArchive call.
     */
    val viewModel = CompressPreviewViewModel()
    private val resultLiveData = MutableLiveData<ArchivePreviewLoadResult>()
    /**
     * Maps each caller's callback to the Observer wrapping it, so unobserve can remove the right
     * Observer given only the callback.
     */
    private val observers = mutableMapOf<
            (ArchivePreviewLoadResult, CompressPreviewViewModel) -> Unit,
            Observer<ArchivePreviewLoadResult>
            >()

    fun putPreviewFile(activity: BaseVMActivity?, previewFile: FileItem2) {
        // A finishing or destroyed activity ends the call here, before any path helper is set or
        // loading starts.
        val act = activity?.takeIf { !it.isFinishing && !it.isDestroyed }
            ?: run {
                FileManagerLog.errorWithTag(
                    "ArchivePreviewViewModel",
                    "putPreviewFile: activity is null or not available, act=$activity"
                )
                return
            }

        val nowFilePath = previewFile.filePath
        // A null filePath skips the path-helper setup but still opens the file and starts loading.
        nowFilePath?.let { filePath ->
            val pathHelper = FileBrowsePathHelper(filePath)
            setPathHelper(pathHelper)
            DestPathHolder(filePath).destPath.let { preZipInfo ->
                pathHelper.pushTo(preZipInfo)
            }
        }

        openFile(previewFile)

        // Loading runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            loadPreviewData(act, previewFile)
        }
    }

    fun observe(
        lifecycleOwner: LifecycleOwner,
        onLaunched: (ArchivePreviewLoadResult, CompressPreviewViewModel) -> Unit
    ) {
        // 立即通知已有数据
        var delivered = resultLiveData.value
        resultLiveData.value?.let {
            // The LiveData observer below skips this stored value on its first delivery, so
            // onLaunched receives it only once.
            onLaunched(it, viewModel)
        }

        // 创建并注册观察者
        val observer = Observer<ArchivePreviewLoadResult> {
            val alreadyDelivered = it === delivered
            // Only the first delivery is compared, so a later post of the same instance still
            // reaches onLaunched.
            delivered = null
            if (!alreadyDelivered) {
                onLaunched(it, viewModel)
            }
        }
        // The map is keyed by the function instance, so unobserve needs the same lambda object
        // passed here.
        observers[onLaunched] = observer
        resultLiveData.observe(lifecycleOwner, observer)
    }

    fun unobserve(onLaunched: (ArchivePreviewLoadResult, CompressPreviewViewModel) -> Unit) {
        observers[onLaunched]?.let {
            resultLiveData.removeObserver(it)
        }
        // Removing a callback that was never registered is a no-op.
        observers.remove(onLaunched)
    }

    fun setPathHelper(pathHelper: FilePathHelper) {
        // Writes the helper into the shared view model's mPathHelp property through a property
        // reference.
        viewModel::mPathHelp.set(pathHelper)
    }

    /**
     * 加载压缩预览数据（协程方式）
     * 使用suspendCoroutine将回调式加载器转换为协程
     */
    private suspend fun loadPreviewData(
        activity: BaseVMActivity,
        previewFile: FileItem2
    ) {
        // 检查是否为O-ZIP文件
        if (FileExistChecker.checkExist(previewFile)) {
            // When FileExistChecker.checkExist returns true, result code 1 is posted and the
            // loader never runs.
            FileManagerLog.errorWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: isOzipFile"
            )
            // LiveData.value may only be set on the main thread, hence the switch from the IO
            // dispatcher.
            withContext(Dispatchers.Main) {
                resultLiveData.value = ArchivePreviewLoadResult(
                    resultCode = 1,
                    previewFile = previewFile
                )
            }
            return
        }

        // The loader is created and resumed on the main thread. If it never invokes
        // onLoadComplete, this coroutine stays suspended and nothing is posted.
        FileManagerLog.errorWithTag("ArchivePreviewViewModel", "loadArchivePreviewData: startLoad")
        // 在主线程加载并发布结果
        withContext(Dispatchers.Main) {
            // 使用suspendCoroutine将回调式加载器转换为协程
            val loadResult = suspendCoroutine<ArchivePreviewLoadResult> { continuation ->
                ArchivePreviewLoader(activity).load(
                    previewFile = previewFile,
                    onLoadComplete = { result ->
                        continuation.resume(result)
                    }
                )
            }

            FileManagerLog.errorWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: loadResult=${loadResult.resultCode}"
            )

            // 仅在加载成功时传入文件路径
            previewFile.filePath?.takeIf {
                // Only a successful load (code 0) with a non-null path starts loadArchive, which
                // happens before the result is posted.
                loadResult.resultCode == 0
            }?.let { entryPath ->
                viewModel.loadArchive(activity, entryPath, false)
            }

            // Every code, failures included, is posted, so observers decide how to show it.
            resultLiveData.value = loadResult
        }
    }

    /**
     * 压缩预览加载器
     */
    class ArchivePreviewLoader(private val activity: BaseVMActivity) :
        PasswordDecompressObserver(activity) {

        /**
         * These three fields are set only by load. A callback arriving before load would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var previewAction: PreviewCompressController
        private lateinit var loadComplete: (ArchivePreviewLoadResult) -> Unit
        private lateinit var loadedPreviewFile: FileItem2

        /**
         * 加载压缩文件预览
         */
        fun load(
            previewFile: FileItem2,
            onLoadComplete: (ArchivePreviewLoadResult) -> Unit
        ) {
            // The fields are assigned before execute because callbacks from the controller read
            // them.
            this.loadedPreviewFile = previewFile
            this.loadComplete = onLoadComplete
            this.previewAction = PreviewCompressController(activity.lifecycle, previewFile)

            // 开始加载
            previewAction.execute(this)
        }

        /**
         * 处理加载完成的结果
         */
        override fun onFailed(success: Boolean, result: Any?) {
            FileManagerLog.debugWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: onActionDone.result=$success"
            )
            // Success requires a Pair whose second value is null or a Map. Any other shape falls
            // through to code 4.
            if (success) {
                if (result is Pair<*, *>) {
                    val second = result.second
                    if(second == null || second is Map<*, *>){
                        // The map is cast unchecked to the cache's type, and null is passed
                        // through as null.
                        PreviewCache.restoreCache(second as? MutableMap<Int, MutableSet<*>>)
                        loadComplete(createResult(0))
                        return
                    }
                }
            }
            onPreviewUnsupported()
        }

        /**
         * 拦截加载结果
         */
        override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
            // Returning true means this loader handled the result itself. Codes 3 and 16 report a
            // password, and 114 to 118 report unsupported. Any other code goes to the parent
            // class.
            return when (result.first) {
                -2000 -> {
                    onEmptyResult()
                    true
                }

                3 -> {
                    onRequirePassword()
                    true
                }

                16 -> {
                    onRequirePassword()
                    true
                }

                117 -> {
                    onPreviewUnsupported()
                    true
                }

                118 -> {
                    onPreviewUnsupported()
                    true
                }

                116 -> {
                    onPreviewUnsupported()
                    true
                }

                114 -> {
                    onPreviewUnsupported()
                    true
                }

                115 -> {
                    onPreviewUnsupported()
                    true
                }

                else -> super.interceptResult(context, result)
            }
        }

        private fun onEmptyResult() {

        }

        /**
         * Posts code 3 with the encrypted-archive message, then releases the controller.
         */
        private fun onRequirePassword() {
            FileManagerLog.errorWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: onRequirePassword"
            )
            loadComplete(createResult(
                3,
                activity.getString(StringRes.preview_archive_encrypted)
            ))
            previewAction.release()
        }


        /**
         * Any error message from the parent class becomes result code 2 carrying that message, and
         * the controller is released.
         */
        override fun showErrorMessage(message: String) {
            FileManagerLog.errorWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: onActionPreviewOverCount: $message"
            )
            loadComplete(createResult(
                2,
                message
            ))
            previewAction.release()
        }

        /**
         * Shared by onFailed and interceptResult: posts code 4 with the unsupported-file message
         * and releases the controller.
         */
        fun onPreviewUnsupported() {
            FileManagerLog.errorWithTag(
                "ArchivePreviewViewModel",
                "loadArchivePreviewData: onPreviewUnsupported"
            )
            val errorMsg = activity.getString(StringRes.preview_file_unsupported)
            loadComplete(createResult(4, errorMsg))
            previewAction.release()
        }

        /**
         * errorMessage is passed to the result only when it is non-null. For example,
         * createResult(0) omits it, while createResult(4, msg) sets errorMessage = msg.
         */
        private fun createResult(
            resultCode: Int,
            errorMessage: String? = null
        ) = errorMessage?.let {
            ArchivePreviewLoadResult(
                resultCode = resultCode,
                previewFile = loadedPreviewFile,
                errorMessage = it
            )

        } ?: ArchivePreviewLoadResult(
            resultCode = resultCode,
            previewFile = loadedPreviewFile
        )
    }

    companion object
}
