package com.velvatra.fileoperate

/** A file-operation listener that also wants to hear when the page enters or leaves edit mode. */
interface EditModeListener {
    fun onEditModeChanged(editMode: Boolean)
}
