/*
 * Drives a recent-files card widget: it tracks which card codes are shown, chooses a layout per
 * card, loads recent files and posts a data pack to every card. A refresh goes refreshIfNeed, then
 * initWidgetCode, then refreshData, which picks the normal path or one of two permission paths;
 * the normal path asks the observer to load, and the result returns through loadSucc or loadFail.
 * Card codes, the per-card layout cache and the last loaded file list sit in the companion object,
 * so every instance shares them. Each path switches a card's layout only when the cached name
 * differs, then posts the update.
 */
package com.oplus.filemanager.cardwidget.provider

import android.content.Context
import android.content.res.Configuration
import app.filelist.FileItem
import model.RecentFileGroup
import filemanager.card.CardWidgetThumbnailGenerator
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PermissionUtils
import com.oplus.cardwidget.domain.action.CardWidgetAction
import com.oplus.cardwidget.serviceLayer.AppCardWidgetProvider
import com.oplus.cardwidget.util.getCardType
import com.oplus.filemanager.recent.task.RecentLoadCallback
import com.oplus.filemanager.recent.utils.RecentFileObserver
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs
import app.model2.ItemHolder
import pc.RecentFileConverter
import zaltelor.RecentFileDataPack

/**
 * Receives its own load results, because loadRecentFiles passes this object to the observer as the
 * callback.
 */
class RecentFilesCardWidgetProvider : AppCardWidgetProvider(), RecentLoadCallback {
    private var mRecentFileObserver: RecentFileObserver = RecentFileObserver()
    /**
     * Set only in loadSucc, so failed or permission-blocked refreshes do not start the five-second
     * throttle in refreshIfNeed.
     */
    var mLastRefreshTime: Long = 0

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Zeroing the timestamp lets the next refreshIfNeed run at once, and clearing the cache
        // makes every card receive its layout command again.
        mLastRefreshTime = 0
        mCardWidgetLayoutMaps.clear()
    }

    override fun onResume(context: Context, widgetCode: String) {
        LogUtils.debugWithTag(TAG, "onResume widgetCode=$widgetCode")
        // Resume refreshes are still subject to the throttle, so repeated resumes within five
        // seconds of a successful load are dropped.
        refreshIfNeed()
    }

    override fun onDestroy(context: Context, widgetCode: String) {
        super.onDestroy(context, widgetCode)
        // Releases the observer that loadRecentFiles depends on.
        mRecentFileObserver.destroy()
    }

    override fun subscribed(context: Context, widgetCode: String) {
        super.subscribed(context, widgetCode)
        LogUtils.verboseWithTag(TAG, "subscribed widgetCode=$widgetCode")
        // Duplicates are not filtered, so a code subscribed twice is updated twice per refresh.
        widgetCodeList.add(widgetCode)
    }

    override fun unSubscribed(context: Context, widgetCode: String) {
        super.unSubscribed(context, widgetCode)
        LogUtils.verboseWithTag(TAG, "unSubscribed widgetCode=$widgetCode")
        if (widgetCodeList.iterator().hasNext()) {
            widgetCodeList.remove(widgetCode)
        }
        // Dropping the cached layout means a card that subscribes again gets a fresh
        // switchLayoutCommand.
        mCardWidgetLayoutMaps.remove(widgetCode)
    }

    fun refreshIfNeed() {
        // abs makes the gap positive even if the clock moved backward; for example, a load at
        // 10000 and a call at 13000 gives 3000, below 5000, so the call is ignored.
        if (abs(System.currentTimeMillis() - mLastRefreshTime) < MIN_REFRESH_TIME_INTERVAL) {
            LogUtils.debugWithTag(
                TAG,
                "refreshIfNeed refresh too fast, ignore this refresh request"
            )
            return
        }
        LogUtils.debugWithTag(TAG, "refreshIfNeed do refresh")
        // Must run first so that the card list used by every refresh path is filled from the shown
        // cards.
        initWidgetCode()
        refreshData(
            PrivacyPolicyController.isPrivacyAgreed(), PermissionUtils.hasAllFilesPermission()
        )
    }

    fun refreshData(privacyGranted: Boolean, storageGranted: Boolean) {
        val itemHolder = createData()
        // Branch order matters: with both flags false the privacy branch wins, so the storage
        // branch is reached only when privacy is agreed and storage is not.
        when {
            privacyGranted && storageGranted -> {
                refreshDataNormally(itemHolder)
            }

            !privacyGranted -> {
                refreshDataPrivacyNotGranted(itemHolder)
            }

            !storageGranted -> {
                refreshDataStoragePermissionNotGranted(itemHolder)
            }
        }
    }

    fun refreshDataNormally(itemHolder: ItemHolder) {
        LogUtils.debugWithTag(TAG, "refreshDataNormally")
        // The load runs inside the block given to runOnCardThread, which receives this provider as
        // it; any Throwable from starting the load falls back to the failure layout.
        runOnCardThread(this) {
            try {
                it.loadRecentFiles()
            } catch (ex: Throwable) {
                it.refreshDataNormallyFail(itemHolder)
            }
        }
    }

    fun refreshDataPrivacyNotGranted(itemHolder: ItemHolder) {
        // The privacy path marks the holder with count 1; the storage path uses 0, and both show
        // the same no-permission layout.
        itemHolder.count = 1
        widgetCodeList.forEach {
            // The cache check skips the layout switch when this card already shows the
            // no-permission layout; only the data update is posted again.
            if (!mCardWidgetLayoutMaps[it].equals(NO_PERMISSION_LAYOUT)) {// 缓存布局，不重复切换
                CardWidgetAction.switchLayoutCommand(it!!, NO_PERMISSION_LAYOUT)
                mCardWidgetLayoutMaps[it] = NO_PERMISSION_LAYOUT
            }
            val itemHolderItemPack =
                RecentFileDataPack(itemHolder, it!!, context ?: return)
            CardWidgetAction.postUpdateCommand(context ?: return, itemHolderItemPack, it)
        }
    }

    fun refreshDataStoragePermissionNotGranted(itemHolder: ItemHolder) {
        itemHolder.count = 0
        widgetCodeList.forEach {
            if (!mCardWidgetLayoutMaps[it].equals(NO_PERMISSION_LAYOUT)) {// 缓存布局，不重复切换
                CardWidgetAction.switchLayoutCommand(it!!, NO_PERMISSION_LAYOUT)
                mCardWidgetLayoutMaps[it] = NO_PERMISSION_LAYOUT
            }
            val itemHolderItemPack =
                RecentFileDataPack(itemHolder, it!!, context ?: return)
            CardWidgetAction.postUpdateCommand(context ?: return, itemHolderItemPack, it)
        }
    }

    /**
     * Flattens all groups into one list in group order, skipping null entries, and fills in
     * missing sizes from the file system.
     */
    fun getRecentFilesFromSourceData(sourceData: List<RecentFileGroup>?): List<FileItem> {
        val result: MutableList<FileItem> = ArrayList()
        // Null or empty input gives an empty list, which loadSucc turns into the empty layout.
        if (sourceData.isNullOrEmpty()) {
            return result
        }
        for (sourceGroup in sourceData) {
            val fileList: List<FileItem?> = sourceGroup.items
            for (fileItem in fileList) {
                if (fileItem == null) continue
                // Only entries with size zero are refreshed; on any exception the entry is still
                // added with its old values.
                if (fileItem.size == 0L) {
                    try {
                        val fileReal = File(fileItem.path)
                        fileItem.size = fileReal.length()
                        // lastModified is in milliseconds, so dividing by 1000 stores seconds;
                        // 1700000000123 becomes 1700000000.
                        fileItem.dateModified = fileReal.lastModified() / 1000
                    } catch (ex: Exception) {
                        LogUtils.errorWithTag(TAG, ex.message)
                    }
                }
                result.add(fileItem)
            }
        }
        return result
    }

    override fun loadSucc(type: Int, list: List<RecentFileGroup>?) {
        LogUtils.verboseWithTag(TAG, "RecentLoadCallback --> loadSucc")
        // Recording the time here starts the five-second throttle only after a successful load.
        mLastRefreshTime = System.currentTimeMillis()
        mRecentFiles = getRecentFilesFromSourceData(list)
        LogUtils.verboseWithTag(
            TAG,
            "RecentLoadCallback --> loadSucc mRecentFiles.size = " + mRecentFiles.size
        )
        // Computed across all cards, so one large card raises the item limit for every card.
        val max = getMaxCountOfCardItems()
        val recentItemHolder = createData()
        if (mRecentFiles.isNotEmpty()) {
            // Acts as the smaller of size and max; with 12 files and max 4 only the first four are
            // kept and stored back in mRecentFiles.
            val limitSize = mRecentFiles.size.takeIf { it <= max } ?: max
            mRecentFiles = mRecentFiles.subList(0, limitSize)
            for (item in mRecentFiles) {
                recentItemHolder.items.add(RecentFileConverter.toHolderItem(item))
                // A thumbnail is requested only for the items kept after the limit is applied.
                CardWidgetThumbnailGenerator.generate(
                    item.category, item.path, item.dateModified, item.size
                )
            }
        }
        // An empty result still goes through the success path, which selects the empty layout.
        refreshDataNormallySuccess(recentItemHolder)
    }

    override fun loadInvalid() {
    }

    override fun loadFail(type: Int, data: Any?) {
        // A fresh holder is used, so no partial items reach the cards on failure.
        refreshDataNormallyFail(createData())
    }

    internal fun loadRecentFiles() {
        LogUtils.verboseWithTag(TAG, "loadRecentFiles start")
        // The observer reports back through loadSucc or loadFail on this object.
        mRecentFileObserver.loadRecentData(1, null, this)
    }

    /**
     * One holder is shared by all cards; its count is rewritten on each pass, but the value is the
     * same for every card in one call.
     */
    private fun refreshDataNormallySuccess(itemHolder: ItemHolder) {
        widgetCodeList.forEach {
            if (itemHolder.items.isEmpty()) {
                // With no items each card gets the empty layout for its card type; otherwise count
                // 2 and the normal layout.
                itemHolder.count = 3
                val emptyLayout = getEmptyLayout(getCardType(it!!))
                if (!mCardWidgetLayoutMaps[it].equals(emptyLayout)) {
                    CardWidgetAction.switchLayoutCommand(it, emptyLayout)
                    mCardWidgetLayoutMaps[it] = emptyLayout
                }
            } else {
                itemHolder.count = 2
                val cardLayoutName = getCardLayoutName(it!!)
                if (!mCardWidgetLayoutMaps[it].equals(cardLayoutName)) {
                    CardWidgetAction.switchLayoutCommand(it, cardLayoutName)
                    mCardWidgetLayoutMaps[it] = cardLayoutName
                }
            }
            val itemHolderItemPack =
                RecentFileDataPack(itemHolder, it, context ?: return)
            CardWidgetAction.postUpdateCommand(context ?: return, itemHolderItemPack, it)
        }
    }

    private fun refreshDataNormallyFail(itemHolder: ItemHolder) {
        // Failure uses the normal content layout rather than the empty one, marked only by count
        // 4.
        itemHolder.count = 4
        LogUtils.info(TAG, "refreshDataNormallyFail postUpdateCommand onFailure")
        widgetCodeList.forEach {
            val cardLayoutName = getCardLayoutName(it!!)
            if (!mCardWidgetLayoutMaps[it].equals(cardLayoutName)) {
                CardWidgetAction.switchLayoutCommand(it, cardLayoutName)
                mCardWidgetLayoutMaps[it] = cardLayoutName
            }
            val itemHolderItemPack =
                RecentFileDataPack(itemHolder, it, context ?: return)
            CardWidgetAction.postUpdateCommand(context ?: return, itemHolderItemPack, it)
        }
    }

    fun createData(): ItemHolder {
        return ItemHolder()
    }

    override fun getCardLayoutName(widgetCode: String): String {
        // Resolves the code to a card type, then to a layout through the same table that
        // getEmptyLayout uses.
        return getCardLayoutNameByCardType(getCardType(widgetCode))
    }

    /**
     * Unknown or unlisted card types fall back to the 2-to-2 layout.
     */
    fun getCardLayoutNameByCardType(cardType: Int): String {
        return when (cardType) {
            222220025, 222220028 -> LAYOUT_NAME_2_TO_4
            222220026, 222220029 -> LAYOUT_NAME_4_TO_4
            else -> LAYOUT_NAME_2_TO_2
        }
    }

    /**
     * Mirrors getCardLayoutNameByCardType case for case, so a card's empty and normal layouts
     * always share a size.
     */
    fun getEmptyLayout(cardType: Int): String {
        return when (cardType) {
            222220025, 222220028 -> EMPTY_2_TO_4
            222220026, 222220029 -> EMPTY_4_TO_4
            else -> EMPTY_2_TO_2
        }
    }

    /**
     * The largest listed type wins: if any card maps to the 4-to-4 group the limit is 9, else any
     * 2-to-4 card gives 4, else 2; no cards gives 2.
     */
    fun getMaxCountOfCardItems(): Int {
        var sclLarge = false
        var scl4_2 = false
        widgetCodeList.forEach {
            when (getCardType(it!!)) {
                222220026, 222220029 -> sclLarge = true

                222220025, 222220028 -> scl4_2 = true
            }
        }
        return when {
            sclLarge -> {
                9
            }

            scl4_2 -> {
                4
            }

            else -> {
                2
            }
        }
    }

    fun initWidgetCode() {
        LogUtils.info(TAG, "initWidgetCode")
        val showSize = getShowedCardList().size
        LogUtils.info(TAG, "showSize = $showSize")
        // The list is rebuilt from the shown cards only when it is empty, so codes already present
        // are never merged with new ones.
        if (widgetCodeList.size == 0 && showSize != 0) {
            LogUtils.info(TAG, "clear data")
            widgetCodeList =
                CopyOnWriteArrayList(getShowedCardList().toTypedArray())
        }
        if (widgetCodeList.size == 0) {
            LogUtils.info(TAG, "no card")
            return
        }
        for (s in widgetCodeList) {
            LogUtils.info(TAG, "widgetCode: $s \t")
        }
    }

    companion object {
        const val TAG: String = "RecentFilesCardWidgetProvider"
        const val LAYOUT_NAME_2_TO_2: String = "recent_files_card_widget_layout_2_to_2.json"
        const val LAYOUT_NAME_2_TO_4: String = "recent_files_card_widget_layout_2_to_4.json"
        const val LAYOUT_NAME_4_TO_4: String = "recent_files_card_widget_layout_4_to_4.json"
        const val EMPTY_2_TO_2: String = "empty_data_2_to_2.json"
        const val EMPTY_2_TO_4: String = "empty_data_2_to_4.json"
        const val EMPTY_4_TO_4: String = "empty_data_4_to_4.json"
        const val NO_PERMISSION_LAYOUT: String = "no_permission_layout.json"
        const val MIN_REFRESH_TIME_INTERVAL: Long = 5000
        /**
         * Keyed by card code; it holds the last layout name sent to that card and is used to skip
         * repeated switch commands.
         */
        val mCardWidgetLayoutMaps: MutableMap<String, String> = LinkedHashMap()
        /**
         * A copy-on-write list lets the forEach loops keep running while subscribed or
         * unSubscribed change the list.
         */
        var widgetCodeList: CopyOnWriteArrayList<String?> =
            CopyOnWriteArrayList(ArrayList<String?>())
        /**
         * Holds the trimmed list from the most recent successful load.
         */
        var mRecentFiles: List<FileItem> = ArrayList()

        var mOpenFile: FileItem? = null

        /**
         * A single lazily built provider, shared across threads through synchronized
         * initialisation.
         */
        val instance: RecentFilesCardWidgetProvider by lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            RecentFilesCardWidgetProvider()
        }
    }
}
