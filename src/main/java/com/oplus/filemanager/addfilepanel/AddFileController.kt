/*
 * Drives an AddFilePanel for two kinds of callers and routes the files picked in it. show hands
 * the selection to the registered FileListListener. showForActivity instead packs each picked
 * file's URI into a ClipData on a result Intent with read and write grants, then finishes the
 * activity. Both copy the path from setCurrentPath into the panel just before showing, so it must
 * be set first. onDestroy drops the listener.
 */
package com.oplus.filemanager.addfilepanel

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.addfilepanel.ui.AddFilePanel
import fragment.FragmentLauncher
import resid.FileListListener

class AddFileController : BaseLifeController, FragmentLauncher {

    /**
     * Built on first access and then shared by show, showForActivity and dismiss.
     */
    val panel by lazy { AddFilePanel() }

    private var listener: FileListListener? = null

    /**
     * Empty until setCurrentPath is called, and read only when a show method runs.
     */
    private var currentPath = ""

    fun dismiss() {
        panel.dismiss()
    }

    fun setCurrentPath(path: String) {
        currentPath = path
    }

    fun setListener(listener: FileListListener) {
        this.listener = listener
    }

    fun show(
        title: String,
        fragmentManager: FragmentManager,
        fragmentLifecycle: Lifecycle,
    ) {
        // The callback is replaced on every show. If no listener is set, or onDestroy has cleared
        // it, the selection is dropped.
        panel.setSelectCallback(block = {selectData ->
            listener?.onFileList(selectData)
        })
        panel.mCurrentPath = currentPath
        panel.show(title, fragmentManager, fragmentLifecycle)
    }

    /** AddFileActivity's entry: the panel for an outside caller, its pick returned as the result. */
    override fun launch(
        tag: String,
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        activity: AppCompatActivity,
        mode: Int
    ) = showForActivity(tag, fragmentManager, lifecycle, activity, mode)

    fun showForActivity(
        title: String,
        fragmentManager: FragmentManager,
        fragmentLifecycle: Lifecycle,
        activity: AppCompatActivity,
        mode: Int
    ) {
        panel.setSelectCallback(block = {selectData ->
            val newIntent = Intent()
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            newIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            var clipData = newIntent.clipData
            selectData.forEach {
                // The first file creates the ClipData with a null label, and each later file is
                // appended, so the items keep selectData's order. For example, three picked files
                // give one ClipData with three URI items. An empty selection leaves clipData null.
                if (clipData == null) {
                    clipData = ClipData.newUri(
                        MyApplication.getAppContext().contentResolver,
                        null,
                        UriHelper.getFileUri(it)
                    )
                } else {
                    clipData?.addItem(ClipData.Item(UriHelper.getFileUri(it)))
                }
            }
            newIntent.clipData = clipData
            activity.setResult(Activity.RESULT_OK, newIntent)
            activity.finish()
        })
        panel.mCurrentPath = currentPath
        panel.show(title,  fragmentManager, fragmentLifecycle, mode, true)
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("ShortcutFolderAddFileController", "onDestroy")
        // Only the listener is cleared; the panel and its callback are kept.
        listener = null
    }

    companion object {
    }
}
