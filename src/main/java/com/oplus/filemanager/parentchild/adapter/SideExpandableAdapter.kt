package com.oplus.filemanager.parentchild.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import com.coui.appcompat.rotateview.COUIRotateView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.main.adapter.ExpandableAdapterBase
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.utils.ClassBeanUtil
import com.oplus.filemanager.parentchild.view.SideNavigationItemContainer
import com.oplus.filemanager.parentchild.view.SideNavigationStorageContainer
import com.oplus.filemanager.parentchild.viewholder.ActivityItemHolder
import com.oplus.filemanager.parentchild.viewholder.ExtendServiceHolder
import com.oplus.filemanager.parentchild.viewholder.LogMessageBuilder
import com.oplus.filemanager.parentchild.viewholder.ResultListener
import com.oplus.filemanager.parentchild.viewholder.SideStorageHolder
import resources2.LayoutResources
import app.sidebar.ExpandableItemBinding
import app.sidebar.SideOptionsItemBinding
import com.support.appcompat.R.color as LabelColorTokens
import expand.CategoryExpandState
import filemanager.mainpanel.MainPanelViewHolder
import app.helper.CategoryHelper
import app.sidebar2.SideCategoryBean
import java.util.Collections

class SideExpandableAdapter(private val context: Context, private val activity: ComponentActivity) : BaseSideAdapter<SideCategoryBean>() {

    companion object {
        private const val TAG = "SideExpandableAdapter"

        val categoryOrder: Array<Int> = arrayOf(1, 4, 2, 3, 16, 32)
    }

    /**
     * Null until a type 7 row is created, so updateSuperApps before that only stores the list.
     */
    private var superAppHolder: ExtendServiceHolder? = null
    var shortcutHolder: ExtendServiceHolder? = null
        private set
    var categoryHolder: ExtendServiceHolder? = null
        private set
    /**
     * External adapter that the shortcut panel's selection, swap and refresh callbacks forward to;
     * when it is null those callbacks do nothing.
     */
    var shortcutAdapter: ExpandableAdapterBase? = null
    private var isEditMode: Boolean = false
    var isDragging: Boolean = false
    /**
     * Badge id of the selected label. updateSelectedLabelId keeps it only for types that pass
     * isTypeAboveFiveMillion, and checkSelectedLabelIdValid uses it to follow or drop the label.
     */
    private var selectedLabelId: Long? = null
    /**
     * Last bound view whose bean carries the package name checked in bindItemView;
     * setSuperAppItemSelect moves focus to it.
     */
    private var remoteMacSourceView: View? = null
    var selectedItemView: View? = null
        private set
    private var browserHolder: LogMessageBuilder? = null
    var storageHolder: SideStorageHolder? = null
        private set
    /**
     * Browser selection is cached here so that binding a type 12 row applies it again.
     */
    private var browserSelectedId: Long = 0
    private var browserFlag: Boolean = false
    var listPanelHolder: ResultListener? = null
        private set
    /**
     * Starts at 1003, and resetSelection and checkSelectedLabelIdValid fall back to that same
     * value; the row bound with 1003 is remembered in activityItemHolder.
     */
    var selectedCategoryType: Int = 1003
        private set
    private val spacerHeight: Int = context.resources.getDimension(DimenRes.dimen_72dp).toInt()
    private val animationHelper = AnimationHelper()
    /**
     * One list is shared by the storage panel (type 5) and the browser panel (type 12), so
     * setStorages refreshes both.
     */
    private val storageList = ArrayList<Any>()
    private var panelItems = ArrayList<SideCategoryBean>()
    val categoryMap = HashMap<Any, Any>()

    private var activityItemHolder: ActivityItemHolder? = null
    var downloadViewModel: DownloadViewModel? = null

    /**
     * Shared by every GroupHolder, so the 500 ms debounce covers clicks across all headers, not
     * each header on its own.
     */
    private var lastClickTime = -1L

    // 回调处理
    private var onBindItem: (View?, SideCategoryBean) -> Unit = { view, bean ->
        bindItemView(view, bean, null)
    }
    /**
     * Storage variant: the state reaches checkSelectable, which keeps SD card or OTG rows whose
     * state is 1 from being selected.
     */
    private var onBindItemWithState: (View?, SideCategoryBean, StorageUiState?) -> Unit = { view, bean, state ->
        bindItemView(view, bean, state)
    }
    var onCdpViewCallback: (View) -> Unit = {}
    var onPanelAction: (Int, Long) -> Unit = { _, _ -> }
    var onListCallback: (List<Any>) -> Unit = {}
    var onItemMoveCallback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { _, _ -> }
    var onRefresh: () -> Unit = {}
    var onSuperAppsUpdate: (ArrayList<SideCategoryBean>) -> Unit = {}
    var onSuperAppItemChanged: (ArrayList<SideCategoryBean>) -> Unit = {}
    private var superApps = ArrayList<SideCategoryBean>()
    /**
     * Handed to the super app holder as its refresh request; it passes the live superApps list
     * itself to onSuperAppsUpdate.
     */
    private val superAppsRequest: () -> Unit = {
        onSuperAppsUpdate(superApps)
    }
    /**
     * Copies the selectable flag onto the super app with the same packageName; when none matches
     * nothing changes, but onSuperAppItemChanged still fires.
     */
    private val onSuperAppBeanChanged: (SideCategoryBean) -> Unit = {
        superApps.find { bean -> bean.packageName == it.packageName }?.selectable = it.selectable
        onSuperAppItemChanged(superApps)
    }

    /**
     * Logs a drag statistic before the swap, so every move callback is counted, including ones
     * whose positions turn out to be out of range.
     */
    private val superAppMoveCallback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { source, target ->
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "source_drag")
        onSourceItemMoveCallbackInner(source, target)
    }

    var onSelectionCallback: (SideCategoryBean) -> Unit = {}
    private val shortcutFolders = ArrayList<SideCategoryBean>()
    /**
     * setCategoryItems replaces this by reference, so the caller's list is shared, and
     * removeCategoryById and label drags change it in place.
     */
    private var categoryItems = ArrayList<SideCategoryBean>()
    var categoryItemsChanged: (ArrayList<SideCategoryBean>) -> Unit = {}
    private val categoryItemsRefresh: () -> Unit = {
        categoryItemsChanged.invoke(categoryItems)
    }
    private val categoryMoveCallback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { source, target ->
        onLabelItemMoveCallback(source, target)
    }
    var categoryTypeChangedCallback: (Int) -> Unit = {}

    private var previousItems: List<SideCategoryBean> = ArrayList()

    var categoryAdapter: ExpandableAdapterBase? = null

    /**
     * Only sets the flag. Click and touch listeners read it when an event arrives, while
     * updateSuperApps and onBindViewHolder read it when they run, so rows already shown keep their
     * state until they are bound again.
     */
    fun isEditMode(boolean: Boolean) {
        isEditMode = boolean
    }

    /**
     * 选中的标签不存在时恢复默认选中项
     */
    fun checkSelectedLabelIdValid() {
        LogUtils.debugWithTag(TAG, "checkSelectedLabelIdValid selectedLabelId $selectedLabelId selectedCategoryType $selectedCategoryType")
        // Nothing happens when no label is selected. The label is matched by badge id and its
        // categoryType is adopted, so the selection follows the label even if its type differs
        // from the stored one.
        selectedLabelId?.let { labelId ->
            val exist = categoryItems.firstOrNull { it.badge?.id == labelId }
            // Only acts while the current type passes isTypeAboveFiveMillion; for any other type a
            // stale id is left alone.
            if (CategoryHelper.isTypeAboveFiveMillion(selectedCategoryType)) {
                if (exist != null) {
                    selectedCategoryType.also { previous ->
                        selectedCategoryType = exist.categoryType
                        LogUtils.debugWithTag(TAG, "checkSelectedLabelIdValid check after selectedCategoryType $selectedCategoryType")
                        if(previous != selectedCategoryType){
                            // The callback fires only when the adopted type differs, so an
                            // unchanged label does not cause a reselect.
                            categoryTypeChangedCallback(selectedCategoryType)
                        }
                    }
                } else {
                    // The label is gone: the selection falls back to 1003, the id is cleared, the
                    // view model gets a new bean (1003, 2), selectedItemView points at the
                    // remembered 1003 row, and the callback always fires.
                    selectedCategoryType = 1003
                    selectedLabelId = null
                    downloadViewModel?.onCategorySelected(SideCategoryBean(selectedCategoryType, 2))
                    selectedItemView = activityItemHolder?.itemView
                    categoryTypeChangedCallback(selectedCategoryType)
                }
            }
        }
    }

    /**
     * 重置动画
     */
    fun resetAnimation() {
        animationHelper.reset()
    }

    /**
     * 删除 categoryItems 中指定 labelId 的项
     */
    fun removeCategoryById(labelId: Long) {
        // Removes every bean with that badge id, then goes through setCategoryItems so the
        // selection check and the panel refresh both run.
        categoryItems.removeIf {
            it.badge?.id == labelId
        }
        setCategoryItems(categoryItems)
    }

    /**
     * 准备动画
     */
    fun prepareAnimation() {
        // Edit mode is pushed before the start, so the animation runs in the current mode.
        animationHelper.setEditMode(isEditMode)
        animationHelper.startAnimation()
    }

    fun notifyPanelAction(type: Int, id: Long) {
        // Does nothing until the type 6 holder has been created.
        listPanelHolder?.onResult(type, id)
    }

    /**
     * 取消动画
     */
    fun cancelAnimation() {
        animationHelper.stopAnimation()
    }

    /**
     * 获取当前展示的侧边栏列表
     */
    fun getCurrentItems(): List<SideCategoryBean> = getDataList()

    /**
     * 设置PanelItems
     */
    fun setPanelItems(items: List<SideCategoryBean>?, notify: Boolean = true) {
        // Only an ArrayList is accepted. A null or any other List implementation is ignored, and
        // panelItems stays as it was.
        if (items is ArrayList<SideCategoryBean>) {
            panelItems.clear()
            // The items are copied, so later changes to the caller's list do not reach the panel.
            // Passing notify = false updates the data for the next bind without pushing it now.
            panelItems.addAll(items)
            if (notify) {
                listPanelHolder?.submitList(panelItems)
            }
        }
    }

    /**
     * 设置CategoryItems
     */
    fun setCategoryItems(items: ArrayList<SideCategoryBean>) {
        categoryItems = items
        // The selection check runs before the submit, so an adopted or reset selectedCategoryType
        // is already in place when the label panel rebinds.
        checkSelectedLabelIdValid()
        categoryHolder?.submitList(categoryItems)
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getCategoryList(): ArrayList<SideCategoryBean> = categoryItems

    fun getStorageItems(): List<Any>? {
        return storageHolder?.getStorageItems()
    }

    /**
     * 同步存储列表到浏览面板
     */
    fun submitStorageHeader(newItems: List<Any>?) {
        browserHolder?.let { it.bindList(it.itemView, newItems) }
    }

    /**
     * 设置浏览器选中状态
     */
    fun setBrowserSelection(storagePath: Long, singlePane: Boolean) {
        // The id and flag are cached even when the browser holder does not exist yet; a later type
        // 12 bind passes them on.
        this.browserSelectedId = storagePath
        this.browserFlag = singlePane
        browserHolder?.let { it.setSelection(it.itemView, storagePath, this.browserFlag) }
    }

    /**
     * Picks the shortcut folder to select after the one whose lastUpdateTime equals
     * lastSelectedId. It prefers the next folder, then the previous one, and the last folder in
     * the list is never a candidate. It returns -1 unless the current type passes
     * isTypeInRangeFourMillion and there are at least two folders.
     */
    fun getNextShortcutFolderId(lastSelectedId: Long): Long {
        LogUtils.debugWithTag(TAG, "getNextShortcutFolderId -> id:$lastSelectedId")
        if (!CategoryHelper.isTypeInRangeFourMillion(selectedCategoryType)) {
            LogUtils.warnWithTag(TAG, "getNextShortcutFolderId current not select shortcut folder !!!")
            return -1
        }
        val size = shortcutFolders.size
        if (size <= 1) {
            LogUtils.warnWithTag(TAG, "getNextShortcutFolderId no folder!!!")
            return -1
        }
        // Example: times [10, 20, 30, 40] with lastSelectedId 20 gives candidates [10, 20, 30] and
        // index 1, so the result is 30. With 30 there is no next, so the result is 20. With only
        // two folders the single candidate has no neighbour, so the result is -1.
        val removeLast = shortcutFolders.subList(0, size - 1)
        // The index stays 0 when no folder matches, so the search then starts from the first
        // folder; with duplicate times the last match wins.
        var index = 0
        removeLast.forEachIndexed { subIndex, bean ->
            if (bean.lastUpdateTime == lastSelectedId) {
                index = subIndex
            }
        }
        val lastBean = removeLast.getOrNull(index - 1)
        val nextBean = removeLast.getOrNull(index + 1)
        LogUtils.debugWithTag(TAG, "getNextShortcutFolderId currentIndex:$index prev:$lastBean next:$nextBean")
        return when {
            nextBean != null -> nextBean.lastUpdateTime
            lastBean != null -> lastBean.lastUpdateTime
            else -> -1
        }
    }

    /**
     * 更新选中类别的标签ID
     */
    fun updateSelectedLabelId(selectedCtp: Int) {
        // Only label-range types keep an id, looked up by categoryType; the id is null when no
        // label has that type.
        selectedLabelId = if (CategoryHelper.isTypeAboveFiveMillion(selectedCtp)) {
            categoryItems.find { it.categoryType == selectedCtp }?.badge?.id
        } else {
            null
        }
    }

    fun setSelectedLabelId(currentId: Long) {
        // The list is set again so that the selection check and the panel resubmit both run for
        // the new id.
        selectedLabelId = currentId
        setCategoryItems(categoryItems)
    }

    /**
     * 设置快捷文件夹
     */
    fun setShortcutFolders(newItems: List<SideCategoryBean>) {
        // The items are copied into the adapter's own list, which is the one the shortcut holder
        // and shortcutAdapter callbacks work on.
        this.shortcutFolders.clear()
        this.shortcutFolders.addAll(newItems)
        shortcutHolder?.submitList(shortcutFolders)
    }

    fun setStorages(storages: List<Any>) {
        this.storageList.clear()
        this.storageList.addAll(storages)
        // The storage holder gets the adapter's copy, while the browser header gets the caller's
        // list.
        storageHolder?.let { it.bindList(it.itemView, storageList) }
        submitStorageHeader(storages)
    }

    /**
     * A null argument keeps the current list and only resubmits it. In edit mode every super app
     * is shown; otherwise only selectable ones are, which is the same filter onBindViewHolder uses
     * for type 7.
     */
    fun updateSuperApps(newItems: ArrayList<SideCategoryBean>? = null) {
        newItems?.let {
            this.superApps.clear()
            this.superApps.addAll(it)
        }
        superAppHolder?.setType(7)
        if(isEditMode){
            superAppHolder?.submitList(this.superApps)
        }else{
            superAppHolder?.submitList(this.superApps.filter { it.selectable })
        }
    }

    /**
     * Picks the super app to select next: the first selectable entry after the selected one,
     * otherwise the nearest selectable one before it, otherwise null. If the selected type is not
     * a super app, selectedIndex stays 0, so the first entry is skipped and the search runs
     * forward from index 1.
     */
    fun getSuperAppNewBean(): SideCategoryBean?{
        LogUtils.debugWithTag(TAG, "getSuperAppNewBean start, selectedCategoryType=$selectedCategoryType")
        if (superApps.isEmpty()) {
            LogUtils.debugWithTag(TAG, "no super app")
            return null
        }

        var selectedIndex = 0

        superApps.forEachIndexed { index, s ->
            if (s.categoryType == selectedCategoryType) {
                selectedIndex = index
            }
        }

        var prevBean: SideCategoryBean? = null
        var nextBean: SideCategoryBean? = null

        // Example: [A selectable, B not, C selectable] with C selected (index 2): nothing follows
        // C, B is skipped going back, so A is returned.
        for(i in selectedIndex - 1 downTo 0){
            if(superApps[i].selectable){
                prevBean = superApps[i]
                break
            }
        }

        for(i in (selectedIndex + 1) until superApps.size){
            if(superApps[i].selectable){
                nextBean = superApps[i]
                break
            }
        }

        LogUtils.debugWithTag(
            TAG,
            "prevBean=${prevBean?.name},${prevBean?.categoryType}, nextBean=${nextBean?.name},${nextBean?.categoryType}"
        )

        return when {
            nextBean != null -> {
                nextBean
            }
            prevBean != null -> {
                prevBean
            }
            else -> null
        }
    }

    fun isSelectedCategoryVisible(): Boolean {
        // True only when the selected category is a super app whose selectable flag is false. It
        // is false when the selected type is not in superApps.
        return superApps.find { it.categoryType == selectedCategoryType }?.selectable?.not() ?: false
    }

    /**
     * 用新列表数据更新侧边栏，计算差异并刷新
     */
    fun submitCategories(newItems: List<SideCategoryBean>?) {
        // The old list is snapshotted before setList, because getDataList() returns the new list
        // afterwards. A null list is ignored.
        if (newItems != null) {
            previousItems = getDataList().toMutableList()
            setDataList(newItems)
            notifyListChanged(getDataList(), previousItems)
        }
    }

    fun setItemOnClickListener(view: View?, bean: SideCategoryBean) {
        // Edit mode and the drag guards are checked when the click arrives. A click that gets past
        // them only reports the bean to the view model, while focus and selectedCategoryType are
        // changed by the touch listener.
        view?.setOnClickListener {
            if (isEditMode) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is edit state, return!")
                return@setOnClickListener
            }
            if (CategoryHelper.isTypeInRangeOneMillion(bean.categoryType) && isDragging) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is drag from mac state, return!")
                return@setOnClickListener
            }
            if (isDragging && ClassBeanUtil.isCategoryHidden(bean.categoryType)) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is dragging state, classpanel cannot click!")
                return@setOnClickListener
            }
            downloadViewModel?.onCategorySelected(bean)
        }
    }

    fun setItemOnTouchListener(view: View?, categoryType: Int, category: StorageUiState?) {
        // Always returns false, so the view still receives its click. This listener only keeps the
        // highlight, focus and selection fields in step.
        view?.setOnTouchListener { _, event ->
            LogUtils.debugWithTag(
                TAG,
                "setItemOnTouchLister event.action ${event.action} categoryType $categoryType selectedCategoryType $selectedCategoryType"
            )
            if (isEditMode) {
                LogUtils.debugWithTag(TAG, "setItemOnTouchLister -> is edit state, return!")
                return@setOnTouchListener false
            }
            if (isDragging && ClassBeanUtil.isCategoryHidden(categoryType)) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is dragging state, classpanel cannot click!")
                return@setOnTouchListener false
            }
            if (CategoryHelper.isTypeInRangeOneMillion(categoryType) && isDragging) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is drag from mac state, return!")
                return@setOnTouchListener false
            }
            // Type 901 is blocked only while MacDragUtil reports a drag from outside; the earlier
            // guards use the adapter's own isDragging flag.
            if (CategoryHelper.isType901(categoryType) && MacDragUtil.DragState.isDraggingFromMac()) {
                LogUtils.debugWithTag(TAG, "setItemOnClickListener -> is drag from mac state, return!")
                return@setOnTouchListener false
            }

            when (event.action) {
                // Commits the selection: the old row loses focus, the press highlight is cleared,
                // this row gains focus, and the type, label id and selectedItemView are updated.
                // Tapping the row that is already selected changes nothing.
                MotionEvent.ACTION_UP -> {
                    // checkSelectable has already cleared the highlight for rows it refuses, so
                    // returning here leaves no press state behind.
                    if (!checkSelectable(view, categoryType, category))
                        return@setOnTouchListener false
                    if (selectedCategoryType != categoryType) {
                        setFocus(selectedItemView, false, true)
                        setHighlight(view, false, true)
                        setFocus(view, true, true)
                        selectedCategoryType = categoryType
                        updateSelectedLabelId(categoryType)
                        selectedItemView = view
                    }
                }

                // A cancelled gesture only drops the press highlight; the selected row never had
                // one, since ACTION_DOWN skips it.
                MotionEvent.ACTION_CANCEL -> {
                    if (!checkSelectable(view, categoryType, category))
                        return@setOnTouchListener false
                    if (selectedCategoryType != categoryType) {
                        setHighlight(view, false, true)
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    // The selected row gets no press highlight, so its focus look stays as it is.
                    if (categoryType == selectedCategoryType) {
                        return@setOnTouchListener false
                    }
                    setHighlight(view, true, true)
                }
            }
            false
        }
    }

    /**
     * 获得显示个数
     */
    override fun getItemCount(): Int {
        return getDataList().size
    }

    override fun getItemViewType(position: Int): Int {
        // The bean's layoutType is the view type, so the numbers in onBindViewHolder and
        // onCreateViewHolder must match the layoutType values in the data.
        return getDataList()[position].layoutType
    }

    fun setFocus(view: View?, isFocus: Boolean, isFromUser: Boolean) {
        // Only the two side navigation container types respond; null and any other view are
        // ignored.
        when (view) {
            is SideNavigationItemContainer -> view.setFocused(isFocus, isFromUser)
            is SideNavigationStorageContainer -> view.applyFocusHighlight(isFocus, isFromUser)
        }
    }

    fun setHighlight(view: View?, isHighlight: Boolean, isFromUser: Boolean) {
        when (view) {
            is SideNavigationItemContainer -> view.setHighlighted(isHighlight, isFromUser)
            is SideNavigationStorageContainer -> view.applyHighlight(isHighlight, isFromUser)
        }
    }

    /**
     * 绑定ViewHolder
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getDataList()[position]
        when (holder.itemViewType) {
            // Each case binds from the adapter's stored lists and flags, so a rebind shows the
            // latest data even if the setters ran before the holder existed.
            1 -> (holder as? GroupHolder)?.bind(item)
            2 -> (holder as ActivityItemHolder).let {
                it.bindData(item, isEditMode, onBindItem)
                updateItemSelection(it.itemView, item.categoryType)
                // The row for 1003 is remembered so that resetSelection, setSelectCategoryType and
                // checkSelectedLabelIdValid can give it focus without searching.
                if (item.categoryType == 1003) {
                    activityItemHolder = it
                }
            }
            3 -> (holder as? SpacerHolder)?.hideSpacer()
            4 -> {
                (holder as? ExpandHolder)?.hide()
            }
            5 -> (holder as? SideStorageHolder)?.bind(
                storageList,
                isEditMode,
                animationHelper
            )

            6 -> (holder as? ResultListener)?.bind(
                panelItems,
                animationHelper,
                isDragging,
            )

            // Uses the same edit-mode filter as updateSuperApps, so binding and later submits show
            // the same set of super apps.
            7 -> (holder as? ExtendServiceHolder).also {
                it?.setType(7)
                if(isEditMode){
                    it?.bind(superApps, animationHelper)
                }else{
                    it?.bind(superApps.filter { item -> item.selectable }, animationHelper)
                }
            }


            8 -> (holder as? ExtendServiceHolder)?.bind(shortcutFolders, animationHelper)
            9 -> (holder as? ExtendServiceHolder)?.bind(categoryItems, animationHelper)
            // Reapplies the cached browserSelectedId and browserFlag set by setBrowserSelection.
            12 -> (holder as? LogMessageBuilder)?.bind(storageList, browserSelectedId, isEditMode, browserFlag)
            13 -> (holder as? MainPanelViewHolder)?.initItemView(onCdpViewCallback)

        }
    }

    /**
     * 创建对应viewtype的holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // 分组标题
        1 -> {
            GroupHolder(ExpandableItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        // 占位
        3 -> {
            SpacerHolder(ExpandableItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        // 展开区域
        4 -> {
            ExpandHolder(ExpandableItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        // 存储面板
        5 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutResources.side_storage_panel, parent, false)
            // Storing the holder lets setStorages and getStorageItems reach it; a newly created
            // holder replaces the old reference.
            SideStorageHolder(view, context, activity, onBindItemWithState)
                .also { storageHolder = it }
        }

        // 列表面板
        6 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutResources.side_list_panel, parent, false)
            // The panel action forwards the bean's categoryType and lastUpdateTime. The move and
            // refresh callbacks are wrapped in lambdas, so later changes to onItemMoveCallback or
            // onRefresh take effect, but onListCallback and onPanelAction are passed as they are
            // when the holder is created.
            ResultListener(
                view,
                context,
                activity,
                onBindItem,
                { bean -> notifyPanelAction(bean.categoryType, bean.lastUpdateTime) },
                { source, target -> onItemMoveCallback(source, target) },
                { onRefresh() })
                .apply {
                    // The dragging flag is copied only once, at creation.
                    setDragging(isDragging)
                    setOnListCallback(onListCallback)
                    setOnPanelAction(onPanelAction)
                    listPanelHolder = this
                }
        }

        // 超级应用
        7 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutResources.side_list_panel, parent, false)
            ExtendServiceHolder(
                view, context, activity, onBindItem, onSuperAppBeanChanged, superAppMoveCallback, superAppsRequest
            ).also {
                superAppHolder = it
            }
        }

        // 快捷文件夹
        8 -> {
            val view = LayoutInflater.from(parent.context).inflate(LayoutResources.side_list_panel, parent, false)
            // Shortcut folders are identified by lastUpdateTime. Swaps act on the adapter's own
            // shortcutFolders list, and the refresh resubmits that same list to shortcutAdapter.
            ExtendServiceHolder(
                view,
                context,
                activity,
                onBindItem,
                { bean ->
                    shortcutAdapter?.selectItemById(bean.lastUpdateTime)
                },
                { source, target ->
                    shortcutAdapter?.swapItems(source, target, shortcutFolders as MutableList<Any?>)
                },
                { shortcutAdapter?.submitList(shortcutFolders as MutableList<Any?>) }).also {
                shortcutHolder = it
            }
        }

        // 标签
        9 -> {
            val view = LayoutInflater.from(parent.context).inflate(LayoutResources.side_list_panel, parent, false)
            // onSelectionCallback is passed by value here, so reassigning it after this holder is
            // created does not reach the label panel.
            ExtendServiceHolder(
                view, context, activity, onBindItem, onSelectionCallback, categoryMoveCallback, categoryItemsRefresh
            ).also {
                categoryHolder = it
            }
        }

        // 浏览面板
        12 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutResources.side_menu_browser_panel, parent, false)
            LogMessageBuilder(activity, view, context, onBindItemWithState).also { browserHolder = it }
        }

        13 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutResources.layout_cdp_view_container, parent, false)
            MainPanelViewHolder(view)
        }

        else -> {
            val binding = SideOptionsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            ActivityItemHolder(context, activity, binding.root)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Only holders that implement the edit animation listener take part; the current edit mode
        // is passed in so a newly attached row starts in the right state.
        if (holder is AnimationHelper.EditAnimationListener) {
            animationHelper.attach(holder, isEditMode)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is AnimationHelper.EditAnimationListener) {
            animationHelper.detach(holder)
        }
    }

    /**
     * Receives each category the user chooses, and also the synthetic (1003, 2) bean when the
     * selection falls back to the default.
     */
    fun interface DownloadViewModel {
        fun onCategorySelected(bean: SideCategoryBean)
    }

    /**
     * Header row for a group: clicking it adds or removes the group's children from the flat data
     * list and keeps the arrow and the saved expand state in step.
     */
    inner class GroupHolder(binding: ExpandableItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val titleView: TextView = binding.expandTitle
        private val arrowView: COUIRotateView = binding.arrowView

        fun bind(groupCategoryBean: SideCategoryBean) {

            titleView.setTextColor(ContextCompat.getColor(context, LabelColorTokens.coui_color_primary_neutral))
            titleView.text = groupCategoryBean.name
            arrowView.isExpanded = groupCategoryBean.expanded
            itemView.setOnClickListener {
                // Headers without children ignore clicks, and a click within 500 ms of the last
                // accepted header click is dropped.
                if (groupCategoryBean.children.isEmpty()) return@setOnClickListener
                if (lastClickTime > 0 && System.currentTimeMillis() - lastClickTime < 500L) return@setOnClickListener
                lastClickTime = System.currentTimeMillis()
                if (groupCategoryBean.expanded) {
                    // Collapse removes every child by equality from a copy of the list and marks
                    // the header in that copy as collapsed; the new list and the old one then go
                    // to notifyListChanged.
                    val list = getDataList().toList()
                        .filterNot { it in groupCategoryBean.children }
                        .also { it.find { bean -> bean.categoryType == groupCategoryBean.categoryType }?.expanded = false }

                    groupCategoryBean.expanded = false
                    notifyListChanged(list, getDataList())
                    arrowView.startCollapseAnimation()
                    // The expand state is also saved per header type through CategoryExpandState.
                    CategoryExpandState.setExpanded(groupCategoryBean.categoryType, false)
                } else {
                    // Expand inserts the children right after the header's position, capped at the
                    // list size. Example: [H, X] with H at 0 and children [c1, c2] becomes [H, c1,
                    // c2, X].
                    val flattened = getDataList().toMutableList().also { list ->
                        list.addAll(
                            (bindingAdapterPosition + 1).coerceAtMost(list.size),
                            groupCategoryBean.children
                        )
                    }.also { list ->
                        list.find { bean -> bean.categoryType == groupCategoryBean.categoryType }?.expanded = true
                    }
                    groupCategoryBean.expanded = true
                    notifyListChanged(flattened, getDataList())
                    arrowView.startExpandAnimation()
                    CategoryExpandState.setExpanded(groupCategoryBean.categoryType, true)
                }
            }
        }
    }

    inner class ExpandHolder(binding: ExpandableItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val expandLayout: View = binding.expandLayout

        fun hide() {
            expandLayout.visibility = View.GONE
        }
    }

    inner class SpacerHolder(binding: ExpandableItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private val spacer: View = binding.root.rootView
        fun hideSpacer() {
            // The row is given the fixed spacerHeight and made invisible, so it takes up space
            // without drawing anything.
            spacer.layoutParams = (spacer.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.height = spacerHeight
            }
            spacer.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns false for types 901, 1013, 1016 and 1017, and for an SdCardState or OtgState whose
     * state is 1; in each refused case the press highlight is cleared first. Any other state,
     * including null, makes the row selectable.
     */
    fun checkSelectable(view: View?, type: Int, state: StorageUiState?): Boolean {
        return when {
            // 这些类型以及已挂载的SD卡、OTG不进入选中状态
            type == 901 || type == 1013 || type == 1016 || type == 1017 -> {
                setHighlight(view, false, true)
                false
            }

            state !is StorageUiState.SdCardState || state.state != 1 ->
                if (state !is StorageUiState.OtgState || state.state != 1){
                    true
                }else{
                    setHighlight(view, false, true)
                    false
                }
            else -> {
                setHighlight(view, false, true)
                false
            }
        }
    }

    private fun onSourceItemMoveCallbackInner(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        // The positions are holder positions inside the nested panel. They are checked against
        // superApps, and when out of range the move is only logged.
        val oldPosition = viewHolder.adapterPosition
        val newPosition = target.adapterPosition
        if (oldPosition < 0 || oldPosition >= superApps.size || newPosition < 0 || newPosition >= superApps.size) {
            LogUtils.debugWithTag(
                TAG,
                "onSourceItemMoveCallbackInner -> wrong list index: " +
                        "oldPosition $oldPosition newPosition $newPosition dataSize ${superApps.size} "
            )
        } else {
            // This is a swap, not a move: dragging from 0 to 2 in [A, B, C] gives [C, B, A].
            Collections.swap(superApps, oldPosition, newPosition)
        }
    }

    private fun onLabelItemMoveCallback(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
        val oldPosition = viewHolder.adapterPosition
        val newPosition = target.adapterPosition
        // Same range check as the super app swap, but against categoryItems; the change reaches
        // the label owner only through the holder's refresh callback.
        if (oldPosition < 0 || oldPosition >= categoryItems.size || newPosition < 0 || newPosition >= categoryItems.size) {
            LogUtils.debugWithTag(
                TAG,
                "onLabelItemMoveCallback -> wrong list index: " + "oldPosition $oldPosition newPosition $newPosition dataSize ${categoryItems.size} "
            )
        } else {
            Collections.swap(categoryItems, oldPosition, newPosition)
        }
    }

    private fun bindItemView(view: View?, bean: SideCategoryBean, state: StorageUiState?) {
        // Every bound row gets the click listener. Type 1018 stops after this, so it gets neither
        // the touch listener nor selection syncing.
        setItemOnClickListener(view, bean)
        if (bean.packageName == "com.oplus.remote.pc.control") {
            remoteMacSourceView = view
        }
        if (bean.categoryType == 1018) {
            return
        }
        setItemOnTouchListener(view, bean.categoryType, state)
        updateItemSelection(view, bean.categoryType)
        categoryOrder.contains(bean.categoryType)
    }

    fun updateItemSelection(view: View?, type: Int) {
        // Records the view as selected when its type matches. In edit mode focus is left
        // unchanged, so the edit visuals are not overwritten.
        val isSelected = selectedCategoryType == type
        if (isSelected) {
            selectedItemView = view
        }
        if (!isEditMode) {
            setFocus(view, isSelected, false)
        }
    }

    /**
     * 重置选中状态
     */
    fun resetSelection() {
        // Always notifies the view model and refocuses the 1003 row, even when 1003 is already
        // selected.
        setFocus(selectedItemView, false, true)
        selectedCategoryType = 1003
        downloadViewModel?.onCategorySelected(SideCategoryBean(selectedCategoryType, 2))
        setFocus(activityItemHolder?.itemView, true, true)
        selectedItemView = activityItemHolder?.itemView
    }

    fun setSelectCategoryType(type: Int){
        LogUtils.debugWithTag(TAG, "setSelectCategoryType selectedCategoryType $selectedCategoryType categoryType $type")
        // Does not notify the view model. Only 1003 is focused right away; for other types
        // updateItemSelection focuses the row when it is next bound.
        if (selectedCategoryType != type) {
            setFocus(selectedItemView, false, true)
            selectedCategoryType = type
            updateSelectedLabelId(type)
            if (selectedCategoryType == 1003) {
                activityItemHolder?.itemView?.let {
                    selectedItemView = it
                    setFocus(it, true, true)
                }
            }
        }
    }

    fun setSuperAppItemSelect(bean: SideCategoryBean){
        // Focus is moved with isFromUser false and always goes to remoteMacSourceView, the view
        // last bound for the package checked in bindItemView; the super app holder is told about
        // the bean so its own list shows the selection.
        if (selectedCategoryType != bean.categoryType) {
            LogUtils.debugWithTag(TAG, "setSuperAppItemSelect superApp remoteMacSourceView $remoteMacSourceView")
            setFocus(selectedItemView, false, false)
            setFocus(remoteMacSourceView, true, false)
            selectedCategoryType = bean.categoryType
            downloadViewModel?.onCategorySelected(bean)
            superAppHolder?.setSelected(bean)
            selectedItemView = remoteMacSourceView
        }
    }

}
