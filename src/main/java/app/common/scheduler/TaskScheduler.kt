/*
 * Chooses a modern or legacy task manager by SDK level, once, on first use, and passes every call
 * to it. The channel and actionTag values read that manager's subtitle and title a single time and
 * keep them after that.
 */
package app.common.scheduler

import com.velvatra.common.utils.VersionUtils
import legacy.LegacyTaskManager
import modern.ModernTaskManager

object TaskScheduler {
    private val manager by lazy {
        if (VersionUtils.isSdkAtLeast33()) {
            ModernTaskManager.getInstance()
        } else {
            LegacyTaskManager.getInstance()
        }
    }

    val channel: String by lazy { manager.getSubtitle() }

    val actionTag: String by lazy { manager.getTitle() }

    @JvmStatic
    fun schedule(action: String, triggerAtMillis: Int = 5 * 60 * 1000) {
        manager.showMessage(action, triggerAtMillis)
    }

    @JvmStatic
    fun cancelAll() {
        manager.close()
    }
}
