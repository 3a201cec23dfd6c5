/*
 * Opens a compressed archive handed over by an intent and shows its contents in a
 * CompressPreviewFragment, or finishes with a status code when the archive or the destination
 * cannot be used. If the intent carries a "CurrentDir" extra, initData shows the fragment at once.
 * Otherwise the first onPermissionSuccess posts runInitialLoad, which resolves the intent, checks
 * the Downloads folder and starts a preview decompression. The fields currentDir, currentFile,
 * pendingFile and errorMessage are filled during loading and then copied into the fragment's
 * arguments by showPreviewFragment. File-list, navigation and menu callbacks are forwarded to the
 * fragment or to lazily created controllers.
 */
package com.velvatra.compresspreview.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.IntentUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.velvatra.fileoperate.decompress.DecompressHelper
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileListCallback
import belnoto.R
import app.filebrowser.FileBrowserLauncher
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.preview.PreviewCache
import app.preview.PreviewCompressController
import preview.PreviewCompressObserver
import app.threads.NamedRunnable
import app.screen.fold.ConfigEvent
import java.io.File

/**
 * Hosts a single CompressPreviewFragment, tagged "file_browser_tag". It also serves as the
 * callback target for that fragment's navigation, file-list and refresh events.
 */
class CompressPreviewActivity :
    BaseVMActivity(),
    NavigationViewListener.ItemSelectedListener,
    NavigationInterface,
    FileListCallback,
    BaseVMActivity.RefreshListener {

    companion object {
        private const val TAG = "CompressPreviewActivity"

        /**
         * Public Downloads directory. It is the folder that must be readable and writable before
         * decompression, and it is also the extraction target passed to PreviewCompressController.
         */
        private val DEF_DEST_DIRECTORY_PATH by lazy {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
        }
    }

    /**
     * Set from the "CurrentDir" intent extra or from preview results. A non-empty value means the
     * fragment is already shown, so runInitialLoad only reloads data instead of decompressing.
     */
    private var currentDir: String? = null
    private var compressFragment: CompressPreviewFragment? = null
    /**
     * Assigned from intent data even when that data is null. It is read later by checkCompressFile
     * and resolveFileFromUri.
     */
    private var compressFileUri: Uri? = null
    private var coordinatorLayout: ViewGroup? = null
    private var activityResultCallback: ActivityResultCallback? = null
    /**
     * Holds a DestPathHolder for a readable local file, or a bare FileItem2 carrying the uri and a
     * display name. Its displayName becomes the fragment's root title.
     */
    private var currentFile: FileItem2? = null
    /**
     * Destination folder holder. Its path is sent as the destination path when the fragment is
     * shown for an error.
     */
    private var pendingFile: FileItem2? = null
    /**
     * Message shown by the fragment. It is cleared only on the finishing branch of runInitialLoad,
     * so a later error keeps whatever text was set before.
     */
    private var errorMessage: String? = null

    /**
     * Guards runInitialLoad so it runs once, even though onPermissionSuccess can fire again after
     * recheckPermission.
     */
    private var pendingInitLoad = true

    private val operateController: NormalFileOperateController by lazy {
        // The same selection view model is given to both the controller and its listener, so both
        // work on one selection state.
        val selectionVM = DragDropSelectionViewModel()
        NormalFileOperateController(
            lifecycle,
            1,
            selectionVM,
            9,
        ).also {
            it.setOperationListener(FileOperatorListener(selectionVM))
        }
    }

    private val navigationController: NavigationController by lazy {
        NavigationController(lifecycle, NavigationType.DECOMPRESS_PREVIEW, R.id.navigation_tool)
    }

    private val addFileLabelController: AddFileLabelController by lazy {
        AddFileLabelController(lifecycle)
    }

    private val selectPathController: SelectPathController by lazy {
        SelectPathController(lifecycle)
    }

    override fun onFilesLoaded(list: ArrayList<*>) {
        // Entries that are not FileItem2 are dropped before the label panel opens.
        addFileLabelController.showPanel(supportFragmentManager, ArrayList(list.filterIsInstance<FileItem2>()))
    }

    override fun onItemCountChanged(itemCount: Int) {
        selectPathController.showDialog(supportFragmentManager, itemCount)
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun needCheckPermission(): Boolean {
        return false
    }

    /**
     * Both parameters are ignored; the reload uses this activity's currentDir. The fragment must
     * already exist whenever currentDir is non-null, because the !! throws otherwise.
     */
    override fun refreshCurrentPage(oldDir: String?, currentDir: String?) {
        this.currentDir?.let {
            compressFragment!!.setCurrentPath(it)
            compressFragment!!.loadPreviewData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultCallback?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        compressFragment?.let {
            // The fragment consumes back presses only if it implements BackPressHandler and
            // returns true; otherwise default back handling runs.
            if ((it as? BackPressHandler)?.pressBack() == true) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
        // Temporary files created for uri-based archives are deleted on a background thread, so
        // the main thread is not blocked during destroy.
        ThreadManager.getInstance().submitDefault(
            NamedRunnable(
                ClearTempDirTask(),
                "DeleteUriTempDir",
            ),
        )
        selectPathController.onDestroy()
        compressFragment = null
    }

    override fun onItemsInserted(path: Int, consumer: List<*>?) {
        // Closes the path dialog before the operation result is forwarded. Only String entries of
        // the list reach the operate controller.
        selectPathController.onDestroy()
        compressFragment?.onFileOperateResult(path, consumer)
        operateController.onSelectionChanged(this, path, consumer?.filterIsInstance<String>())
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean =
        compressFragment?.onNavigationItemSelected(menuItem) ?: false

    /**
     * With no fragment attached, menu handling falls back to the default implementation.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean =
        compressFragment?.onMenuItemSelected(menuItem) ?: super.onOptionsItemSelected(menuItem)

    override fun onPermissionFailed(isManualClick: Boolean) {
        finishActivity()
    }

    override fun onPermissionSuccess(permissionType: Boolean?) {
        super.onPermissionSuccess(permissionType)
        // The load is queued on the UI thread after the current frame. If coordinatorLayout was
        // not found, no load is started.
        coordinatorLayout?.post { runInitialLoad() }
    }

    override fun onUIConfigChanged(list: Collection<ConfigEvent>) {
        super.onUIConfigChanged(list)
        compressFragment?.onUIConfigChanged(list)
    }

    override fun initData() {
        registerVmChangedReceiver(null)
        val intent = getIntent() ?: run {
            FileManagerLog.verboseWithTag(TAG, "intent null")
            finishActivity()
            return
        }
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        currentDir = IntentUtils.getStringExtra(intent, "CurrentDir")
        // A directory given directly skips decompression. The fragment is shown with initLoad
        // false, and runInitialLoad later only calls loadPreviewData.
        if (!currentDir.isNullOrEmpty()) {
            showPreviewFragment(false)
        }
    }

    override fun initViewModel() {
    }

    override fun initViews() {
    }

    private fun runInitialLoad() {
        if (!pendingInitLoad) {
            return
        }
        pendingInitLoad = false
        if (!currentDir.isNullOrEmpty()) {
            compressFragment?.loadPreviewData()
            return
        }

        // Status 0 means the archive resolved and Downloads is usable. 1 means there is no intent
        // data or no path. 4 means Downloads is missing or not readable and writable. 5 means an
        // invalid name or a file-resolution failure.
        when (val status = resolveIntentStatus()) {
            0 -> {
                val file = currentFile
                if (file != null) {
                    decompressFile(file)
                }
            }

            1, 4, 5 -> {
                // The status becomes the activity's result code. For example, an intent without
                // data makes parseIntentData return 1, so setResult(1) is called and the activity
                // closes with the slide animation.
                finishWithResult(status)
                errorMessage = null
            }

            else -> {
                errorMessage = getString(com.velvatra.common.R.string.decompress_file_error)
                showPreviewFragment(true, pendingFile?.path)
            }
        }
    }

    private fun finishWithResult(result: Int) {
        setResult(result)
        finishActivity(false)
    }

    private fun resolveIntentStatus(): Int {
        // Each check stops at its first nonzero code, so checkCompressFile runs only when the
        // intent data exists and has a valid name.
        val intent = getIntent() ?: return 1
        val parsedStatus = parseIntentData(intent)
        if (parsedStatus != 0) {
            return parsedStatus
        }
        return checkCompressFile()
    }

    private fun parseIntentData(intent: Intent): Int {
        val data = intent.data
        compressFileUri = data
        if (data == null) {
            FileManagerLog.warnWithTag(TAG, "intent data empty.  error 1")
            return 1
        }
        FileManagerLog.debugWithTag(TAG, "getUriByIntent mCompressFileUri=$data")
        // Validity is judged on the full uri string. A rejected name returns 5 before any path
        // resolution is attempted.
        return if (DecompressHelper.isValidName(compressFileUri.toString())) 0 else 5
    }

    private fun checkCompressFile(): Int {
        // resolveFilePath returns "" for names it rejects, so such uris end up here as error 1.
        val path = resolveFilePath(compressFileUri)
        if (TextUtils.isEmpty(path)) {
            FileManagerLog.warnWithTag(TAG, "CompressFile path empty.  error 2")
            return 1
        }

        val file = File(path!!)
        // runBlocking blocks the calling thread, which is the UI thread when reached through
        // runInitialLoad. Any result other than 5 lets the destination check proceed.
        if (runBlocking { resolveFileFromUri(file, path) } == 5) {
            return 5
        }

        val destDir = DestPathHolder(DEF_DEST_DIRECTORY_PATH)
        // Set before the checks so that an error path still has a destination to report.
        pendingFile = destDir
        if (destDir.exists()) {
            // For example, if Downloads exists but cannot be written, the status falls through to
            // 4.
            if (JavaFileHelper.canRead(DestPathHolder(DEF_DEST_DIRECTORY_PATH)) &&
                JavaFileHelper.canWrite(DestPathHolder(DEF_DEST_DIRECTORY_PATH))
            ) {
                return 0
            }
        }
        return 4
    }

    /**
     * Returns Unit for a readable regular file, the uri-backed FileItem2 otherwise, and 5 if an
     * exception is caught, including a timeout cancellation from withTimeout. In every non-failing
     * case, currentFile is set as a side effect.
     */
    private suspend fun resolveFileFromUri(file: File, path: String): Any? {
        return try {
            withTimeout(300L) {
                if (file.exists() && !file.isDirectory && file.canRead()) {
                    currentFile = DestPathHolder(path)
                    Unit
                } else {
                    // Paths that cannot be read directly fall back to the uri. The display name
                    // comes from the final segment of the uri path.
                    currentFile = FileItem2()
                    currentFile?.also { value ->
                        value.uri = compressFileUri
                        value.displayName = FileUtils2.getFileNameFromPath(compressFileUri?.path ?: "")
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.error(TAG, "getFileByUri error ${e.message}")
            5
        }
    }

    private fun decompressFile(file: FileItem2) {
        // The FileDecompressObserver handles the full extraction into Downloads, while the
        // PreviewCompressObserver handles the preview outcome passed to execute.
        PreviewCompressController(
            lifecycle,
            file,
            object : FileDecompressObserver(this@CompressPreviewActivity) {
                override fun onActionDone(result: Boolean, data: Any?) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "decompressObserver onActionDone $result , data=$data",
                    )
                    if (result) {
                        // On success, data is cast to String and used as the folder to open in the
                        // file browser. The activity finishes whether or not the extraction
                        // succeeded.
                        InjectorUtils.injectFactory<FileBrowserLauncher>()
                            ?.toFileBrowserActivity(this@CompressPreviewActivity, data as String)
                    }
                    finishActivity()
                }

                override fun onActionCancelled() {
                    FileManagerLog.debugWithTag(TAG, "decompressObserver onActionCancelled")
                    finishActivity()
                }
            }.apply { suppressSuccessTip = true },
            DestPathHolder(DEF_DEST_DIRECTORY_PATH),
        ).execute(
            object : PreviewCompressObserver(this@CompressPreviewActivity) {
                override fun onPreviewOver(message: String?) {
                    // When the preview ends, the archive's own path is used as the current
                    // directory.
                    currentFile = file
                    currentDir = file.path
                    showPreviewFragment(true, overMessage = message)
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    FileManagerLog.debugWithTag(TAG, "FileActionPreviewCompress onActionDone $result,data=$data")
                    // A successful result is expected as a Pair of a directory and a cache map, or
                    // null. The cache is restored before the fragment is rebuilt so the fragment
                    // can read it.
                    if (result && data is Pair<*, *>) {
                        val second = data.second
                        if (second == null || second is Map<*, *>) {
                            currentDir = data.first as String?
                            PreviewCache.restoreCache(data.second as Map<*, *>?)
                            showPreviewFragment(true)
                            return
                        }
                    }
                    // Codes 114 and 115 select the decompress-error and storage-space texts. Any
                    // other payload keeps the previous errorMessage, and the fragment is still
                    // shown with the destination path.
                    val code = data as? Int
                    if (code == 114) {
                        errorMessage = this@CompressPreviewActivity.getString(
                            com.velvatra.common.R.string.decompress_file_error,
                        )
                    } else if (code == 115) {
                        errorMessage = this@CompressPreviewActivity.getString(
                            com.velvatra.common.R.string.storage_space_not_enough,
                        )
                    }
                    showPreviewFragment(true, pendingFile?.path)
                }

                override fun onActionCancelled() {
                    super.onActionCancelled()
                    FileManagerLog.debugWithTag(TAG, "FileActionPreviewCompress onActionCancelled")
                    finishActivity()
                }
            },
        )
    }

    private fun resolveFilePath(uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        // For document uris, the helper's result is split on ":" and its second piece is appended
        // to external storage. For example, "primary:Download/a.zip" becomes "<external
        // storage>/Download/a.zip", while "a:b:c" keeps only "b".
        val path: String? = if (DocumentsContract.isDocumentUri(this, uri)) {
            val documentId = FileMediaHelper.getPathFromUri(this, uri)
            if (!TextUtils.isEmpty(documentId)) {
                val split = documentId?.split(":".toRegex())?.toTypedArray()
                if (split == null || split.size < 2) {
                    documentId
                } else {
                    Environment.getExternalStorageDirectory().toString() + File.separator + split[1]
                }
            } else {
                FileManagerLog.debugWithTag(TAG, "DocumentUri:$uri  format fail")
                documentId
            }
        } else {
            when {
                "content".equals(uri.scheme, ignoreCase = true) -> {
                    if ("media".equals(uri.authority, ignoreCase = true)) {
                        FileMediaHelper.getPathFromUri(this, uri)
                    } else {
                        val path = uri.path
                        if (TextUtils.isEmpty(path)) {
                            return null
                        }
                        if (path?.startsWith("/root") == true) {
                            // Provider-specific prefixes are removed to get a filesystem path. For
                            // example, "/root/sdcard/x.zip" becomes "/sdcard/x.zip", and
                            // "/extfiles/file:/sdcard/x.zip" becomes "/sdcard/x.zip".
                            path.replaceFirst("/root".toRegex(), "")
                        } else if (path?.startsWith("/extfiles") == true) {
                            path.replaceFirst("/extfiles".toRegex(), "").let {
                                if (it.startsWith("/file:")) {
                                    it.replaceFirst("/file:".toRegex(), "")
                                } else {
                                    it
                                }
                            }
                        } else {
                            path
                        }
                    }
                }
                "file".equals(uri.scheme, ignoreCase = true) -> uri.path
                else -> null
            }
        }
        // Empty paths and names rejected by DecompressHelper both yield "", and checkCompressFile
        // reports that as error 1. Valid paths are percent-decoded.
        return if (TextUtils.isEmpty(path) || !DecompressHelper.isValidName(path!!)) "" else Uri.decode(path)
    }

    private fun showPreviewFragment(
        initLoad: Boolean,
        destinationPath: String? = null,
        overMessage: String? = null,
    ) {
        // An existing tagged fragment is reused so repeated calls replace its arguments instead of
        // stacking new fragments.
        val fragment = (supportFragmentManager.findFragmentByTag("file_browser_tag") as? CompressPreviewFragment)
            ?: CompressPreviewFragment()
        // Nothing happens after the fragment's state is saved, because setting arguments or
        // committing a transaction at that point throws IllegalStateException.
        if (fragment.isStateSaved) {
            return
        }
        val bundle = Bundle().apply {
            putString("CurrentDir", currentDir)
            putString("P_PREVIEW_ERROR_MSG", errorMessage)
            putString("P_PREVIEW_DEST_PATH", destinationPath)
            putString("P_PREVIEW_OVER_MSG", overMessage)
            putString("p_preview_root_title", currentFile?.displayName)
            putBoolean("P_INIT_LOAD", initLoad)
        }
        FileManagerLog.debugWithTag(
            TAG,
            "mCurrentPath $currentDir destPath $destinationPath mDisplayName ${currentFile?.displayName}",
        )
        fragment.arguments = bundle
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.content, fragment, "file_browser_tag")
            show(fragment)
            commit()
        }
        compressFragment = fragment
    }

    /**
     * The default false closes with the slide-close animation.
     */
    fun finishActivity(ignorePendingTransition: Boolean = false) {
        if (ignorePendingTransition) {
            // Passing true finishes with no animation. The preview cache is cleared on both paths.
            overridePendingTransition(0, 0)
        } else {
            overridePendingTransition(coui.R.anim.coui_close_slide_enter, coui.R.anim.coui_close_slide_exit)
        }
        PreviewCache.takeCache()
        finish()
    }

    override fun getLayoutId(): Int = R.layout.file_browser_activity

    override fun isLoading(): Boolean {
        // Reports loading while either the path dialog or the label panel is visible.
        return selectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(supportFragmentManager)
    }

    override fun backToTop() {
        super.backToTop()
        compressFragment?.getRecyclerView()?.scrollToPosition(0)
    }

    override fun onDataRefresh() {
        FileManagerLog.debugWithTag(TAG, "handleNoStoragePermission")
        // Permission success after this recheck reaches onPermissionSuccess again, and
        // pendingInitLoad keeps that from starting a second load.
        recheckPermission()
    }

    override fun hideNavigation() {
        navigationController.detachActivity(this)
    }

    override fun showNavigation() {
        navigationController.showNavigation(this)
        refreshNavigation()
    }

    override fun setActionResultListener(callback: ActivityResultCallback) {
        activityResultCallback = callback
    }

    override fun setNavigateItemAble(enabled: Boolean, allSelected: Boolean, isSelectionMode: Boolean) {
        navigationController.setItemsEnabled(enabled, allSelected)
    }

    override fun refreshNavigation() {
        navigationController.updateBottomPadding(getBottomPadding())
        // The content view's padding is only raised to the bottom inset. When the inset is zero,
        // the existing padding is left as it was.
        if (getBottomPadding() > 0) {
            findViewById<View>(android.R.id.content)?.let { view ->
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    getBottomPadding(),
                )
            }
        }
    }

    override fun onRefreshed() {
        compressFragment?.onResumeLoadData()
    }

    /**
     * Declared as a nested class rather than an inner one, so the queued task holds no reference
     * to the destroyed activity.
     */
    private class ClearTempDirTask : Runnable {
        override fun run() {
            FileUtils2.deleteUriTempDir()
        }
    }
}
