package com.oplus.selectdir.filebrowser

/** The browse pages' small state types. */
object FileBrowserModels {
    /** Where the list of [path] scrolls to once it is loaded: the item [position], [offsetY] pixels from the top. */
    data class PendingSelection(val path: String, val position: Int, val offsetY: Int)
}
