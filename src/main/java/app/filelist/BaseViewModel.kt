/*
 * Runs view-model work in coroutines and records any error thrown. launchSafely starts a coroutine
 * through launchInViewModelScope, which then runs executeInContext. Failures are stored in the
 * private errorState and logged with the tag BaseViewModel. The finally block runs on success and
 * on failure alike.
 */
package app.filelist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velvatra.common.utils.FileManagerLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 基础ViewModel类
 * 提供错误状态管理和安全的协程启动功能
 * 用于封装通用的错误处理和协程管理逻辑
 */
open class BaseViewModel : ViewModel() {

    /**
     * 错误状态的 LiveData
     * 记录执行代码块时捕获的异常
     */
    private val errorState = MutableLiveData<Throwable>()

    /**
     * 安全地启动ViewModel范围的协程
     * 
     * @param tryBlock 在协程中执行的代码块
     */
    fun launchSafely(tryBlock: suspend CoroutineScope.() -> Unit) {
        // This is the only caller of executeInContext, and it passes cancellable = true, so a
        // cancellation is stored and logged like any other error instead of taking the log-only
        // branch.
        launchInViewModelScope {
            executeInContext(
                tryBlock = tryBlock,
                errorBlock = { FileManagerLog.errorWithTag("BaseViewModel", it.message) },
                finallyBlock = {},
                cancellable = true
            )
        }
    }

    /**
     * 在ViewModel范围内启动协程
     */
    fun launchInViewModelScope(block: suspend CoroutineScope.() -> Unit) {
        viewModelScope.launch { block() }
    }

    /**
     * 在协程上下文中执行代码块，并处理错误和清理工作
     * 当 cancellable 为 false 时，取消异常只记录日志，不作为错误处理
     */
    private suspend fun executeInContext(
        tryBlock: suspend CoroutineScope.() -> Unit,
        errorBlock: suspend CoroutineScope.(Throwable) -> Unit,
        finallyBlock: suspend CoroutineScope.() -> Unit,
        cancellable: Boolean
    ) {
        // coroutineScope gives the blocks their CoroutineScope receiver and does not return until
        // any coroutines they launch have finished.
        coroutineScope {
            try {
                tryBlock()
            } catch (e: Throwable) {
                // For example, with cancellable = true, both an IllegalStateException and a
                // CancellationException take the first branch.
                if (e !is CancellationException || cancellable) {
                    // setValue has to run on the main thread; viewModelScope dispatches there.
                    errorState.setValue(e)
                    errorBlock(e)
                } else {
                    FileManagerLog.errorWithTag("BaseViewModel", e.message)
                }
            } finally {
                // 确保无论成功还是失败都执行清理工作
                finallyBlock()
            }
        }
    }
}
