/*
 * Serializes the file manager's local data to JSON for the backup engine, writing one file per
 * data set under backupPath. onCreate must run first with a non-null engine config, because every
 * backup method builds its target path from the lateinit backupPath. onBackup then runs the
 * writers in a fixed order: labels, label mappings, label cards, settings, scan modes, old and new
 * sort modes, search history and third-app data. onCancel and onContinue only flip isCancel, which
 * onDestroy turns into result code 1 or 3. Progress is always reported as one unit of work.
 */
package com.oplus.filemanager.backuprestore

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import app.compat.FeatureCompat
import app.labelcard.LabelCardWidgetCodeUtils
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import com.google.gson.Gson
import com.oplus.backup.sdk.common.host.BREngineConfig
import com.oplus.backup.sdk.component.BRPluginHandler
import com.oplus.backup.sdk.component.plugin.BackupPlugin
import com.oplus.backup.sdk.host.listener.ProgressHelper
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.filemanager.provider.SearchHistoryDBHelper
import com.oplus.filemanager.provider.ThirdAppFileDBHelper
import java.io.File

class FileManagerBackupPlugin : BackupPlugin() {

    companion object {
        const val TAG = "FileManagerBackupPlugin"

        /**
         * A fixed size estimate reported by onPreview; it is not measured from the data actually
         * written.
         */
        private const val PREVIEW_SIZE = 1000L

        private const val ALBUM_SCAN_MODE_SP_KEY = "album_scan_mode"
        private const val AUDIO_SCAN_MODE_SP_KEY = "audio_scan_mode"
        private const val DOC_SCAN_MODE_SP_KEY = "doc_scan_mode"
        private const val APK_SCAN_MODE_SP_KEY = "apk_scan_mode"
        private const val COMPRESS_SCAN_MODE_SP_KEY = "compress_scan_mode"
        private const val SUPER_SCAN_MODE_SP_KEY = "super_scan_mode"
        private const val FILE_LABEL_SCAN_MODE_SP_KEY = "file_label_scan_mode"
        private const val FILE_BROWSER_SCAN_MODE_SP_KEY = "file_browser_scan_mode"
    }

    /**
     * Read only by onDestroy to choose the result code, so a cancel after the last onContinue ends
     * as code 3.
     */
    @VisibleForTesting
    var isCancel = false

    /**
     * Assigned only in onCreate when brEngineConfig is non-null; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    lateinit var backupPath: String

    /**
     * Reports one item of fixed size, whatever the bundle holds.
     */
    override fun onPreview(bundle: Bundle?): Bundle? {
        val resultBundle = Bundle()
        ProgressHelper.putMaxCount(resultBundle, 1)
        ProgressHelper.putPreviewDataSize(resultBundle, PREVIEW_SIZE) //1k byte
        return resultBundle
    }

    override fun onPrepare(bundle: Bundle?): Bundle? {
        val resultBundle = Bundle()
        ProgressHelper.putMaxCount(resultBundle, 1)
        return resultBundle
    }

    /**
     * No step is wrapped in try/catch, so an exception from one writer skips all of the writers
     * after it.
     */
    override fun onBackup(bundle: Bundle?) {
        FileManagerLog.verboseWithTag(TAG, "onBackup")
        backupFileLabels()
        backupFileMappings()
        backupLabelCardMapping()
        backupSettingValues()
        backupScanModeValues()
        backupOldSortMode()
        backupAllSortMode()
        backupAllSearchHistory()
        backupThirdAppFileDatas()
    }

    override fun onPause(bundle: Bundle?) {
    }

    override fun onCancel(bundle: Bundle?) {
        isCancel = true
    }

    override fun onContinue(bundle: Bundle?) {
        isCancel = false
    }

    override fun onDestroy(bundle: Bundle?): Bundle? {
        val resultBundle = Bundle()
        // Success is judged only by the cancel flag, not by whether the writes in onBackup worked.
        val isSuccess = !isCancel
        //成功为1，取消为3
        ProgressHelper.putBRResult(resultBundle, if (isSuccess) 1 else 3)
        ProgressHelper.putMaxCount(resultBundle, 1)
        ProgressHelper.putCompletedCount(resultBundle, 1)
        FileManagerLog.debugWithTag(TAG, "onDestroy resultBundle = $resultBundle. ${Thread.currentThread().name}")
        return resultBundle
    }

    override fun onCreate(
        context: Context?,
        brPluginHandler: BRPluginHandler?,
        brEngineConfig: BREngineConfig?
    ) {
        super.onCreate(context, brPluginHandler, brEngineConfig)
        brEngineConfig?.let {
            // For example, a root of "/data/br" gives "/data/br/FileManager", and the writers then
            // add names such as "/data/br/FileManager/FileLabelsBackup".
            backupPath = it.backupRootPath + File.separator + "FileManager"
        }
    }

    /**
     * 备份文件管理的所有标签
     */
    fun backupFileLabels() {
        val backupAllLabels = FileLabelDbHelper.getAllLabels()
        val backupContent = Gson().toJson(backupAllLabels)
        FileManagerLog.verboseWithTag(TAG, "backupFileLabels backupContent = $backupContent")
        val filePath = backupPath + File.separator + "FileLabelsBackup"
        // The file descriptor for this path comes from the plugin base class, and the JSON string
        // is written through it.
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份文件管理所有映射关系
     */
    fun backupFileMappings() {
        // A null query result becomes an empty list, so "[]" is written instead of "null".
        val backupAllMappings = FileLabelMappingDbHelper.getAllMappings()?: listOf()
        val backupContent = Gson().toJson(backupAllMappings)
        FileManagerLog.verboseWithTag(TAG, "backupFileMappings backupContent = $backupContent")
        val filePath = backupPath + File.separator + "FileLabelsMappingBackup"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份标签卡片映射
     */
    fun backupLabelCardMapping() {
        // The label card list is written as JSON without any filtering.
        val backupLabelCardMapping = LabelCardWidgetCodeUtils.instance.getCardList()
        val filePath = "$backupPath${File.separator}FileLabelCardMappingBackup"
        val backupContent = Gson().toJson(backupLabelCardMapping)
        FileManagerLog.debugWithTag(TAG, "backupLabelCardMapping backupContent:$backupContent ")
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份旧版排序相关sp数据
     * 目前涉及3处,分别是回收站排序方式,特定文件夹排序方式,分类浏览和四文件夹排序方式
     */
    fun backupOldSortMode() {
        // Writes constant sort values, not values read from preferences. The one list is reused
        // for all three files.
        val restoreSortModeList = arrayListOf<BackupBean>()
        //回收站排序方式
        restoreSortModeList.add(BackupBean(fourthValueIntModel = 99, isDesc = true))
        // Here the JSON holds a single entry, with fourthValueIntModel 99 and isDesc true.
        var backupContent = Gson().toJson(restoreSortModeList)
        var filePath = backupPath + File.separator + "RecycleBinSortMode"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
        //特定文件夹排序方式
        restoreSortModeList.clear()
        // The clear() just above keeps the recycle-bin entry out of this file.
        restoreSortModeList.add(BackupBean(fourthValueIntModel = 9, isDesc = true))
        backupContent = Gson().toJson(restoreSortModeList)
        filePath = backupPath + File.separator + "ParticularSortMode"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
        //分类浏览和四文件夹排序方式
        restoreSortModeList.clear()
        restoreSortModeList.add(BackupBean(fourthValueIntModel = 9, isDesc = true))
        // This file gets two entries, 9 then 0, both descending.
        restoreSortModeList.add(BackupBean(fourthValueIntModel = 0, isDesc = true))
        backupContent = Gson().toJson(restoreSortModeList)
        filePath = backupPath + File.separator + "CategoryAndBrowserSortMode"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份新版排序方式
     */
    fun backupAllSortMode() {
        val backupBeanList = mutableListOf<BackupBean>()
        val preferences =
            PreferenceUtils.getPreferencesByName("com.velvatra_preferences")
        // If the preference store is null, nothing is added and "[]" is written.
        val allValues = preferences?.all
        allValues?.keys?.forEach { key ->
            allValues[key]?.run {
                // Every Int preference becomes an entry, whatever its key. For example, "k"=3 with
                // "k_order"=false gives bindsKey "k", fourthValueIntModel 3, isDesc false; a
                // missing or non-Boolean "_order" value gives isDesc null.
                if (this is Int) {
                    val isDesc = allValues[key + "_order"] as? Boolean
                    backupBeanList.add(
                        BackupBean(
                            bindsKey = key,
                            fourthValueIntModel = this,
                            isDesc = isDesc
                        )
                    )
                    FileManagerLog.verboseWithTag(TAG, "key:$key value is Int $this  desc:$isDesc")
                }
            }
        }

        val backupContent = Gson().toJson(backupBeanList)
        val filePath = backupPath + File.separator + "FileManagerAllSortMode"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份文件管理的搜索历史记录
     */
    fun backupAllSearchHistory() {
        // A null result returns at once, so no search history file is written at all.
        val backupAllLabels = SearchHistoryDBHelper.queryAll()?: return
        val backupContent = Gson().toJson(backupAllLabels)
        FileManagerLog.verboseWithTag(TAG, "backupAllSearchHistory backupContent = $backupContent")
        val filePath = backupPath + File.separator + "AllSearchHistoryList"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份三方应用数据映射表全量数据
     */
    fun backupThirdAppFileDatas() {
        // All rows of the third-app table are serialized as they are.
        val thirdAppFileDatas = ThirdAppFileDBHelper.queryAll()
        val backupContent = Gson().toJson(thirdAppFileDatas)
        FileManagerLog.verboseWithTag(TAG, "backupThirdAppFileDatas backupContent = $backupContent")
        val filePath = backupPath + File.separator + "FileThirdAppDataBackup"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份文件管理重要设置项的值
     */
    fun backupSettingValues() {
        val settingValuesList = arrayListOf<BackupBean>()
        var settingsValues = arrayOf(
            "need_show_hidden_files",
            "need_show_encrypt_box",
            "cloud_function_show",
            "cleanup_function_show",
            "owork_function_show",
            "k_docs_function_show",
            "tencent_docs_function_show",
            "third_app_search_function_show",
            "need_show_recent_camera_screenshot",
            "pref_android_data_access"
        )
        // On large-screen OS the list keeps five keys and leaves out the cloud, cleanup, docs and
        // third-app search switches.
        if (FeatureCompat.isLargeScreenOs()) {
            settingsValues = arrayOf(
                "need_show_hidden_files",
                "need_show_encrypt_box",
                "owork_function_show",
                "need_show_recent_camera_screenshot",
                "pref_android_data_access"
            )
        }
        // Each key adds exactly one entry, in array order.
        settingsValues.forEach {
            getSettingsValue(settingValuesList, it)
        }
        val backupContent = Gson().toJson(settingValuesList)
        FileManagerLog.verboseWithTag(TAG, "backupSettingValues backupContent = $backupContent")
        val filePath = backupPath + File.separator + "SettingValuesBackup"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    /**
     * 备份文件管理重要的扫描结果
     */
    fun backupScanModeValues() {
        val sacnModeValueList = arrayListOf<BackupBean>()
        // Both "audio_scan_mode4" and "audio_scan_mode2" are backed up as separate keys.
        val scanValues = arrayOf(
            ALBUM_SCAN_MODE_SP_KEY,
            "audio_scan_mode4",
            "audio_scan_mode2",
            DOC_SCAN_MODE_SP_KEY,
            APK_SCAN_MODE_SP_KEY,
            COMPRESS_SCAN_MODE_SP_KEY,
            SUPER_SCAN_MODE_SP_KEY,
            FILE_LABEL_SCAN_MODE_SP_KEY,
            FILE_BROWSER_SCAN_MODE_SP_KEY
        )
        scanValues.forEach {
            getScanModeKeyAndValue(sacnModeValueList, it)
        }
        val backupContent = Gson().toJson(sacnModeValueList)
        FileManagerLog.verboseWithTag(TAG, "backup sacnModeValueList backupContent = $backupContent")
        val filePath = backupPath + File.separator + "ScanModeValuesBackup"
        BRUtils.saveToFile(getFileDescriptor(filePath), backupContent)
    }

    fun getScanModeKeyAndValue(
        sacnModeValueList: MutableList<BackupBean>,
        key: String
    ) {
        // An absent key is recorded with 0, the default passed here, so every listed key always
        // produces an entry.
        val intValue = FileManagerConfig.getInt(key, 0)
        sacnModeValueList.add(
            BackupBean(
                bindsKey = key,
                intValue = intValue
            )
        )
    }

    fun getSettingsValue(
        settingValueList: MutableList<BackupBean>,
        key: String
    ) {
        // The stored Boolean is used when the key exists. The when block replaces the value only
        // for absent keys, and keys not named there, such as "need_show_hidden_files", keep what
        // getBoolean returned.
        var value = PreferenceUtils.getBoolean(key = key)
        when (key) {
            "cloud_function_show",
            "need_show_encrypt_box",
            "cleanup_function_show",
            "tencent_docs_function_show",
            "pref_android_data_access",
            "owork_function_show",
            "k_docs_function_show" -> {
                // For example, an absent "cloud_function_show" is backed up as true.
                if (!PreferenceUtils.containsKey(key = key)) {
                    //没有存储值时按开启处理
                    value = true
                }
            }

            "third_app_search_function_show",
            "need_show_recent_camera_screenshot"-> {
                // For example, an absent "third_app_search_function_show" is backed up as false.
                if (!PreferenceUtils.containsKey(key = key)) {
                    //没有存储值时按不开启处理
                    value = false
                }
            }
        }
        FileManagerLog.verboseWithTag(TAG, "getSettingsValue key = $key  value = $value")
        // The Boolean goes into anyValue, unlike scan modes, which use intValue.
        settingValueList.add(
            BackupBean(
                bindsKey = key,
                anyValue = value
            )
        )
    }

}
