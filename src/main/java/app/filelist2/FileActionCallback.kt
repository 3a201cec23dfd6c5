/*
 * Contract between a file list and the controllers that listen to it: every event and capability
 * query has a default body, so an implementer overrides only what it handles. The Boolean event
 * methods and the can* queries default to false, while canFinishActivity defaults to true. Nested
 * interfaces describe a listener for file operation start, result and end, and a provider of the
 * current selection, title, path and context.
 */
package app.filelist2

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.MenuItem
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import app.filelist.FileItem2

interface FileActionCallback {
    // 文件list需要分发给监听者的事件
    fun onFileClick(
        activity: ComponentActivity,
        file: FileItem2,
        event: MotionEvent?,
        visibleFiles: ArrayList<*>? = null
    ): Boolean {
        return false
    }

    fun onSelectionChanged(
        activity: ComponentActivity,
        selectedCount: Int,
        selectedFiles: List<String>?
    ): Boolean {
        return false
    }

    fun onDrawerRectChanged(activity: ComponentActivity, drawerRect: Rect?): Boolean {
        return false
    }

    /**
     * One of two hooks with no result, the other being onActivityStop; both do nothing by default.
     */
    fun onConfigurationChanged(c: Configuration?) {}

    fun onPathChanged(activity: ComponentActivity, currentPath: String): Boolean {
        return false
    }

    fun onBackKeyPressed(activity: ComponentActivity): Boolean {
        return false
    }

    fun onFileRename(activity: ComponentActivity, file: String, newName: String): Boolean {
        return false
    }

    fun canRename(activity: ComponentActivity): Boolean {
        return false
    }

    fun canDelete(activity: ComponentActivity): Boolean {
        return false
    }

    /** Deletes the selection itself; true when it took the delete over. */
    fun onDelete(activity: ComponentActivity): Boolean {
        return false
    }

    fun canShare(activity: ComponentActivity): Boolean {
        return false
    }

    fun onFileCreate(activity: ComponentActivity, destPath: String?, fileName: String?): Boolean {
        return false
    }

    fun canCreate(activity: ComponentActivity): Boolean {
        return false
    }

    fun canSelectAll(activity: ComponentActivity): Boolean {
        return false
    }

    fun canMove(activity: ComponentActivity): Boolean {
        return false
    }

    fun onMenuItemClick(activity: ComponentActivity, item: MenuItem): Boolean {
        return false
    }

    fun onPathSelect(activity: ComponentActivity, destPath: String): Boolean {
        return false
    }

    fun onFolderSelect(activity: ComponentActivity, destPath: String): Boolean {
        return false
    }

    fun canCopy(activity: ComponentActivity): Boolean {
        return false
    }

    fun canPaste(activity: ComponentActivity): Boolean {
        return false
    }

    fun canCut(activity: ComponentActivity): Boolean {
        return false
    }

    fun canExit(activity: ComponentActivity): Boolean {
        return false
    }

    fun canHandle(activity: ComponentActivity): Boolean {
        return false
    }

    /**
     * Adds no members, so an observer can be passed wherever a FileOperationListener is expected,
     * such as setOperationListener.
     */
    interface FileOperationObserver : FileOperationListener

    interface FileOperationListener {
        /**
         * All three stages take the operation type so one listener can follow several kinds of
         * operation.
         */
        fun onStart(opType: Int) {}
        /**
         * onActionDone forwards here, so overriding onResult alone covers both names.
         */
        fun onResult(opType: Int, success: Boolean, result: Any?) {}
        /**
         * onActionCancelled and onActionReloadData both forward here, so overriding onEnd alone
         * covers every way an operation finishes.
         */
        fun onEnd(opType: Int) {}

        /** The same as [onResult], under the name the file operation controllers call. */
        fun onActionDone(opType: Int, success: Boolean, result: Any?) = onResult(opType, success, result)

        /** A cancelled operation ends as well. */
        fun onActionCancelled(opType: Int) = onEnd(opType)

        /** The operation asks its page to load its data again once it has ended. */
        fun onActionReloadData(opType: Int) = onEnd(opType)
    }

    /**
     * The default body ignores the interceptor; only an implementation that overrides it keeps
     * one.
     */
    fun addInterceptor(interceptor: FileActionCallback) {

    }

    /**
     * Exposes the selected items together with the page title, current path and a Context, which
     * an implementer must supply.
     */
    interface SelectionProvider {
        fun getSelectedFiles(): List<FileItem2>
        fun getTitle(): String
        fun getCurrentPath(): String
        fun getContext2(): Context
    }

    /**
     * Empty by default, so the listener is dropped unless an implementation overrides this.
     */
    fun setOperationListener(listener: FileOperationListener){

    }

    /**
     * Defaults to false, like the capability queries.
     */
    fun isEnabled(): Boolean {
        return false
    }

    fun onActivityStop(activity: ComponentActivity) {}

    /** Whether one of the controller's dialogs or popups is showing. */
    fun isShowDialog(): Boolean = false

    /**
     * Unlike the can* queries, defaults to true.
     */
    fun canFinishActivity(activity: ComponentActivity): Boolean = true

    /**
     * Detail and restore default to false, like the other actions.
     */
    fun onDetail(activity: ComponentActivity): Boolean = false

    fun onRestore(activity: ComponentActivity): Boolean = false
}
