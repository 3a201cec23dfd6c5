package com.oplus.filemanager.filelabel.ui

import android.app.Activity
import com.velvatra.common.utils.Log
import com.oplus.filemanager.LabelRouter
import com.oplus.filemanager.provider.LabelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadLabelByIdAction(private val labelId: String?, private val activity: Activity) :
    suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The lookup runs in the caller's context; only logging and navigation move to the main
    // thread.
    LabelProvider.getLabelById(labelId.toString()).also { labelEntity ->
      withContext(Dispatchers.Main) {
        val labelId = labelEntity?.id
        val labelName = labelEntity?.name
        Log.d(TAG, "labelId = ${labelId} labelName = ${labelName}")
        // Opens the label only when it exists and has a name; otherwise the result is only logged.
        if (labelId != null && labelName != null) {
          LabelRouter.openLabel(activity, labelId, labelName)
        }
      }
    }
  }

  private companion object {
    private const val TAG: String = "MainFileLabelFragment"
  }
}
