/*
 * Restores file-manager data from JSON files under a backup folder into local databases,
 * preferences and helper objects when the backup engine runs a restore. onCreate builds the folder
 * path and clears three id maps. onRestore then runs the restore steps in a fixed order; each
 * reads one file through getFileDescriptor and BRUtils.getContentFromFile, parses it with Gson and
 * merges it with local data. restoreLabels must come first, because it and the mergeLabel and
 * insertLabel calls it makes fill the maps that restoreMappings and restoreLabelCardsMapping read.
 * Each step catches and logs its own errors, so one broken file does not stop the steps after it.
 */
package com.oplus.filemanager.backuprestore

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import app.labelcard.LabelCardWidgetCodeUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.EncryptBoxHelper
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.backup.sdk.common.host.BREngineConfig
import com.oplus.backup.sdk.component.BRPluginHandler
import com.oplus.backup.sdk.component.plugin.RestorePlugin
import com.oplus.backup.sdk.host.listener.ProgressHelper
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.filemanager.provider.SearchHistoryDBHelper
import com.oplus.filemanager.provider.ThirdAppFileDBHelper
import cloud.CloudDriveNotifier
import thirdappsearch.ThirdAppSearchApi
import app.labelcard.data.LabelCardData
import search.GlobalSearchController
import sort.SortPrefs
import entity.FileLabel
import entity.FileLabelMapping
import entity.SearchHistory
import model.ThirdAppFileData
import java.io.File

/**
 * Holds per-run state in its fields, so one instance should serve one restore between onCreate and
 * onDestroy.
 */
class FileManagerRestorePlugin : RestorePlugin() {

    companion object {
        const val TAG = "FileManagerRestorePlugin"
        /**
         * Preferences file name used only by restoreAllSortMode; other settings go through
         * PreferenceUtils without a name.
         */
        const val SHARED_PREFS_NAME = "com.velvatra_preferences"
    }

    /**
     * Set by onCancel and cleared by onContinue; it is read only in onDestroy to choose the result
     * code, and the restore steps never check it.
     */
    var isCancel: Boolean = false
    /**
     * Label name to local database id, filled by mergeLabel and insertLabel; restoreMappings
     * reaches it through backupLabelIdNameMaps.
     */
    var localLabelNameIdMaps: MutableMap<String?, Long> = LinkedHashMap()
    /**
     * Backup label id to label name, recorded for every parsed backup label whether it matched a
     * local label or was inserted.
     */
    var backupLabelIdNameMaps: MutableMap<Long, String?> = LinkedHashMap()
    /**
     * Backup label id to local label id, used to rewrite card label ids; for example, backup label
     * 5 "Work" matching local label 12 stores 5 to 12.
     */
    var backupLabelCardIdMaps: MutableMap<Long, Long> = LinkedHashMap()
    /**
     * Assigned only when onCreate gets a non-null engineConfig; otherwise reading it throws, which
     * each restore step's catch or runCatching absorbs.
     */
    lateinit var backupPath: String

    override fun onCreate(context: Context?, pluginHandler: BRPluginHandler?, engineConfig: BREngineConfig?) {
        super.onCreate(context, pluginHandler, engineConfig)
        engineConfig?.let {
            // Every backup file name used below is appended to this folder path.
            backupPath = it.restoreRootPath + File.separator + "FileManager"
        }
        // Clearing here keeps ids from an earlier run on this instance from leaking into the next
        // restore.
        localLabelNameIdMaps.clear()
        backupLabelIdNameMaps.clear()
        backupLabelCardIdMaps.clear()
    }

    override fun onDestroy(extras: Bundle?): Bundle {
        val resultBundle = Bundle()
        // Gives 3 when onCancel was called with no later onContinue, and 1 otherwise.
        val brResult = if (isCancel) 3 else 1
        ProgressHelper.putBRResult(resultBundle, brResult)
        // Progress is reported as one item of one, matching the max_count of 1 returned by
        // onPrepare.
        ProgressHelper.putCompletedCount(resultBundle, 1)
        ProgressHelper.putMaxCount(resultBundle, 1)
        val threadName = Thread.currentThread().name
        FileManagerLog.debugWithTag(TAG, "onDestroy resultBundle = $resultBundle, $threadName")
        return resultBundle
    }

    override fun onCancel(extras: Bundle?) {
        isCancel = true
    }

    override fun onContinue(extras: Bundle?) {
        isCancel = false
    }

    override fun onPause(extras: Bundle?) {
    }

    override fun onPrepare(extras: Bundle?): Bundle {
        val resultBundle = Bundle()
        // The whole restore is counted as a single item.
        resultBundle.putInt("max_count", 1)
        return resultBundle
    }

    override fun onPreview(extras: Bundle?): Bundle {
        val resultBundle = Bundle()
        return resultBundle
    }

    /**
     * restoreLabels must run before restoreMappings and restoreLabelCardsMapping, which look up
     * ids in the maps it fills; the later steps do not depend on those maps.
     */
    override fun onRestore(extras: Bundle?) {
        FileManagerLog.verboseWithTag(TAG, "onRestore")
        restoreLabels()
        restoreMappings()
        restoreLabelCardsMapping()
        restoreSettingValues()
        restoreScanModeValues()
        restoreAllSortMode()
        restoreAllSearchHistory()
        restoreAllThirdAppData()
    }

    fun restoreLabels() {
        try {
            val filePath = backupPath + File.separator + "FileLabelsBackup"
            FileManagerLog.verboseWithTag(TAG, "restoreLabels filePath = $filePath")
            val fd = getFileDescriptor(filePath)
            val backupContent = BRUtils.getContentFromFile(fd)
            FileManagerLog.verboseWithTag(TAG, "restoreLabels backupContent = $backupContent")
            val type = object : TypeToken<MutableList<FileLabel>>() {}.type
            // Labels are matched by name rather than id, since an inserted label receives a new
            // database id; a null name is looked up as an empty string.
            Gson().fromJson<MutableList<FileLabel>>(backupContent, type).forEach { label ->
                val save = FileLabelDbHelper.getLabelByName(label.name.orEmpty())
                val oldLabelId = label.id
                // The result is the existing local id on a name match, otherwise the id returned
                // by insertLabel, or the backup id itself when the insert returns null.
                val newLabelId = if (save != null) {
                    mergeLabel(label, save)
                    save.id
                } else {
                    insertLabel(label) ?: label.id
                }
                // Keyed by the backup id so that mappings, which carry backup label ids, can find
                // the label name later.
                backupLabelIdNameMaps[label.id] = label.name
                backupLabelCardIdMaps[oldLabelId] = newLabelId
                FileManagerLog.verboseWithTag(TAG, "restoreLabels label = $label")
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "restoreLabels e = $e")
        }
    }

    fun restoreMappings() {
        try {
            val filePath = backupPath + File.separator + "FileLabelsMappingBackup"
            FileManagerLog.verboseWithTag(TAG, "restoreMappings filePath = $filePath")
            val fd = getFileDescriptor(filePath)
            val backupContent = BRUtils.getContentFromFile(fd)
            FileManagerLog.verboseWithTag(TAG, "restoreMappings backupContent = $backupContent")
            val type = object : TypeToken<MutableList<FileLabelMapping>>() {}.type
            Gson().fromJson<MutableList<FileLabelMapping>>(backupContent, type).forEach { mapping ->
                val name = backupLabelIdNameMaps[mapping.labelId]
                val localLabelId = if (name != null) {
                    localLabelNameIdMaps[name]
                } else {
                    null
                }
                // An existing row with the same local label and file path only gets its timestamp
                // merged; with no such row, a new row is inserted.
                localLabelId?.let { labelId ->
                    FileLabelMappingDbHelper.getFileByLabelIdAndPath(
                        labelId, mapping.filePath
                    )?.let { localMapping ->
                        mergeFileMapping(localMapping, mapping)
                    } ?: run {
                        insertMapping(labelId, mapping)
                    }
                }
                FileManagerLog.verboseWithTag(TAG, "restoreMappings mapping = $mapping")
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "restoreMappings e:$e")
        }
    }

    fun restoreLabelCardsMapping() {
        try {
            val fd = getFileDescriptor(backupPath + File.separator + "FileLabelCardMappingBackup")
            val backupContent = BRUtils.getContentFromFile(fd)
            FileManagerLog.verboseWithTag(TAG, "restoreLabelCardsMapping backupContent = $backupContent")
            val type = object : TypeToken<MutableList<LabelCardData>>() {}.type
            val moveFromList: MutableList<LabelCardData> = Gson().fromJson<MutableList<LabelCardData>?>(backupContent, type)
            // An empty backup list returns before the local cards are touched.
            if (moveFromList.isEmpty()) return

            val widgetCodeUtils = LabelCardWidgetCodeUtils.instance
            // Local cards are copied out before clearAll, because clearAll removes the stored
            // list.
            val cardListDb = arrayListOf<LabelCardData>().apply {
                addAll(widgetCodeUtils.getCardList())
            }
            widgetCodeUtils.clearAll()

            // Each backup card's labelId is replaced with the local id; a backup id missing from
            // backupLabelCardIdMaps sets it to null.
            moveFromList.forEach {
                FileManagerLog.debugWithTag(TAG, "moveFromList.forEach $it = ${backupLabelCardIdMaps[it.labelId]}")
                it.labelId = backupLabelCardIdMaps[it.labelId]
                widgetCodeUtils.saveCard(it.widgetCode, it)
            }

            // When the device had more cards than the backup, the surplus is saved again from the
            // sorted local list; for example, 5 local cards and 3 backup cards give sub = 2, so
            // the two cards that sort last are saved.
            if (moveFromList.size < cardListDb.size) {
                val sortedCardList = sortedLocalList(cardListDb, widgetCodeUtils)
                val sub = cardListDb.size - moveFromList.size
                if (sub > 0) {
                    val takeList = sortedCardList.takeLast(sub)
                    takeList.forEach { card ->
                        widgetCodeUtils.saveCard(card.widgetCode, card)
                    }
                }
            }
        } catch (e: Exception) {
            // 错误处理
            FileManagerLog.errorWithTag(TAG, "restoreLabelCardsMapping e:$e")
        }
    }

    /**
     * Keeps the backup entries whose keyword equals no local keyword, in backup order; for
     * example, backup [a, b, c] and local [b] give [a, c], and a null keyword matches only a null
     * keyword.
     */
    private fun mergeSearchHistoryList(backupList: List<SearchHistory>, localList: List<SearchHistory>): List<SearchHistory> {
        FileManagerLog.debugWithTag(TAG, "mergeSearchHistoryList")
        val result = mutableListOf<SearchHistory>()
        outer@for (searchHistory in backupList) {
            inner@for (history in localList) {
                if (searchHistory.keyword.equals(history.keyword)) {
                    continue@outer
                }
            }
            result.add(searchHistory)
        }
        return result
    }

    /**
     * Sorts ascending by the card id read from each widget code, then by host id; equal pairs keep
     * their list order because sortedWith is stable.
     */
    private fun sortedLocalList(cardListDb: ArrayList<LabelCardData>, widgetCodeUtils: LabelCardWidgetCodeUtils): List<LabelCardData> {
        return cardListDb.sortedWith{ s1, s2 ->
            val s1CardId = widgetCodeUtils.getCardId(s1.widgetCode)
            val s1HostId = widgetCodeUtils.getHostId(s1.widgetCode)
            val s2CardId = widgetCodeUtils.getCardId(s2.widgetCode)
            val s2HostId = widgetCodeUtils.getHostId(s2.widgetCode)
            if (s1CardId > s2CardId) {
                return@sortedWith 1
            }
            if (s1CardId < s2CardId) {
                return@sortedWith -1
            }
            if (s1HostId > s2HostId) {
                return@sortedWith 1
            }
            if (s1HostId < s2HostId) {
                return@sortedWith -1
            }
            return@sortedWith 0
        }
    }

    fun restoreSettingValues() {
        try {
            FileManagerLog.debugWithTag(TAG, "restoreSettingValues")
            val fd = getFileDescriptor(backupPath + File.separator + "SettingValuesBackup")
            // A null file content ends this step without any change.
            val backupContent = BRUtils.getContentFromFile(fd) ?: return
            FileManagerLog.debugWithTag(TAG, "restoreSettingValues backupContent = $backupContent")
            val type = object : TypeToken<MutableList<BackupBean>>() {}.type
            Gson().fromJson<MutableList<BackupBean>>(backupContent, type).forEach { bean ->
                bean.key?.let {
                    // ad_switch_status is never written to preferences, and the when below has no
                    // branch for it either.
                    if (it == "ad_switch_status") {
                        FileManagerLog.debugWithTag(TAG, "restoreSettingValues ignore AD_SWITCH_STATUS")
                    } else {
                        // Every other key is written to preferences first, including the keys that
                        // the when below also hands to a helper.
                        PreferenceUtils.putValue(
                            key = it,
                            value = bean.settingValue
                        )
                    }

                    // For these keys the value is also passed to the matching helper object, in
                    // addition to the preference write above.
                    when(it) {
                        "need_show_hidden_files" -> {
                            FileDisplayHelper.setShowHiddenFiles(bean.settingValue)
                        }
                        "need_show_recent_camera_screenshot" -> {
                            FileDisplayHelper.setShowRecentCameraScreenshot(bean.settingValue)
                        }
                        "pref_android_data_access" -> {
                            AndroidDataHelper.setAndroidDataAccessPref(bean.settingValue)
                        }
                        "need_show_encrypt_box" -> {
                            EncryptBoxHelper.setCachedNeedShowEncryptBox(bean.settingValue)
                        }
                        "third_app_search_function_show" -> {
                            processRestoreThirdAppSwitchStatus(bean)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 错误处理
            FileManagerLog.errorWithTag(TAG, "restoreSettingValues e:$e")
        }
    }

    fun processRestoreThirdAppSwitchStatus(backupBean: BackupBean) {
        // A null settingValue does nothing; otherwise search is switched and the notifier is
        // called even when Injector returns no controller.
        backupBean.settingValue?.let {
            Injector.injectFactory<GlobalSearchController>()?.setSearchEnabled(it)
            FileManagerLog.info(TAG, "processRestoreThirdAppSwitchStatus switch $it")
            CloudDriveNotifier.notify(Injector.injectFactory<ThirdAppSearchApi>())
        }
    }

    fun restoreScanModeValues() {
        try {
            FileManagerLog.debugWithTag(TAG, "restoreScanModeValues")
            val fd = getFileDescriptor(backupPath + File.separator + "ScanModeValuesBackup")
            val backupContent = BRUtils.getContentFromFile(fd) ?: return
            FileManagerLog.debugWithTag(TAG, "restoreScanModeValues backupContent = $backupContent")
            val type = object : TypeToken<MutableList<BackupBean>>() {}.type
            Gson().fromJson<MutableList<BackupBean>>(backupContent, type).forEach { bean ->
                bean.key?.let {
                    // Each keyed bean stores its scanMode as an int config value; beans without a
                    // key are skipped.
                    FileManagerConfig.putInt(it, bean.scanMode)
                }
            }
        } catch (e: Exception) {
            // 错误处理
            FileManagerLog.errorWithTag(TAG, "restoreScanModeValues e:$e")
        }
    }

    fun restoreAllSortMode() {
        try {
            FileManagerLog.debugWithTag(TAG, "restoreAllSortMode")
            val fd = getFileDescriptor(backupPath + File.separator + "FileManagerAllSortMode")
            val backupContent = BRUtils.getContentFromFile(fd) ?: return
            FileManagerLog.debugWithTag(TAG, "restoreAllSortMode backupContent = $backupContent")
            val backupLabelList: MutableList<BackupBean> =
                Gson().fromJson<MutableList<BackupBean>>(backupContent, object : TypeToken<MutableList<BackupBean>>() {}.type)
            // An empty list is logged and the step returns without writing anything.
            if (backupLabelList.isEmpty()) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "restoreAllSortMode backupLabelList is null or empty"
                )
                return
            }
            for (backupLabel: BackupBean in backupLabelList) {
                backupLabel.let {
                    // A bean with no key is stored under an empty-string key.
                    val id = it.key ?: ""
                    PreferenceUtils.putValue(
                        preferencesName = SHARED_PREFS_NAME,
                        key = id,
                        value = it.recordSortMode
                    )
                    // The order flag is written only when the backup carries isDesc; otherwise the
                    // local order setting is kept.
                    val orderDesc = it.isDesc
                    if (orderDesc != null) {
                        SortPrefs.setOrderEnabled(id, orderDesc)
                    }
                }

            }
        } catch (e: Exception) {
            // 错误处理
            FileManagerLog.errorWithTag(TAG, "restoreAllSortMode e:$e")
        }
    }

    fun restoreAllSearchHistory() {
        try {
            val fd = getFileDescriptor(backupPath + File.separator + "AllSearchHistoryList")
            val backupContent = BRUtils.getContentFromFile(fd) ?: return
            FileManagerLog.debugWithTag(TAG, "restoreAllSearchHistory backupContent = $backupContent")

            val type = object : TypeToken<MutableList<SearchHistory>>() {}.type
            // A null parse result ends the step.
            val backupSearchHistoryList = Gson().fromJson<MutableList<SearchHistory>>(backupContent, type) ?: return

            val localSearchHistoryList = SearchHistoryDBHelper.queryAll()
            FileManagerLog.debugWithTag(TAG, "backupSearchHistoryList = $backupSearchHistoryList")
            FileManagerLog.debugWithTag(TAG, "localSearchHistoryList =  $localSearchHistoryList")
            // With local history present, only backup keywords not already stored locally are
            // inserted; with none, every backup keyword is inserted.
            if (!localSearchHistoryList.isNullOrEmpty()) {
                val newSearchHistoryList = mergeSearchHistoryList(backupSearchHistoryList, localSearchHistoryList)
                FileManagerLog.debugWithTag(TAG, "newSearchHistoryList = $newSearchHistoryList")
                // Inserted from the last element to the first; for example, [a, c] inserts c and
                // then a.
                for (position in newSearchHistoryList.size-1 downTo 0) {
                    val newSearchHistory = newSearchHistoryList[position]
                    newSearchHistory.keyword?.let { it1 -> SearchHistoryDBHelper.insertKeyword(it1) }
                }
            } else {
                for (position in backupSearchHistoryList.size-1 downTo 0) {
                    val searchHistory = backupSearchHistoryList[position]
                    searchHistory.keyword?.let { it1 -> SearchHistoryDBHelper.insertKeyword(it1) }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "restoreAllSearchHistory e:$e")
        }
    }

    fun restoreAllThirdAppData() {
        // The returns inside this inline block leave restoreAllThirdAppData itself, so a missing
        // file or null parse ends the step without a log.
        runCatching {
            val fd = getFileDescriptor(backupPath + File.separator + "FileThirdAppDataBackup")
            val backupContent = BRUtils.getContentFromFile(fd) ?: return

            val type = object : TypeToken<MutableList<ThirdAppFileData?>?>() {}.type
            val backupThirdAppDataList = Gson().fromJson<MutableList<ThirdAppFileData>>(backupContent, type) ?: return

            val localThirdAppDataList = ThirdAppFileDBHelper.queryAll()
            // These uid:package:name:sourceType strings are built only for the debug logs.
            val backupThirdAppDataList2= backupThirdAppDataList.map { "${it.uid}:${it.packageName}:${it.name}:${it.sourceType}" }
            FileManagerLog.debugWithTag(TAG, "backupThirdAppDataList = $backupThirdAppDataList2")
            val localThirdAppDataList2 = localThirdAppDataList?.map { "${it.uid}:${it.packageName}:${it.name}:${it.sourceType}" }
            FileManagerLog.debugWithTag(TAG, "localThirdAppDataList =  $localThirdAppDataList2")

            // Comparing and writing the entries is delegated to ThirdAppFileDataRestoreHelper,
            // with the local list passed even when it is null.
            ThirdAppFileDataRestoreHelper.compareAndRestoreThirdFileDataList(backupThirdAppDataList, localThirdAppDataList)
        }.onFailure {
            FileManagerLog.errorWithTagAndThrowable(TAG, "restoreAllThirdAppData error", it)
        }
    }

    fun mergeLabel(backupLabel: FileLabel, localLabel: FileLabel) {
        FileManagerLog.verboseWithTag(TAG, "mergeLabel backupLabel = $backupLabel, localLabel = $localLabel")
        var isChange = false
        // Each of the four fields keeps the larger of the backup and local values; for example,
        // backup useCount 7 and local 3 give 7.
        if (backupLabel.useCount > localLabel.useCount) {
            localLabel.useCount = backupLabel.useCount
            isChange = true
        }

        if (backupLabel.viewCount > localLabel.viewCount) {
            localLabel.viewCount = backupLabel.viewCount
            isChange = true
        }

        if (backupLabel.lastUsedTime > localLabel.lastUsedTime) {
            localLabel.lastUsedTime = backupLabel.lastUsedTime
            isChange = true
        }

        if (backupLabel.lastViewTime > localLabel.lastViewTime) {
            localLabel.lastViewTime = backupLabel.lastViewTime
            isChange = true
        }

        // With no field raised, the database is not written, but the name is still mapped to the
        // local id so its mappings can be restored.
        if (!isChange) {
            localLabelNameIdMaps[localLabel.name] = localLabel.id
            return
        }
        // A failed update is logged, and the id is still mapped below, so mappings attach to the
        // label with its old values.
        try {
            FileLabelDbHelper.updateLabel(localLabel)
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag(TAG, "mergeLabel:$e")
        }
        localLabelNameIdMaps[localLabel.name] = localLabel.id
    }

    /**
     * Nothing is written when the backup timestamp is equal or older.
     */
    fun mergeFileMapping(localMappingEntity: FileLabelMapping, backupFileLabelMappingEntity: FileLabelMapping) {
        // Only the timestamp is taken from the backup, and only when it is newer. Other fields of the
        // local row are kept.
        if (backupFileLabelMappingEntity.timestamp > localMappingEntity.timestamp) {
            localMappingEntity.timestamp = backupFileLabelMappingEntity.timestamp
            FileLabelMappingDbHelper.updateFileLabelMappingEntity(localMappingEntity)
        }
    }

    /**
     * The new row starts with id 0 and the local label id; filePath, localType, mimeType,
     * timestamp and mediaDuration come from the backup row.
     */
    fun insertMapping(labelId: Long, fileLabelMappingEntity: FileLabelMapping) {
        FileLabelMappingDbHelper.insertFileLabelMappingEntity(
            FileLabelMapping(
                id = 0L,
                labelId = labelId,
                filePath = fileLabelMappingEntity.filePath,
                localType = fileLabelMappingEntity.localType,
                mimeType = fileLabelMappingEntity.mimeType,
                timestamp = fileLabelMappingEntity.timestamp,
                mediaDuration = fileLabelMappingEntity.mediaDuration
            )
        )
    }

    /**
     * The new row gets id 0 and copies name, useCount, viewCount and lastUsedTime from the backup
     * label; other fields take their defaults.
     */
    fun insertLabel(fileLabelEntity: FileLabel): Long? {
        FileManagerLog.verboseWithTag(TAG, "insertLabel fileLabelEntity = $fileLabelEntity")
        val id = FileLabelDbHelper.insertLabel(
            FileLabel(
                id = 0L,
                name = fileLabelEntity.name,
                useCount = fileLabelEntity.useCount,
                viewCount = fileLabelEntity.viewCount,
                lastUsedTime = fileLabelEntity.lastUsedTime
            )
        )
        // When the insert returns null, the name is not mapped, so restoreMappings skips that
        // label's mappings while restoreLabels records the backup id for its cards.
        id?.let {
            localLabelNameIdMaps[fileLabelEntity.name] = it
        }
        return id
    }
}
