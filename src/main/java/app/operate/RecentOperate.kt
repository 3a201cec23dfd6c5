package app.operate

import android.content.Context
import app.filelist.FileItem2

/** How the recent page's file operations talk to the page that started them. */
interface RecentOperate {

    /** What an operation needs from the page: where copies/moves go, the page's context and its selection. */
    interface RecentOperateBridge {
        fun getCopyTargetPath(): String

        fun getCutTargetPath(): String

        fun getOwnerContext(): Context

        fun getSelectedFiles(): List<FileItem2>
    }

    /** Told how an operation (by its operation code) ended. */
    interface FileOperationObserver {
        fun onActionDone(operate: Int, result: Boolean, data: Any?)

        fun onActionCancelled(operate: Int)

        fun onActionReloadData(operate: Int)
    }
}
