/*
 * Passes the view model's label count to the controller, or 0 when the view model is missing.
 */
package com.oplus.filemanager.filelabel.ui

import labellist.LabelController

internal class ResetLabelCountAction(
    private val controller: LabelController,
    private val fragment: MainFileLabelFragment
) : Function0<Unit> {
  override fun invoke() {
    controller.updateLabelCount(viewModeOf(fragment)?.labelCount ?: 0L)
  }
}
