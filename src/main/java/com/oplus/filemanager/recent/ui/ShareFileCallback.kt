/*
 * Share observer that only logs failures with the all-failed flag and message; a null activity
 * throws at construction because of the !! assertion.
 */
package com.oplus.filemanager.recent.ui

import androidx.fragment.app.FragmentActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.fileoperate.share.FileShareObserver

class ShareFileCallback(activity: FragmentActivity?) : FileShareObserver(activity!!) {

    override fun onFailed(isAllFailed: Boolean, msg: Any?) {
        FileManagerLog.debugWithTag("MainRecentViewModel", "shareFile onActionDone " + isAllFailed + " " + msg + " ")
    }
}
