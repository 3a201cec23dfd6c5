/*
 * Same forwarding as the media branch: hands the click and ref's list to the fragment's operate
 * controller, and yields null when none exists.
 */
package com.oplus.filebrowser

import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import app.filelist.FileItem2
import kotlin.jvm.internal.Ref

suspend fun controllerOperateElseCoroutine(
        fragment: FileBrowserFragment,
        activity: FragmentActivity,
        item: FileItem2,
        event: MotionEvent,
        ref: Ref.ObjectRef<ArrayList<String>>
): Boolean? {
    return fragment.fileOperateController?.onFileClick(activity, item, event, ref.element)
}
