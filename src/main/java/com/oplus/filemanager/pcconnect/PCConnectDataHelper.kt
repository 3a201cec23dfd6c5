/*
 * Links the file list to a connected PC session. It decides whether motion events arrive over the
 * synergy link, moves files, and flattens selections into leaf files for sharing. Each shared file
 * becomes a RemoteFile holding a content URI, and read access to that URI is granted either to a
 * named client package or to a fixed set of packages; matching revoke methods undo those grants. A
 * stack of LifecycleOwner data sources decides the active viewModel and recyclerView, and the
 * selection and loading calls rely on those two fields.
 */
package com.oplus.filemanager.pcconnect

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.ActivityStateListener
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import fileaction.FileActionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.activity.ActivityCallbacks
import app.compat.MediaScannerCompat
import device.RemoteFile
import search.GlobalSearchController
import synergy.SynergyDeviceUtils
import app.callback.RecyclerViewHost
import java.io.File

class PCConnectDataHelper {
    companion object {
        private const val TAG = "PCConnectDataHelper"

        /**
         * Gets the synergy verdict and the input device label from a single event, so both callers
         * share one log line. Because && short-circuits, the controller's handleMotionEvent is
         * consulted only while the link is on.
         */
        private fun checkSynergyEvent(event: MotionEvent?): Pair<Boolean, String?> {
            val controller = PCConnectController.getInstance()
            val isConnect = controller.isSynergyOn()
            val isSynergy = isConnect && controller.handleMotionEvent(event)
            val device = SynergyDeviceUtils.getInputDevice(event)
            LogUtils.debugWithTag(TAG, "isSynergyEvent isConnect: $isConnect device:$device -> $isSynergy")
            return Pair(isSynergy, device)
        }

        fun isSynergyEvent(event: MotionEvent?): Boolean = checkSynergyEvent(event).first

        /**
         * True only when the event passes the synergy check and its device label equals "PC_UIBC"
         * exactly; a null device gives false.
         */
        fun isTouchEventFromPC(event: MotionEvent?): Boolean {
            val (isSynergy, device) = checkSynergyEvent(event)
            val isFromPC = isSynergy && "PC_UIBC" == device
            LogUtils.debugWithTag(TAG, "isTouchEventFromPC: fromPC=$isFromPC")
            return isFromPC
        }

        /** The connected PC can open a file only while the link is up and the file is there. */
        fun canOpenOnRemote(filePath: String?, fileName: String?): Boolean {
            // The && order means File(filePath) is built only after the null-or-empty check, so a
            // null path never reaches the constructor.
            val canOpen = PCConnectController.getInstance().isSynergyConnected() &&
                !filePath.isNullOrEmpty() && File(filePath).exists()
            LogUtils.debugWithTag(TAG, "canOpenOnRemote: $fileName -> $canOpen")
            return canOpen
        }

        /**
         * Returns false at once when either path is null or empty. Otherwise the work runs inside
         * JavaFileHelper.runWithTimeout, and its default of false is the result whenever that
         * helper returns the default instead of the block's value.
         */
        fun moveFile(sourcePath: String?, targetPath: String?): Boolean {
            LogUtils.debugWithTag(TAG, "moveFile: source=$sourcePath, target=$targetPath")
            return if (sourcePath.isNullOrEmpty() || targetPath.isNullOrEmpty()) {
                false
            } else {
                val isSuccess = JavaFileHelper.runWithTimeout(
                    method = {
                        val targetFile = File(targetPath)
                        if (targetFile.exists()) {
                            // An existing target is deleted first, and the delete result is only
                            // logged, so a failed delete still lets renameTo try.
                            LogUtils.debugWithTag(TAG, "moveFile: delete target ${targetFile.delete()}")
                        }
                        val isSuccess = File(sourcePath).renameTo(targetFile)
                        if (isSuccess) {
                            // Both the new and the old path go to the media scanner, so the media
                            // index can drop the old entry and pick up the new one.
                            MediaScannerCompat.sendMultiDirMediaScanner(arrayListOf(targetPath, sourcePath), "_move")
                        }
                        isSuccess
                    },
                    default = false
                )
                LogUtils.debugWithTag(TAG, "moveFile: move result $isSuccess")
                isSuccess
            }
        }

        /**
         * Depth-first walk that appends only non-directories to result. Directories are expanded
         * through listFileItems with the isPrivate flag, and a null listing adds nothing. For
         * example, a folder holding a.txt and sub/b.txt yields [a.txt, b.txt], and an empty folder
         * yields nothing.
         */
        private fun collectLeafFiles(isPrivate: Boolean, result: MutableList<FileItem2>, file: FileItem2) {
            if (file.isDirectory) {
                val fileList = JavaFileHelper.listFileItems(file, isPrivate)
                fileList?.forEach { collectLeafFiles(isPrivate, result, it) }
            } else {
                result.add(file)
            }
        }
    }

    /**
     * A plain file comes back as a one-element list holding only itself.
     */
    fun flattenFiles(file: FileItem2, isPrivate: Boolean): List<FileItem2> {
        val result: MutableList<FileItem2> = mutableListOf()
        collectLeafFiles(isPrivate, result, file)
        return result
    }

    /**
     * Each of these is injected lazily on first use and may be null. Every call site below goes
     * through ?. and treats null as "this handler does not claim the owner".
     */
    private val mainAction: ActivityCallbacks? by lazy { InjectorUtils.injectFactory<ActivityCallbacks>() }
    private val categoryAlbumSetApi: ActivityStateListener? by lazy { InjectorUtils.injectFactory<ActivityStateListener>() }
    private val categoryGlobalSearchApi: GlobalSearchController? by lazy { InjectorUtils.injectFactory<GlobalSearchController>() }
    private val recycleBin: FileActionProvider? by lazy { InjectorUtils.injectFactory<FileActionProvider>() }

    /**
     * Set by updateViewModel. Selection, loading and position lookups act only when this is a
     * SelectionViewModel or one of the injected handlers recognises it.
     */
    var viewModel: ViewModel? = null

    var recyclerView: RecyclerView? = null

    /**
     * The most recently added owner sits at index 0, and that owner's view model is the active
     * one.
     */
    var dataSources: ArrayList<LifecycleOwner>? = null

    /**
     * Returns null, not an empty list, when no SelectionViewModel is active.
     */
    fun getSelectItems(): List<FileItem2>? {
        var result: List<FileItem2>? = null
        if (viewModel is SelectionViewModel) {
            @Suppress("UNCHECKED_CAST")
            result = (viewModel as SelectionViewModel).getSelectedFiles()
        } else {
            LogUtils.debugWithTag(TAG, "getSelectItems: viewModel not support, $viewModel")
        }
        return result
    }

    /**
     * Reads the current snapshot of selectionStateLive and returns null while that live value is
     * unset. selectPositionItem indexes this list by adapter position.
     */
    fun getTotalItems(): List<FileItem2>? {
        var result: List<FileItem2>? = null
        if (viewModel is SelectionViewModel) {
            @Suppress("UNCHECKED_CAST")
            val vm = viewModel as SelectionViewModel
            val state = vm.selectionStateLive.value
            state?.let {
                result = it.getFiles()
            }
        } else {
            LogUtils.debugWithTag(TAG, "getTotalItems: viewModel not support, $viewModel")
        }
        return result
    }

    fun grantUriToClient(uri: Uri?, clientPkgName: String) {
        // An empty package name falls back to one fixed package.
        if (clientPkgName.isNotEmpty()) {
            MyApplication.getAppContext().grantUriPermission(clientPkgName, uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            MyApplication.getAppContext().grantUriPermission("com.oplus.padconnect", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * isPrivate is the inverse of the hidden-files display setting and is passed down to directory
     * listing. The output keeps input order, with each directory expanded in place, and a null
     * input gives an empty list. Elapsed time is logged at warn level.
     */
    fun flatMapShareFiles(files: List<FileItem2>?): List<FileItem2> {
        val startTime = SystemClock.elapsedRealtime()
        val shareList = mutableListOf<FileItem2>()
        val isPrivate = !FileDisplayHelper.isHiddenFilesShown()
        files?.forEach { shareList.addAll(flattenFiles(it, isPrivate)) }
        val costTime = SystemClock.elapsedRealtime() - startTime
        LogUtils.warnWithTag(TAG, "flatMapShareFiles origin:${files?.size} result:${shareList.size} cost:$costTime ms")
        return shareList
    }

    /**
     * Same branching as grantUriToClient, with the same fallback package.
     */
    fun revokeUriFromClient(uri: Uri?, clientPkgName: String) {
        if (clientPkgName.isNotEmpty()) {
            MyApplication.getAppContext().revokeUriPermission(clientPkgName, uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            MyApplication.getAppContext().revokeUriPermission("com.oplus.padconnect", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * With no client named, the permission is revoked from the same three fixed packages that
     * createSynergyFileInfo and createFileInfoWithGrant grant to.
     */
    fun revokeFileUriPermission(file: FileItem2, clientPkgName: String) {
        if (clientPkgName.isNotEmpty()) {
            MyApplication.getAppContext().revokeUriPermission(clientPkgName, UriHelper.getFileUri(file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            MyApplication.getAppContext().revokeUriPermission("com.heytap.synergy", UriHelper.getFileUri(file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().revokeUriPermission("com.oplus.synergy", UriHelper.getFileUri(file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().revokeUriPermission("com.oplus.linker", UriHelper.getFileUri(file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun createSynergyFileInfo(file: FileItem2, clientPkgName: String): RemoteFile {
        val fileInfo = RemoteFile()
        fileInfo.setName(file.displayName)
        fileInfo.setSize(file.size)
        val uri = UriHelper.getFileUri(file)
        fileInfo.setUri(uri)
        // Folders get "dir"; other files get their extension with a leading dot. For example,
        // "report.pdf" gives ".pdf", and a name with no extension gives "".
        val fileType = if (file.isDirectory)
            "dir"
        else
            ApkFileUtils.getFileExtension(file.displayName).let {
                if (!it.isNullOrEmpty()) ".$it" else ""
            }
        fileInfo.setType(fileType)
        // The grant comes after setUri, so fileInfo.getUri() returns the URI just built. An empty
        // client name spreads the grant across three fixed packages instead.
        if (clientPkgName.isNotEmpty()) {
            // 指定的客户端
            MyApplication.getAppContext().grantUriPermission(clientPkgName, fileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            MyApplication.getAppContext().grantUriPermission("com.heytap.synergy", fileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().grantUriPermission("com.oplus.synergy", fileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().grantUriPermission("com.oplus.linker", fileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return fileInfo
    }

    /**
     * Behaves like createSynergyFileInfo with an empty client name: it builds the same RemoteFile
     * and always grants read access to the three fixed packages.
     */
    fun createFileInfoWithGrant(file: FileItem2): RemoteFile {
        val fileInfo = RemoteFile()
        fileInfo.setName(file.displayName)
        fileInfo.setSize(file.size)
        val uri = UriHelper.getFileUri(file)
        fileInfo.setUri(uri)
        val fileType = if (file.isDirectory)
            "dir"
        else
            ApkFileUtils.getFileExtension(file.displayName).let {
                if (!it.isNullOrEmpty()) ".$it" else ""
            }
        fileInfo.setType(fileType)
        MyApplication.getAppContext().grantUriPermission("com.heytap.synergy", fileInfo.getUri(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        MyApplication.getAppContext().grantUriPermission("com.oplus.synergy", fileInfo.getUri(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        MyApplication.getAppContext().grantUriPermission("com.oplus.linker", fileInfo.getUri(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return fileInfo
    }

    /**
     * Pass the same clientPkgName that was used when the info was created, so the revoke reaches
     * the same package or packages that got the grant.
     */
    fun revokeSynergyFileInfoPermission(synergyFileInfo: RemoteFile, clientPkgName: String) {
        if (clientPkgName.isNotEmpty()) {
            MyApplication.getAppContext().revokeUriPermission(clientPkgName, synergyFileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            MyApplication.getAppContext().revokeUriPermission("com.heytap.synergy", synergyFileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().revokeUriPermission("com.oplus.synergy", synergyFileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
            MyApplication.getAppContext().revokeUriPermission("com.oplus.linker", synergyFileInfo.getUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * The list is created on first use. The owner is removed before being inserted at index 0, so
     * adding it again moves it to the front instead of duplicating it. Exceptions are logged and
     * swallowed, leaving whatever state had been reached.
     */
    fun addDataSource(owner: LifecycleOwner) {
        if (dataSources == null) {
            dataSources = ArrayList()
        }
        try {
            removeOwnerFromDataSources(owner)
            dataSources!!.add(0, owner)
            updateViewModel(owner)
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "addDataSource failed: $owner, ${e.message}")
        }
    }

    /**
     * Does nothing before the first addDataSource. After removal, the new front owner, or null if
     * the list is empty, becomes the source of viewModel and recyclerView.
     */
    fun removeDataSource(owner: LifecycleOwner) {
        dataSources?.let {
            try {
                removeOwnerFromDataSources(owner)
                updateViewModel(if (it.isEmpty()) null else it[0])
            } catch (e: Exception) {
                LogUtils.warnWithTag(TAG, "removeDataSource failed: $owner, ${e.message}")
            }
        }
    }

    fun removeOwnerFromDataSources(owner: LifecycleOwner?) {
        // Matches by identity (===), not equals, so only that exact owner instance is dropped.
        dataSources?.removeIf { it === owner }
    }

    fun isShareable(file: FileItem2): Boolean {
        val category = file.localType
        // Shareable when the category equals one of the two fixed codes or the type helper classes
        // it as video, audio, image or document.
        var result = (4 == category || FileTypeHelper.isVideoOrAudio(category)
                || 16 == category || FileTypeHelper.isImage(category)
                || FileTypeHelper.isDocs(category))
        return result
    }

    fun updateViewModel(owner: LifecycleOwner?) {
        // Branch order matters. An owner the recycle bin accepts gets no view model even if a
        // later branch would match; after that come the main fragment, global search, and finally
        // any RecyclerViewHost's own view model.
        viewModel = if (recycleBin?.isSelectable(owner) == true) {
            null
        } else if (mainAction?.isMainFragment(owner) == true) {
            mainAction?.getMainViewModel(owner)
        } else if (categoryGlobalSearchApi?.isSearchable(owner) == true) {
            categoryGlobalSearchApi?.getSearchState(owner, true)
        } else if (owner is RecyclerViewHost) {
            owner.getViewModel()
        } else {
            null
        }
        // The recycler view comes from any RecyclerViewHost, whichever branch set viewModel, so it
        // can be non-null while viewModel is null.
        recyclerView = if (owner is RecyclerViewHost) {
            owner.getRecyclerView()
        } else {
            null
        }
        // Re-applies the over-scroll setting to the newly bound list.
        updateOverScroll()
    }

    fun loadData() {
        // Dispatches on the kind of the current view model, and the first handler that claims it
        // wins. A plain SelectionViewModel is only the last resort.
        if (mainAction?.isPrimaryViewModel(viewModel) == true) {
            mainAction?.loadPrimaryData(viewModel)
        } else if (mainAction?.isSecondaryViewModel(viewModel) == true) {
            mainAction?.loadSecondaryData(viewModel)
        } else if (categoryAlbumSetApi?.canHandle(viewModel) == true) {
            categoryAlbumSetApi?.onVisibilityChanged(viewModel, true)
        } else if (viewModel is SelectionViewModel) {
            (viewModel as SelectionViewModel).onDelayedLoad()
        } else {
            LogUtils.debugWithTag(TAG, "loadData: viewModel not support, $viewModel")
        }
    }

    /**
     * Returns null when no SelectionViewModel or recycler view is bound, when the zoom window is
     * showing, when no child lies under the point, or when the adapter position falls outside the
     * current item list.
     */
    fun selectPositionItem(x: Float, y: Float, isUibcEvent: Boolean): FileItem2? {
        var fileItem: FileItem2? = null
        if (viewModel is SelectionViewModel && recyclerView != null) {
            if (UIConfigMonitor.isZoomWindowShow()) {
                LogUtils.debugWithTag(TAG, "selectPositionItem ignore: not support zoom window")
                return fileItem
            }
            // For UIBC events, the recycler's on-screen origin is subtracted from the point. For
            // example, (500, 800) over a list whose origin is (0, 200) is looked up at (500, 600).
            // Other events' coordinates are passed as they are.
            val view = if (isUibcEvent) {
                val lp = IntArray(2)
                recyclerView!!.getLocationOnScreen(lp)
                recyclerView!!.findChildViewUnder(x - lp[0], y - lp[1])
            } else {
                recyclerView!!.findChildViewUnder(x, y)
            }
            if (view == null) {
                LogUtils.debugWithTag(TAG, "selectPositionItem: view is null, position=[$x, $y]")
                return fileItem
            }
            val position = recyclerView!!.getChildAdapterPosition(view)
            val list = getTotalItems()
            // The adapter position is used directly as an index into getTotalItems, so both must
            // keep the same order. RecyclerView's NO_POSITION of -1 is rejected by the >= 0 check.
            if (position >= 0 && list != null && position < list.size) {
                fileItem = list[position]
                selectItem(fileItem)
            }
        } else {
            LogUtils.debugWithTag(TAG, "selectPositionItem failed: $viewModel")
        }
        return fileItem
    }

    fun selectItem(item: Any?) {
        if (viewModel is SelectionViewModel) {
            @Suppress("UNCHECKED_CAST")
            val holder = viewModel as SelectionViewModel
            val state = holder.selectionStateLive.value
            val currentMode = state?.state?.getListModel()?.value
            // Acts only when the list mode value is 2; with any other mode, or no state, the call
            // is silently ignored.
            if (state != null && 2 == currentMode) {
                holder.launchSafely {
                    withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher and finds the item by identity among the
                        // keyMap values. If no entry matches, the work ends without touching the
                        // selection.
                        val target = state.keyMap.entries.firstOrNull { it.value === item }
                            ?: return@withContext
                        withContext(Dispatchers.Main) {
                            // The mode is read again on the main thread, since the lookup ran
                            // elsewhere, and is set to 2 if needed before the key is selected.
                            if (state.state.getListModel().value != 2) {
                                holder.setSelectionMode(2)
                            }
                            holder.selectItems2(listOf(target.key))
                        }
                    }
                }
            }
        } else {
            LogUtils.debugWithTag(TAG, "selectItems: viewModel not support, $viewModel")
        }
    }

    /**
     * Over-scroll is off while the synergy link is on and on otherwise. It applies only when the
     * bound list is a COUIRecyclerView; a null or other list is skipped.
     */
    fun updateOverScroll() {
        (recyclerView as? COUIRecyclerView)?.setOverScrollEnable(!PCConnectController.getInstance().isSynergyOn())
    }
}
