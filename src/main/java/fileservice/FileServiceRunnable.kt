/*
 * A Runnable base for postTask: run logs the worker thread's name, then calls the subclass's
 * execute.
 */
package fileservice

import com.velvatra.common.utils.FileManagerLog

abstract class FileServiceRunnable(val name: String) : Runnable {

    override fun run() {
        FileManagerLog.debugWithTag(LOG_TAG, "run -> thread info = ${Thread.currentThread().name}")
        execute()
    }

    abstract fun execute()

    companion object {
        private const val LOG_TAG = "FileServiceRunnable"
    }
}
