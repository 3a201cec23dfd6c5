/*
 * Refreshes a label card widget. refreshOnResume checks privacy consent, then storage permission,
 * then the cached entry for the widget code. For a cached label, it loads the label and its files
 * on an IO coroutine and posts one of several layouts through CardWidgetAction. The shared
 * LabelCardWidgetCodeUtils cache is keyed by widget code: ensureCacheEntry adds an entry,
 * removeCache drops it, and refreshOnResume reads it to choose which card to show.
 */
package app.labelcard

import dispatcher.AppDispatchers
import android.content.Context
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.labelcard.data.LabelCardData
import carddata.LabelCardData2
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.PersonalizedServiceController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.PermissionUtils
import com.oplus.cardwidget.domain.action.CardWidgetAction
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import datapack.EmptyFilesDataPack
import datapack.LabelCardDataPack
import datapack.NoLabelDataPack
import datapack.NoPermissionDataPack
import datapack.NoPrivacyDataPack
import datapack.SelectLabelDataPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import entity.FileLabel
import app.fileinfo.DestPathHolder
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory

class LabelCardController {
    /**
     * Shared cache instance, so every controller reads and writes the same widget code entries.
     */
    val cache: LabelCardWidgetCodeUtils = LabelCardWidgetCodeUtils.instance

    /* 个性化服务管理类 */
    val personalizedService: PersonalizedServiceController by lazy {
        PersonalizedServiceController()
    }

    /**
     * 根据标签id获取卡片数据
     * @param labelId Long 标签Id
     */
    private fun getCardDataOf(labelId: Long?): LabelCardData2? {
        // A null id and an id with no stored label both give null, and refreshOnResume shows the
        // no label card for null.
        return if (labelId != null) {
            val label = FileLabelDbHelper.getLabelById(labelId) ?: return null
            //将该标签下的文件查询出来
            label.toCardData()
        } else {
            null
        }
    }

    /**
     * 无权限的卡片布局
     */
    fun getNoPermissionLayoutName(widgetCode: String): String {
        // Returns the same name for every widget code, matching the layout that
        // showNoPermissionCard posts.
        return "no_permission_layout.json"
    }

    /**
     * 获取标签下的文件列表
     */
    fun FileLabel.toCardData(): LabelCardData2 {
        // Builds card data from the mapping rows for this label; when the rows are null, the
        // result has a count of 0 and a null file list.
        val data = FileLabelMappingDbHelper.getFileListByLabelId(this.id)
        return if (data != null) {
            val list = ArrayList<FileItem2>()
            for (db in data) {
                // The file attributes come from DestPathHolder for the stored path, and the added
                // time comes from the mapping row itself.
                val destPath = DestPathHolder(db.filePath)
                list.add(FileItem2().apply {
                    dbId = destPath.dbId
                    filePath = destPath.filePath
                    fileName = destPath.fileName
                    fileType = destPath.fileType
                    fileSize = destPath.fileSize
                    dateModified = destPath.dateModified
                    fileAddedTime = db.timestamp
                })
            }
            // The label sort record gives the current mode, and the "browser_last" record gives
            // the default mode that sortWithLabels also receives; the list is sorted before it is
            // filtered.
            val currentName = SortPrefs.getRecordSortMode(
                MyApplication.context,
                SortRecordModeFactory.getLabelKey()
            )
            val enableOrder = SortPrefs.isOrderEnabled(
                SortRecordModeFactory.getLabelKey()
            )
            val defaultName = SortPrefs.getRecordSortMode(
                MyApplication.context,
                "browser_last"
            )
            SortHelper.sortWithLabels(
                list,
                currentName,
                defaultName,
                false,
                enableOrder
            )
            // The count is the number of mapping rows, but the list drops items whose dateModified
            // is 0. For example, 5 rows with one such item give a count of 5 and 4 files.
            // refreshOnResume later recomputes the count from the list.
            LabelCardData2(
                this.id,
                this.name,
                data.size,
                list.filter { it.dateModified != 0L }
            )
        } else {
            LabelCardData2(
                this.id,
                this.name,
                0,
                null
            )
        }
    }

    //显示标签下无文件的卡片
    fun showTipsCard(context: Context, cardData: LabelCardData2, widgetCode: String) {
        CardWidgetAction.postUpdateCommand(
            EmptyFilesDataPack(context, cardData),
            widgetCode,
            "label_card_tips_with_action.json"
        )
        LogUtils.debugWithTag(TAG, "refreshCardEmptyFiles end")
    }

    //显示有文件的卡片
    fun showLabelCard(context: Context, cardData: LabelCardData2, widgetCode: String) {
        // Tablets get a tablet layout file, and other devices get the standard 2-to-4 layout, both
        // with the same data pack.
        val isTable = ModelUtils.isTablet()
        CardWidgetAction.postUpdateCommand(
            LabelCardDataPack(context, cardData),
            widgetCode,
            if (isTable) "tablet_label_card_widget_layout_2_to_4.json" else "label_card_widget_layout_2_to_4.json"
        )
        LogUtils.debugWithTag(TAG, "refreshCardLabels end")
    }

    //显示无标签的卡片
    fun showNoLabelCard(widgetCode: String, context: Context, hasAnyLabel: Boolean) {
        // If any label exists, the pack that carries the widget code is used; otherwise the no
        // label pack is used. Both are posted with the same layout.
        val info = if (hasAnyLabel) SelectLabelDataPack(context, widgetCode) else NoLabelDataPack(context)
        CardWidgetAction.postUpdateCommand(
            info,
            widgetCode,
            "label_with_tips_layout.json"
        )
        LogUtils.debugWithTag(TAG, "refreshCardNoLabels end")
    }

    //显示无权限的卡片
    fun showNoPermissionCard(context: Context, widgetCode: String) {
        CardWidgetAction.postUpdateCommand(
            NoPermissionDataPack(context),
            widgetCode,
            "no_permission_layout.json"
        )
        LogUtils.debugWithTag(TAG, "refreshCardNoPermission end")
    }

    //显示未签署个人信息保护声明卡片
    fun showNoPrivacyCard(context: Context, widgetCode: String) {
        CardWidgetAction.postUpdateCommand(
            NoPrivacyDataPack(context),
            widgetCode,
            "no_agree_privacy_layout.json"
        )
    }

    //页面刷新回调方法
    fun refreshOnResume(context: Context, widgetCode: String) {
         // The checks run in a fixed order (privacy, then permission, then cache), and each
         // failure posts its own card and returns before the later checks.
         val isAgreePrivacy = PrivacyPolicyController.checkAgreedIn(context)
         //是否需要同意个人信息服务
         val isNeedAgreePersonalService = if (FeatureCompat.isLargeScreenOs()) {
             personalizedService.needsAdPersonalServiceAgreement(context)
         } else {
             false
         }
         LogUtils.debugWithTag(
             TAG,
             "refreshOnResume -> hasAgreePrivacy = $isAgreePrivacy, isNeedAgreeAdPersonalService = $isNeedAgreePersonalService"
         )
         if (!isAgreePrivacy || isNeedAgreePersonalService) {
             showNoPrivacyCard(context, widgetCode)
             return
         }
         val storagePermission = PermissionUtils.hasStoragePermission(context)

         LogUtils.debugWithTag(TAG, "refreshOnResume -> permissionGranted = $storagePermission")
         if (!storagePermission) {
             //未获取到权限，显示无权限界面
             showNoPermissionCard(context, widgetCode)
             return
         }
         //根据服务卡片id获取卡片缓存
         val cardCache = cache.getCacheWithContext(context, widgetCode)

         LogUtils.debugWithTag(TAG, "refreshOnResume getCacheByWidgetCode:${cardCache}")
         // Computed before the cache branch because both no label paths, here and inside the
         // coroutine, need it.
         val hasAnyLabel = FileLabelDbHelper.getAllLabels().isNotEmpty()
         // A missing entry and an entry with state 0 are both shown as the no label card, without
         // starting any database work for files.
         if (cardCache == null || cardCache.state == 0) {
             //缓存中没有标签时，显示无标签界面
             LogUtils.debugWithTag(TAG, "refreshOnResume hasLabel:$hasAnyLabel")
             showNoLabelCard(widgetCode, context, hasAnyLabel)
             return
         }
         // The label and file queries and the exists() checks run on Dispatchers.IO in the app
         // scope, and the card update is posted from that coroutine.
         AppDispatchers.appScope().launch(Dispatchers.IO) {
             /**
              * 根据标签id,获取卡片所需的标签、文件列表等信息
              */
             val cardData = getCardDataOf(cardCache.labelId)

             LogUtils.debugWithTag(TAG, "refreshOnResume findLabelById:$cardData")
             //排除文件不存在的数据
             cardData?.let {
                 // Files that no longer exist are removed and the count is reset to the list size.
                 // For example, 4 listed files with 1 deleted give a count of 3, and a null list
                 // gives 0.
                 it.files = it.files?.filter { file -> file.exists() }
                 it.fileCount = it.files?.size ?: 0
             }
             LogUtils.debugWithTag(TAG, "refreshOnResume findLabelById after:$cardData")
             if (cardData != null) {
                 // Zero remaining files shows the tips card instead of the file list card.
                 if (cardData.fileCount == 0) {
                     //标签下没有文件时，显示提示界面
                     showTipsCard(context, cardData, widgetCode)
                 } else {
                     //如果表中有数据，则显示有标签界面
                     showLabelCard(context, cardData, widgetCode)
                 }
             } else {
                 // 打印日志
                 LogUtils.debugWithTag(TAG, "refreshOnResume cardData == null")
                 //如果没有查到标签，显示无标签界面
                 showNoLabelCard(widgetCode, context, hasAnyLabel)
             }
        }
    }

    fun removeCache(widgetCode: String) {
        // Drops this widget code's entry, so the next refresh finds no cache and shows the no
        // label card.
        cache.deleteCard(widgetCode)
    }

    //为当前卡片缓存插入空卡片数据
    fun ensureCacheEntry(widgetCode: String) {
        // Inserts only when no entry with this widget code exists, so an entry that is already
        // there, with its label id, is left untouched.
        if (
            cache.getCardList().firstOrNull { it.widgetCode == widgetCode } == null
        ) {
            cache.saveCard(widgetCode, LabelCardData(widgetCode, null, 0))
        }
    }

    companion object {
        private const val TAG = "LabelCardController"
    }
}
