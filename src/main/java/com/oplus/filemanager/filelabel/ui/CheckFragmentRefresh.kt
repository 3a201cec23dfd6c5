package com.oplus.filemanager.filelabel.ui

import androidx.lifecycle.viewModelScope
import fd.CheckHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CheckFragmentRefresh(
    private val label: LabelEntityWrapper,
    private val fragment: MainFileLabelFragment
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    label.itemOrNull()?.let {
      // A failed check stops the refresh indicator on the main thread; with no item or view model
      // nothing happens.
      if (!CheckHelper.check(it)) {
        viewModeOf(fragment)?.viewModelScope?.launch(Dispatchers.Main) {
          fragment.bounceLayout?.finishRefresh()
        }
      }
    }
  }
}
