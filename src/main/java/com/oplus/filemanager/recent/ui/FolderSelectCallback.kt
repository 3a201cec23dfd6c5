/*
 * Bridges a folder-picker result to the recent-files view model: it notifies the optional outer
 * callback, then asks the model to compress into the chosen folder.
 */
package com.oplus.filemanager.recent.ui

import androidx.activity.ComponentActivity

class FolderSelectCallback(
    private val callback: ((String, String) -> Unit)?,
    private val model: MainRecentViewModel,
    private val activity: ComponentActivity
) : (String, String) -> Unit {

    fun onFolderSelected(name: String, path: String) {
        if (callback != null) {
            callback.invoke(path, name)
        }
        // The model's decompress dialog is dismissed only when compressFiles reports success.
        if (model.compressFiles(activity, path, name)) {
            val dialog = model.mDecompressDialog
            if (dialog != null) {
                dialog.dismiss()
            }
        }
    }

    override fun invoke(name: String, path: String) {
        onFolderSelected(name, path)
    }
}
