package legacy

import android.content.Context
import android.os.PowerManager
import com.velvatra.common.MyApplication

/**
 * Keeps the CPU awake while a long file task runs (below SDK 33): a partial wake lock, taken for at
 * most the given time and let go by close().
 */
open class LegacyTaskManager protected constructor(private val tag: String) {

    private var wakeLock: PowerManager.WakeLock? = null

    fun getTitle(): String = tag

    fun getSubtitle(): String = "$tag:channel"

    @Synchronized
    fun showMessage(action: String, triggerAtMillis: Int) {
        val lock = wakeLock ?: (MyApplication.instance.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, action)?.apply { setReferenceCounted(false) }
        wakeLock = lock
        lock?.acquire(triggerAtMillis.toLong())
    }

    @Synchronized
    fun close() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    companion object {
        private val sharedInstance by lazy { LegacyTaskManager("FileManager:task") }

        @JvmStatic
        fun getInstance(): LegacyTaskManager = sharedInstance
    }
}
