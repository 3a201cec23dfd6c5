/*
 * Builds and shows the "more" popup menu for a file selection, and routes taps on it to callbacks.
 * showMenu creates the popup once through initPopup. runInBackground then filters the configured
 * menu titles on a ThreadManager task, using the selection, the SupportConfig flags and, for
 * open-with, a package manager query. Back on the UI thread the filtered items go both into the
 * popup and into menuItems, whose order lets the click listener map a tapped position to its
 * title. onDestroy dismisses the popup, drops it and cancels the pending task by its id.
 */
package com.velvatra.common.controller

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import app.compat.FeatureCompat
import app.filelist2.FileActionCallback
import app.filelist.FileItem2
import app.filemanager.ops.FileOperations
import com.coui.appcompat.poplist.COUIPopupListWindow as MenuPopup
import com.coui.appcompat.poplist.PopupListItem as MenuItem2
import storage2.StorageLocations
import app.threads.NamedRunnable
import app.threads.PrioritizedFutureTask
import java.io.File

class MoreItemController(lifecycle: Lifecycle) : BaseLifeController {

    /**
     * Caller-supplied switches for the compress, cloud disk, encryption and create-shortcut
     * entries. Each flag is one precondition for its entry, and the other checks in
     * filterDisplayItems must also pass for that entry to appear.
     */
    data class SupportConfig(
        val isSupportCompress: Boolean,
        val isSupportCloudDisk: Boolean,
        val isSupportEncryption: Boolean,
        val isSupportShortCut: Boolean
    )

    /**
     * Titles of the items currently set on the popup, in popup order. The click listener indexes
     * it by position, so it is only replaced together with setItemList in runInBackground.
     */
    private var menuItems = mutableListOf<String>()
    /**
     * Created lazily by initPopup and set to null in onDestroy; setItemClickListener needs it to
     * be non-null.
     */
    private var popupMenu: MenuPopup? = null





    /*-----------------------------------方法------------------------------------*/
    fun filterDisplayItems(selectList: List<FileItem2>, supportConfig: SupportConfig): List<MenuItem2> {
        // Walks the configured title array in its own order and keeps each title whose condition
        // holds, so the menu order comes from the resource array. Each title is compared against
        // resource strings, and a title matching none of the named cases falls to the else branch.
        // canOpenWith may query the package manager, and runInBackground calls this method off the
        // UI thread.
        val menuItemList = mutableListOf<MenuItem2>()
        val contextItems =
            MyApplication.getAppContext().resources.getStringArray(R.array.mark_action_more_cmcc)
        val contextItemList = mutableListOf<String>()
        for (item in contextItems) {
            when (item) {
                MyApplication.getAppContext().resources.getString(R.string.cloud_belrafen_item_menu) -> {
                    // The cloud entry needs both the cloud_function_show preference (true when
                    // unset) and the config flag.
                    if (isCloudAvailable(selectList) && supportConfig.isSupportCloudDisk) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems SupportCloud")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.menu_file_list_compress) -> {
                    if (canCompress(selectList, supportConfig.isSupportCompress)) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems SupportCompress")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.menu_file_list_decompress) -> {
                    if (canDecompress(selectList)) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems SupportDecompress")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.menu_file_list_rename) -> {
                    // Rename needs exactly one selected item and, unless
                    // AndroidDataHelper.supportAccessFlag is set, no selected path for which
                    // containsAndroidDataPath reports true.
                    if (isSingleSelection(selectList) && (AndroidDataHelper.supportAccessFlag || (!AndroidDataHelper.containsAndroidDataPath(selectList)))) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems SupportRename")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.encryption_item_menu) -> {
                    // Encryption also requires isEncryptionAvailable. Unlike rename, it rejects
                    // such paths even when supportAccessFlag is set.
                    if (supportConfig.isSupportEncryption && isEncryptionAvailable(selectList) && !AndroidDataHelper.containsAndroidDataPath(selectList)) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems SupportEncryption")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.open_with) -> {
                    if (canOpenWith(selectList)) {
                        FileManagerLog.debugWithTag(TAG, "checkDisplayItems OpenByOther")
                        contextItemList.add(item)
                    }
                }

                MyApplication.getAppContext().resources.getString(R.string.menu_file_create_shortcut) -> {
                    // Shortcut needs the config flag and a single item whose fileType is not
                    // excluded by isSingleNonSpecialFile.
                    if (supportConfig.isSupportShortCut && isSingleNonSpecialFile(
                            selectList
                        )
                    ) {
                        FileManagerLog.debugWithTag(TAG, "show create shortcut")
                        contextItemList.add(item)
                    }
                }

                else -> {
                    // Titles without their own check depend on menuLimit. Below 6 every one is
                    // kept, at exactly 6 only the detail title is kept, and at 7 or more none are.
                    // With the default 0, all of them pass.
                    if (menuLimit < 6) {
                        contextItemList.add(item)
                    } else if (menuLimit < 7 && item == MyApplication.getAppContext().resources.getString(
                            R.string.detail_message
                        )
                    ) {
                        contextItemList.add(item)
                    }
                }
            }
        }

        // The titles are taken from these items on the UI thread when the list is applied to
        // the popup, so titles and popup positions stay aligned.
        // One builder is reused for every item, with reset() called before each build.
        val builder = MenuItem2.Builder()
        for (item2 in contextItemList) {
            menuItemList.add(builder.reset().setTitle(item2).setEnable(true).build())
        }
        return menuItemList
    }

    /**
     * Returns true when opening with another app is not offered, meaning at most one activity
     * resolves the open intent after filterResolveInfos. Returns false when the item has no path,
     * when no FileOperations is injected or it builds no intent, or when two or more activities
     * remain. Reads selectList[0], so the list must not be empty; canOpenWith calls it only for a
     * single item.
     */
    fun checkIfNotSupportOpenOtherByApi(selectList: List<FileItem2>, category: Int): Boolean {
        val fileItem = selectList[0]
        val filePath = fileItem.path ?: return false
        // 使用传入的 fileUri，如果为 null 则构建
        val fileUri = fileItem.uri ?: run {
            // Without a stored uri, a content uri is built through FileProvider with
            // StorageLocations.packageName as the authority. FileProvider throws
            // IllegalArgumentException for a file outside its configured paths.
            val file = File(filePath)
            FileProvider.getUriForFile(
                MyApplication.getAppContext(),
                StorageLocations.packageName,
                file
            )
        }

        val intent: Intent? = fileUri.let { uri ->
            // 不在此处跳转Activity
            val resultIntent = Injector.injectFactory<FileOperations>()?.let { fileOperations ->
                fileOperations.createOpenIntent(
                    MyApplication.getAppContext(),
                    fileItem.fileType,
                    uri,
                    filePath
                )
            }
            resultIntent
        }

        if (intent != null) {
            val resolveInfos = filterResolveInfos(
                category, MyApplication.getAppContext().packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY
                )
            )
            // Example: two apps resolve, so the size is 2 and the method falls through to return
            // false, and canOpenWith shows the entry. One app, or a null list, returns true and
            // hides it.
            if (resolveInfos == null || resolveInfos.size <= 1) {
                return true
            }
            FileManagerLog.debugWithTag(
                TAG,
                "checkIfSupportOpenByOther list size " + resolveInfos.size
            )
        }
        return false
    }

    /**
     * Mirrors isFinderSupportCompress except for a single selected item of fileType 128, which
     * never offers compress. Example: flag true with two items gives true; flag true with one
     * fileType 128 item gives false; flag false gives false in every case.
     */
    fun canCompress(
        list: List<FileItem2>?,
        isFinderSupportCompress: Boolean

    ): Boolean {
        return if (isFinderSupportCompress && list != null && list.size == 1 && list[0].fileType == 128) {
            false
        } else {
            isFinderSupportCompress
        }
    }

    /**
     * Offered only for exactly one selected item of fileType 128, the one case canCompress
     * excludes, so the compress and decompress entries never appear together.
     */
    fun canDecompress(
        list: List<FileItem2>?,
    ): Boolean {
        return (list != null && list.size == 1 && list[0].fileType == 128)
    }

    /**
     * Single items of fileType 2, 64 or 128 are refused without a query. Any other single item
     * asks checkIfNotSupportOpenOtherByApi and inverts its answer. Zero or several items give
     * false.
     */
    fun canOpenWith(list: List<FileItem2>): Boolean {
        return if (list.size == 1) {
            val category = list[0].fileType
            val isNoSupport =
                (category == 2 || category == 64 || category == 128)
            if (isNoSupport) {
                return false
            }
            !checkIfNotSupportOpenOtherByApi(list, category)
        } else {
            false
        }
    }

    /**
     * A null list counts the same as an empty one.
     */
    fun isSingleSelection(list: List<FileItem2>?): Boolean {
        return if (list == null) {
            false
        } else list.size == 1
    }

    /**
     * Only category 4 is filtered: it drops entries from one fixed package name and returns a new
     * list. Other categories get the input back unchanged, and a null input stays null in both
     * branches.
     */
    fun filterResolveInfos(
        category: Int, resolveInfos: List<ResolveInfo>?
    ): List<ResolveInfo>? {
        if (category != 4) {
            return resolveInfos
        }
        var filterResolveInfos: MutableList<ResolveInfo>? =
            null
        if (resolveInfos != null) {
            // leave out the built-in document reader
            filterResolveInfos = ArrayList()
            for (resolveInfo in resolveInfos) {
                if (resolveInfo.activityInfo.packageName != "andes.oplus.documentsreader") {
                    filterResolveInfos.add(resolveInfo)
                }
            }
        }
        return filterResolveInfos
    }

    fun setItemClickListener(
        fileOperator: FileActionCallback?,
        activity: ComponentActivity,
        moreItemClickListener: MoreItemClickListener?
    ) {
        // Needs initPopup to have created the popup first, or the !! throws. The listener captures
        // fileOperator, activity and moreItemClickListener once, at creation.
        popupMenu!!.setOnItemClickListener { parent, view, position, id ->
            if (CommonUtils.isRepeatClick(101)) {
                return@setOnItemClickListener
            }
            // Out-of-range positions skip the dispatch but still reach the dismiss below. Each
            // known title calls one FileActionCallback method and one MoreItemClickListener
            // method, and each call is skipped when its callback is null. Some titles also record
            // a statistics event.
            if (position >= 0 && position < menuItems.size) {
                when (menuItems[position]) {
                    MyApplication.getAppContext().getString(R.string.menu_file_list_copy) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click copy")
                        fileOperator?.canRename(activity)
                        moreItemClickListener?.onActivityConfigured(activity)
                    }

                    MyApplication.getAppContext().getString(R.string.menu_file_list_compress) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click compress")
                        fileOperator?.canPaste(activity)
                        moreItemClickListener?.onActivityStopped(activity)
                        StatisticsUtils.statisticsEvent(activity, "compress_action")
                    }

                    MyApplication.getAppContext().getString(R.string.menu_file_list_decompress) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click decompress")
                        fileOperator?.canFinishActivity(activity)
                        moreItemClickListener?.onActivitySaved(activity)
                        StatisticsUtils.statisticsEvent(activity, "uncompress_action")
                    }

                    MyApplication.getAppContext().getString(R.string.menu_file_list_rename) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click rename")
                        fileOperator?.canCopy(activity)
                        moreItemClickListener?.onActivityCreated(activity)
                        StatisticsUtils.statisticsEvent(activity, "rename_action")
                    }

                    MyApplication.getAppContext().getString(R.string.encryption_item_menu) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click encryption")
                        fileOperator?.canCut(activity)
                        moreItemClickListener?.createPresenter(activity)
                    }

                    MyApplication.getAppContext().getString(R.string.detail_message) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click detail")
                        fileOperator?.canDelete(activity)
                        moreItemClickListener?.onDetailAction(activity)
                        StatisticsUtils.statisticsEvent(activity, "detail_action")

                    }

                    MyApplication.getAppContext().getString(R.string.open_with) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click open with")
                        fileOperator?.canShare(activity)
                        moreItemClickListener?.onActivityResumed(activity)
                        StatisticsUtils.statisticsEvent(activity, "open_with_action")
                    }

                    MyApplication.getAppContext().getString(R.string.cloud_belrafen_item_menu) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click cloud drive")
                        fileOperator?.onBackKeyPressed(activity)
                        moreItemClickListener?.onActivityStarted(activity)
                    }

                    MyApplication.getAppContext().getString(R.string.menu_file_create_shortcut) -> {
                        FileManagerLog.debugWithTag(TAG, "MoreItemController click create shortcut")
                        fileOperator?.onActivityStop(activity)
                        moreItemClickListener?.onActivityDestroyed(activity)
                    }
                }
            }

            // Dismisses after every click that passed the repeat check, whether or not a title
            // matched.
            popupMenu?.dismiss()
        }
    }

    companion object {
        private const val TAG = "MoreItemController"
        /**
         * Shared by MoreItemTask.taskId and the cancelTask call in onDestroy, so the cancel
         * targets the menu task.
         */
        private const val TASK_ID = "com.velvatra.common.controller.MoreItemController"
        /**
         * Process-wide and shared by all controllers. It is read only by the else branch of
         * filterDisplayItems and stays 0 until something sets it.
         */
        var menuLimit = 0

        // categories for which no shortcut is offered
        fun isSingleNonSpecialFile(list: List<FileItem2>?): Boolean {
            // A null list, or any count other than one, gives false. A single item passes unless
            // its fileType is 64 or one of the nine listed values.
            return if (list == null) {
                false
            } else if (list.size == 1) {
                val category = list[0].fileType
                !(category == 64 || category == 1895825411
                        || category == 1895825412 || category == 1895825413
                        || category == 1895825414 || category == 1895825415
                        || category == 1895825416 || category == 1895825417
                        || category == 1895825418 || category == 1895825419
                        )
            } else {
                false
            }
        }

        fun isCloudAvailable(list: List<FileItem2>): Boolean {
            // The result comes only from isCloudFunctionShown.
            return isCloudFunctionShown()
        }

        /**
         * Reads the cloud_function_show preference; an unset key counts as shown.
         */
        fun isCloudFunctionShown() = PreferenceUtils.getBoolean(
            key = "cloud_function_show", defaultValue = true
        )

        fun isEncryptionAvailable(list: List<FileItem2>): Boolean {
            // Needs FeatureCompat.isNonPlatformFlex, and no directory in the selection as
            // JavaFileHelper.containsDirectory reports it.
            return FeatureCompat.isNonPlatformFlex() && !JavaFileHelper.containsDirectory(list)
        }
    }


    /*-----------------------------------BG_TASK------------------------------------*/
    class MoreItemTask(runnable: NamedRunnable) :
        PrioritizedFutureTask(runnable, null, ThreadManager.getInstance()) {
        init {
            // Names the runnable's thread after TASK_ID. The task reports HIGH priority and a
            // normal thread type.
            runnable.setThreadName(taskId)
        }

        override val taskId: String
            get() = TASK_ID

        override val priority: ThreadPriority
            get() = ThreadPriority.HIGH

        override val threadType: ThreadType
            get() = ThreadType.NORMAL_THREAD
    }

    fun runInBackground(
        selectList: List<FileItem2>,
        supportConfig: SupportConfig,
        activity: ComponentActivity

    ) {
        // Filtering runs on the ThreadManager task, and the popup update is posted back to the UI
        // thread.
        val task = MoreItemTask(NamedRunnable(Runnable {
            val itemList = filterDisplayItems(selectList, supportConfig)
            activity.runOnUiThread {
                // If the popup is already showing, the new list is dropped, so a visible menu
                // keeps its items and menuItems stays matched to them.
                if (popupMenu?.isShowing() != true) {
                    // A null title becomes an empty string, which matches no click branch.
                    menuItems = itemList.map { it.title ?: "" }.toMutableList()
                    popupMenu?.setItemList(itemList)
                    // Items are still set on a finishing or destroyed activity, but show is
                    // skipped. The popup is anchored to the view with id navigation_more.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        popupMenu?.show(activity.findViewById<View>(R.id.navigation_more))
                    }
                }
            }
        }, TAG))
        // Submitted as cancelable. onDestroy cancels by TASK_ID, the id this task reports.
        ThreadManager.getInstance().submitCancelable(task)
    }

    init {
        // Registers the controller as an observer of the given lifecycle.
        lifecycle.addObserver(this)
    }

    override fun onDestroy() {
        FileManagerLog.errorWithTag(TAG, "onDestroy")
        // Afterwards popupMenu is null, so a later showMenu builds a new popup and binds a new
        // click listener. A task that finishes later finds popupMenu null and only updates
        // menuItems.
        if (popupMenu != null && popupMenu!!.isShowing()) {
            popupMenu!!.dismiss()
        }
        popupMenu = null
        ThreadManager.getInstance().cancelTask(TASK_ID)
    }

    fun initPopup(
        activity: ComponentActivity,
        fileOperator: FileActionCallback?,
        moreItemClickListener: MoreItemClickListener?
    ) {
        // The popup and its click listener are made only once. While the popup exists, later calls
        // with other callbacks or another activity keep the first ones.
        if (popupMenu == null) {
            popupMenu = MenuPopup(activity)
            popupMenu?.setDismissTouchOutside(true)
            setItemClickListener(fileOperator, activity, moreItemClickListener)
        }
    }

    fun showMenu(
        activity: ComponentActivity,
        list: List<FileItem2>,
        supportConfig: SupportConfig,
        fileOperator: FileActionCallback?,
        moreItemClickListener: MoreItemClickListener?
    ) {
        initPopup(activity, fileOperator, moreItemClickListener)
        val selectSizeList = list.size
        FileManagerLog.debugWithTag(TAG, "MoreItemController selectList size=$selectSizeList")
        // An empty selection still creates the popup but starts no task, so nothing is shown.
        if (selectSizeList != 0) {
            runInBackground(list, supportConfig, activity)
        }
    }

    fun showWithFileOperator(
        activity: ComponentActivity,
        selectList: List<FileItem2>,
        supportConfig: SupportConfig,
        fileOperator: FileActionCallback
    ) {
        // The click listener is null here, and if the popup already exists, its first-bound
        // callbacks stay in use.
        showMenu(activity, selectList, supportConfig, fileOperator, null)
    }

    fun showWithClickListener(
        mActivity: BaseVMActivity,
        selectList: List<FileItem2>,
        supportConfig: SupportConfig,
        moreItemClickListener: MoreItemClickListener
    ) {
        // Same as showWithFileOperator with the roles swapped: only the click listener is passed.
        showMenu(mActivity, selectList, supportConfig, null, moreItemClickListener)
    }

    fun isPopupShowing(): Boolean {
        // A popup that was never created, or was released, counts as not showing.
        return popupMenu?.isShowing() == true
    }
}
