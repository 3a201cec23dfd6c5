package app.filelist2

/**
 * A file action that can be started with a UI callback, asked whether it runs, and cancelled.
 */
interface ActionHandle {
    fun execute(uiObserver: ActionCallback): ActionHandle

    fun isRunning(): Boolean

    fun cancel()
}
