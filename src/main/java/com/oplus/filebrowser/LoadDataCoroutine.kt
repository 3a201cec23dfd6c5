/*
 * Prepares a file click off the main thread: media items get their image-id list written into the
 * shared ref, then the click is dispatched on Main through one of two forwarding helpers.
 */
package com.oplus.filebrowser

import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.velvatra.common.fileutils.FileMediaHelper
import app.filelist.FileItem2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDataCoroutine(
        item: FileItem2,
        ref: Ref.ObjectRef<ArrayList<String>>, 
        fragment: FileBrowserFragment, 
        activity: FragmentActivity, 
        event: MotionEvent
) {
    if (FileMediaHelper.hasMediaId(item)) {
        // Writing through ref lets the caller read the ids afterward; the selection's file list
        // passed here may be null.
        ref.element = FileMediaHelper.getMediaImageIds(
                item, 
                fragment.fragmentViewModel?.selectionStateLive?.value?.fileList
        )
        withContext(Dispatchers.Main) { controllerOperateCoroutine(fragment, activity, item, event, ref) }
    } else {
        withContext(Dispatchers.Main) { controllerOperateElseCoroutine(fragment, activity, item, event, ref) }
    }
}
