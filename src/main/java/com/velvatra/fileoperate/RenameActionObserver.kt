/*
 * Watches a rename and passes completion, dismissal and cancellation to the controller's listener
 * under action code 4. On completion it tells a FileChangeListener activity that the first item's
 * path was removed and reports a rename statistic.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.fileoperate.rename.FileRenameObserver
import app.filelist.FileItem2
import app.callback.FileChangeListener

class RenameActionObserver(
    private val activity: ComponentActivity,
    private val list: ArrayList<FileItem2>,
    private val controller: NormalFileOperateController
) : FileRenameObserver(activity) {

    override fun onActionDone(result: Boolean, bodyParamOb: Any?) {
        // The list must not be empty, or list[0] throws. The removal callback runs even when the
        // rename failed.
        val path = list[0].path
        if (path != null && activity is FileChangeListener) {
            (activity as FileChangeListener).onFileRemoved(path)
        }
        controller.getCurrentListener()?.onActionDone(4, result, bodyParamOb)
        // The statistic records the list size as its count, stamped with the current formatted
        // date and time.
        val countStr = list.size.toString()
        val timeStr = CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis())
        OptimizeStatisticsUtil.reportOperation(OptimizeStatisticsUtil.OperationInfo(
            countStr, "rename", timeStr, "", list))
    }

    override fun onDismissed() {
        controller.getCurrentListener()?.onActionReloadData(4)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onActionCancelled(4)
    }
}
