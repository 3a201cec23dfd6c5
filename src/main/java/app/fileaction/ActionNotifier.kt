package app.fileaction

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.filelist2.ActionCallback
import com.velvatra.common.MyApplication
import kotlin.concurrent.thread

/**
 * A file action run off the main thread: [execute] (or [start]) runs [beforeRun], [run] and
 * [afterRun] on a worker thread and tells the UI callback the result on the main thread.
 * [notifyObserver] hands (code, data) steps to the callback on the way. The action
 * is cancelled when its lifecycle is destroyed.
 */
abstract class ActionNotifier(private var lifecycle: Lifecycle?) : LifecycleEventObserver {

    constructor(owner: LifecycleOwner) : this(owner.lifecycle)

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    @Volatile
    private var running = false

    protected var uiObserver: ActionCallback? = null
        private set

    @Volatile
    private var resultData: Any? = null

    /** The application context, for strings and files the action reads. */
    open val context: Context
        get() = MyApplication.appContext

    fun start(uiObserver: ActionCallback?): ActionNotifier = execute(uiObserver)

    open fun execute(uiObserver: ActionCallback?): ActionNotifier {
        this.uiObserver = uiObserver
        if (uiObserver?.onActionPreExecute() == true) {
            return this
        }
        runOnUiThread { lifecycle?.addObserver(this) }
        running = true
        thread(name = tag) {
            var result = false
            try {
                beforeRun()
                if (!isCancelled()) {
                    result = run()
                    onPreCheck(result)
                }
                afterRun(result)
            } finally {
                onReset()
                running = false
                runOnUiThread {
                    if (isCancelled()) {
                        this.uiObserver?.onActionCancel()
                    } else {
                        this.uiObserver?.onActionDone(result, resultData)
                        this.uiObserver?.onActionReloadData()
                    }
                }
            }
        }
        return this
    }

    open fun beforeRun() {}

    /** The work of the action, on the worker thread; true when it succeeded. */
    open fun run(): Boolean = executeAction()

    open fun executeAction(): Boolean = doRun()

    /** The same as [executeAction], under the name the copy/cut and encrypt actions override. */
    open fun doRun(): Boolean = false

    open fun afterRun(isSuccess: Boolean) = afterRun()

    /** The same as [afterRun] for actions that don't read the outcome. */
    open fun afterRun() = interceptAfterRun()

    /** The after-run step an action can hold back (while later batches of its work are pending). */
    open fun interceptAfterRun() {}

    /** Tells the outcome of [run] (not called when cancelled), before [afterRun]. */
    open fun onPreCheck(checkResult: Boolean) {}

    /** Drops the action's state once it has ended, whatever the outcome. */
    open fun onReset() = reset()

    /** The same as [onReset]. */
    open fun reset() {}

    protected open val tag: String get() = javaClass.simpleName

    fun isRunning(): Boolean = running

    fun isCancelled(): Boolean = cancelled

    open fun cancel() {
        if (!cancelled) {
            cancelled = true
            onCancelled()
        }
    }

    open fun onCancelled() {}

    open fun onDestroy() {}

    /** Whether the action's dialog is up; its progress shows while it runs. */
    open fun isShowDialog(): Boolean = isRunning()

    /** Lets the action's dialogs follow a configuration change. */
    open fun onConfigurationChanged() {}

    /** Drops the UI callback and the lifecycle; the action tells no one anymore. */
    open fun release() {
        recycle()
        val current = lifecycle
        lifecycle = null
        uiObserver = null
        runOnUiThread { current?.removeObserver(this) }
    }

    /** Drops what the action holds for its dialogs; called by [release]. */
    open fun recycle() {}

    /**
     * Hands (code, data) to the UI callback on the main thread: one value goes as it is, several
     * as an array, none as null.
     */
    fun notifyObserver(code: Int, vararg data: Any?) {
        val payload: Any? = when (data.size) {
            0 -> null
            1 -> data[0]
            else -> data
        }
        // The action's result (-1000 done, -1001 failed) carries what it made, e.g. an archive's
        // entries for the preview; the callback's onActionDone gets it.
        if (code == -1000 || code == -1001) {
            resultData = payload
        }
        runOnUiThread {
            uiObserver?.onNotify(code, payload)
        }
    }

    /** The same as [notifyObserver]. */
    fun sendMessage(code: Int, vararg data: Any?) = notifyObserver(code, *data)

    /** The same as [notifyObserver]. */
    fun notifyAction(code: Int, vararg data: Any?) = notifyObserver(code, *data)

    /** The same as [notifyObserver]. */
    fun notifyUiTask(code: Int, vararg data: Any?) = notifyObserver(code, *data)

    /** Hands (code, data) to the UI callback, after [delay] ms when one is given. */
    fun postResult(code: Int, data: Any? = null, delay: Long = 0L) {
        if (delay > 0L) {
            sendDelayed(code, data, delay)
        } else {
            notifyObserver(code, data)
        }
    }

    /** Hands (code, data) to the UI callback after [delay] ms unless [removeMessage] drops it first. */
    fun sendDelayed(code: Int, data: Any?, delay: Long) {
        val message = Message.obtain(mainHandler) { uiObserver?.onNotify(code, data) }
        message.what = code
        mainHandler.sendMessageDelayed(message, delay)
    }

    /** The same as [removeMessage]: withdraws a progress dialog not shown yet. */
    fun clearProgress(code: Int) = removeMessage(code)

    /** Drops the (code, data) steps still waiting to be handed on under [code]. */
    fun removeMessage(code: Int) {
        mainHandler.removeMessages(code)
    }

    /** Runs [task] on a worker thread of its own, beside the action's run. */
    fun runInBackground(task: Runnable) {
        thread(name = tag) { task.run() }
    }

    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            cancel()
            onDestroy()
            release()
        }
    }
}
