/*
 * Base for recycle bin tasks that run as an AsyncTask and report to an optional OperationListener.
 * onPreExecute notifies start and sets the shared CommonUtils flag. onPostExecute passes
 * getResultItems() and the result to the listener, drops the listener and clears the flag, so the
 * flag marks an operation in progress for other code. Subclasses take input through whichever add
 * methods they override, and the defaults refuse it by returning false.
 */
package com.velvatra.recyclebin.operation

import android.net.Uri
import android.os.AsyncTask
import app.filelist.FileItem2
import app.recyclebin.dialog.BaseOperationListener
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils
import java.lang.ref.WeakReference
import kotlin.math.ceil

abstract class BaseOperation<WeakTarget>(target: WeakTarget, var listener: OperationListener?) :
    AsyncTask<Void, Int, BaseOperation.OperationResult>(), BaseLifeController {
    /**
     * Weak, so the task does not keep its target alive; callers must handle get() returning null.
     */
    val contextRef = WeakReference(target)

    abstract fun getResultItems(): ResultLists?

    /** Each operation takes the kinds of input it supports; the others are refused. */
    open fun addFiles(files: ArrayList<FileItem2>?): Boolean = false

    open fun addFileBeans(fileBeans: ArrayList<FileItem2>?): Boolean = false

    open fun addPaths(paths: ArrayList<String>?): Boolean = false

    open fun addUris(uris: ArrayList<Uri>?): Boolean = false

    open fun totalCount(): Int = 0

    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onStart()
        CommonUtils.setFlag(true)
    }

    override fun onPostExecute(result: OperationResult) {
        listener?.onFinish(getResultItems(), result)
        // Cleared so the listener is not held after the operation ends.
        listener = null
        CommonUtils.setFlag(false)
    }

    override fun onProgressUpdate(vararg integers: Int?) {
        super.onProgressUpdate(*integers)
        // Only the first progress value is forwarded.
        listener?.onProgress(integers[0])
    }

    override fun onDestroy() {
        // Drops the target, lets a BaseOperationListener release its own resources, and then
        // detaches the listener.
        contextRef.clear()
        (this.listener as? BaseOperationListener)?.release()
        listener = null
    }

    open class OperationResult(val totalCount: Int, val failedCount: Int, val statusCode: Int) {
        override fun toString(): String {
            return "[mTotalCount: $totalCount,  mFailedCount: $failedCount, " + "mStatusCode: $statusCode]"
        }
    }

    open class ResultLists(val firstItems: ArrayList<Uri>?, val secondItems: ArrayList<String>?,
                    val thirdItems: ArrayList<FileItem2>?) {
        /**
         * Places the given items in thirdItems and leaves the other two lists null.
         */
        constructor(firstItems: ArrayList<FileItem2>?)
                : this(null, null, firstItems)
    }

    companion object {
        fun recordDuration(type: Int, time: Long) {
            // Days since time; for example, 1.5 days ago gives 1.5, which ceil turns into 2
            // recorded days, while a time at or after now gives a duration of zero or less and is
            // only logged.
            val duration = (System.currentTimeMillis() - time).toDouble().div(86400000)
            // ceiling
            val longDuration = ceil(duration).toLong()
            FileManagerLog.verboseWithTag("BaseOperation", "duration = $duration saveDays = $longDuration")
            if (duration > 0) {
                StatisticsUtils.statisticsRecycleBinSavedDate(MyApplication.getContext(), type, longDuration)
            } else {
                FileManagerLog.debugWithTag("BaseOperation", "statisticsDurationDate nagitive value")
            }
        }
    }

    interface OperationListener {
        fun onStart()
        fun onProgress(value: Int?)
        fun onFinish(paths: ResultLists?, result: OperationResult)
    }
}
