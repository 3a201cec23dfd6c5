/*
 * Works out which file a tapped home-screen card points to and opens it, or sends the user to a
 * related file-manager page. onCreate tries three intent sources in a fixed order: an index into
 * RecentFilesCardWidgetProvider.mRecentFiles, then a JSON "fileBaseBean" extra, then an "itemInfo"
 * path extra. The first source that sets fileBean wins, and the activity finishes if none does.
 * Directories go to the file browser action. Listed special file types go to a card page or to the
 * label-card view of the file manager. Other files open through FileActionOpen, whose callback
 * finishes the activity on failure or cancel.
 */
package com.oplus.filemanager.cardwidget.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.filelist.FileItem2
import app.recent.CardTypeHelper
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.oplus.filemanager.cardwidget.provider.RecentFilesCardWidgetProvider
import com.oplus.filemanager.recent.utils.RecentCallbackHolder
import org.apache.commons.io.FilenameUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap

class CardWidgetOpenFileActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CardWidgetOpenFileActivity"
    }

    /**
     * Passed to the open builder as both the recent and dialog-mode flags, and it decides whether
     * a successful open is reported and handed to RecentCallbackHolder.
     */
    private var shouldNavigate = true

    /**
     * Stays null until one of the check methods fills it; onCreate finishes early if it is still
     * null after all three checks.
     */
    private var fileBean: FileItem2? = null

    /**
     * Set only by checkRecentCardFileData, whenever an "itemInfo" extra exists, even an empty one;
     * it picks the special-type branch.
     */
    private var isFromRecentCard: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: a valid recent-list index takes priority over label JSON, and label JSON
        // takes priority over a raw "itemInfo" path.
        checkRecentCardFile()
        if (fileBean == null) {
            checkLabelCardFile()
        }

        if (fileBean == null) {
            checkRecentCardFileData()
        }

        // No source gave a usable file, for example an out-of-range index, bad JSON and an empty
        // "itemInfo", so close without showing anything.
        if (fileBean == null) {
            finish()
            return
        }

        fileBean?.let { openFile ->
            when {
                // 目录处理
                openFile.isDirectory -> {
                    val intent = Intent().apply {
                        action = "oplus.intent.action.filemanager.BROWSER_FILE"
                        putExtra("CurrentDir", fileBean?.filePath)
                        putExtra("fromDetail", true)
                    }
                    startActivity(intent)
                    reportLauncherEvent("1", "fileBrowser")
                    finish()
                }

                // 特殊类型文件处理
                isSpecialType(openFile) -> {
                    if(isFromRecentCard){
                        navigateToRecentCardPage(intent)
                    }else {
                        openFileManagerFromLabelCard()
                    }
                }

                // 常规文件处理
                else -> {
                    // The activity is not finished here on success; it stays until the open action
                    // reports back through the callback.
                    FileActionOpen.OpenActions.OpenBuilder(this@CardWidgetOpenFileActivity, openFile)
                        .setRecent(shouldNavigate)
                        .setDialogMode(shouldNavigate)
                        .build()
                        .execute(object : OpenCallback(this@CardWidgetOpenFileActivity) {
                            override fun onActionDone(result: Boolean, data: Any?) {
                                FileManagerLog.debugWithTag(TAG, "onActionDone result $result")

                                // Only a successful open is registered with RecentCallbackHolder
                                // and counted as a "recent" launch.
                                if (result && shouldNavigate) {
                                    reportLauncherEvent("1", "recent")
                                    RecentCallbackHolder.getInstance().setCallback(fileBean)
                                }

                                // Failure closes this trampoline activity; success leaves closing
                                // to whatever the open action shows.
                                if (!result) {
                                    finish()
                                }
                            }

                            override fun onCancel() {
                                super.onCancel()
                                finish()
                            }
                        })
                }
            }
        }
    }

    /**
     * Builds a minimal FileItem2 from a plain path. A null extra leaves everything untouched. An
     * empty string marks the card as a recent card but leaves fileBean null, so onCreate still
     * finishes.
     */
    private fun checkRecentCardFileData() {
        val filePath = IntentUtils.getStringExtra(getIntent(), "itemInfo")
        FileManagerLog.debugWithTag(TAG, "checkRecentCardFileData -> filePath = $filePath")
        if (filePath != null) {
            filePath.takeIf { it.isNotEmpty() }?.let { path ->
                fileBean = FileItem2().apply {
                    this.filePath = path
                    // The type is looked up from the extension, for example "/x/report.pdf" gives
                    // "pdf". When the helper returns null, the type falls back to 1.
                    this.fileType = FileTypeHelper.getTypeByExtension(FilenameUtils.getExtension(path)) ?: 1
                }
                reportRecentFileOpen(path)
            }
            isFromRecentCard = true
        }
    }

    /**
     * Sends only the file extension to statistics, not the path; a path with no dot sends an empty
     * extension.
     */
    private fun reportRecentFileOpen(path: String) {
        val map = LinkedHashMap<String, String>().apply {
            put("file_extension", FilenameUtils.getExtension(path))
        }
        StatisticsUtils.statisticsMapEvent(MyApplication.getContext(), "recent_file_open_from_card", map)
    }

    /**
     * Any match against this fixed set of fileType values routes to card navigation instead of
     * opening the file directly.
     */
    private fun isSpecialType(it: FileItem2): Boolean {
        return it.fileType == 128
                || it.fileType == 536870912
                || it.fileType == 1073741824
                || it.fileType == 805306368
                || it.fileType == 1342177280
    }

    // 从标签卡片打开文件管理器
    private fun openFileManagerFromLabelCard() {
        // The label-card flag is sent as a JSON string extra, not as a boolean extra.
        val intent = Intent().apply {
            action = "oplus.intent.action.filemanager.OPEN_FILEMANAGER"
            val fromLabelCardJson = JSONObject().apply {
                put("key_is_from_label_card", true)
            }
            putExtra("key_is_from_label_card", fromLabelCardJson.toString())
        }
        startActivity(intent)
        reportLauncherEvent("2", "label")
        finish()
    }

    /**
     * Parses the "cardType" extra to choose a target. For example, "abc" throws, becomes -1 and
     * falls back to the main page, while "3" becomes 3 and goes to
     * CardTypeHelper.getActionByType(3).
     */
    private fun navigateToRecentCardPage(intent: Intent) {
        val cardType = IntentUtils.getStringExtra(intent, "cardType")
        FileManagerLog.debugWithTag(
            TAG,
            "navigateToRecentCardPage -> cardType = $cardType"
        )
        // A null cardType gives null here without throwing; the check below treats null, empty and
        // -1 alike.
        val typeInt = try {
            cardType?.toInt()
        } catch (e: NumberFormatException) {
            FileManagerLog.errorWithTag(
                TAG,
                "navigateToRecentCardPage -> cardType parse error = $e"
            )
            -1
        }
        if (cardType.isNullOrEmpty() || typeInt == null || typeInt == -1) {
            val intent = Intent().apply {
                action = "oplus.intent.action.filemanager.OPEN_FILEMANAGER"
            }
            startActivity(intent)
            reportLauncherEvent("1", "main")
            finish()
        } else {
            val targetAction = CardTypeHelper.getActionByType(typeInt)
            // Inside apply, intent is the parameter holding the incoming card intent, so its two
            // string extras are copied to the target. NEW_TASK with CLEAR_TASK starts the target
            // in a fresh task.
            val jumpIntent = Intent().apply {
                action = targetAction
                putExtra("cardType", cardType)
                putExtra(
                    "isFromRecentCardWidget",
                    IntentUtils.getStringExtra(intent, "isFromRecentCardWidget")
                )
                putExtra(
                    "sourceAppName",
                    IntentUtils.getStringExtra(intent, "sourceAppName")
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(jumpIntent)
            reportLauncherEvent("1", "super")
            finish()
        }
    }

    /**
     * The source is always reported as the launcher. Page id "1" marks the recent-card paths and
     * "2" the label-card path.
     */
    private fun reportLauncherEvent(pageID: String, intentId: String) {
        StatisticsUtils.statisticsEntryLaunch(
            this,
            "com.android.launcher",
            pageID,
            intentId
        )
    }

    /**
     * 检查标签卡片文件
     */
    private fun checkLabelCardFile() {
        // Every field is required: a missing key throws JSONException, which is logged. The local
        // copy is assigned to the field only after all five reads succeed, so a half-filled item
        // never reaches onCreate.
        val fileBeanText = intent.extras?.getString("fileBaseBean")
        fileBeanText?.let { json ->
            try {
                val fileBaseBean = JSONObject(json)
                val fileBean = FileItem2()
                fileBean.displayName = fileBaseBean.getString("displayName")
                fileBean.filePath = fileBaseBean.getString("filePath")
                fileBean.fileType = fileBaseBean.getInt("localType")
                fileBean.size = fileBaseBean.getLong("size")
                fileBean.fileModified = fileBaseBean.getLong("fileModified")
                this.fileBean = fileBean
            } catch (e: JSONException) {
                FileManagerLog.debugWithTag(TAG, "checkIsFromLabelCard json $e")
            }
        }
        shouldNavigate = true
        FileManagerLog.debugWithTag(TAG, "checkLabelCardFile fileBeanText：$fileBeanText  $fileBean")
    }


    /**
     * 检查最近文件卡片
     */
    private fun checkRecentCardFile() {
        // A missing "index" extra reads as 0. An index at or past the list size leaves fileBean
        // null, so the later checks run.
        val index = IntentUtils.getIntExtra(intent, "index", 0)
        if (index >= RecentFilesCardWidgetProvider.mRecentFiles.size) return

        this.fileBean = RecentFilesCardWidgetProvider.mRecentFiles[index] as FileItem2
        // Records the chosen entry on the provider as the file being opened.
        RecentFilesCardWidgetProvider.mOpenFile = RecentFilesCardWidgetProvider.mRecentFiles[index]
        shouldNavigate = true
        FileManagerLog.debugWithTag(TAG, "checkRecentCardFile：index$index  $fileBean")
    }

}
