/*
 * Base for operation listeners that keeps the activity only through a weak reference and builds a
 * ListenerHandler tied to this listener, so queued handler messages reach the subclass's
 * handleMessage; release clears both.
 */
package app.recyclebin.dialog

import android.os.Message
import androidx.activity.ComponentActivity
import com.velvatra.recyclebin.operation.BaseOperation
import java.lang.ref.WeakReference

/**
 * 垃圾桶监听器基类
 */
abstract class BaseOperationListener(
    activity: ComponentActivity
) : BaseOperation.OperationListener {

    companion object {
        const val MSG_SHOW_DIALOG = 0
        const val MSG_PROGRESS_VALUE = 1
    }

    val activityRef = WeakReference(activity)
    val handler = ListenerHandler(activity, this)

    /**
     * Handler 的消息处理
     */
    abstract fun handleMessage(msg: Message, activity: ComponentActivity)

    open fun release() {
        activityRef.clear()
        handler.release()
    }
}
