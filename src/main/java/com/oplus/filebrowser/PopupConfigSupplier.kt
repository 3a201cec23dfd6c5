package com.oplus.filebrowser

import app.filelist.ListItemHolder
import decoration.FileBrowserSettings

/**
 * Factory object; each call returns FileBrowserSettings.create(3) as a ListItemHolder.
 */
internal object PopupConfigSupplier : Function0<ListItemHolder> {
    override fun invoke(): ListItemHolder {
        return FileBrowserSettings.create(3)
    }
}
