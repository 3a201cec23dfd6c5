/*
 * Implements TouchShareHandler by passing every call to the TouchShareManager singleton, which
 * holds the connected share agent. handleTouchEvent checks, in order, that there are files, that
 * an agent is connected and that the files can be shared. Only then does it send them with card UI
 * params built from the same files. Unsupported files lead to an empty share instead. Listener
 * registration and removal run on the IO dispatcher because the manager's calls block on SDK
 * results.
 */
package app.share

import android.content.Intent
import app.filelist.FileItem2
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.interfaze.touchshare.TouchShareHandler
import app.share2.ShareFileCheckUtils
import java.util.function.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import share.ShareCardUiParams

class TouchShareApiImpl : TouchShareHandler {
    /**
     * Returns true only when the manager reports that the share task succeeded; every early exit
     * returns false.
     */
    override fun handleTouchEvent(
        sourceFrom: Int,
        files: List<FileItem2>
    ): Boolean {
        if (files.isEmpty()) {
            LogUtils.errorWithTag(TAG, "share files must not empty!!!")
            return false
        }
        if (!TouchShareManager.isAgentConnected()) {
            LogUtils.errorWithTag(TAG, "share agent is not connect!!!")
            return false
        }
        if (!ShareFileCheckUtils.isShareSupported(sourceFrom, files)) {
            LogUtils.errorWithTag(
                TAG,
                "share file not support!!!"
            )
            // answer the agent with an empty share before giving up
            isSupportedType(2)
            return false
        }
        return TouchShareManager.shareFiles(
            sourceFrom,
            files,
            ShareCardUiParams.fromFiles(files)
        )
    }

    /**
     * Sends an empty file list to the connected agent and logs it as a reject. Returns false when
     * no agent is connected, otherwise whether that share succeeded.
     */
    override fun isSupportedType(fromWhere: Int): Boolean {
        if (!TouchShareManager.isAgentConnected()) {
            LogUtils.errorWithTag(TAG, "rejectShare agent is not connect!!!")
            return false
        }
        LogUtils.warnWithTag(TAG, "rejectShare $fromWhere")
        return TouchShareManager.shareFiles(fromWhere, listOf(), ShareCardUiParams.fromFiles(listOf()))
    }

    override fun setListener(consumer: Consumer<Boolean?>) {
        // The registration runs in GlobalScope, so it outlives the caller, and its boolean result
        // is not used. The consumer is called later, and only when an agent is found.
        GlobalScope.launch(Dispatchers.IO) {
            TouchShareManager.registerTapShareEvent(consumer)
        }
    }

    override fun resolveIntent(intent: Intent): Pair<*, *>? {
        return TouchShareManager.parseIntent(intent)
    }

    override fun dismiss() {
        GlobalScope.launch(Dispatchers.IO) {
            TouchShareManager.unregisterTapShareEvent()
        }
    }

    /**
     * Only clears the stored agent; the tap-share event stays registered until dismiss runs.
     */
    override fun release() {
        TouchShareManager.release()
    }

    companion object{
        const val TAG = "TouchShareApi"
    }
}
