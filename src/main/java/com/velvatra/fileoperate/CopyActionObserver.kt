/*
 * Watches a copy for an activity and asks that activity to reload its data when the copy completes
 * or finishes. Before the base observer handles a result, it checks the copy result codes.
 */
package com.velvatra.fileoperate

import android.app.Activity
import android.content.Context
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.fileoperate.copy.FileCopyObserver

class CopyActionObserver(private val activity: Activity) : FileCopyObserver(activity) {

        /**
         * Refreshes whatever the result is. The activity must be a BaseVMActivity, or the cast
         * throws ClassCastException.
         */
        override fun onActionDone(result: Boolean, bodyParamOb: Any?) {
            (activity as BaseVMActivity).onRefreshData()
        }

        override fun onDismissed() {
            FileManagerLog.debugWithTag(getTag(), "onActionReloadData")
        }

        override fun onFinished() {
            FileManagerLog.debugWithTag(getTag(), "onActionCancelled")
            (activity as BaseVMActivity).onRefreshData()
        }

        /**
         * For -1000, shows a copy error built from the string in second and returns false. For
         * -1001, uses the base handling only when second is a Pair, and otherwise shows a generic
         * failure notice. Any other code goes straight to the base.
         */
        override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
            return when (result.first) {
                -1000 -> {
                    FileOperateUtil.handleCopyError(activity, result.second as? String)
                    return false
                }

                -1001 -> {
                    return if (result.second is Pair<*, *>) {
                        super.interceptResult(context, result)
                    } else {
                        FileOperateUtil.notifyCopyFailed()
                        false
                    }
                }

                else -> {
                    super.interceptResult(context, result)
                }
            }
        }
    }
