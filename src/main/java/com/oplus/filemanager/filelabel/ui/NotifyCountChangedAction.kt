/*
 * Sets up the fragment's label tips view only when the given count is positive; a zero or negative
 * count does nothing.
 */
package com.oplus.filemanager.filelabel.ui

import kotlinx.coroutines.CoroutineScope

internal class NotifyCountChangedAction(
    private val count: Int,
    private val fragment: MainFileLabelFragment
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (count > 0) {
      fragment.initLabelTipsView()
    }
  }
}
