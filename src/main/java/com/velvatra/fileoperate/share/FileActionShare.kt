/*
 * Wraps a file list, a context and an optional anchor rectangle into an action that hands them to
 * a SendTask for sharing. The bean carries the inputs, and the action copies the file list at
 * construction. executeAction then runs the task at once with cloud upload turned off.
 */
package com.velvatra.fileoperate.share

import android.content.Context
import android.graphics.Rect
import androidx.lifecycle.LifecycleOwner
import app.fileaction.ActionNotifier
import app.filelist.FileItem2
import java.lang.ref.WeakReference

class FileActionShare(fileActionShareBean: FileActionShareBean) : ActionNotifier(fileActionShareBean.lifecycle) {
    companion object

    class FileActionShareBean(
        val lifecycle: LifecycleOwner,
        val files: List<FileItem2>,
        val context: Context,
        val rect: Rect?
    ) {
        /**
         * Two beans are equal only when all four fields are equal. hashCode combines the same
         * fields, counting a null rect as 0.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FileActionShareBean) return false

            if (lifecycle != other.lifecycle) return false
            if (files != other.files) return false
            if (context != other.context) return false
            if (rect != other.rect) return false

            return true
        }

        override fun hashCode(): Int {
            var result = lifecycle.hashCode()
            result = 31 * result + files.hashCode()
            result = 31 * result + context.hashCode()
            result = 31 * result + (rect?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "FileActionShareBean(lifecycle=$lifecycle, files=$files, context=$context, rect=$rect)"
        }
    }

    private val files: ArrayList<FileItem2> = ArrayList()
    private var contextRef: WeakReference<Context>  = WeakReference(fileActionShareBean.context)
    private val anchorRect: Rect? = fileActionShareBean.rect

    init {

        files.addAll(fileActionShareBean.files)
    }

    override fun release() {
        contextRef.clear()
        super.release()
    }

    override fun executeAction(): Boolean {
        SendTask(contextRef, this, false).execute(files, anchorRect)
        // SendTask holds this same weak reference, and execute has already finished by this line,
        // so clearing it drops the context once the share has been handed off.
        contextRef.clear()
        return true
    }
}
