package com.oplus.filemanager.filechoose.ui.folderpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.filechoose.ui.share.ShareActivity
import folder.picker.FolderPickerUtil
import resources.Layout
import java.io.File

class FolderPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        FileManagerLog.warnWithTag(TAG, "onCreate")
        // Translucency is applied before super.onCreate and only on API 30 and later.
        if (VersionUtils.isSdkAtLeast30()) {
            setTranslucent(true)
        }
        super.onCreate(savedInstanceState)
        setContentView(Layout.activity_folder_picker)
        configureSystemBars()
        val intent = intent
        // A missing extra becomes an empty string, which later picks the SAVE_PATH branch.
        val fileName = IntentExtras.getStringExtra(intent, "file_name") ?: ""
        // The launcher is registered during onCreate, as the Activity Result API requires before
        // the activity is started.
        val filePickerActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                FileManagerLog.debugWithTag(
                    TAG,
                    "FolderPickerActivity registerForActivityResult result=" + result.resultCode
                )
                if (result.resultCode == Activity.RESULT_OK) {
                    val returnIntent = Intent()
                    val filePath =
                        result.data?.getStringExtra("filePath") ?: ""
                    if (fileName.isEmpty()) {
                        val filePathWithPrefix =
                            "file://" + filePath
                        returnIntent.putExtra("SAVE_PATH", filePathWithPrefix)
                    } else {
                        FolderPickerUtil.putFolderResult(
                            returnIntent,
                            filePath + File.separator + fileName,
                            "save_file_path"
                        )
                    }
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else {
                    finish()
                }
            }
        val shareIntent = Intent(this, ShareActivity::class.java)
        // This action string is what ShareActivity receives, so it must match what ShareActivity
        // handles for folder picking.
        shareIntent.setAction("oplus.intent.action.folder.picker")
        filePickerActivityResultLauncher.launch(shareIntent)
    }

    fun configureSystemBars() {
        StatusBarUtils.setStatusBarTextStyle(this)
        // Navigation bar contrast is disabled only on API 30 and later; the status bar text style
        // is set on every version.
        if (VersionUtils.isSdkAtLeast30()) {
            window.setNavigationBarContrastEnforced(false)
        }
    }

    companion object {
        private const val TAG = "FolderPickerActivityTAG"
    }
}
