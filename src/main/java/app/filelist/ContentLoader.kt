package app.filelist

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper

/**
 * A loader of one kind of content, driven by [com.velvatra.common.controller.LoaderController]:
 * it is started, stopped, abandoned and reset, and hands each result to its one listener.
 */
abstract class ContentLoader(context: Context) {

    val context: Context = context.applicationContext ?: context

    var loaderId: Int = 0
        private set

    private var listener: LoadListener? = null

    var mStarted = false
        protected set
    var mAbandoned = false
        protected set
    var mReset = true
        protected set
    private var contentChanged = false
    private var processingChange = false

    interface LoadListener {
        fun onLoadStart(loader: ContentLoader)

        fun onLoadCanceled(loader: ContentLoader)

        fun onLoadComplete(loader: ContentLoader, data: Any?)
    }

    /**
     * Reloads the loader (or marks it changed while stopped) when the observed content changes.
     */
    inner class MediaContentObserver : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun deliverSelfNotifications(): Boolean = true

        override fun onChange(selfChange: Boolean) {
            onContentChanged()
        }
    }

    fun registerListener(id: Int, listener: LoadListener) {
        check(this.listener == null) { "There is already a listener registered" }
        this.listener = listener
        loaderId = id
    }

    fun unregisterListener() {
        listener = null
    }

    open fun deliverResult(data: Any?) {
        listener?.onLoadComplete(this, data)
    }

    fun deliverCancellation() {
        listener?.onLoadCanceled(this)
    }

    protected fun deliverLoadStart() {
        listener?.onLoadStart(this)
    }

    fun startLoading() {
        mStarted = true
        mReset = false
        mAbandoned = false
        onStartLoading()
    }

    protected open fun onStartLoading() {}

    fun stopLoading() {
        mStarted = false
        onStopLoading()
    }

    protected open fun onStopLoading() {}

    open fun forceLoad() {
        onForceLoad()
    }

    protected open fun onForceLoad() {}

    open fun cancelLoad(): Boolean = onCancelLoad()

    protected open fun onCancelLoad(): Boolean = false

    fun abandon() {
        mAbandoned = true
        onAbandon()
    }

    protected open fun onAbandon() {}

    fun reset() {
        onReset()
        mReset = true
        mStarted = false
        mAbandoned = false
        contentChanged = false
        processingChange = false
    }

    protected open fun onReset() {}

    /** Called when the owner goes away: stops and resets the loader. */
    open fun onDestroy() {
        stopLoading()
        reset()
    }

    /** Returns whether the content changed since the last call, and clears the flag. */
    fun takeContentChanged(): Boolean {
        val res = contentChanged
        contentChanged = false
        processingChange = processingChange or res
        return res
    }

    fun commitContentChanged() {
        processingChange = false
    }

    fun rollbackContentChanged() {
        if (processingChange) {
            onContentChanged()
        }
    }

    open fun onContentChanged() {
        if (mStarted) {
            forceLoad()
        } else {
            contentChanged = true
        }
    }
}
