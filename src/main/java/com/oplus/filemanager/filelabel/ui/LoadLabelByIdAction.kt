/*
 * Looks up a label by id in the database, then switches to the main thread and opens the sub-label
 * list activity for that label.
 */
package com.oplus.filemanager.filelabel.ui

import android.app.Activity
import com.velvatra.common.utils.Log
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.provider.FileLabelDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadLabelByIdAction(private val labelId: String?, private val activity: Activity) :
    suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // An id that is null or not numeric is looked up as 0.
    FileLabelDbHelper.getLabelById(labelId?.toLongOrNull() ?: 0L).also { labelEntity ->
      withContext(Dispatchers.Main) {
        val labelId = labelEntity?.id
        val labelName = labelEntity?.name
        Log.d(TAG, "labelId = ${labelId} labelName = ${labelName}")
        // Nothing opens if the lookup returned null or the entity has no id or no name.
        if (labelId != null && labelName != null) {
          MainApi.startSubLabelListActivity(activity, labelId, labelName, false, false, 5000000)
        }
      }
    }
  }

  private companion object {
    /**
     * Uses the same string as the fragment's log tag, so these entries appear together with the
     * fragment's logs.
     */
    private const val TAG: String = "MainFileLabelFragment"
  }
}
