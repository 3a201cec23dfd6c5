package app.sidenav.animation

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The grid's item animator while the side navigation opens or closes (SideNavGridController): the
 * items move to their places for the new column count, and once all of them have settled the
 * listener is told, with the delay after which the bar moves (none: it moves at once).
 */
class SideNavigationWithGridLayoutAnimator : DefaultItemAnimator() {

    interface OnFinishedListener {
        fun onFinished(delayMillis: Long)
    }

    private var finishedListener: OnFinishedListener? = null

    fun setFinishedListener(listener: OnFinishedListener?) {
        finishedListener = listener
    }

    override fun runPendingAnimations() {
        super.runPendingAnimations()
        // Called at once when nothing runs, else when the last running animation ends.
        isRunning { finishedListener?.onFinished(0L) }
    }
}
