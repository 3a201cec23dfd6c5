/*
 * Forwards every panel call to one AddFileDialog, created lazily the first time any method reads
 * viewModel. This means a call made before openPanel still creates the dialog. onDestroy only
 * writes a log line and leaves the dialog alone.
 */
package com.oplus.filemanager.filelabel.controller

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2

class AddFileController : BaseLifeController {

    /**
     * Built once on the first read of viewModel. Every later call reuses the same instance.
     */
    private val viewModelLazy = lazy { AddFileDialog() }

    fun refresh() {
        viewModel.refresh()
    }

    /**
     * Each read goes through the lazy holder, so the first caller pays the construction cost.
     */
    val viewModel get() = viewModelLazy.value

    fun hideNoFileView() {
        viewModel.hideNoFileView()
    }

    fun setAddFileClickListener(addFileClickListener: AddFileClickListener) {
        viewModel.setAddFileClickListener(addFileClickListener)
    }

    fun setData(data: MutableList<FileItem2>, selectionArray: MutableList<String>) {
        FileManagerLog.debugWithTag(TAG, "setData")
        viewModel.updateData(data, selectionArray)
    }

    fun openPanel(title: String, fragmentManager: FragmentManager, lifecycle: Lifecycle) {
        viewModel.showAddFilePanel(title, fragmentManager, lifecycle)
    }

    fun showNoFileView() {
        viewModel.showNoFileView()
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag(TAG, "onDestroy")
    }

    companion object {
        private const val TAG = "AddFileController"
    }
}
