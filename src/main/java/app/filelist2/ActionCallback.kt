package app.filelist2

/**
 * The UI side of a file action ([ActionHandle]): told when the action is done, cancelled or
 * failed. Every member has a default, so implementers override only what they need.
 */
interface ActionCallback {
    fun shouldInterrupt(): Boolean = false

    /** Whether the user may cancel the action while it runs. */
    fun isCancelable(): Boolean = true

    fun onActionDone(result: Boolean, data: Any? = null) {}

    fun onActionCancel() = onActionCancelled()

    /** The same as [onActionCancel], under the name the file operation controllers override. */
    fun onActionCancelled() {}

    /** Asked before the action runs: true holds it back. */
    fun onActionPreExecute(): Boolean = false

    /** The action has ended and the page that started it loads its data again. */
    fun onActionReloadData() {}

    fun onFailed(isCancelled: Boolean, data: Any?) {}

    fun onDismissed() {}

    fun isDialogShowing(): Boolean = false

    /** Whether the callback still shows something of the action (its dialog). */
    fun isAlive(): Boolean = isDialogShowing()

    fun onResult(result: Boolean, data: Any? = null) {
        onActionDone(result, data)
    }

    /** A step of the action reported with [app.fileaction.ActionNotifier.notifyObserver]. */
    fun onNotify(code: Int, data: Any?) {}

    /** The action needs the user to unlock the device before it can go on. */
    fun onKeyguardRequired() {}

    companion object {
        /** Reports the outcome of an action to [callback], when there is one. */
        fun notifyCallback(callback: ActionCallback?, result: Boolean, data: Any?) {
            callback?.onActionDone(result, data)
        }
    }
}
