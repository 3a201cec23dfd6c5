/*
 * Drives a permanent delete of selected file items through the recycle-bin scan, with optional
 * confirmation and device-credential steps. execute registers the object as a lifecycle observer
 * of the activity, then either shows a bottom confirm dialog or goes straight to realDeleteFile. A
 * confirmed select-all of several files on a secure device first passes through the system
 * credential screen. realDeleteFile hands the list to RecycleFileManager; its callback syncs the
 * transfer handler, cleans recent records, reports to the ActionCallback and plays feedback.
 * onDestroy detaches everything when it is reached through activity destroy, release, scan cancel
 * or a finished result.
 */
package com.velvatra.recyclebin.operation.action

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.callback.ActivityResultCallback
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.DeleteSoundUtil
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.VibratorUtil
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.OperationCallback
import com.velvatra.recyclebin.operation.OperationCancelListener
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import app.compat.FeatureCompat
import dialog.AlertDialogBuilder
import app.filelist2.ActionCallback
import app.filelist2.ActionHandle
import app.filelist.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import navigation.NavigationInterface
import app.activity.ActivityCallbacks
import app.recyclebin.api.RecycleFileManager
import recyclebin.RecycleBinUtils
import app.recyclebin.dialog.ScanOperationListener
import res.StyleRes as DialogStyles
import file.transfer.FileTransferHandler
import java.io.File

internal class FileActionDelete(
    val context: Context, //执行删除操作需要的context,需要是ComponentActivity类型
    private val mSelectFiles: List<FileItem>,//文件列表
    val selectAll: Boolean,//是否全选
    val mode: Int,//删除模式
    val source: Int,//来源
    var skipConfirm: Boolean
) : ActionHandle, LifecycleObserver {
    /**
     * Set in execute and cleared in onDestroy, so results that arrive after teardown reach no
     * callback.
     */
    private var uiObserver: ActionCallback? = null
    /**
     * Scan handle returned by startScan. cancel hides its dialog and onDestroy releases it.
     */
    private var deleteTask: ScanOperationListener? = null
    private var dialog: AlertDialog? = null

    /**
     * Counts as running while the callback is alive, the confirm dialog is up or the scan dialog
     * is showing. A null part counts as false.
     */
    override fun isRunning(): Boolean {
        return uiObserver?.isAlive() ?: false || dialog?.isShowing ?: false || deleteTask?.isDialogShowing()
            ?: false
    }

    override fun cancel() {
        deleteTask?.hideDialog()
    }

    /**
     * The dialog has already asked the user, so the scan's own confirm step is turned off here
     * while its progress dialog stays on.
     */
    private fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        FileManagerLog.debugWithTag(TAG, "askUserConfirmDelete: positive button clicked")
        if (isNeededShowPasswordKeyguard()) {
            FileManagerLog.debugWithTag(TAG, "isNeededShowPasswordKeyguard true")
            startPasswordKeyguard(context)
        } else {
            realDeleteFile(showConfirmDialog = false)
        }
    }

    internal fun showConfirmDialog() {
        dialog = AlertDialogBuilder(context, DialogStyles.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setTitle(getDeleteTitle())
            .setMessage(getForeverDeleteTip())
            .setNeutralButton(
                RecycleBinUtils.getDeleteButtonText(selectAll),
                ::onPositiveClicked
            ).setNegativeButton(R.string.alert_dialog_no, null).show()
    }

    /**
     * 执行删除文件动作
     * @uiObserver  操作执行需要更新UI时用到
     */
    override fun execute(uiObserver: ActionCallback): FileActionDelete {
        // An empty selection returns at once without registering the observer, so onDestroy has
        // nothing to undo.
        if (mSelectFiles.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "Failed to execute: select file is empty")
            return this
        }
        if (context is ComponentActivity) {
            this.uiObserver = uiObserver
            context.lifecycle.addObserver(this)
            // Mode 2054 always bypasses the light-version confirm dialog. Otherwise skipConfirm
            // drives both the scan confirm and the progress dialog; for example, skipConfirm true
            // gives realDeleteFile(false, false).
            val isIntent = mode == 2054
            if (FeatureCompat.isLightVersion() && !isIntent) {
                FileManagerLog.debugWithTag(TAG, "execute\uff1a isLightVersion, ask user confirm")
                showConfirmDialog()
            } else {
                realDeleteFile(!skipConfirm, !skipConfirm)
            }
        } else {
            FileManagerLog.warnWithTag(TAG, "Failed to execute: context is null or not an ComponentActivity")
        }
        return this
    }

    /**
     * A single file wins over selectAll, so selecting all of a one-item list still shows the
     * one-file tip. Otherwise the plural string is picked by count and formatted with it;
     * getDeleteTitle uses the same order.
     */
    fun getForeverDeleteTip(): String {
        return when {
            mSelectFiles.size == 1 -> {
                MyApplication.getAppContext().getString(R.string.delete_one_forever_tip)
            }
            selectAll -> {
                MyApplication.getAppContext().getString(R.string.delete_all_forever_tip)
            }
            else -> {
                MyApplication.getAppContext().resources.getQuantityString(
                    StringResIds.delete_forever_tip_new,
                    mSelectFiles.size,
                    mSelectFiles.size
                )
            }
        }
    }

    fun getDeleteTitle(): String {
        return when {
            mSelectFiles.size == 1 -> {
                MyApplication.getAppContext().getString(R.string.delete_one_title)
            }
            selectAll -> {
                MyApplication.getAppContext().getString(R.string.delete_all_title)
            }
            else -> {
                MyApplication.getAppContext().resources.getQuantityString(
                    StringResIds.delete_item_title,
                    mSelectFiles.size,
                    mSelectFiles.size
                )
            }
        }
    }

    override fun release() = onDestroy()

    /**
     * Reached on the activity's ON_DESTROY and also from release, the scan's cancel listener and
     * onDeleteResult. Later calls find deleteTask and uiObserver already null.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        FileManagerLog.debugWithTag(TAG, "onDestroy()")
        (context as? ComponentActivity)?.lifecycle?.removeObserver(this)
        uiObserver = null
        deleteTask?.release()
        deleteTask = null
    }

    /**
     * A credential is needed only for a select-all of more than one file, and only when the
     * keyguard reports a secure device. For example, selectAll with one file returns false without
     * querying the keyguard.
     */
    private fun isNeededShowPasswordKeyguard(): Boolean {
        var needConfirm = false
        if (selectAll && mSelectFiles.size > 1) {
            needConfirm = true
        }
        if (needConfirm) {
            val keyguardManager = MyApplication.getAppContext()
                .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguardManager.isDeviceSecure) {
                needConfirm = false
            }
        }
        return needConfirm
    }

    /**
     * Parents are gathered in a set, so files in one folder give one entry: /a/x and /a/y give
     * {/a}. Mode 1001 instead calls removeIds with 10 and an empty set, and status -4 skips the
     * sync entirely.
     */
    private fun syncFileServiceDelete(result: BaseOperation.OperationResult) {
        if (result.statusCode == -4) return
        val parentPaths = HashSet<String>()
        for (file in mSelectFiles) {
            file.path?.let {
                val path = File(it)
                parentPaths.add(path.parent)
            }
        }
        // An injection failure is logged and becomes null, so the sync step is skipped rather than
        // thrown.
        val fileTransferHandler = runCatching {
            InjectorUtils.injectFactory<FileTransferHandler>()
        }.onFailure { error ->
            FileManagerLog.errorWithTag("Injector", "inject has error:${error.message}")
        }.getOrNull()

        if (mode == 1001) {
            fileTransferHandler?.removeIds(10, HashSet<String>())
        } else {
            fileTransferHandler?.removeIds(8, parentPaths)
        }
    }

    /**
     * A keyguard is requested only for flag 6 with a status other than 0 or -4. In that case
     * onDestroy is skipped, so the object stays attached for the retry. Mode 1001 also reports the
     * success count: total 5 and failed 2 give onResult(true, Pair(flag, 3)).
     */
    private fun onDeleteResult(result: BaseOperation.OperationResult, code: Int) {
        val needKeyguard = result.statusCode != 0 &&
                result.statusCode != -4 &&
                code == 6
        if (mode == 1001) {
            uiObserver?.onResult(
                result.totalCount > result.failedCount,
                Pair(code, (result.totalCount - result.failedCount).toLong())
            )
        } else if (needKeyguard) {
            uiObserver?.onKeyguardRequired()
        } else {
            uiObserver?.onResult(result.totalCount > result.failedCount)
        }
        if (!needKeyguard) {
            onDestroy()
        }
    }

    /**
     * Sound and vibration follow every result except status -4, including results where every file
     * failed.
     */
    private fun playDeleteSound(result: BaseOperation.OperationResult) {
        if (result.statusCode != -4) {
            FileManagerLog.debugWithTag(TAG, "playDeleteSound")
            DeleteSoundUtil.onSoundRequested()
            VibratorUtil.vibrateIfEnabled()
        }
    }

    /**
     * 执行删除操作
     *@param showConfirmDialog 是否显示删除扫描的确认框
     *@param showProgressDialog 是否显示删除文件的进度提示
     */
    fun realDeleteFile(showConfirmDialog: Boolean = true, showProgressDialog: Boolean = true) {
        FileManagerLog.info(
            TAG,
            "realDeleteFile showConfirmDialog $showConfirmDialog, showProgressDialog $showProgressDialog"
        )
        val listener: OperationCallback = object : OperationCallback {
            override fun onOperationResult(flag: Int, result: BaseOperation.OperationResult) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "RecycleBinOperationListener total: " + result.totalCount + ", failed: " + result.failedCount + ", statusCode: " + result.statusCode
                )
                // Transfer sync and recent-record cleanup run only when at least one file
                // succeeded. Result reporting and feedback run in every case.
                if (result.totalCount > result.failedCount) {
                    syncFileServiceDelete(result)
                    refreshRecentPageData()
                }
                onDeleteResult(result, flag)
                playDeleteSound(result)
            }
        }
        val cancelListener: OperationCancelListener = object : OperationCancelListener {
            override fun onCancel() {
                onDestroy()
            }
        }
        FileManagerLog.debugWithTag(TAG, "Use recycle bin delete function to execute")
        // The scan receives its own copy of the selection list.
        val operationFileList: ArrayList<FileItem> = ArrayList(mSelectFiles.size)
        operationFileList.addAll(mSelectFiles)
        val parameters = RecycleFileManager.RecycleFileParameters(showConfirmDialog, source, mode, selectAll, showProgressDialog)
        if (context is ComponentActivity) {
            // Nothing starts unless context is a ComponentActivity. The cancel listener is
            // attached after startScan returns, and a cancel ends in onDestroy.
            deleteTask = RecycleFileManager.instance.startScan(context, operationFileList, listener, parameters)
            deleteTask?.setOperationListener(cancelListener)
        }
    }

    private fun refreshRecentPageData() {
        // Runs on the IO dispatcher in a fresh MainScope that onDestroy does not cancel.
        MainScope().launch(Dispatchers.IO) {
            for (file in mSelectFiles) {
                val openTimeService = runCatching {
                    InjectorUtils.injectFactory<ActivityCallbacks>()
                }.onFailure { error ->
                    FileManagerLog.errorWithTag("Injector", "inject has error:${error.message}")
                }.getOrNull()
                // This call comes before the null-path check, so it is made for every file. Only
                // removeOpenRecord is skipped for files without a path.
                openTimeService?.showToast(file.path)
                val path = file.path ?: continue
                val service = runCatching {
                    InjectorUtils.injectFactory<ISelroNor>()
                }.onFailure { error ->
                    FileManagerLog.errorWithTag("Injector", "inject has error:${error.message}")
                }.getOrNull()
                service?.removeOpenRecord(path)
            }
        }
    }

    private fun startPasswordKeyguard(context: Context) {
        val target: Any = context
        // Only a context that is both a NavigationInterface and a Fragment or Activity gets the
        // credential screen. Any other context returns without deleting.
        if (context is NavigationInterface && (target is Fragment || target is Activity)) {
            // The result listener is set before launching, so request code 9070 with RESULT_OK can
            // start the delete without the scan confirm. Any other result leaves the files
            // untouched.
            context.setActionResultListener(object : ActivityResultCallback {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    if (requestCode == 9070 && resultCode == Activity.RESULT_OK) {
                        realDeleteFile(false)
                    }
                }
            })

            val intent = Intent("android.app.action.CONFIRM_DEVICE_CREDENTIAL")
            intent.setPackage("com.android.settings")
            intent.putExtra("start_type", "customize_head")
            intent.putExtra(
                "customize_head_str_pattern",
                context.getString(R.string.string_delete_password_pattern)
            )
            intent.putExtra(
                "customize_head_str_password", context.getString(R.string.string_delete_password_number)
            )

            // A launch failure is only logged. No delete runs and no result reaches the callback.
            try {
                if (target is Fragment) {
                    target.startActivityForResult(intent, 9070)
                } else if (target is Activity) {
                    target.startActivityForResult(intent, 9070)
                }
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, "Failed to start psd keyguard: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "FileActionDelete"
    }
}
