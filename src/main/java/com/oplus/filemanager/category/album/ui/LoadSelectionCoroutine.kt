/*
 * Gathers media ids from the current selection and passes the clicked item to the file operation
 * controller on the main dispatcher.
 */
package com.oplus.filemanager.category.album.ui

import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.velvatra.common.fileutils.FileMediaHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.MediaItem

private suspend fun loadSelectionCoroutine(
    curItem: MediaItem,
    fragment: AlbumFragment,
    mediaIds: ArrayList<String>,
    activity: FragmentActivity,
    event: MotionEvent?
) {
    // Ids are gathered only when curItem passes hasMediaId. Selected entries whose mediaType is 4
    // are cast to MediaItem and appended to the caller's list, and then limitMediaIds is applied
    // with curItem.
    if (FileMediaHelper.hasMediaId(curItem)) {
        val currentFileItems = fragment.getFragmentViewModel()?.selectionStateLive?.value?.fileList

        currentFileItems?.forEach {
            if (it.mediaType == 4) {
                mediaIds.add((it as MediaItem).id.toString())
            }
        }

        FileMediaHelper.limitMediaIds(curItem, mediaIds)
    }

    // The click is dispatched on the main dispatcher, while the gathering above runs in the
    // caller's context.
    withContext(Dispatchers.Main) {
        fragment.fileOperateController?.onFileClick(
            activity, curItem, event, mediaIds
        )
    }
}
