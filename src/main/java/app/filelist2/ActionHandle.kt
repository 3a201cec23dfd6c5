package app.filelist2

/**
 * A file action that can be started with a UI callback, asked whether it runs, and cancelled.
 */
interface ActionHandle {
    fun execute(uiObserver: ActionCallback): ActionHandle

    fun isRunning(): Boolean

    fun cancel()

    /** Whether the action's dialog is up; an action's dialogs show while it runs. */
    fun isShowDialog(): Boolean = isRunning()

    /** Lets the action's dialogs follow a configuration change. */
    fun onConfigurationChanged() {}

    /** Drops the UI callback: the screen that started the action wants no more results. */
    fun release() {}
}
