package app.threads

/**
 * Told by [BaseExecutor] when the task with the given key has run, so its record can go.
 */
interface TaskKeyListener {
    fun removeTask(key: String)
}
