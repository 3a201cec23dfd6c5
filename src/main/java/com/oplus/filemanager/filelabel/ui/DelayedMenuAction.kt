/*
 * Clears the fragment's pull-refresh flag and sets the view model to selection mode 2.
 */
package com.oplus.filemanager.filelabel.ui

import kotlinx.coroutines.CoroutineScope

internal class DelayedMenuAction(
    private val fragment: MainFileLabelFragment
) : Function1<CoroutineScope, Unit> {
  override fun invoke(scope: CoroutineScope) {
    fragment.pullRefreshing = false
    viewModeOf(fragment)?.setSelectionMode(2)
  }
}
