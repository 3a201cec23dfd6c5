package app.encrypt

import android.app.Activity
import com.velvatra.common.utils.AndroidCompatUtils

/** Whether an encryption can be started from a screen. */
object EncryptChecker {
    /** Only a screen that is still alive can bind the encrypt service and show its result. */
    fun canEncrypt(activity: Activity): Boolean = !AndroidCompatUtils.isActivityDestroyed(activity)
}
