/*
 * Produces a list item holder from FileBrowserSettings.create(2) each time it is invoked.
 */
package com.oplus.filemanager.category.album.ui

import app.filelist.ListItemHolder
import decoration.FileBrowserSettings

internal class ProviderFactory : Function0<ListItemHolder> {
    override fun invoke(): ListItemHolder {
        return FileBrowserSettings.create(2)
    }
}
