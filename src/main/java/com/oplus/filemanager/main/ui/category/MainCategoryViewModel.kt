/*
 * Backs the main category screen. It builds the sidebar category tree, loads category items,
 * storage states, recycle bin size, shortcut folders and the super app list off the main thread,
 * and publishes each through LiveData or a StateFlow. Storage and device entries live in one
 * CategoryUiState whose items are copied, then changed or replaced, and written back with update.
 * Clicks are routed by itemType to modules obtained from Injector, opening an activity on phones
 * and a fragment on tablets or folds, and each route records statistics. loadMainCategoryItem does
 * nothing until the privacy policy is agreed, and onCategoryItemClick indexes into the list it
 * last posted.
 */
package com.oplus.filemanager.main.ui.category

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import predictiveback.BackHandler
import app.filelist.BaseViewModel
import category.CategoryProvider
import category.MainCategoryItem
import service.CloudDriveService
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.google.gson.JsonSyntaxException
import com.oplus.filemanager.bean.SuperAppBean
import com.oplus.filemanager.interfaze.categoryapk.ICategoryApkApi
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.uistate.CategoryUiState
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.ui.usecase.GetApkCountInfoUseCase
import com.oplus.filemanager.main.ui.usecase.GetShortcutFoldersUseCase
import com.oplus.filemanager.main.utils.ClassBeanUtil
import app.compat.FeatureCompat
import compress.CategoryCompressApi
import document.DocumentCategoryHandler
import api.AppStoreApi
import expand.CategoryExpandState
import fileaction.FileActionCallback
import fileaction.FileActionProvider
import app.lifecycle.ActivityStateListener
import categoryapi.CategoryApi
import cloud.CloudDriveNotifier
import app.sidebar2.SideCategoryBean
import app.helper.VolumeEnvironment
import java.text.Collator
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open so that subclasses can override the refresh and storage loading entry points.
 */
open class MainCategoryViewModel : BaseViewModel() {
    private val _categoryItemsLiveData = MutableLiveData<List<MainCategoryItem>>()
    val recycleBinSizeLiveData = MutableLiveData<Pair<Long, Long>>()

    private val _storageLiveData = MutableLiveData<List<StorageUiState>>()
    /**
     * The public properties are the same objects as the private backing fields, exposed as
     * MutableLiveData.
     */
    val categoryItemsLiveData: MutableLiveData<List<MainCategoryItem>> = _categoryItemsLiveData
    val storageLiveData: MutableLiveData<List<StorageUiState>> = _storageLiveData

    /**
     * Passed to resolvePath and replaced by its result, so each call hands in the value the
     * previous call returned.
     */
    private var resolvedPath: String? = null

    /**
     * Filled lazily by getCachedSdcardPath and set or cleared by updateCategoryStates, which may
     * run on different threads.
     */
    @Volatile
    private var cachedSdcardPath: String? = null

    @Volatile
    private var cachedDataPath: String? = null

    /**
     * The paths of the last OtgState seen by updateCategoryStates.
     */
    @Volatile
    private var deviceList: List<*>? = null

    private val _superAppLiveData = MutableLiveData<List<MainCategoryItem>>()
    private val _categoryListLiveData = MutableLiveData<List<SideCategoryBean>>()

    val superAppLiveData: MutableLiveData<List<MainCategoryItem>> = _superAppLiveData
    val categoryListLiveData: MutableLiveData<List<SideCategoryBean>> = _categoryListLiveData

    val _categoryUiState = MutableStateFlow(CategoryUiState())
    val categoryUiStateFlow = _categoryUiState.asStateFlow()

    /**
     * Only ever set to true within this class.
     */
    private val _refreshTriggerFlow = MutableStateFlow(false)
    val refreshTriggerFlow = _refreshTriggerFlow.asStateFlow()

    private val _shortcutFoldersLiveData = MutableLiveData<List<MainCategoryItem>>()
    val shortcutFoldersLiveData: MutableLiveData<List<MainCategoryItem>> = _shortcutFoldersLiveData

    companion object {
        private const val TAG = "MainCategoryViewModel"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms. Both report throttles compare against it.
         */
        private const val DAY_30_TIME_STAMP = 24 * 60 * 60 * 1000L
    }

    /**
     * -1 and 0 both mean not editing, and only 1 counts as edit mode in isEditMode.
     */
    val sourceEditState = MutableLiveData<Int>(-1)

    /**
     * 更新超级应用列表
     */
    fun applySuperAppOrder(list: MutableList<MainCategoryItem>) {
        // The saved super app states, as JSON, that carry each entry's order and switch.
        val appsString =
            PreferenceUtils.getString("super_app_status_list", "super_app_status_list_key")

        val lastList = GsonUtil.toListSafe(appsString, SuperAppBean::class.java)
        // Turns saved display names back into the identifiers used as packageName, so the lookup
        // below can match them.
        lastList?.forEach {
            val lastName = it.packageName
            val packageName = getResourceString(lastName)
            it.packageName = packageName
        }


        // A saved entry with order 2 sets iconResId to 2. An item with no saved entry gets
        // Int.MAX_VALUE and stays selected, so it sorts after every saved item.
        list.forEach {
            val superAppItemBean = lastList.find { item ->
                item.packageName == it.packageName
            }

            val order = superAppItemBean?.order ?: Int.MAX_VALUE
            it.iconResId = order
            it.selected = superAppItemBean?.switchStatus ?: true
        }

        sortMainCategoryItems(list)
        // Only enabled items are published as the super app list, although the report receives the
        // full list.
        val listEnable = list.filter {
            it.enabled
        }.toMutableList()
        saveMainSuperAppData(listEnable, isImmediately = true)
        reportSourceSwitch(list)
    }

    /**
     * A saved name that equals one of these localized labels maps to its fixed identifier. Any
     * other name is returned unchanged.
     */
    private fun getResourceString(lastName: String) = when (lastName) {
        MyApplication.appContext.resources.getString(R.string.kdocs) -> "kingssoft"
        MyApplication.appContext.resources.getString(R.string.tencent_docs) -> "tencent"
        MyApplication.appContext.resources.getString(R.string.download) -> "com.oplus.download"
        MyApplication.appContext.resources.getString(R.string.bluetooth) -> "com.oplus.blue.tooth"
        MyApplication.appContext.resources.getString(R.string.hey_pc_name) -> "com.oplus.pcconnect"
        MyApplication.appContext.resources.getString(R.string.owork_space) -> "com.oplus.owork"
        MyApplication.appContext.resources.getString(R.string.oneplus_share) -> "com.oplus.oneplus.share"
        MyApplication.appContext.resources.getString(R.string.realme_share) -> "com.oplus.realme.share"
        MyApplication.appContext.resources.getString(R.string.oppo_share) -> "com.oplus.oppo.share"
        else -> lastName
    }

    /**
     * Sorts ascending by the order held in iconResId, then by name with the default locale's
     * collator. For example, two items that both hold Int.MAX_VALUE end up in locale alphabetical
     * order.
     */
    private fun sortMainCategoryItems(list: MutableList<MainCategoryItem>) {
        val collator = Collator.getInstance(Locale.getDefault())
        val comparator = compareBy<MainCategoryItem> { it.iconResId }
        list.sortWith(comparator.thenBy(collator) { it.name })
    }

    open fun refreshCategoryItems() {
        loadCategoryItems()

    }

    /**
     * 更新存储设备状态
     */
    fun updateDfmItem(item: StorageUiState.StorageInfo) {
        FileManagerLog.debugWithTag("MainCategoryViewModel", "updateDFMItem $item")
        // A copy is edited, so the list inside the current state is never changed.
        val currentItems = _categoryUiState.value.items.toMutableList()

        // Only storage info entries are touched. An update older than the stored one is ignored,
        // and an equal timestamp is still applied. An applied entry is a new StorageInfo, not the
        // old one changed in place, so the state differs and is emitted.
        currentItems.forEachIndexed { index, it ->
            if (it is StorageUiState.StorageInfo) {
                when {
                    // If the stored timestamp is 100, an update stamped 90 is skipped, while
                    // updates stamped 100 or 120 are applied through update.
                    item.timestamp < it.timestamp -> {
                        FileManagerLog.debugWithTag("MainCategoryViewModel", "updateDFMItem item is old")
                    }
                    else -> {
                        currentItems[index] = StorageUiState.StorageInfo(it.deviceName, it.path, it.totalSpace, it.freeSpace,
                            it.state, it.deviceType, it.connectTime, it.timestamp).apply { update(item) }
                    }
                }
            }
        }

        _categoryUiState.update { it.copy(items = currentItems) }
    }

    /**
     * 更新设备列表状态
     * 根据 deviceId 更新对应 DeviceState 中的设备卡片
     *
     * @param deviceId 设备ID
     * @param status 新的设备状态
     */
    fun updateDeviceStatus(deviceId: String, status: Int) {
        FileManagerLog.debugWithTag(
            TAG,
            "updateDeviceStatus deviceId=$deviceId status=$status"
        )

        // Sets deviceStatus in place on every device whose id matches, across every
        // RemoteDeviceState entry, so duplicate ids are all updated.
        var currentItems = _categoryUiState.value.items.toMutableList()
        currentItems.forEach {
            if (it is StorageUiState.RemoteDeviceState) {
                it.devices?.forEach { item ->
                    if (item.deviceId == deviceId) {
                        item.deviceStatus = status
                    }
                }
            }
        }
        _categoryUiState.update { it.copy(items = currentItems) }
    }

    /**
     * Builds the flat sidebar list on IO in a fixed order: recent, super app, shortcut folders,
     * file list, APK. postValue hands it to the main thread.
     */
    fun loadCategoryItems() {
        viewModelScope.launch(Dispatchers.IO) {
            val categoryList = arrayListOf<SideCategoryBean>()
            // 最近
            addRecentCategoryEntry(categoryList)
            //超级应用
            addSuperAppCategory(categoryList)
            //快捷文件夹
            addFastFolderCategory(categoryList)
            //文件列表
            addFileListCategory(categoryList)
            //APK
            addApkCategory(categoryList)
            //在主线程更新数据
            _categoryListLiveData.postValue(categoryList)
        }
    }

    /**
     * The dispatcher is a parameter so that callers can choose another one.
     */
    fun updateOTGState(defaultDispatcher: CoroutineDispatcher = Dispatchers.IO) {
        viewModelScope.launch {
            refreshOtgDevices(defaultDispatcher)
        }
    }

    private suspend fun refreshOtgDevices(dispatcher: CoroutineDispatcher) {
        withContext(dispatcher) {
            updateCategoryState()
        }
    }

    private fun updateCategoryState() {
        // A new OtgState, not the old one changed in place, so the state differs and is emitted.
        val currentItems = _categoryUiState.value.items.map {
            // Keeps paths and space and sets the last argument to 1 on every OtgState. Other
            // entries pass through unchanged.
            if (it is StorageUiState.OtgState) StorageUiState.OtgState(it.paths, it.space, 1) else it
        }
        _categoryUiState.update { it.copy(items = currentItems) }
    }

    /**
     * 获取存储信息
     */
    open fun fetchStorageInfo(isRefresh: Boolean, defaultDispatcher: CoroutineDispatcher = Dispatchers.IO) {
        viewModelScope.launch {
            loadStorageInfo(isRefresh, defaultDispatcher)
        }
    }

    /**
     * Runs the storage load on the given dispatcher and suspends the caller until it finishes.
     */
    private suspend fun loadStorageInfo(isRefresh: Boolean, dispatcher: CoroutineDispatcher) {
        withContext(dispatcher) {
            // The two-argument overload that takes this view model, not the member of the same
            // name, so this does not recurse.
            fetchStorageInfo(this@MainCategoryViewModel, isRefresh)
        }
    }

    /** The OTG storages' paths from the storage state; null while no OTG storage is listed. */
    fun getOtgPaths(): List<String>? =
        _categoryUiState.value.items.filterIsInstance<StorageUiState.OtgState>().firstOrNull()?.paths

    fun setRefreshTriggered() {
        _refreshTriggerFlow.value = true
    }

    /**
     * 上报文件来源开关状态
     */
    private fun reportSourceSwitch(list: List<MainCategoryItem>) {
        // Throttled. If the last run was within DAY_30_TIME_STAMP, it returns before doing
        // anything. abs makes a stored time in the future count by its distance. With the default
        // 0, the first call always passes and stores the current time.
        try {
            val lastTimestamp = PreferenceUtils.getLong(key = "source_switch_first_in_timestamp", defaultValue = 0L)
            val currentTime = System.currentTimeMillis()
            val timeDifference = abs(currentTime - lastTimestamp)
            // 如果时间差大于一天
            if (timeDifference <= DAY_30_TIME_STAMP) {
               return
            }
            // The time is stored before the log is launched.
            PreferenceUtils.putValue(key = "source_switch_first_in_timestamp", value = currentTime)

            viewModelScope.launch(Dispatchers.IO) {
                FileManagerLog.debugWithTag(TAG, "reportSourceSwitch size=${list.size} interval=$timeDifference")
            }
        } catch (error: JsonSyntaxException) {
            FileManagerLog.warnWithTag(
                TAG,
                "JSON parsing error: ${error.message}"
            )
        } catch (error: NumberFormatException) {
            FileManagerLog.warnWithTag(
                TAG,
                "Error converting string to Long: ${error.message}"
            )
        }
    }

    fun assignItemIds(mainCategoryItems: List<MainCategoryItem>): ArrayList<SideCategoryBean> {
        val sideCategoryBeanList = arrayListOf<SideCategoryBean>()
        // For item types [2052, 1, 2053, 3], the counts become 2052, 3000001, 2053 and 3000002,
        // because only the other types consume the counter.
        var idCounter = 3000001 // 从3000001开始分配ID

        mainCategoryItems.forEach { item ->
            // 根据itemType值设置count
            item.count = when (item.itemType) {
                2053, 2052 -> item.itemType
                else -> idCounter++
            }
        }
        return sideCategoryBeanList
    }

    /**
     * Resolved on first use and null when the factory gives nothing, in which case openCloudDisk
     * checks an empty package name.
     */
    val cloudDrive: CloudDriveService? by lazy {
        Injector.injectFactory<CloudDriveService>()
    }

    /**
     * 切换编辑状态
     */
    fun toggleSourceEditState() {
        // Goes from -1 or 0 to 1, and from any other value to 0. postValue means isEditMode still
        // sees the old value until the main thread applies it.
        val current = sourceEditState.value ?: -1
        if (current == -1 || current == 0) {
            sourceEditState.postValue(1)
        } else {
            sourceEditState.postValue(0)
        }
        // Registers the same lazily created handler on each toggle.
        PredictiveBackUtils.addBackChecker(cloudDriveHelper)
    }

    /**
     * The lambda reads isEditMode each time it is asked, not once.
     */
    private val cloudDriveHelper: BackHandler by lazy {
        BackHandler {
            isEditMode()
        }
    }

    fun isEditMode(): Boolean {
        return (sourceEditState.value ?: -1) == 1
    }

    /**
     * 添加快捷文件夹
     */
    fun addFastFolderCategory(categoryList: ArrayList<SideCategoryBean>) {
        // The header is always added. Its child is always attached to children, but it enters the
        // flat list only when the header is expanded, so a collapsed header still holds it.
        val fastCategory = SideCategoryBean(4000000, 1)
        fastCategory.name = ResourceUtils.getString2(R.string.string_fast_folder)
        fastCategory.expanded = CategoryExpandState.isExpanded(4000000)
        categoryList.add(fastCategory)

        val fastChild = SideCategoryBean(-1, 8)
        fastCategory.children.add(fastChild)
        if (fastCategory.expanded) {
            categoryList.add(fastChild)
        }
    }

    /**
     * 添加文件列表
     */
    fun addFileListCategory(categoryList: ArrayList<SideCategoryBean>) {
        // Same header-and-child pattern as the shortcut folders, under header id 5000000.
        val fastCategory = SideCategoryBean(5000000, 1)
        fastCategory.name = ResourceUtils.getString2(R.string.menu_file_list_label)
        fastCategory.expanded = CategoryExpandState.isExpanded(5000000)
        categoryList.add(fastCategory)

        val fastChild = SideCategoryBean(9, 9)
        fastCategory.children.add(fastChild)
        if (fastCategory.expanded) {
            categoryList.add(fastChild)
        }
    }

    /**
     * 加载主界面分类项目
     */
    fun loadMainCategoryItem(isInitStorage: Boolean,ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {
        // Without agreement, no items are loaded and no APK counts are reported.
        if (!PrivacyPolicyController.checkAgreedIn(MyApplication.appContext)) {
            FileManagerLog.debugWithTag(TAG, "loadMainCategoryItem not hasAgreePrivacy")
            return
        }
        viewModelScope.launch(ioDispatcher) {
            // The currently held list is handed in. It is null before the first post.
            val itemList = ClassBeanUtil.loadCategoryBeans(_categoryItemsLiveData.value)
            itemList.forEach {
                CollectPrivacyUtils.collectCategoryCount(it.itemType, it.lastModified)
            }
            _categoryItemsLiveData.postValue(itemList)
            // Runs on the same IO coroutine after the items are posted.
            reportApkCountInfo(isInitStorage)
        }
    }

    /**
     * 刷新所有分类项目
     */
    fun refreshAllCategories() {
        // Uses setValue below, so this must be called on the main thread. The list lacks the super
        // app section until loadCategoryItems posts the full list over it.
        val categoryList = arrayListOf<SideCategoryBean>()
        // 最近
        addRecentCategoryEntry(categoryList)
        //快捷文件夹
        addFastFolderCategory(categoryList)
        //文件列表
        addFileListCategory(categoryList)
        //APK
        addApkCategory(categoryList)
        _categoryListLiveData.value = categoryList
        //加载分类
        loadCategoryItems()
    }

    /**
     * 添加Apk到分类列表
     */
    fun addApkCategory(categoryList: ArrayList<SideCategoryBean>) {
        // A single entry with no header, so it is always visible.
        val childCategory = SideCategoryBean(12, 12)
        categoryList.add(childCategory)
    }

    /**
     * 加载回收站大小
     */
    fun loadRecycleBinSize() {
        FileManagerLog.debugWithTag("MainCategoryViewModel", "loadRecycleBinSize ")
        // On the light version nothing is posted, so recycleBinSizeLiveData keeps whatever it
        // held.
        if (FeatureCompat.isLightVersion()) {
            return
        }
        resolvedPath = Injector.injectFactory<FileActionProvider>()?.resolvePath("MainCategoryViewModel",resolvedPath,
            object : FileActionCallback {
                @Suppress("UNCHECKED_CAST")
                override fun onResult(size: Pair<*, *>?) {
                    // A null result, or one that is not a Pair, posts null.
                    recycleBinSizeLiveData.postValue(size as? Pair<Long, Long>)
                }
            }
        )
    }
    /**
    * 加载快捷文件夹
    */

    fun loadShortcutFolders() {
        FileManagerLog.debugWithTag("MainCategoryViewModel", "loadShortcutFolders start ...")
        viewModelScope.launch(Dispatchers.IO) {
            // The use case runs on IO, and its result is posted to the main thread.
            val shortCutList = GetShortcutFoldersUseCase().loadShortcutFolders()
            _shortcutFoldersLiveData.postValue(shortCutList)
        }
    }

    //添加最近分类
    private fun addRecentCategoryEntry(categoryList: java.util.ArrayList<SideCategoryBean>) {
        // A single entry with no header, so it is always visible.
        val recentCategory = SideCategoryBean(5, 5)
        categoryList.add(recentCategory)
    }

    /**
     * 获取超级APP列表
     */
    fun loadSuperAppData(defaultDispatcher: CoroutineDispatcher = Dispatchers.IO) {
        launchSafely {
            // Loads, numbers and orders the items, then posts the new list.
            superAppLoader(defaultDispatcher)
        }
    }

    /**
     * 添加超级应用到分类列表
     */
    fun addSuperAppCategory(categoryList: ArrayList<SideCategoryBean>) {
        val appsString =
            PreferenceUtils.getString("super_app_status_list", "super_app_status_list_key")
        val lastList = GsonUtil.toListSafe(appsString, SuperAppBean::class.java)

        // True if any saved entry is switched on.
        val isShowSuperApp = lastList.any { it.switchStatus }

        // The section is hidden only when not editing and the saved list is non-empty with every
        // entry switched off. For [A off, B off], it is hidden outside edit mode and shown in edit
        // mode. With an empty saved list, it is shown.
        if (!isEditMode() && !isShowSuperApp && !lastList.isEmpty()) {
            FileManagerLog.debugWithTag(TAG, "SuperApp items need to be hidden")
            return
        }

        val superAppCategory = SideCategoryBean(3000000, 1)
        superAppCategory.name = ResourceUtils.getString2(R.string.text_file_source)
        superAppCategory.expanded = CategoryExpandState.isExpanded(3000000)
        categoryList.add(superAppCategory)

        val childSuperAppCategory =
            SideCategoryBean(7, 7)
        superAppCategory.children.add(childSuperAppCategory)
        if (superAppCategory.expanded) {
            categoryList.add(childSuperAppCategory)
        }
    }

    /**
     * 分类项点击处理
     */
    fun onCategoryItemClick(activity: Activity, position: Int) {
        // The position indexes the last posted item list. If no list is held, data is null and the
        // else branch does nothing.
        val data = _categoryItemsLiveData.value?.get(position)
        when (data?.itemType) {
            901 -> {
                openCloudDisk(activity)
            }

            905 -> {
                Injector.injectFactory<AppStoreApi>()?.openHome(activity)
            }

            1008 -> {
                CloudDriveNotifier.notify(Injector.injectFactory<Any>())
            }

            16 -> {
                // data is non-null here because its itemType matched.
                data?.let { openApkPage(activity, it) }
            }

            else -> {
                // 打开分类页面
                if (activity is MainActivity && data != null) {
                    FileManagerLog.debugWithTag(TAG, "data.getItemType()  =  ${data.itemType}")
                    // Only these five types open a page. Any other type still records the click
                    // below.
                    when (data.itemType) {
                        3 -> {
                            openDocumentEntry(activity, data.name)
                        }
                        1 -> {
                            openImageSetEntry(activity)
                        }
                        32 -> {
                            openCompressEntry(activity, data.name)
                        }
                        2 -> {
                            openAudioEntry(activity)
                        }
                        4 -> {
                            openVideoEntry(activity)
                        }
                    }

                    StatisticsUtils.statisticsCategoryClick(activity, data.itemType)
                }
            }
        }
    }

    /**
     * 超级应用item 点击
     */
    fun onSupperItemClick(activity: Activity, data: MainCategoryItem) {
        // Activities that are not MainActivity get neither the action nor the statistics.
        if (activity is MainActivity) {
            val itemType = data.itemType
            val isSmallPhone = FeatureCompat.isNotTabletOrFold()
            FileManagerLog.debugWithTag(TAG, "onSupperItemClick -> data = $itemType ; isSmallPhone = $isSmallPhone")
            when (data.itemType) {
                // These two types go to CloudDriveNotifier. All others go to CategoryProvider,
                // using handleItem on phones and onItemClick on tablets or folds.
                2052, 2053 -> {
                    CloudDriveNotifier.notify(Injector.injectFactory<CloudDriveService>())
                }
                else -> {
                    val provider = Injector.injectFactory<CategoryProvider>()
                    if (FeatureCompat.isNotTabletOrFold()) {
                        provider?.handleItem(activity, data)
                    } else {
                        provider?.onItemClick(activity, data)
                    }
                }
            }
            // Statistics are recorded after the action, whichever branch ran.
            onSupperItemClick_finish(activity, data)
        }
    }

    private fun onSupperItemClick_finish(activity: Activity, data: MainCategoryItem) {
        // Only type 1005 records an extra event, while every type records exposure and click.
        when (data.itemType) {
            1005 -> {
                StatisticsUtils.statisticsCommonEvent(activity, "click_pc_connect")
            }
        }
        StatisticsUtils.statisticsPageExposure(activity, "", data.name, "main")
        StatisticsUtils.statisticsCategoryClick(activity, data.itemType)
    }

    private fun openApkPage(activity: Activity, data: MainCategoryItem) {
        CloudDriveNotifier.notify(Injector.injectFactory<ICategoryApkApi>())
        if (activity is MainActivity) {
            val categoryApKApi = Injector.injectFactory<ICategoryApkApi>()
            // Phones get a separate activity and tablets or folds get a fragment. The statistics
            // below are recorded even when activity is not MainActivity.
            if (FeatureCompat.isNotTabletOrFold()) {
                categoryApKApi?.startCategoryApkActivity(activity, data.name)
            } else {
                categoryApKApi?.startCategoryApkFragment(activity, data.name)
            }
        }
        StatisticsUtils.statisticsCategoryClick(activity, data.itemType)
        StatisticsUtils.statisticsPageExposure(activity, "", "category_apk", "main")
    }

    /**
     * 云盘 item 点击
     */
    fun openCloudDisk(activity: Activity, name: String? = null) {
        val driverName = cloudDrive?.getCloudPackageName(activity) ?: ""
        // If the check fails, the method returns before launching anything or recording
        // statistics.
        val checkResult = KtAppUtils.ensureAppEnabled(
            activity,
            driverName,
            R.string.cloud_service_disable_message
        )
        if (!checkResult) {
            return
        }
        // The toast only informs the user, and the launch still goes ahead.
        if (UIConfigMonitor.isZoomWindowActive()) {
            ToastUtils.showToast(R.string.toast_opened_without_window_mode)
        }
        // An exception from the launch is logged, and the statistics after it are skipped.
        try {
            cloudDrive?.startCloudDiskActivity(activity)

            // Without a name, a plain event is recorded. With one, it is sent as the subtitle in a
            // map event.
            if (name == null) {
                StatisticsUtils.statisticsCommonEvent(activity, "clouddriver_click")
            } else {
                StatisticsUtils.statisticsMapEvent(activity,"clouddriver_click",
                    mapOf(
                        "cloud_driver_subtitle" to name
                    )
                )
            }

            StatisticsUtils.statisticsPageExposure(activity, "", "cloud_belrafen", "main")
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "startCategoryActivity start CloudDisk Error ->${e.message}")
        }
    }

    fun reportApkCountInfo(isInitStorage: Boolean) {
        // Without storage access, nothing is counted and the timestamp is left unchanged.
        if (!isInitStorage) {
            FileManagerLog.debugWithTag("MainCategoryViewModel", "reportApkCountInfo no storage permission.")
            return
        }
        val time = System.currentTimeMillis()
        // No abs here: a stored time in the future gives a negative interval and skips. With the
        // default 0, the first call reports.
        val interval = time - PreferenceUtils.getLong(key = "report_apk_count_time_stamp", defaultValue = 0L)
        if (interval < DAY_30_TIME_STAMP) {
            FileManagerLog.debugWithTag(TAG, "reportApkCountInfo interval less than one day.")
            return
        }
        val apkCountPair = GetApkCountInfoUseCase().getApkCountInfo()
        val unInstallApkCount = apkCountPair.first
        val installApkCount = apkCountPair.second
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "apk_count_info",
            mapOf(
                "un_installed_apk_count" to unInstallApkCount.toString(),
                "install_apk_count" to installApkCount.toString()
            )
        )
        // Written only after the event, so if counting throws, the next call tries again.
        PreferenceUtils.putValue(key = "report_apk_count_time_stamp", value = time)
    }

    /**
     * 保存主页面编辑page的数据
     */
    fun saveMainSuperAppData(
        superAppList: List<MainCategoryItem>,
        isImmediately: Boolean = false
    ) {
        FileManagerLog.debugWithTag(TAG, "saveMainEditSourceData start")
        viewModelScope.launch(Dispatchers.IO) {
            // Only posts the list to superAppLiveData from an IO coroutine.
            _superAppLiveData.postValue(superAppList)

        }
    }

    fun updateCategoryStates(newList: List<StorageUiState>) {
        // When several OtgState entries arrive, the last one's paths win.
        newList.forEach {
            when (it) {
                is StorageUiState.OtgState -> {
                    deviceList = it.paths
                }

                is StorageUiState.SdCardState -> {
                    // State 2 caches the SD path and state 0 clears it. Other values leave the
                    // cache as it was.
                    if (it.state == 2) {
                        cachedSdcardPath = VolumeEnvironment.getExternalSdPath(MyApplication.appContext)
                    } else if (it.state == 0) {
                        cachedSdcardPath = null
                    }
                }

                else -> {}
            }
        }
    }

    fun getDeviceList(): List<*>? = deviceList

    fun getCachedSdcardPath(): String? {
        // If the lookup returns null, it is repeated on the next call.
        if (cachedSdcardPath == null) {
            cachedSdcardPath = VolumeEnvironment.getExternalSdPath(MyApplication.appContext)
        }

        return cachedSdcardPath
    }

    fun getCachedDataPath(): String? {
        // If the lookup returns null, it is repeated on the next call.
        if (cachedDataPath == null) {
            cachedDataPath = VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
        }

        return cachedDataPath
    }

    private fun openVideoEntry(activity: Activity) {
        val mediaModuleApi = Injector.injectFactory<CategoryApi>()
        // Phones start an activity and tablets or folds a fragment. The exposure statistic is
        // recorded even if no API was injected.
        if (FeatureCompat.isNotTabletOrFold()) {
            mediaModuleApi?.startCategoryVideoActivity(activity)
        } else {
            mediaModuleApi?.startCategoryVideoFragment(activity)
        }
        StatisticsUtils.statisticsPageExposure(activity, "", "category_video", "main")
    }

    private fun openAudioEntry(activity: Activity) {
        val mediaModuleApi = Injector.injectFactory<CategoryApi>()
        // Phones start an activity and tablets or folds a fragment. The exposure statistic is
        // recorded even if no API was injected.
        if (FeatureCompat.isNotTabletOrFold()) {
            mediaModuleApi?.startCategoryAudioActivity(activity)
        } else {
            mediaModuleApi?.startCategoryAudioFragment(activity)
        }
        StatisticsUtils.statisticsPageExposure(activity, "", "category_audio", "main")
    }

    private fun openCompressEntry(activity: Activity, name: String) {
        val compressModuleApi = Injector.injectFactory<CategoryCompressApi>()
        // The item name is passed as the page title.
        if (FeatureCompat.isNotTabletOrFold()) {
            compressModuleApi?.startCategoryCompressActivity(activity, title = name)
        } else {
            compressModuleApi?.startCategoryCompressFragment(activity, title = name)
        }
        StatisticsUtils.statisticsPageExposure(activity, "", "category_compress", "main")
    }

    private fun openImageSetEntry(activity: Activity) {
        val activityStateListener = Injector.injectFactory<ActivityStateListener>()
        // Calls onActivityPaused on phones and onActivityResumed on tablets or folds, then records
        // the exposure.
        if (FeatureCompat.isNotTabletOrFold()) {
            activityStateListener?.onActivityPaused(activity)
        } else {
            activityStateListener?.onActivityResumed(activity)
        }
        StatisticsUtils.statisticsPageExposure(activity, "", "category_image_set", "main")
    }

    private fun openDocumentEntry(activity: Activity, name: String) {
        val categoryTemplateApi = Injector.injectFactory<DocumentCategoryHandler>()
        // The item name is passed as the page title. Phones get an activity and tablets or folds a
        // fragment.
        if (FeatureCompat.isNotTabletOrFold()) {
            categoryTemplateApi?.openDocumentActivity(activity, title = name)
        } else {
            categoryTemplateApi?.startCategoryDocumentFragment(activity, title = name)
        }
        StatisticsUtils.statisticsPageExposure(activity, "", "category_doc", "main")
    }
}
