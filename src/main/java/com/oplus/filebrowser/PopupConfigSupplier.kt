package com.oplus.filebrowser

import app.filelist.ListItemHolder
import holder.ListItemHolderFactory

/**
 * Each call builds a new holder through the factory.
 */
internal object PopupConfigSupplier : Function0<ListItemHolder> {
    override fun invoke(): ListItemHolder {
        return ListItemHolderFactory.create(3)
    }
}
