/*
 * Renames the running thread to the name given by setThreadName, empty by default, then runs the
 * wrapped runnable; the name is not restored, so a pooled thread keeps it after the task.
 */
package app.threads

open class NamedRunnable(
    val runnable: Runnable,
    val tag: String,
    val callback: ((String) -> Unit)? = {}
) : Runnable {
    private var threadName: String = ""

    fun setThreadName(name: String) {
        this.threadName = name
    }

    override fun run() {
        Thread.currentThread().setName(threadName)
        runnable.run()
    }
}
