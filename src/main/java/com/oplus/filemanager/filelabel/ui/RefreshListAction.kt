/*
 * A suspend action whose only work is calling the fragment's onResumeLoadData.
 */
package com.oplus.filemanager.filelabel.ui

import kotlinx.coroutines.CoroutineScope

internal class RefreshListAction(
    private val fragment: MainFileLabelFragment
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Reloads the fragment's data.
    fragment.onResumeLoadData()
  }
}
