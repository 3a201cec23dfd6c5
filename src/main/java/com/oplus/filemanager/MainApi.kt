/*
 * Routes generic activity and fragment callbacks to the file manager's main screen, recent-files
 * page and label-list screen by checking runtime types, and returns a neutral value (null, false
 * or -1) for any other activity or fragment. Several methods keep file-label mappings in step with
 * file operations: they move mappings into a recycle table when paths are removed, restore them,
 * purge both tables, rename paths and copy labels to a new path. After a batch, most of them pass
 * the same paths to the shortcut folder API. Other methods flag list entries that carry labels, or
 * load recent media on an IO coroutine.
 */
package com.oplus.filemanager

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import app.activity.ActivityCallbacks
import app.activity.ListCallback
import app.filebrowser.FileBrowserLauncher
import app.filelist.FileItem2
import app.helper.CategoryHelper
import category.CategoryProvider
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.MediaDurationUtil
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.filelabel.list.LabelFileListActivity
import com.oplus.filemanager.filelabel.list.LabelFileListFragment
import com.oplus.filemanager.main.ui.ExportMainActivity
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.main.ui.category.MainCategoryViewModel
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.filemanager.provider.FileLabelMappingRecycleDBHelper
import com.oplus.filemanager.recent.task.BaseMediaDBTask
import com.oplus.filemanager.recent.task.LoadMediaDBTaskQ
import com.oplus.filemanager.recent.task.LoadMediaDBTaskR
import com.oplus.filemanager.recent.ui.MainRecentFragment
import com.oplus.filemanager.recent.ui.MainRecentViewModel
import com.oplus.filemanager.recent.utils.RecentDataManager
import entity.FileEntity
import entity.FileLabelMapping
import entity.FileLabelEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import shortcut.ShortcutFolderApi

object MainApi : ActivityCallbacks {
    /**
     * Injected on first access and then reused. It can be null, so every `?.` call on it then
     * skips the shortcut path updates and leaves the label tables as the only thing changed.
     */
    val shortcutFolderApi: ShortcutFolderApi? by lazy { Injector.injectFactory<ShortcutFolderApi>() }

    /**
     * Returns MainActivity's current position. Any other activity gets -1, which callers must
     * treat as "no value".
     */
    override fun getColumnCount(activity: Activity): Int {
        if (activity is MainActivity) {
            return activity.getCurrentPosition()
        }
        return -1
    }

    /**
     * MainActivity answers from its category child path. Any other activity falls back to the
     * injected FileBrowserLauncher's default path, or null when no launcher is injected.
     */
    override fun getOtgPath(activity: Activity): String? {
        if (activity is MainActivity) {
            return activity.getCategoryChildPath()
        }
        val fileBrowser = Injector.injectFactory<FileBrowserLauncher>()
        return fileBrowser?.getDefaultPath(activity)
    }

    /**
     * Two activity types answer here, each from its own source. MainActivity gives a category item
     * time and LabelFileListActivity gives its fragment's label id. Every other activity gets
     * null.
     */
    override fun getActivityId(activity: Activity): Long? {
        if (activity is MainActivity) {
            return activity.getCategoryItemTimeLong()
        }
        if (activity is LabelFileListActivity) {
            return activity.getFragmentLabelId()
        }
        return null
    }

    /**
     * Moves the label mappings of each removed path into the recycle table, so onSelectionChanged
     * can restore them later and submitList can purge them.
     */
    override fun setItems(filePathList: ArrayList<String>) {
        filePathList.forEach { path ->
            val mappingList = FileLabelMappingDbHelper.removeMappingByPath(path)
            // Each recycle entry keeps the mapping's own fields and stores the path passed in as
            // deleteFilePath. getLabelsByDeletePath looks entries up by that value later.
            val recycleList = mappingList.map { mapping ->
                FileLabelEntry(
                    id = 0L,
                    labelId = mapping.labelId,
                    filePath = mapping.filePath,
                    localType = mapping.localType,
                    mimeType = mapping.mimeType,
                    mediaDuration = mapping.mediaDuration,
                    timestamp = mapping.timestamp,
                    deleteFilePath = path
                )
            }
            // Runs once per path, so each path's removed mappings are written before the next path
            // is handled.
            FileLabelMappingRecycleDBHelper.insertEntities(recycleList)
        }
        // Called once with the whole list, after every path's mappings have been moved.
        shortcutFolderApi?.updatePaths(filePathList)
    }

    /**
     * Follows the same fallback as getOtgPath, but MainActivity supplies its category current path
     * instead.
     */
    override fun getMainActivityCurrentPath(activity: Activity): String? {
        if (activity is MainActivity) {
            return activity.getCategoryCurrentPath()
        }
        val fileBrowser = Injector.injectFactory<FileBrowserLauncher>()
        return fileBrowser?.getDefaultPath(activity)
    }

    /**
     * Replaces any component already set on the intent. ExportMainActivity is used when
     * StorageUtils reports the device as supported, otherwise MainActivity.
     */
    override fun startActivityWith(activity: Activity, intent: Intent) {
        if(StorageUtils.isDeviceSupported()) {
           intent.setClass(activity, ExportMainActivity::class.java)
        } else {
            intent.setClass(activity, MainActivity::class.java)
        }
        // runCatching catches any Throwable from startActivity, so a failed launch is only logged
        // and never reaches the caller.
        runCatching {
            activity.startActivity(intent)
        }.onFailure {
            FileManagerLog.e("MainApi", "startMainActivity ${it.message}")
        }
    }

    override fun showToast(path: String?) {
        // Only records the path in RecentDataManager with 0 and null; nothing is shown from here.
        RecentDataManager.getInstance().addEntity(path, 0, null)
    }

    /**
     * Returns true only when MainActivity has a current recent fragment and the type and path were
     * passed to it. It returns false when there is no such fragment or the activity is of another
     * type.
     */
    override fun checkPermission(activity: Activity, type: Int, path: String?): Boolean {
        if (activity is MainActivity) {
            val mainRecentFragment = activity.getCurrentRecentFragment() ?: return false
            mainRecentFragment.updateCategory(type, path)
            return true
        } else {
            return false
        }
    }

    override fun getItemId(activity: Activity, position: Int): Long? {
        if (activity is MainActivity) {
            // Looks up the category item time by position. Non-MainActivity callers get null.
            return activity.getCategoryItemTime(position)
        }
        return null
    }

    override fun canDrag(activity: Activity?): Boolean {
        // A null activity gives false, because `is` is false for null.
        return activity is LabelFileListActivity
    }

    override fun createFragment(activity: Activity): Fragment? {
        if (activity is MainActivity) {
            // Returns MainActivity's current page child fragment rather than building a new one.
            return activity.getCurrentPageChildFragment()
        } else {
            return null
        }
    }

    /**
     * The fallback asks Injector for ShortcutFolderApi again on each call instead of reading
     * shortcutFolderApi, then returns that API's activity title.
     */
    override fun getShowingShortCutFilePath(activity: Activity): String? {
        if (activity is MainActivity) {
            return activity.getCategoryFilePath()
        }
        val shortcutApi = Injector.injectFactory<ShortcutFolderApi>()
        return shortcutApi?.getActivityTitle(activity)
    }

    override fun showMenu(position: Int, activity: Activity) {
        // Only MainActivity records the position; other activities ignore the call.
        if (activity is MainActivity) {
            activity.setCategoryItemPosition(position)
        }
    }

    /**
     * MainActivity returns its category file paths. Other activities get whatever
     * CategoryProvider.getPermissions returns, or null if no provider is injected.
     */
    override fun getShowingSuperAppFilePaths(activity: Activity): Array<String>? {
        if (activity is MainActivity) {
            return activity.getCategoryFilePaths()
        }
        val categoryProvider = Injector.injectFactory<CategoryProvider>()
        return categoryProvider?.getPermissions(activity)
    }

    override fun getPermissionsFor(activity: Activity, position: Int): Array<String>? {
        if (activity is MainActivity) {
            return activity.getCategoryItemPaths(position)
        }
        return null
    }

    /**
     * The safe cast makes null or any other ViewModel type a no-op. The recent data loads with the
     * argument 0.
     */
    override fun loadSecondaryData(recentViewModel: ViewModel?) {
        (recentViewModel as? MainRecentViewModel)?.loadRecentData(0)
    }

    override fun updateSideNavStatus(fragment: Fragment, deviceId: String, pageSource: Int) {
        // parentFragment is read again after the check because a property getter cannot be
        // smart-cast.
        if (fragment.parentFragment is MainCombineFragment) {
            (fragment.parentFragment as MainCombineFragment).updateRemoteDeviceStatus(deviceId, pageSource)
        }
    }

    /**
     * The primary/secondary pair matches the casts in loadPrimaryData and loadSecondaryData. Only
     * MainCategoryViewModel counts as primary.
     */
    override fun isPrimaryViewModel(viewModel: ViewModel?): Boolean {
        return viewModel is MainCategoryViewModel
    }

    //  退出选择模式
    override fun exitSelectionMode(fragment: Fragment) {
    }

    /**
     * Whether all-files permission is granted is read at call time and passed to the load.
     */
    override fun loadPrimaryData(viewModel: ViewModel?) {
        (viewModel as? MainCategoryViewModel)?.loadMainCategoryItem(PermissionUtils.hasAllFilesPermission())
    }

    /**
     * Not part of ActivityCallbacks. The answer for MainActivity comes from
     * isUserNavigationShown(), which is queried once for the log and once for the return value.
     */
    fun isDragging(activity: Activity): Boolean {
        if (activity is MainActivity) {
            FileManagerLog.d("MainApi", "isDragging : ${activity.isUserNavigationShown()}")
            return activity.isUserNavigationShown()
        }
        FileManagerLog.d("MainApi", "isDragging : false , $activity")
        return false
    }

    override fun fromSelectPathResult(fragment: Fragment, code: Int, stringList: List<*>?) {
        FileManagerLog.d("MainApi", "fromSelectPathResult")
        if (fragment is MainRecentFragment) {
            // Only the first list element is used, and only if it is a String. A null list, an
            // empty list or a non-String first element sends null.
            fragment.onPathSelected(code, stringList?.getOrNull(0) as? String)
        }
    }

    override fun getEmptyView(activity: Activity): View? {
        return if (activity is MainActivity) {
            // The view returned is MainActivity's child navigation view; other activities get
            // null.
            activity.getChildNavigationView()
        } else {
            null
        }
    }

    override fun getTitle(activity: Activity, position: Int): String? {
        if (activity is MainActivity) {
            return activity.getCategoryItemName(position)
        } else {
            return null
        }
    }

    override fun addCallback(recentFilesLoadLisenter: ListCallback) {
        // SDK 30 and above uses LoadMediaDBTaskR, older versions use LoadMediaDBTaskQ. Both are
        // used through BaseMediaDBTask.
        val loadMediaDBTask: BaseMediaDBTask =
            if (VersionUtils.isSdkAtLeast30()) LoadMediaDBTaskR() else LoadMediaDBTaskQ()
        // Each call starts its own MainScope coroutine on Dispatchers.IO, so the media query stays
        // off the caller's thread.
        MainScope().launch(Dispatchers.IO) {
            // The listener is set before run so it is already in place when run delivers files.
            loadMediaDBTask.setLoadListener { files -> recentFilesLoadLisenter.onSuccess(files) }
            loadMediaDBTask.run()
        }
    }

    /**
     * Sets hasLabel from the recycle table's path lookup. For example, with paths [a, b] and a
     * lookup result of [b], a gets false and b gets true.
     */
    override fun updateList(list: List<FileEntity>) {
        val pathList = list
            .mapNotNull { entity -> entity.path }
        val labelList = try {
            FileLabelMappingRecycleDBHelper.getFileNamesByPaths(pathList)
        } catch (e: SQLiteException) {
            FileManagerLog.e("MainApi", "findFileLabelIfHad :$e")
            null
        }
        list.forEach { entity ->
            entity.hasLabel = labelList?.contains(entity.path) ?: false
        }
    }

    override fun getFragment(activity: Activity): Fragment? {
        // Always null, whatever the activity.
        return null
    }

    /**
     * Renames the path in the label mappings first, then in the shortcut API, so both follow the
     * same old-to-new change.
     */
    override fun showMessage(oldPath: String, newPath: String) {
        FileLabelMappingDbHelper.updateMappingByPath(oldPath, newPath)
        shortcutFolderApi?.updatePath(oldPath, newPath)
    }

    /**
     * Copies every label on sourcePath to destPath. The new rows use the given fileType and
     * mimeType and the current time as timestamp.
     */
    override fun logEvent(sourcePath: String, destPath: String, fileType: Int, mimeType: String) {
        val fileLabelList = FileLabelMappingDbHelper.getFileLabelsByPath(sourcePath)
        fun fillFileLabelMapping(labelId: Long): FileLabelMapping {
            // The media duration comes from a temporary FileItem2 built from sourcePath. It is
            // computed once per label because the call sits inside this local function.
            return FileLabelMapping(
                id = 0L,
                labelId = labelId,
                filePath = destPath,
                localType = fileType,
                mimeType = mimeType,
                mediaDuration = MediaDurationUtil.getMediaDuration(FileItem2().apply {
                    this.fileType = fileType
                    this.path = sourcePath
                }),
                timestamp = System.currentTimeMillis()
            )
        }

        // A null label list becomes an empty list, so an empty batch is passed to the insert.
        val fileLabelMappingList = fileLabelList?.map { fileLabel ->
            fillFileLabelMapping(fileLabel.id)
        } ?: emptyList()

        FileLabelMappingDbHelper.insertFileLabelMappingEntities(fileLabelMappingList)
    }

    //  退后
    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.d("MainApi", "pressBack")
        // Only the recent-files and label-list fragments handle back. Any other fragment returns
        // false, meaning back was not consumed.
        return if (fragment is MainRecentFragment) {
            fragment.pressBack()
        } else if (fragment is LabelFileListFragment) {
            fragment.pressBack()
        } else {
            false
        }
    }

    override fun isInMultiWindow(activity: Activity): Boolean {
        // Returns true for any MainActivity without querying the window state.
        return activity is MainActivity
    }

    override fun isParentChildActivity(activity: Activity): Boolean {
        if (activity is MainActivity) {
            // Each of these three checks is answered only by MainActivity; all other activities
            // return false.
            return activity.isParentChildMode()
        }
        return false
    }

    override fun isRecentFragment(activity: Activity): Boolean {
        if (activity is MainActivity) {
            return activity.isRecentFragmentShowing()
        }
        return false
    }

    override fun isStorageFragment(activity: Activity): Boolean {
        if (activity is MainActivity) {
            return activity.isStorageFragmentShowing()
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.d("MainApi", "onResumeLoadData")
        // The two checks are independent ifs rather than else-if, so each matching type gets the
        // call.
        if (fragment is MainRecentFragment) {
            fragment.onResumeLoadData()
        }
        if (fragment is LabelFileListFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
        // Always false, meaning the click is never consumed here.
        return false
    }

    override fun permissionSuccess(fragment: Fragment) {
    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.d("MainApi", "backToTop")
        // The two fragment types use differently named methods for the same scroll-to-top action.
        if (fragment is MainRecentFragment) {
            fragment.scrollToTop()
        }
        if (fragment is LabelFileListFragment) {
            fragment.backToTop()
        }
    }

    override fun setIsHalfScreen(fragment: Fragment, type: Int, isHalfScreen: Boolean) {
        // The type argument is ignored. Only MainRecentFragment receives the half-screen flag.
        if (fragment is MainRecentFragment) {
            fragment.setHalfScreen(isHalfScreen)
        }
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        FileManagerLog.d("MainApi", "onCreateOptionsMenu")
        if (fragment is MainRecentFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        } else if (fragment is LabelFileListFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.d("MainApi", "onMenuItemSelected")
        // A false result from either branch means the item was not consumed.
        return if (fragment is MainRecentFragment) {
            fragment.onMenuItemSelected(item)
        } else if (fragment is LabelFileListFragment) {
            fragment.onMenuItemSelected(item)
        } else {
            false
        }
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.d("MainApi", "onNavigationItemSelected")
        return if (fragment is MainRecentFragment) {
            fragment.onNavigationItemSelected(item)
        } else if (fragment is LabelFileListFragment) {
            fragment.onNavigationItemSelected(item)
        } else {
            false
        }
    }

    override fun isMainFragment(target: Any?): Boolean {
        // Only MainCategoryFragment counts; a null target gives false.
        return target is MainCategoryFragment
    }

    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
    }

    /**
     * Always null, like the no-op setter above it.
     */
    override fun getCurrentPath(fragment: Fragment): String? = null

    /**
     * getMainViewModel returns a ViewModel only for MainCategoryFragment, so its result matches
     * isPrimaryViewModel.
     */
    override fun getMainViewModel(target: Any?): ViewModel? {
        if (target is MainCategoryFragment) {
            return target.getCategoryViewModel()
        }
        return null
    }

    override fun setLoading(activity: Activity, enabled: Boolean) {
        if (activity is MainActivity) {
            // enabled switches MainActivity's view pager scrolling on or off.
            activity.setViewPagerScrollEnabled(enabled)
        }
    }

    override fun onRestoreState(categoryType: Int, activity: Activity, bundle: Bundle) {
        if (activity is MainActivity) {
            activity.sendBundleToCategory(categoryType, bundle)
        }
    }

    /**
     * Reverses setItems. For each path, the recycle entries recorded under it as deleteFilePath
     * are turned back into live mappings, and deleteFilePath is dropped.
     */
    override fun onSelectionChanged(filePathList: ArrayList<String>) {
        filePathList.forEach { path ->
            val mappingList = mutableListOf<FileLabelMapping>()
            val recycleList = FileLabelMappingRecycleDBHelper.getLabelsByDeletePath(path)
            recycleList?.forEach { recycle ->
                mappingList.add(
                    FileLabelMapping(
                        id = 0L,
                        labelId = recycle.labelId,
                        filePath = recycle.filePath,
                        localType = recycle.localType,
                        mimeType = recycle.mimeType,
                        mediaDuration = recycle.mediaDuration,
                        timestamp = recycle.timestamp
                    )
                )
            }
            // Insertion comes before deletion. If the insert throws, the delete is never reached
            // and the recycle rows stay. A null recycle list inserts an empty list.
            FileLabelMappingDbHelper.insertFileLabelMappingEntities(mappingList)
            recycleList?.let { list ->
                FileLabelMappingRecycleDBHelper.deleteEntities(list)
            }
        }
        // Called once for all restored paths, after the label tables are updated.
        shortcutFolderApi?.checkPaths(filePathList)

    }

    /**
     * Purges each path from both tables: live mappings are removed (the returned list is ignored)
     * and recycle rows recorded under the path are deleted. The shortcut paths are then deleted.
     */
    override fun submitList(filePathList: ArrayList<String>) {
        filePathList.forEach {
            FileLabelMappingDbHelper.removeMappingByPath(it)
            FileLabelMappingRecycleDBHelper.getLabelsByDeletePath(it)?.let { list ->
                FileLabelMappingRecycleDBHelper.deleteEntities(list)
            }
        }
        shortcutFolderApi?.deletePaths(filePathList)
    }

    override fun onActivityCreated(activity: Activity) {
        if (activity is MainActivity) {
            // The two activity types are checked with separate ifs, and each gets its own setup
            // call.
            activity.handleActivityCreated()
        }
        if (activity is LabelFileListActivity) {
            activity.reloadData()
        }
    }

    override fun getActivityFlags(activity: Activity): Int {
        if (activity is MainActivity) {
            // The category type comes from MainActivity; -1 is the value for every other activity.
            return activity.getCategoryType()
        }
        return -1
    }

    /**
     * Returns true when the bundle was delivered to the category, otherwise the result of
     * switching the child fragment.
     */
    override fun onActivityOptionsSelected(activity: Activity, categoryType: Int, bundle: Bundle?): Boolean {
        if (activity is MainActivity) {
            val isStorageType = CategoryHelper.isStorageCategoryType(categoryType)
            // Takes the first branch only for a storage category type with a bundle whose
            // "fromDetail" is true. A null bundle skips it and moves on to the main-category
            // check.
            if (isStorageType && bundle != null && bundle.getBoolean("fromDetail", false)) {
                activity.sendBundleToCategory(categoryType, bundle)
                return true
            }
            val isMainCategory = activity.isMainCategoryShowing()
            FileManagerLog.d("MainApi", "startFragment current is MainCategory:$isMainCategory bundle:$bundle type $categoryType")
            if (isMainCategory) {
                // A null bundle is replaced with an empty Bundle, because sendBundleToCategory is
                // given a non-null value.
                activity.sendBundleToCategory(categoryType, bundle ?: Bundle())
                return true
            }
            // Reached when neither branch above delivered the bundle. The bundle, possibly null,
            // goes to setCurrentChildFragment.
            return activity.setCurrentChildFragment(categoryType, bundle)
        } else {
            FileManagerLog.w("MainApi", "startFragment activity not MainActivity do nothing")
        }
        return false
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            // On destroy, only MainActivity refreshes its current base fragment.
            activity.refreshCurrentBaseFragment()
        }
    }

    override fun isSecondaryViewModel(viewModel: ViewModel?): Boolean {
        return viewModel is MainRecentViewModel
    }

    /**
     * MainActivity's handler may itself return null; every other activity gets false.
     */
    override fun onDrag(activity: Activity, view: View?, event: DragEvent?): Boolean? {
        if (activity is MainActivity) {
            return activity.handleDragOnNavigation(view, event, activity)
        }
        return false
    }

    /**
     * Same flagging as updateList, but it checks the live mapping table and works on FileItem2
     * items.
     */
    override fun onListUpdated(list: List<FileItem2>) {
        val pathList = list.mapNotNull { it.path }
        val labelList = try {
            // The paths are copied into an ArrayList<String?> for the helper. An SQLiteException
            // leaves every item unlabelled.
            FileLabelMappingDbHelper.getFilesHasLabel(ArrayList<String?>(pathList))
        } catch (e: SQLiteException) {
            FileManagerLog.e("MainApi", "findFileLabelIfHad :$e")
            null
        }
        list.forEach { item ->
            item.hasLabel = labelList?.contains(item.path) ?: false
        }
    }

    override fun startSubLabelListActivity(
        activity: Activity,
        labelId: Long,
        title: String,
        isFilter: Boolean,
        isFromSearch: Boolean,
        categoryType: Int
    ) {
        // The extra keys must match what LabelFileListActivity reads. The action is set to
        // ACTION_VIEW.
        val intent = Intent(activity, LabelFileListActivity::class.java).apply {
            putExtra("TITLE", title)
            putExtra("labelId", labelId)
            putExtra("is_filter", isFilter)
            putExtra("is_from_search", isFromSearch)
            putExtra("DIDE_CATEGORY_TYPE", categoryType)
            action = Intent.ACTION_VIEW
        }
        activity.startActivity(intent)
    }

    /**
     * Picks the same target as startActivityWith but builds a fresh intent. Assigning flags
     * replaces any other flags with FLAG_ACTIVITY_NEW_TASK, and unlike startActivityWith a failed
     * start is not caught.
     */
    fun launchMainActivity(activity: Activity) {
        val intent = if (StorageUtils.isDeviceSupported()) {
            Intent(activity, ExportMainActivity::class.java)
        } else {
            Intent(activity, MainActivity::class.java)
        }
        intent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    override fun getSdCardPath(activity: Activity): String? {
        if (activity is MainActivity) {
            return activity.getCurrentCategoryPath()
        }
        // Falls back to the injected FileBrowserLauncher's default path, or null when none is
        // injected.
        val categoryProvider = Injector.injectFactory<FileBrowserLauncher>()
        return categoryProvider?.getDefaultPath(activity)
    }
}
