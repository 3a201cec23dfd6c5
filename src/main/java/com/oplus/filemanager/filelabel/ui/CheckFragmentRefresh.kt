/*
 * A suspend action that checks whether the label's file still exists on disk and, if the path is
 * gone, ends the bounce layout's refresh.
 */
package com.oplus.filemanager.filelabel.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

internal class CheckFragmentRefresh(
    private val label: LabelEntityWrapper,
    private val fragment: MainFileLabelFragment
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    label.labelFile?.let {
      if (!File(it.filePath.orEmpty()).exists()) {
        // The UI call runs on Dispatchers.Main in the view model's scope; when viewModeOf returns
        // null, nothing is launched.
        viewModeOf(fragment)?.viewModelScope?.launch(Dispatchers.Main) {
          fragment.getBounceLayout()?.setRefreshCompleted()
        }
      }
    }
  }
}
