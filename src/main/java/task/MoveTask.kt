package task

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.fileaction.BaseFileActionObserver
import app.helper.VolumeEnvironment
import app.keymove.model.FileItemInfo
import com.velvatra.common.utils.FileManagerLog
import java.io.File
import kotlin.concurrent.thread

/**
 * Moves the checked files of each group from the internal storage to the SD card, keeping their
 * path under the volume root. Results go to the callback on the main thread: 1 with
 * (group title, files moved so far) after each file, then -1000 with the bytes moved when every
 * file was moved, or -1002 with the bytes moved when the move was cancelled or a file failed.
 */
class MoveTask(activity: Activity, private val groups: Map<String, ArrayList<FileItemInfo>>) {
    companion object {
        private const val TAG = "MoveTask"
    }

    private val context = activity.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var callback: BaseFileActionObserver? = null

    @Volatile
    private var cancelled = false

    /** The move starts once its result callback is set. */
    fun setResultCallback(observer: BaseFileActionObserver) {
        callback = observer
        thread(name = TAG) { run() }
    }

    fun cancel() {
        cancelled = true
    }

    private fun notify(code: Int, data: Any?) {
        handler.post { callback?.onNotify(code, data) }
    }

    private fun run() {
        val internalRoot = VolumeEnvironment.getInternalSdPath(context)
        val sdRoot = VolumeEnvironment.getExternalSdPath(context)
        var movedSize = 0L
        var complete = !sdRoot.isNullOrEmpty()
        if (complete) {
            loop@ for ((title, items) in groups) {
                var moved = 0
                for (file in items.flatMap { it.toList() }) {
                    if (cancelled) {
                        complete = false
                        break@loop
                    }
                    val source = File(file.path ?: continue)
                    val relative = if (internalRoot != null && source.path.startsWith(internalRoot)) {
                        source.path.substring(internalRoot.length).trimStart('/')
                    } else {
                        source.name
                    }
                    val size = source.length()
                    if (moveFile(source, File(sdRoot, relative))) {
                        movedSize += size
                        moved++
                        notify(1, Pair(title, moved))
                    } else {
                        complete = false
                    }
                }
            }
        }
        notify(if (complete) -1000 else -1002, movedSize)
    }

    /** A rename where both paths share a volume, else a copy followed by removing the source. */
    private fun moveFile(source: File, target: File): Boolean {
        return try {
            target.parentFile?.mkdirs()
            if (target.exists()) {
                return false
            }
            source.renameTo(target) || (source.copyTo(target).exists() && source.delete())
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "move failed: ${source.path}, ${e.message}")
            false
        }
    }
}
