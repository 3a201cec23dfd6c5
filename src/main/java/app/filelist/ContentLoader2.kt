package app.filelist

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velvatra.common.utils.FileManagerLog
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * A [ContentLoader] whose [loadInBackground] runs on a worker thread; the result is handed on on
 * the main thread, or dropped as cancelled when the load was cancelled or replaced meanwhile.
 */
abstract class ContentLoader2(context: Context) : ContentLoader(context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var task: LoadTask? = null

    private inner class LoadTask : Runnable {
        @Volatile
        var cancelled = false
        var future: Future<*>? = null

        override fun run() {
            var result: Any? = null
            try {
                if (!cancelled) {
                    result = loadInBackground()
                }
            } catch (t: Throwable) {
                // A failed load is handed on as cancelled, not as a completed load with no result.
                FileManagerLog.errorWithTag("ContentLoader2", "loadInBackground failed: $t")
                cancelled = true
            } finally {
                val value = result
                mainHandler.post { dispatchResult(this, value) }
            }
        }
    }

    abstract fun loadInBackground(): Any?

    override fun onForceLoad() {
        super.onForceLoad()
        cancelLoad()
        val newTask = LoadTask()
        task = newTask
        deliverLoadStart()
        newTask.future = EXECUTOR.submit(newTask)
    }

    override fun onCancelLoad(): Boolean {
        val current = task ?: return false
        task = null
        current.cancelled = true
        return current.future?.cancel(false) ?: true
    }

    /** Whether the running load was cancelled; a long loadInBackground may check it. */
    val isLoadInBackgroundCanceled: Boolean
        get() = task?.cancelled ?: true

    private fun dispatchResult(finished: LoadTask, data: Any?) {
        if (task !== finished || finished.cancelled) {
            deliverCancellation()
            return
        }
        task = null
        if (mAbandoned) {
            deliverCancellation()
        } else {
            commitContentChanged()
            deliverResult(data)
        }
    }

    companion object {
        private val EXECUTOR = Executors.newCachedThreadPool { r ->
            Thread(r, "ContentLoader").apply { isDaemon = true }
        }
    }
}
