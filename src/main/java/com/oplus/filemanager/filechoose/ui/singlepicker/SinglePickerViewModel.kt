/*
 * Drives a file picker panel: it loads a folder's entries through a loader, tracks which files are
 * picked, and returns the picked files to the calling activity as a result intent. Opening a
 * folder pushes its path info onto the path helper and reloads. navigateBack pops that info and
 * queues a pending selection, which postResults publishes once the new entries arrive. Selection
 * lives in the selected list and keyMap of selectionStateLive, both keyed by path hash. initPath
 * must run before loadPath so the path helper exists.
 */
package com.oplus.filemanager.filechoose.ui.singlepicker

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.callback.BaseLoader
import app.filelist.BaseViewModel
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.PathLoadResult
import app.filelist.SelectionViewModel
import app.fileops.path.FileBrowsePathHelper
import app.fileops.path.FilePathHelper
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import com.oplus.selectdir.filebrowser.FileBrowserModels
import com.oplus.selectdir.filebrowser.SelectFileBrowserLoader
import java.io.File

class SinglePickerViewModel : SelectionViewModel() {

    /**
     * Entries of the folder currently shown, posted by postResults after each load.
     */
    val itemsLive = MutableLiveData<List<FileItem2>>()

    var pathHelper: FileBrowsePathHelper? = null
        private set
    /**
     * Set only by the first initPath call; navigateBack will not go above this folder.
     */
    private var initialPath: String? = null

    var currentPath: String? = null
    val pendingSelectionLive = MutableLiveData<FileBrowserModels.PendingSelection>()

    /**
     * Scroll target for the next load result; postResults publishes it once and then clears it.
     */
    private var pendingSelection: FileBrowserModels.PendingSelection? = null

    /**
     * Set to false whenever a file, not a folder, is tapped.
     */
    var loadEnabled: Boolean = true



    /**
     * Selection state created empty by postResults; extraLiveData is the only field added to
     * FileListState.
     */
    class SinglePickerState(
        fileList: List<FileItem2>,
        stateModel: ListStateHolder,
        selectedList: java.util.ArrayList<Int>,
        extraLiveData: MutableLiveData<Any?>?,
        keyMap: java.util.HashMap<Int, FileItem2>,
    ) : FileListState(
        fileList, stateModel, selectedList, keyMap
    ) {
        var extraLiveData: MutableLiveData<Any?>? = extraLiveData
    }


    override fun selectedCount(): Int {
        // Counts keyMap entries, giving 0 before any state exists.
        return selectionStateLive.value?.keyMap?.size?:0
    }

    override fun onDelayedLoad() {

    }

    /**
     * Each keyMap entry adds its content uri, when one resolves, to uriList and clipData, and adds
     * a file uri string of its path to targetPathList. With more than one entry the uris travel as
     * ClipData; otherwise the first uri goes in data and EXTRA_STREAM, and the first path goes in
     * SELECT_PATH.
     */
    fun clickAddButton(activity: BaseVMActivity) {
        selectionStateLive.value?.keyMap?.let {
            val mResultIntent = Intent()
            val uriList = arrayListOf<Uri>()
            val targetPathList = arrayListOf<String>()

            // A new Intent carries no clip data, so the first uri creates it with newUri and later
            // uris are appended as items.
            var clipData:ClipData? = mResultIntent.clipData
            for (hashMap in it) {
                val fileItem = hashMap.value as FileItem2
                val uri = UriHelper.getFileUri(fileItem)
                if (uri != null) {
                    uriList.add(uri)
                    if (clipData == null) {
                        clipData = ClipData.newUri(MyApplication.getAppContext().contentResolver, null, uri)
                    } else {
                        clipData.addItem(ClipData.Item(uri))
                    }
                }
                val targetPath = hashMap.value.path

                if(targetPath != null) {
                    val targetPathUri = Uri.fromFile(File(targetPath)).toString()
                    targetPathList.add(targetPathUri)
                }
            }
            FileManagerLog.debugWithTag("SinglePickerFragmentViewModel", "clickAddButton targetPath = ${targetPathList}  uri = ${uriList}")

            if (it.size > 1) {
                mResultIntent.setAction(Intent.ACTION_SEND)
                mResultIntent.setClipData(clipData)
            } else {
                mResultIntent.setAction(Intent.ACTION_SEND)
                mResultIntent.setData(uriList[0])
                mResultIntent.putExtra(Intent.EXTRA_STREAM, uriList[0])
                mResultIntent.putExtra("SELECT_PATH", targetPathList[0])
            }
            // Grants let the receiving app open the returned uris.
            mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mResultIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            activity.setResult(Activity.RESULT_OK, mResultIntent)

            // Only SinglePickerActivity closes its panel here; other activities just receive the
            // result.
            if (activity is SinglePickerActivity) {
                activity.dismissPanel()
            }
        }
    }

    /**
     * currentPath updates on every call, but the helper and initialPath are created only once, so
     * later calls keep the back history.
     */
    fun initPath(currentPath: String) {
        this.currentPath = currentPath
        if (initialPath == null) {
            initialPath = currentPath
            pathHelper = FileBrowsePathHelper(currentPath)
        }
    }

    /**
     * A reload, or a first call with no loader, clears the selection, resets the helper root and
     * starts loader id 1. Otherwise the existing loader is forced to reload its current path.
     */
    fun loadPath(loaderController: LoaderController?, path: String, reload: Boolean) {
        if (reload || loaderCallbacks.loader == null) {

            selectionStateLive.value?.selected?.clear()
            selectionStateLive.value?.keyMap?.clear()

            pathHelper?.updateRootPath(path)
            loaderController?.initLoader(1, loaderCallbacks)
        } else {
            loaderCallbacks.load()
        }
    }

    /**
     * Returns false when nothing could be popped or the view already sits at the initial folder,
     * leaving back handling to the caller. Otherwise it reloads the previous folder and queues its
     * stored position and offset so the list can scroll back.
     */
    fun navigateBack(): Boolean {
        val popped = pathHelper?.popPath()
        if (popped == null || initialPath == currentPath) {
            return false
        }
        val current = pathHelper?.getCurrentPathInfo() ?: return false
        val targetPath = current.getPath()

        pendingSelection = FileBrowserModels.PendingSelection(
            targetPath, current.getPosition(), current.getOffsetY()
        )
        loaderCallbacks.load(targetPath, true)
        return true
    }

    /**
     * position indexes itemsLive. itemPosition and itemTop are the scroll state of the folder
     * being left, stored for navigateBack.
     */
    fun onItemClick(activity: BaseVMActivity?, position: Int, itemPosition: Int, itemTop: Int, isMultiChoose: Boolean) {

        if (position < 0 || position >= (itemsLive.value?.size?:0)) {
            FileManagerLog.debugWithTag("SinglePickerFragmentViewModel", "onItemClick: position index out of bounds")
            return
        }

        val item = itemsLive.value?.get(position)

        launchSafely {

            activity?:return@launchSafely

            if(item == null) {
                ToastUtils.show(StringRes.toast_file_not_exist)
                return@launchSafely
            }

            if (item.exists()) {
                if (item.isDirectory) {
                    // Ignores rapid repeated taps on folders.
                    if (CommonUtils.isRepeatClick(101)) {
                        return@launchSafely
                    }
                    item.path?.let {
                        currentPath = it
                        // A newly opened folder starts at the top, with position 0 and offset 0.
                        pendingSelection = FileBrowserModels.PendingSelection(it, 0, 0)
                        pathHelper?.pushPathInfo(FilePathHelper.PathInfo(it, itemPosition, itemTop))
                        loaderCallbacks.load(it, true)
                    }
                } else {
                    loadEnabled = false


                    // In multi-choose, tapping a picked file removes it. Otherwise single mode
                    // clears everything first, then adds the file. Example: single mode with A
                    // picked, tap B, leaves only B. Multi mode with A and B picked, tap A, leaves
                    // B.
                    if (selectionStateLive.value?.selected != null && selectionStateLive.value?.keyMap != null) {
                        // Selection entries are keyed by the hash of the file path
                        val keyMapKey = item.path?.hashCode()
                        if (keyMapKey != null) {
                            if(selectionStateLive.value?.keyMap?.containsKey(keyMapKey) == true && isMultiChoose) {
                                selectionStateLive.value?.selected?.remove(keyMapKey)
                                selectionStateLive.value?.keyMap?.remove(keyMapKey)
                            } else {
                                if (!isMultiChoose) {
                                    selectionStateLive.value?.selected?.clear()
                                    selectionStateLive.value?.keyMap?.clear()
                                }
                                selectionStateLive.value?.selected?.add(keyMapKey)
                                selectionStateLive.value?.keyMap?.set(keyMapKey, item)
                            }
                        }
                        // The lists were changed in place, so the same value is set again to
                        // notify observers.
                        selectionStateLive.value = selectionStateLive.value
                    }

                }
            } else {
                ToastUtils.show(StringRes.toast_file_not_exist)
            }
        }
    }

    class SinglePickerLoaderCallbacks(viewModel: SinglePickerViewModel) : BaseLoader(
        viewModel, viewModel.modeChangesLive
    ) {
        /**
         * Reload flag recorded by the latest load call.
         */
        var reloadOnLoad: Boolean = true
            private set

        override fun createLoader(viewModel: BaseViewModel?): SelectFileBrowserLoader {

            // The loader starts at the path on top of the helper's stack (last index), or at an
            // empty path when there is no helper.
            var initialPath: String? = null
            (viewModel as? SinglePickerViewModel)?.pathHelper?.let { helper ->
                val stackSize = helper.getPathCount()
                initialPath = helper.getPathInfoAt(stackSize - 1)?.getPath()
            }

            val pathLoader = SelectFileBrowserLoader(MyApplication.getContext(), initialPath ?: "")
            pathLoader.checkable = true
            return pathLoader
        }

        /**
         * A null or empty path keeps the loader's current path. Nothing happens before the loader
         * exists.
         */
        fun load(path: String? = null, reload: Boolean = false) {
            reloadOnLoad = reload

            val pathLoader = loader as SelectFileBrowserLoader?

            if (pathLoader != null) {
                if (!path.isNullOrEmpty()) {
                    pathLoader.path = path
                }
                pathLoader.forceLoad()
            }
        }

        override fun deliverLoadResult(
            viewModel: BaseViewModel?,
            data: Any?
        ) {
            // Data that is not a PathLoadResult is logged and then dropped.
            val result = data as? PathLoadResult
            val resultList = result?.resultList
            FileManagerLog.debugWithTag("SinglePickerFragmentViewModel", "onLoadFinished size" + resultList?.size)
            result?: return
            (viewModel as? SinglePickerViewModel)?.postResults(resultList, viewModel)
        }
    }

    /**
     * Creates the empty selection state only when none exists yet, so a reload keeps the current
     * state object. After posting the list, it publishes any queued pending selection and moves
     * currentPath to that selection's path.
     */
    private fun postResults(list: List<FileItem2>?, vm: SinglePickerViewModel?) {
        if (vm?.selectionStateLive?.value?.selected == null && vm?.selectionStateLive?.value == null) {
            vm?.selectionStateLive?.value = SinglePickerState(
                arrayListOf(),
                ListStateHolder(MutableLiveData()),
                arrayListOf<Int>(),
                null,
                hashMapOf<Int, FileItem2>()
            )
        }
        itemsLive.postValue(list)
        pendingSelection?.let {
            currentPath = it.path
            pendingSelectionLive.postValue(pendingSelection)
            pendingSelection = null
        }
    }

    /**
     * Receives this view model, so the loader reads its path helper and delivers results through
     * postResults.
     */
    val loaderCallbacks = SinglePickerLoaderCallbacks(this)
}
