/*
 * Wraps a RemoteFileAdapter as a plain function that signals a full data change whenever it is
 * invoked.
 */
package com.oplus.filemanager.category.remotedevice

import com.oplus.filemanager.category.remotedevice.adapter.RemoteFileAdapter

class AdapterRefreshAction(private val adapter: RemoteFileAdapter) : () -> Unit {
    override operator fun invoke() {
        adapter.notifyDataSetChanged()
    }
}
