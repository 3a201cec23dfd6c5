package com.velvatra.recyclebin.operation

import android.os.AsyncTask
import app.recyclebin.dialog.BaseOperationListener
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils
import java.lang.ref.WeakReference
import kotlin.math.ceil

/**
 * The target is held weakly so a long-running task doesn't keep an activity alive.
 */
abstract class BaseOperation<WeakTarget>(target: WeakTarget, var listener: OperationListener?) :
    AsyncTask<Void, Int, BaseOperation.OperationResult>(), BaseLifeController {
    private val contextRef = WeakReference(target)

    fun getContextRef(): WeakReference<WeakTarget> {
        return contextRef
    }

    abstract fun getResultItems(): ResultLists?

    override fun onPreExecute() {
        super.onPreExecute()
        listener?.onStart()
        // Set on the UI thread before doInBackground starts, so other operations see this one as
        // running.
        CommonUtils.setFlag(true)
    }

    override fun onPostExecute(result: OperationResult) {
        listener?.onFinish(getResultItems(), result)
        // Cleared so the listener is called at most once and isn't retained afterwards.
        listener = null
        CommonUtils.setFlag(false)
    }

    override fun onProgressUpdate(vararg integers: Int?) {
        super.onProgressUpdate(*integers)
        // Only the first value is forwarded; publishing with no values would throw here.
        listener?.onProgress(integers[0])
    }

    override fun onDestroy() {
        contextRef.clear()
        (this.listener as? BaseOperationListener)?.release()
        listener = null
    }

    open class OperationResult(val totalCount: Int, val failedCount: Int, val statusCode: Int) {
        override fun toString(): String {
            return "[mTotalCount: $totalCount,  mFailedCount: $failedCount, " + "mStatusCode: $statusCode]"
        }
    }

    open class ResultLists(val firstItems: ArrayList<String>?, val secondItems: ArrayList<String>?,
                    val thirdItems: ArrayList<String>?) {
        /**
         * A single list is stored as thirdItems.
         */
        constructor(firstItems: ArrayList<String>?)
                : this(null, null, firstItems)
    }

    companion object {
        fun recordDuration(type: Int, time: Long) {
            // Milliseconds to days, rounded up: 1.2 days stored becomes 2.
            val duration = (System.currentTimeMillis() - time).toDouble().div(86400000)
            // ceiling
            val longDuration = ceil(duration).toLong()
            FileManagerLog.verboseWithTag("BaseOperation", "duration = $duration saveDays = $longDuration")
            // Zero or negative ages, such as those from a clock set back, are not reported.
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
        fun onFinish(paths: ResultLists?, result: OperationResult?)
    }
}
