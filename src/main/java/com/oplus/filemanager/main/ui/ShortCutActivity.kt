/*
 * Opens the file described by the launching intent, which carries it as a JSON string under
 * fileBaseBean. loadFileFromIntent parses that string into currentFile, and onResume then checks
 * that the path still exists before calling openFile. openFile sends directories to the browser
 * action, archive localTypes to the compress preview, and everything else through FileActionOpen.
 * A missing or unparsable payload, or a path that no longer exists, ends the activity without
 * opening anything.
 */
package com.oplus.filemanager.main.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.filelist.FileItem
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ShortCutUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.oplus.filemanager.MainApi
import org.json.JSONException
import org.json.JSONObject

class ShortCutActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ShortCutActivity"
    }

    /**
     * Stays null until loadFileFromIntent succeeds. It is kept across resumes, so the intent is
     * parsed only on the first resume that finds it null.
     */
    var currentFile: FileItem? = null

    // localType values of the archive formats opened by the compress preview
    private fun isArchiveFile(file: FileItem): Boolean {
        // Compares the whole localType for exact equality, so any value other than these five
        // takes the generic open path in openFile.
        if ((file.localType == 128)
            || (file.localType == 536870912)
            || (file.localType == 1073741824)
            || (file.localType == 805306368)
            || (file.localType == 1342177280)
        ) {
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.debugWithTag(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debugWithTag(TAG, "onResume")

        if (currentFile == null) {
            loadFileFromIntent()
        }

        if (currentFile == null) {
            LogUtils.debugWithTag(TAG, "baseFile == null, finish")
            finish()
            return
        }

        // When the path is gone, this launches the main activity and shows the not-exist toast
        // before finishing, and openFile is never reached.
        if (!ShortCutUtils.fileExists(currentFile?.filePath ?: "")) {
            LogUtils.debugWithTag(TAG, "File is not exist,del shotCut by id ${currentFile?.filePath}")
            MainApi.launchMainActivity(this)
            ToastUtils.showToast(StringRes.toast_file_not_exist)
            finish()
            return
        }

        openFile()
    }

    fun loadFileFromIntent() {
        val fileBeanText = intent.extras?.getString("fileBaseBean")

        if (fileBeanText != null) {
            try {
                val json = JSONObject(fileBeanText)
                // getString, getInt and getLong throw JSONException on a missing or mistyped key.
                // currentFile is assigned only after all five fields are read, so a bad payload
                // leaves it null and onResume then finishes.
                val item = FileItem().apply {
                    displayName = json.getString("displayName")
                    filePath = json.getString("filePath")
                    localType = json.getInt("localType")
                    size = json.getLong("size")
                    fileModified = json.getLong("fileModified")
                }
                currentFile = item
            } catch (e: JSONException) {
                LogUtils.debugWithTag(TAG, "json $e")
            }
        }

        LogUtils.debugWithTag(TAG, "fileBeanText：$fileBeanText  $currentFile")
    }

    fun openFile() {
        currentFile?.let { file ->
            if (file.isDirectory) {
                val intent = Intent()
                intent.action = "oplus.intent.action.filemanager.BROWSER_FILE"
                intent.putExtra("CurrentDir", currentFile?.filePath)
                intent.putExtra("fromDetail", true)
                startActivity(intent)
                finish()
            } else if (isArchiveFile(file)) {
                // A null URI ends the activity without opening anything. Every archive localType
                // is sent with the type application/zip.
                val uri = UriHelper.getFileUri(file, fileDataType = 1)
                if (uri == null) {
                    finish()
                    return
                }
                val intent = Intent("oppo.intent.action.ACTION_COMPRESS_PREVIEW")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.setDataAndType(uri, "application/zip")
                startActivity(intent)
                finish()
            } else {
                // This path finishes only on cancel, because onActionDone just logs. The activity
                // therefore stays alive, and a later resume repeats the existence check and
                // openFile with the same currentFile.
                val openAction = FileActionOpen.OpenActions.OpenBuilder(this, file)
                    .setShowDialog(true)
                    .build()
                openAction.execute(object : OpenCallback(this@ShortCutActivity) {
                    override fun onActionDone(result: Boolean, data: Any?) {
                        LogUtils.debugWithTag(TAG, "onActionDone：result $result")
                    }

                    override fun onActionCancelled() {
                        super.onActionCancelled()
                        LogUtils.debugWithTag(TAG, "onActionCancelled")
                        finish()
                    }
                })
            }
        }
    }
}
