/*
 * Wraps the interconnect Share SDK for tap-to-share. A lazily created Share instance handles
 * availability checks, event registration and intent parsing. A ShareAgent captured from the
 * TAP_SHARE callback is the shared state that sending files depends on. Until onAgentFound fires,
 * isAgentConnected is false and shareFiles returns false, and release clears the agent again.
 * Every SDK call blocks on its task with get(), and DragDataInfo maps the result codes.
 */
package app.share

import android.content.Context
import android.content.Intent
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.interconnect.share.sdk.Share
import com.oplus.interconnect.share.sdk.ShareAgent
import com.oplus.interconnect.share.sdk.ShareEventCallback
import com.oplus.interconnect.share.sdk.data.ShareEvent
import com.oplus.interconnect.share.sdk.data.SharedData
import com.oplus.interconnect.share.sdk.data.TaskResult
import java.util.function.Consumer
import app.threads.ThreadUtils
import share.ShareCardOptionsFactory
import share.ShareCardUiParams
import share.ShareDataFactory

object TouchShareManager {
    private const val TAG = "TouchShareManager"
    private const val ACTION_SHARED_DATA = "com.oplus.interconnect.action.SHARED_DATA"

    /**
     * Set only by the onAgentFound callback and cleared only by release; null means no share can
     * be sent.
     */
    private var shareAgent: ShareAgent? = null

    /**
     * Created from the application context on first access and reused afterwards, so every call
     * goes through one Share instance.
     */
    private val shareLazy = lazy { createShare(MyApplication.getAppContext()) }

    fun createShare(context: Context): Share {
        return Share.create(context)
    }

    private fun getShare(): Share {
        return shareLazy.value
    }

    /**
     * Reads the shared data, which may be null, and passes it to ShareDataFactory.parseSimple
     * inside ThreadUtils.runComputation, whose result is returned.
     */
    fun parseIntent(intent: Intent) = ThreadUtils.runComputation {
        val shared = TouchShareManager.readSharedData(intent)
        ShareDataFactory.parseSimple(shared)
    }

    /**
     * Returns null when the intent's action is not ACTION_SHARED_DATA or tap share is unavailable,
     * so only matching intents reach the SDK.
     */
    private fun readSharedData(intent: Intent): SharedData? {
        val action = intent.action
        if (ACTION_SHARED_DATA != action) {
            LogUtils.warnWithTag(
                TAG,
                "getSharedData action:" + action + " isn't action:" + ACTION_SHARED_DATA
            )
            return null
        } else if (!isShareAvailable()) {
            LogUtils.warnWithTag(TAG, "getSharedData isn't available!!!")
            return null
        }
        return getShare().getSharedData(intent)
    }

    fun isShareAvailable(): Boolean {
        val available = getShare().isTapShareAvailable()
        LogUtils.warnWithTag(TAG, "isAvailable :" + available)
        return available
    }

    fun isAgentConnected(): Boolean {
        return shareAgent != null
    }

    /**
     * Blocks the calling thread until the SDK task completes. Returns false without registering
     * when tap share is unavailable.
     */
    fun registerTapShareEvent(consumer: Consumer<Boolean?>): Boolean {
        if (!isShareAvailable()) {
            LogUtils.errorWithTag(TAG, "registerTapShareEvent is not available")
            return false
        }
        val result = getShare().on(ShareEvent.TAP_SHARE, object : ShareEventCallback {
            override fun onAgentFound(shareAgent: ShareAgent) {
                LogUtils.warnWithTag(TAG, "registerTapShareEvent onAgentFound:" + shareAgent)
                // Stores the agent before signalling the consumer, so a consumer that starts a
                // share at once finds the agent connected.
                TouchShareManager.shareAgent = shareAgent
                consumer.accept(true)
            }
        }).get() as TaskResult
        LogUtils.debugWithTag(
            TAG,
            "registerTapShareEvent result:" + DragDataInfo.getTaskCodeDesc(result.resultCode)
        )
        return DragDataInfo.isSuccess(result.resultCode)
    }

    fun shareFiles(sourceFrom: Int, files: List<FileItem2>, uiParams: ShareCardUiParams): Boolean {
        LogUtils.debugWithTag(
            TAG,
            "share from:" + sourceFrom + " files:" + files.size + " agent:" + shareAgent
        )
        // With no agent, nothing is built or sent; after release, for example, this returns false
        // at once.
        val agent = shareAgent ?: return false
        val data = ShareDataFactory.createSharedData(sourceFrom, files)
        val options = ShareCardOptionsFactory.createCardOptions(uiParams)
        LogUtils.debugWithTag(TAG, "share options:" + options + " data:" + data.records)
        // Waits for the share task; the method returns true only when DragDataInfo treats the
        // result code as success.
        val result = agent.share(data, options).get() as TaskResult
        LogUtils.debugWithTag(
            TAG,
            "share result:" + DragDataInfo.getTaskCodeDesc(result.resultCode)
        )
        return DragDataInfo.isSuccess(result.resultCode)
    }

    fun unregisterTapShareEvent(): Boolean {
        if (!isShareAvailable()) {
            LogUtils.errorWithTag(TAG, "unregisterTapShareEvent is not available")
            return false
        }
        // Removes the TAP_SHARE callback but keeps any stored agent; only release clears it.
        val result = getShare().off(ShareEvent.TAP_SHARE).get() as TaskResult
        LogUtils.debugWithTag(
            TAG,
            "unregisterTapShareEvent result:" + DragDataInfo.getTaskCodeDesc(result.resultCode)
        )
        return DragDataInfo.isSuccess(result.resultCode)
    }

    fun release() {
        LogUtils.warnWithTag(TAG, "release")
        shareAgent = null
    }
}
