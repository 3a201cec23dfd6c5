/*
 * Builds the side category list as flat SideCategoryBean rows in categoryLiveData, and hands the
 * inherited LiveData out under the names the side list page reads. An expandable section adds a
 * header row, and its expand child row joins the flat list only when CategoryExpandState reports
 * that section as expanded. loadInitCategoryList sets a list without the super app section at
 * once. loadInitCategories then rebuilds the full list on the IO dispatcher and posts it over the
 * first one. Remote device rows come from the storage UI state, and saveCategoryEditSource stores
 * the edited super app order in preferences.
 */
package ui.category

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.sidebar2.SideCategoryBean
import expand.CategoryExpandState
import category.MainCategoryItem
import com.velvatra.common.StringRes
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ResourceUtils
import com.oplus.filemanager.bean.SuperAppBean
import com.oplus.filemanager.main.ui.category.MainCategoryViewModel
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import resources2.DrawableResources

class CategoryListViewModel : MainCategoryViewModel() {

    val categoryLiveData: MutableLiveData<ArrayList<SideCategoryBean>> = MutableLiveData()


    init {
        // 先放入一个空的存储空间状态
        val initialList = ArrayList<StorageUiState.PhoneSpaceState>()
        initialList.add(StorageUiState.PhoneSpaceState(0L, 0L, false))
        // Copying the state replaces any items already in it. While only this entry is present,
        // loadRemoteDevices finds no remote device entry and yields an empty list.
        _categoryUiState.update { it.copy(items = ArrayList(initialList)) }
    }

    // the side list page (MainParentFragment) reads the lists under these names
    fun getSideCategories(): MutableLiveData<List<MainCategoryItem>> = categoryItemsLiveData

    fun getAppList(): MutableLiveData<List<MainCategoryItem>> = superAppLiveData

    fun getShortcutFolders(): MutableLiveData<List<MainCategoryItem>> = shortcutFoldersLiveData

    fun getDeleteCount(): MutableLiveData<Pair<Long, Long>> = recycleBinSizeLiveData

    /**
     * Passes the block to the inherited launchSafely, which decides how it runs.
     */
    fun launchTask(block: suspend () -> Unit) = launchSafely { block() }

    // the label dialogs of the two-pane page (MainCombineFragment): the create dialog (true shows
    // it) and the delete dialog (the label's id; null when it is closed)
    val showCreateLabelDialogState = MutableLiveData<Boolean>()
    val showDeleteLabelDialogState = MutableLiveData<Long?>()

    // the side list's remote device rows, taken from the storage state's remote device entry
    private val remoteDevicesLiveData = MutableLiveData<List<MainCategoryItem>>()

    fun getRemoteDevices(): MutableLiveData<List<MainCategoryItem>> = remoteDevicesLiveData

    /**
     * The devices get category types counted up from 1010001 in list order, as the side list
     * (MainParentFragment.checkRemoteMacDevice) numbers them.
     */
    fun loadRemoteDevices() {
        // If there are several remote device entries, only the last one counts. With none, or with
        // no devices, an empty list is still set.
        val devices = categoryUiStateFlow.value.items
            .filterIsInstance<StorageUiState.RemoteDeviceState>().lastOrNull()?.devices.orEmpty()
        // Numbering restarts on each call. Three devices get 1010001, 1010002 and 1010003, so a
        // device's type follows its list position, not its id.
        var categoryType = 1010000
        // Assigning value rather than posting it means this must be called on the main thread.
        remoteDevicesLiveData.value = devices.map { device ->
            MainCategoryItem(++categoryType, 11).also {
                it.deviceId = device.deviceId
                it.name = device.deviceName
                it.deviceStatus = device.deviceStatus
                it.sameAccount = device.sameAccount
            }
        }
    }

    fun refreshRemoteDevices() = loadRemoteDevices()

    /**
     * Rebuilds the whole side list asynchronously; the change shows only when the posted value
     * reaches categoryLiveData.
     */
    override fun refreshCategoryItems() {
        loadInitCategories()
    }

    /**
     * With updateBean true, numbers the items in place. The two special item types keep their
     * itemType as count, and the rest count up from 3000001 in order, so [A, PU item, B] gives
     * 3000001, 2053 and 3000002. Each item's count and name must end up non-null, because both are
     * unwrapped with !!. The item's count becomes the row id, its index goes into the row's count
     * field, and every row gets position 3000000.
     */
    fun buildSuperAppItems(
        superAppList: List<MainCategoryItem>, updateBean: Boolean = true
    ): ArrayList<SideCategoryBean> {
        val superAppList2 = ArrayList<SideCategoryBean>()
        var count = 3000001
        for (superAppBean in superAppList) {
            val mName = superAppBean.name
            val mCount = superAppBean.index
            val mIconInt = superAppBean.icon
            if (updateBean) {
                if (superAppBean.itemType == TYPE_SUPER_PU || superAppBean.itemType == TYPE_SUPER_QR_CODE) {
                    superAppBean.count = superAppBean.itemType
                } else {
                    superAppBean.count = count++
                }
            }
            val sideCategoryBean = SideCategoryBean(superAppBean.count!!, SIDE_CATEGORY_SUPER_APP)
            sideCategoryBean.name = mName!!
            sideCategoryBean.count = mCount
            sideCategoryBean.icon = mIconInt
            sideCategoryBean.position = 3000000
            sideCategoryBean.selectable = superAppBean.isSelected
            sideCategoryBean.packageName = superAppBean.packageName
            superAppList2.add(sideCategoryBean)
        }
        return superAppList2
    }

    /**
     * The expand child row is always kept in children but goes into the flat list only while the
     * header is expanded.
     */
    fun addClassificationItems(categoryItems: ArrayList<SideCategoryBean>) {
        val classification = SideCategoryBean(ALL_CLASSIFICATION, SIDE_CATEGORY_CLASSIFICATION)
        classification.name = ResourceUtils.getString(StringRes.string_classification)
        classification.expanded = CategoryExpandState.isExpanded(ALL_CLASSIFICATION)
        categoryItems.add(classification)
        val expandBean = SideCategoryBean(-1, SIDE_CATEGORY_CHILD_EXPAND)
        classification.children.add(expandBean)
        if (classification.expanded) {
            categoryItems.add(expandBean)
        }
    }

    /**
     * Sets categoryLiveData on the calling thread without the super app section. It then starts
     * loadInitCategories, whose posted full list arrives later and replaces this one.
     */
    fun loadInitCategoryList() {
        val categoryItems = ArrayList<SideCategoryBean>()
        addRecentItems(categoryItems)
        addClassificationItems(categoryItems)
        addFastFolderCategory(categoryItems)
        addFileListCategory(categoryItems)
        addApkCategory(categoryItems)

        categoryItems.add(SideCategoryBean(ALL_LIBRARY_TAG, SIDE_CATEGORY_COPYRIGHT))
        LogUtils.d("MainParentViewModel", "loadInitCategoryList  $categoryItems")
        categoryLiveData.value = categoryItems
        loadInitCategories()
    }

    fun addRecentItems(categoryItems: ArrayList<SideCategoryBean>) {
        categoryItems.add(SideCategoryBean(ALL_BROWSE_ROOT, SIDE_CATEGORY_BROWSE_TAG))
        val recent = SideCategoryBean(ALL_RECENT_FILES, SIDE_CATEGORY_TITLE)
        recent.name = ResourceUtils.getString(StringRes.main_tab_recently)
        // The recent row's count field holds a DrawableResources value, not a number of files.
        recent.count = DrawableResources.ic_recent_doc_pad
        categoryItems.add(recent)

        val newFile = SideCategoryBean(ALL_NEW_FILES, SIDE_CATEGORY_CLASSIFICATION)
        newFile.name = ResourceUtils.getString(StringRes.dialog_status_file_position_new)
        newFile.expanded = CategoryExpandState.isExpanded(ALL_NEW_FILES)
        categoryItems.add(newFile)
        // The new files section uses its own expand row type but follows the classification rule:
        // the child row is listed only when the section is expanded.
        val expandBean = SideCategoryBean(-1, SIDE_CATEGORY_CHILD_EXPAND_NEW)
        newFile.children.add(expandBean)
        if (newFile.expanded) {
            categoryItems.add(expandBean)
        }
    }

    /**
     * Saves each row's package name and selected flag, with its position in sourceList as its
     * order, as JSON on the IO dispatcher. The list is read inside the coroutine, so the caller
     * should leave it unchanged after this call.
     */
    fun saveCategoryEditSource(sourceList: ArrayList<SideCategoryBean>) {
        LogUtils.d("MainParentViewModel", "saveCategoryEditSourceData start")
        viewModelScope.launch(Dispatchers.IO) {
            val beanList = ArrayList<SuperAppBean>()
            for ((index, categorySideBean) in sourceList.withIndex()) {
                beanList.add(
                    SuperAppBean(
                        categorySideBean.packageName,
                        index,
                        categorySideBean.selectable
                    )
                )
            }
            PreferenceUtils.putValue(
                SUPER_APP_STATUS_LIST,
                SUPER_APP_STATUS_LIST_KEY,
                GsonUtil.toJsonSafe(beanList)
            )
        }
    }

    /**
     * Runs off the main thread, so the result is posted. The super app section sits between
     * classification and the fast folder section.
     */
    fun loadInitCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            val categoryItems = ArrayList<SideCategoryBean>()
            addRecentItems(categoryItems)
            addClassificationItems(categoryItems)
            addSuperAppCategory(categoryItems)
            addFastFolderCategory(categoryItems)
            addFileListCategory(categoryItems)
            addApkCategory(categoryItems)
            categoryItems.add(SideCategoryBean(ALL_LIBRARY_TAG, SIDE_CATEGORY_COPYRIGHT))
            LogUtils.d("MainParentViewModel", "loadInitCategoryList  $categoryItems")
            categoryLiveData.postValue(categoryItems)
        }
    }

    /**
     * ALL_CLASSIFICATION and ALL_NEW_FILES serve both as row ids and as the keys given to
     * CategoryExpandState.
     */
    companion object {
        private const val TYPE_SUPER_PU = 2053
        private const val TYPE_SUPER_QR_CODE = 2052
        private const val SIDE_CATEGORY_SUPER_APP = 11
        private const val ALL_CLASSIFICATION = 2000000
        private const val SIDE_CATEGORY_CLASSIFICATION = 1
        private const val SIDE_CATEGORY_CHILD_EXPAND = 6
        private const val ALL_LIBRARY_TAG = 1014
        private const val SIDE_CATEGORY_COPYRIGHT = 3
        private const val ALL_BROWSE_ROOT = 1019
        private const val SIDE_CATEGORY_BROWSE_TAG = 13
        private const val ALL_RECENT_FILES = 1003
        private const val SIDE_CATEGORY_TITLE = 2
        private const val ALL_NEW_FILES = 1000000
        private const val SIDE_CATEGORY_CHILD_EXPAND_NEW = 5
        /**
         * These are the two names that saveCategoryEditSource passes to PreferenceUtils.putValue
         * along with the JSON list.
         */
        private const val SUPER_APP_STATUS_LIST = "super_app_status_list"
        private const val SUPER_APP_STATUS_LIST_KEY = "super_app_status_list_key"
    }
}
