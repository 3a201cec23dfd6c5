/*
 * Turns file-operation events, identified by integer op types, into calls on a SelectionViewModel.
 * onStart, onEnd and onResult each match the op type and then may call setSelectionMode(1) and
 * reload through refreshData. refreshData chooses the view model's reload method from fromMedia.
 * Every use goes through the nullable viewModel, so a null view model turns each call into a
 * no-op.
 */
package com.velvatra.fileoperate

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils
import app.filelist2.FileActionCallback
import app.filelist.SelectionViewModel

open class FileOperatorListener(
    viewModel: SelectionViewModel,
    private val fromMedia: Boolean = true  // true->delayLoadData() false->onDelayedLoad()
) : FileActionCallback.FileOperationListener {
    private var viewModel: SelectionViewModel? = viewModel
    private var pendingRefresh = false

    override fun onStart(opType: Int) {
        when (opType) {
            // Op type 12 reloads as soon as it starts; every other op type does nothing here.
            12 -> refreshData()
            else -> {}
        }
    }

    override fun onEnd(opType: Int) {
        when (opType) {
            // These op types reload when they end. The call sits inside apply on the view model,
            // so it runs only while viewModel is non-null.
            2, 3, 5, 10, 11 -> viewModel?.apply {
                refreshData()
            }

            19 -> viewModel?.apply {
                setSelectionMode(1)
            }

            else -> {}
        }
    }

    open fun refreshData() {
        FileManagerLog.debugWithTag(
            "FileOperatorListenerImpl",
            "refreshData mFromMedia mFromMedia $fromMedia"
        )
        viewModel?.apply {
            if (fromMedia) {
                delayLoadData()
            } else {
                onDelayedLoad()
            }
        }
    }

    fun setPendingRefresh(pending: Boolean) {
        this.pendingRefresh = pending
    }

    override fun onResult(opType: Int, result: Boolean, extraInfo: Any?) {
        FileManagerLog.debugWithTag("FileOperatorListenerImpl", "onActionDone opType $opType result $result")
        viewModel?.apply {
            when (opType) {
                2, 3, 4, 12, 15, 16, 17, 18 -> {
                    // Only op type 16 with a Pair payload reports recycle-bin statistics. A first
                    // value that is not an Int counts as 0 and a second that is not a Long counts
                    // as 0L, so Pair(3, "x") reports 3 and 0L.
                    if (opType == 16 && extraInfo is kotlin.Pair<*, *>) {
                        StatisticsUtils.statisticsRecycleBinCount(
                            MyApplication.getContext(),
                            extraInfo.first as? Int ?: 0,
                            extraInfo.second as? Long ?: 0L
                        )
                    }
                    setSelectionMode(1)
                    refreshData()
                }

                5 -> {
                    setSelectionMode(1)
                    refreshData()
                }

                10, 11, 20 -> {
                    refreshData()
                }

                14 -> {
                    // The payload is passed on as text, so a null extraInfo arrives as the string
                    // "null".
                    onPathChanged(extraInfo.toString())
                    refreshData()
                }

                else -> {}
            }
        }
    }
}
