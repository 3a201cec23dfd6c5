/*
 * Wraps a full refresh of the given adapter as a () -> Unit callback.
 */
package com.oplus.filebrowser

import com.oplus.filebrowser.adapter.FileBrowserAdapter

internal class NotifyAdapterLambda(private val adapter: FileBrowserAdapter) : () -> Unit {
    override operator fun invoke() {
        adapter.notifyDataSetChanged()
    }
}
