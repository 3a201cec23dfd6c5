/*
 * Drives a share and save-to-folder activity: it reads its parameters from the launch intent or
 * from a saved-state bundle, opens a path-selection dialog whose starting folder and mode depend
 * on the intent action, and then acts on the folder the user picks. The expected order is
 * restoreState first, because it fills every field the later steps read, then applyThemeStyle and
 * openFragmentByAction, usually reached through showSaveFileDialogIfNeed. The host calls onSelect
 * with the chosen path. onSelect then does one of three things: it returns the path to the caller
 * as an activity result, writes shared text into a new file, or copies the shared URIs into the
 * folder through a save action that runs on background and main coroutines. Each ending posts the
 * same finish runnable on the main looper, and onDestroy cancels it.
 */
package com.oplus.filemanager.filechoose.ui.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.compat.MediaScannerCompat
import app.filelist.FileItem2
import com.velvatra.common.StringRes
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.FileOperateUtil
import com.velvatra.fileoperate.copy.FileCopyObserver
import com.velvatra.fileoperate.save.FileActionSave
import com.oplus.selectdir.SelectPathController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import folder.picker.FolderPickerUtil
import org.apache.commons.io.FilenameUtils
import resources.Style
import app.fileinfo.DestPathHolder
import theme.ColorThemeHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class ShareIntentHandler(private val activity: ShareActivity) {
    /**
     * Captured once at construction, so every action lookup below reads this value even if the
     * activity's intent is replaced later.
     */
    private val intent = activity.intent
    private val fragmentManager: FragmentManager = activity.supportFragmentManager
    /**
     * Created on first use and bound to the activity lifecycle; the dialog helpers, the destroy
     * path and the permission forwarding all go through this one instance.
     */
    private val selectPathController: SelectPathController by lazy { SelectPathController(activity.lifecycle) }
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single shared runnable instance, so removeCallbacks in onDestroy cancels every finish
     * still pending from any postFinish call.
     */
    private val finishRunnable = Runnable { activity.finish() }
    /**
     * Becomes true after the first openFragmentByAction call; showSaveFileDialogIfNeed uses it to
     * choose between opening the dialog and only reporting a permission change.
     */
    private var hasShownSaveDialog = false
    /**
     * Set by restoreState when the values came from a saved bundle; openFragmentByAction then
     * skips opening a new dialog once and clears it.
     */
    private var restoredFromState = false

    private var filePath: String? = null
    /**
     * Stays -1 until restoreState runs; the intent default is also -1.
     */
    private var colorThemeMode: Int = -1
    private var destinationDirPath: String? = null
    private var overrideDuplicate: Boolean = false
    private var fileExtList = ArrayList<String>()
    private var fileTypeFillNameList = ArrayList<String>()
    private var title: String? = null
    private var confirmButtonText: String? = null
    private var fromOplusDocument: Boolean = false

    companion object {
        /**
         * Each directory string is computed lazily once per process and shared by all handler
         * instances.
         */
        private val downloadDirProvider by lazy {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        }
        private val wechatDirProvider by lazy {
            "${Environment.getExternalStorageDirectory().absolutePath}/Download/WeiXin"
        }
        private val qqDirProvider by lazy {
            "${Environment.getExternalStorageDirectory().absolutePath}/Tencent/QQfile_recv"
        }

        private fun getDownloadDirPath() = downloadDirProvider
        private fun getWeChatDirPath() = wechatDirProvider
        private fun getQqRecvDirPath() = qqDirProvider
    }

    /**
     * Even a zero delay is posted to the main looper rather than finishing synchronously, which
     * lets the IO coroutines below call this directly.
     */
    fun postFinish(delayMs: Long = 0) {
        if (delayMs == 0L) {
            mainHandler.post(finishRunnable)
        } else {
            mainHandler.postDelayed(finishRunnable, delayMs)
        }
    }

    /**
     * Finishes synchronously, unlike postFinish; it is reached only from onSelect when a copy
     * request carries no URIs.
     */
    private fun showSaveFailAndFinish() {
        Toast.makeText(activity, StringRes.drag_saved_fail, Toast.LENGTH_SHORT).show()
        activity.finish()
    }

    /**
     * Reads colorThemeMode, so restoreState must run first; the translucent style is applied with
     * force set to true, so its attributes override those of the resolved theme.
     */
    fun applyThemeStyle() {
        val themeId = ColorThemeHelper.getThemeResId(colorThemeMode)
        activity.setTheme(themeId)
        activity.theme.applyStyle(Style.AppNoTitleThemeTranslucentInShareActivity, true)
    }

    /**
     * The tab value selects the dialog mode; hasPermission is only forwarded and is not checked
     * here.
     */
    fun openFragment(targetTab: Int, path: String, data: Bundle? = null, hasPermission: Boolean = true) {
        selectPathController.showDialog(fragmentManager, targetTab, path, data, hasPermission)
    }

    fun showPathDialog(dialogTitle: String?) {
        selectPathController.showDialogWithTitle(fragmentManager, dialogTitle)
    }

    /**
     * A missing intent or action finishes the activity. Otherwise the action picks the dialog to
     * open, unless the state was just restored, and in both cases the shown flag is set and the
     * restored flag cleared.
     */
    fun openFragmentByAction() {
        if (intent == null) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "openFragmentByAction action is null, return")
            postFinish()
            return
        }
        val action = intent.action
        if (action == null) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "openFragmentByAction action is null, return")
            postFinish()
            return
        }

        // After a saved-state restore the dialog is not reopened here; the flag is cleared below,
        // so this skip happens only once.
        if (!restoredFromState) {
            when (action) {
                "oplus.intent.action.filemanager.SEND" -> handleOplusSendAction()
                "oplus.intent.action.folder.picker" -> handleFolderPickerAction()
                else -> handleOtherAction()
            }
        }
        hasShownSaveDialog = true
        restoredFromState = false
    }

    /**
     * Needs a shared file path. It defaults the target folder to the public Download directory,
     * creates that folder if it is missing, and passes the base name, extension lists, override
     * flag, title and button text to the dialog in a bundle.
     */
    private fun handleOplusSendAction() {
        if (filePath.isNullOrEmpty()) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "handleOplusAction filePath is null, return")
            postFinish()
            return
        }
        val desDir = destinationDirPath ?: getDownloadDirPath()
        FileManagerLog.info("SelectPathAndSaveFile", "handleOplusAction destinationDirPath $destinationDirPath, desDir = $desDir")
        val destDirAvailable = PermissionUtils.hasStoragePermission(activity)
        val desDirFile = File(desDir)
        if (!desDirFile.exists()) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "destination dir don't exits,create it")
            desDirFile.mkdir()
        }
        val bundle = Bundle().apply {
            // For a path like /sdcard/a/report.pdf the base name is report, with the folder and
            // extension stripped.
            putString("file_name", FilenameUtils.getBaseName(filePath))
            putStringArrayList("file_ext", fileExtList)
            putStringArrayList("fileTypeFillNameList", fileTypeFillNameList)
            putBoolean("is_override", overrideDuplicate)
            putString("title", title)
            putString("btn_confirm", confirmButtonText)
        }
        openFragment(74, desDir, bundle, destDirAvailable)
    }

    private fun handleFolderPickerAction() {
        val hasPermission = PermissionUtils.hasStoragePermission(activity)
        // The folder picker gets an empty starting path.
        openFragment(76, "", hasPermission = hasPermission)
    }

    /**
     * Picks the starting folder from the share URI host: two known share hosts map to their own
     * receive folders, and any other host goes to the public Download directory.
     */
    private fun handleOtherAction() {
        val hasPermission = PermissionUtils.hasStoragePermission(activity)
        // With no data URI the host is the empty string, which matches neither known host.
        val shareHost = intent?.data?.host ?: ""
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "handleOtherAction shareHost = $shareHost")
        val path = when (shareHost) {
            "com.tencent.mm.external.fileprovider" -> getWeChatDirPath()
            "com.tencent.mobileqq.fileprovider" -> getQqRecvDirPath()
            else -> getDownloadDirPath()
        }
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "openFragmentByAction savePath:$path")
        openFragment(75, path, hasPermission = hasPermission)
    }

    /**
     * Fills every parameter field from a bundle marked fromSaveInstance or, failing that, from the
     * launch intent. Both branches assign all ten fields, so nothing from an earlier call
     * survives, and missing string lists become empty lists rather than null.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("fromSaveInstance")) {
            filePath = savedInstanceState.getString("filePath")
            fromOplusDocument = savedInstanceState.getBoolean("fromOplusDocument", false)
            colorThemeMode = savedInstanceState.getInt("color_theme_mode")
            destinationDirPath = savedInstanceState.getString("destinationDirPath")
            overrideDuplicate = savedInstanceState.getBoolean("is_override")
            fileExtList = savedInstanceState.getStringArrayList("fileExtList") ?: ArrayList()
            fileTypeFillNameList = savedInstanceState.getStringArrayList("fileTypeFillNameList") ?: ArrayList()
            title = savedInstanceState.getString("title")
            confirmButtonText = savedInstanceState.getString("btn_confirm")
            restoredFromState = true
        } else {
            val fileUri = IntentUtils.getParcelableExtra(intent, "android.intent.extra.STREAM") as? Uri
            filePath = fileUri?.path
            fromOplusDocument = IntentUtils.getBooleanExtra(intent, "fromOplusDocument", false)
            colorThemeMode = IntentUtils.getIntExtra(intent, "color_theme_mode", -1)
            destinationDirPath = IntentUtils.getStringExtra(intent, "destinationDirPath")
            overrideDuplicate = IntentUtils.getBooleanExtra(intent, "is_override", false)
            fileExtList = IntentUtils.getStringArrayListExtra(intent, "fileExtList") ?: ArrayList()
            fileTypeFillNameList = IntentUtils.getStringArrayListExtra(intent, "fileTypeFillNameList") ?: ArrayList()
            title = IntentUtils.getStringExtra(intent, "title")
            confirmButtonText = IntentUtils.getStringExtra(intent, "btn_confirm")
            restoredFromState = false
        }

        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "filePath = $filePath, fromOplusDocument = $fromOplusDocument, " +
            "colorStyleMode = $colorThemeMode, destinationDirPath = $destinationDirPath, warningDuplicateFile = $overrideDuplicate, " +
            "fileExtList = $fileExtList, fileTypeFillNameList = $fileTypeFillNameList, fromSaveInstance = $restoredFromState, title = $title, btnTitle = $confirmButtonText")
    }

    /**
     * Writes the same keys restoreState reads, plus the fromSaveInstance marker that makes
     * restoreState take the bundle branch.
     */
    fun saveState(outState: Bundle) {
        outState.putBoolean("fromSaveInstance", true)
        outState.putString("filePath", filePath)
        outState.putBoolean("fromOplusDocument", fromOplusDocument)
        outState.putInt("color_theme_mode", colorThemeMode)
        outState.putString("destinationDirPath", destinationDirPath)
        outState.putBoolean("is_override", overrideDuplicate)
        outState.putStringArrayList("fileExtList", fileExtList)
        outState.putStringArrayList("fileTypeFillNameList", fileTypeFillNameList)
        outState.putString("title", title)
        outState.putString("btn_confirm", confirmButtonText)
    }

    /**
     * The first call opens the dialog only if the privacy policy is agreed. If it is not, the flag
     * stays false and a later call can still open it. Once the dialog has been opened, later calls
     * only forward the current storage permission to the controller.
     */
    fun showSaveFileDialogIfNeed() {
        val hasStoragePermission = PermissionUtils.hasStoragePermission(activity)
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "showSaveFileDialogIfNeed hasStoragePermission $hasStoragePermission, hasShowSaveFileDialog = $hasShownSaveDialog")
        if (!hasShownSaveDialog) {
            if (PrivacyPolicyController.isPrivacyAgreed()) {
                openFragmentByAction()
            }
        } else {
            selectPathController.onStoragePermissionChange(hasStoragePermission, fragmentManager)
        }
    }

    /**
     * Dialog height is recomputed on every call; the fragment is refreshed only for requests
     * marked fromOplusDocument.
     */
    fun attachController() {
        selectPathController.updateDialogHeight(fragmentManager)
        if (fromOplusDocument) {
            selectPathController.refreshFragment()
        }
    }

    fun isFromOplusDocument() = fromOplusDocument

    fun isPathSelectorShowing() = selectPathController.isDialogShowing()

    /**
     * Receives the folder the user picked. The controller is destroyed first, so it is gone even
     * when the method returns early. Each action handler returns whether URIs should be copied and
     * which ones. The text branch and both picker actions return false because they finish the
     * activity themselves, and a copy request with no URIs shows a failure toast and finishes.
     */
    fun onSelect(operation: Int, path: String?) {
        destroyController()
        if (path == null) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "path is null, return")
            return
        }
        if (intent == null) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "onSelect action is null, return")
            return
        }

        val action = intent.action ?: run {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "onSelect action is null, return")
            return
        }

        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "action=${action}, intent.type=${intent.type}")

        val (isSave, listUris) = when (action) {
            "android.intent.action.SEND" -> handleSendAction(path)
            "android.intent.action.SEND_MULTIPLE" -> handleSendMultipleAction()
            "android.intent.action.VIEW" -> handleViewAction()
            "oplus.intent.action.filemanager.SEND" -> handleOplusInnerSend(path)
            "oplus.intent.action.folder.picker" -> handleOplusFolderPicker(path)
            else -> {
                FileManagerLog.errorWithTag("SelectPathAndSaveFile", "do nothing")
                Pair(false, ArrayList<Uri>())
            }
        }

        if (!isSave) {
            FileManagerLog.errorWithTag("SelectPathAndSaveFile", "now need save file, return")
            return
        }

        if (listUris.isNotEmpty()) {
            saveFilesToPath(path, listUris)
        } else {
            showSaveFailAndFinish()
        }
    }

    /**
     * Returns the single stream URI when present; an absent stream gives true with an empty list,
     * which onSelect turns into a failure toast.
     */
    private fun handleSendAction(path: String): Pair<Boolean, ArrayList<Uri>> {
        val type = intent.type
        // Plain text shared as an extra is written into a new text file
        if (type != null && FileTypeHelper.getFileTypeByMimeType(type) == 512 &&
            !IntentUtils.getStringExtra(intent, "android.intent.extra.TEXT").isNullOrEmpty()) {
            handleSendTextFile(intent, path)
            // Returns false so onSelect stops here, because the text write below finishes the
            // activity on its own.
            return Pair(false, ArrayList())
        }
        val list = ArrayList<Uri>()
        (IntentUtils.getParcelableExtra(intent, "android.intent.extra.STREAM") as? Uri)?.let { list.add(it) }
        return Pair(true, list)
    }

    /**
     * Writes the text extra, encoded as UTF-8 by toByteArray, into a file in the chosen folder
     * whose name ends with the current local time as 14 digits in yyyyMMddHHmmss form, followed by
     * .txt.
     */
    private fun handleSendTextFile(intent: Intent, path: String) {
        val fileContent = IntentUtils.getStringExtra(intent, "android.intent.extra.TEXT") ?: return
        val curNow = Date()
        val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
        val textFileName = "Transfer Dock_Text_" + formatter.format(curNow) + ".txt"
        val textFile = File(path, textFileName)
        // Require at least 10 MB free, or the text size plus 1 MB if larger
        val maxFileSize = max(
            10485760L,
            fileContent.toByteArray().size.toLong() + 1048576L
        )
        // For a 100-byte text the required space is 10485760 bytes; for a 20971520-byte text it is
        // 20971520 + 1048576 = 22020096. The space check and the write run on the IO dispatcher,
        // and every notice and finish is switched back to Main.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val enoughSpace = FileOperateUtil.hasEnoughSpace(path, maxFileSize)
            if (!enoughSpace) {
                withContext(Dispatchers.Main) {
                    FileOperateUtil.showSpaceNotEnoughNotice(activity)
                    postFinish(500L)
                }
            } else {
                // Starts as a failure and is cleared only after both the write and the media scan
                // return without an IOException.
                var saveFileFail = true
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(textFile)
                    fos.write(fileContent.toByteArray())
                    MediaScannerCompat.sendMediaScanner(path, "_save")
                    saveFileFail = false
                } catch (e: IOException) {
                    FileManagerLog.debugWithTag("SelectPathAndSaveFile", "handleSendTextFile save fail e = $e")
                } finally {
                    try {
                        // Closed in finally so the stream is released whether or not the write
                        // threw; a close failure is only logged and does not change the outcome.
                        fos?.close()
                    } catch (e: IOException) {
                        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "handleSendTextFile close fail e = $e")
                    }
                }
                withContext(Dispatchers.Main) {
                    if (saveFileFail) {
                        FileOperateUtil.showSaveFailNotice()
                        postFinish(500L)
                    } else {
                        FileOperateUtil.showSaveSuccessNotice(activity, path)
                        // Success waits 2000 ms before finishing, giving the notice time to show;
                        // failure waits 500 ms.
                        postFinish(2000L)
                    }
                }
            }
        }
    }

    /**
     * Each element of the stream list is cast to Uri; a null or empty list yields true with an
     * empty list.
     */
    private fun handleSendMultipleAction(): Pair<Boolean, ArrayList<Uri>> {
        val list = ArrayList<Uri>()
        val parcelableList = IntentUtils.getParcelableArrayListExtra(intent, "android.intent.extra.STREAM")
        if (parcelableList?.isNotEmpty() == true) {
            parcelableList.forEach {
                list.add(it as Uri)
            }
        }
        return Pair(true, list)
    }

    /**
     * Uses the intent's data URI as the single file to save.
     */
    private fun handleViewAction(): Pair<Boolean, ArrayList<Uri>> {
        val list = ArrayList<Uri>()
        intent?.data?.let { list.add(it) }
        return Pair(true, list)
    }

    /**
     * Returns the chosen folder to the caller as an OK result through FolderPickerUtil under the
     * returnPath key, then finishes after 500 ms; nothing is copied.
     */
    private fun handleOplusInnerSend(filePath: String): Pair<Boolean, ArrayList<Uri>> {
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "handleOplusInnerSendAction : file path $filePath")
        val returnIntent = Intent()
        FolderPickerUtil.putFolderResult(returnIntent, filePath, "returnPath")
        activity.setResult(Activity.RESULT_OK, returnIntent)
        postFinish(500L)
        return Pair(false, ArrayList())
    }

    /**
     * Like handleOplusInnerSend, but puts the chosen path directly under the filePath extra.
     */
    private fun handleOplusFolderPicker(filePath: String): Pair<Boolean, ArrayList<Uri>> {
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "handleOplusFolderPicker : file path $filePath")
        val returnIntent = Intent()
        returnIntent.putExtra("filePath", filePath)
        activity.setResult(Activity.RESULT_OK, returnIntent)
        postFinish(500L)
        return Pair(false, ArrayList())
    }

    /**
     * Builds one FileItem2 per URI on the IO dispatcher, reading name and size through
     * FileMediaHelper, then starts the save action on Main with filePath as the destination. The
     * observer maps a cancel or a partial failure to a 500 ms finish and full success to 2000 ms.
     */
    private fun saveFilesToPath(filePath: String, listUris: ArrayList<Uri>) {
        val list = ArrayList<FileItem2>()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            for (uri in listUris) {
                FileManagerLog.debugWithTag("SelectPathAndSaveFile", "saveFile authority=${uri.authority}")
                // Files shared from the file manager itself are not saved again
                if (uri.authority?.let {
                        it.startsWith("com.oplus.filemanager")
                            || it.startsWith("com.coloros.filemanager")
                            || it.startsWith("com.ixlalor.filemanager")
                    } == true) {
                    // One such URI ends the whole batch: return@launch leaves the coroutine, so
                    // none of the URIs are saved, including those read before it.
                    postFinish(500L)
                    return@launch
                }
                val fileInfo = FileMediaHelper.getFileInfo(activity, uri)
                FileManagerLog.debugWithTag("SelectPathAndSaveFile", "onSelect name = ${fileInfo.name} size = ${fileInfo.size} uri = $uri")
                // Equal URIs share a hash, so they map to the same cache subfolder and id, e.g.
                // cacheDir/12345/report.pdf with id 12345.
                val uriHashCode = uri.hashCode()
                val fileItem = FileItem2().apply {
                    path = "${activity.cacheDir.absolutePath}${File.separator}$uriHashCode${File.separator}${fileInfo.name}"
                    this.uri = uri
                    size = fileInfo.size
                    name = fileInfo.name
                    dbId = uriHashCode.toLong()
                }
                list.add(fileItem)
                // A name that StorageUtils reports as a relative path ends the batch the same way,
                // and the item already added to the list is never passed on.
                if (fileItem.name?.let { StorageUtils.isRelativePath(it) } == true) {
                    FileManagerLog.errorWithTag("SelectPathAndSaveFile", "saveFile isIllegalPath")
                    postFinish(500L)
                    return@launch
                }
            }
            FileManagerLog.debugWithTag("SelectPathAndSaveFile", " target file :$filePath")
            withContext(Dispatchers.Main) {
                // Runs on Main after the IO loop has finished filling the list, so the save action
                // sees the complete batch.
                val fileAction = FileActionSave(activity, list, DestPathHolder(filePath))
                fileAction.execute(object : FileCopyObserver(activity) {
                    override fun onActionReloadData() {
                        FileManagerLog.debugWithTag(getTag(), "onActionReloadData")
                    }

                    override fun onActionCancelled() {
                        postFinish(500L)
                    }

                    override fun onActionDone(isAllSuccess: Boolean, listFail: Any?) {
                        if (isAllSuccess) {
                            postFinish(2000L)
                        } else {
                            postFinish(500L)
                        }
                    }

                    // Codes -1000 and -1001 are handled here with a success or failure notice and
                    // return false; every other code goes to the superclass.
                    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
                        return when (result.first) {
                            -1000 -> {
                                val path = result.second as? String
                                FileOperateUtil.showSaveSuccessNotice(activity, path)
                                false
                            }
                            -1001 -> {
                                FileOperateUtil.showSaveFailNotice()
                                false
                            }
                            else -> super.onChanged(context, result)
                        }
                    }
                })
            }
        }
    }

    /**
     * Called by onSelect before any result handling, and public so the host can call it as well.
     */
    fun destroyController() {
        selectPathController.onDestroy()
    }

    /**
     * Cancels any finish still pending from postFinish and asks the controller to hide the path
     * dialog.
     */
    fun onDestroy() {
        FileManagerLog.debugWithTag("SelectPathAndSaveFile", "onDestroy")
        mainHandler.removeCallbacks(finishRunnable)
        selectPathController.hideDialog(fragmentManager)
    }
}
