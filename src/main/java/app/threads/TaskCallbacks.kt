package app.threads

/**
 * Callbacks a caller hands with a task submitted to the thread manager.
 */
interface TaskCallbacks
