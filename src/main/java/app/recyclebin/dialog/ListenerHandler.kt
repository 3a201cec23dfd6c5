/*
 * Passes messages from the StaticHandler base to the owning BaseOperationListener, which is held
 * weakly. Once that listener has been collected, its messages are dropped without error.
 */
package app.recyclebin.dialog

import android.os.Message
import androidx.activity.ComponentActivity
import com.velvatra.common.utils.StaticHandler
import java.lang.ref.WeakReference

/**
 * 静态Handler，用于通知Listener操作状态更新状态的消息处理
 */
class ListenerHandler(
    activity: ComponentActivity, listener: BaseOperationListener
) : StaticHandler(activity) {
    private val listenerRef = WeakReference(listener)

    override fun onMessage(message: Message, target: Any) {
        // Casts the target to ComponentActivity, so the target passed in has to be one or a
        // ClassCastException is thrown.
        dispatchMessage(message, target as ComponentActivity)
    }

    /**
     * 消息分发
     */
    open fun dispatchMessage(msg: Message, activity: ComponentActivity) {
        listenerRef.get()?.handleMessage(msg, activity)
    }
}
