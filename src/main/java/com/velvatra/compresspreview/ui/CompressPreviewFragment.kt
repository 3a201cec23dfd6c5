/*
 * Shows the entries of a compressed archive as a single-column list, with a path bar for moving
 * inside it, a decompress button that opens a save dialog, and a selection mode with its own
 * toolbar and navigation bar. Arguments are read in onAttach, views are bound in initView, and the
 * list and path bar are set up in initData, so the fields filled in onAttach are expected before
 * the view is built. startObserve posts observeViewModel, which sends the ViewModel's list-mode,
 * UI-state and position streams to applyListModeState, renderUiState and applyPathState. The
 * dialog, path bar and toolbar all read shared fields such as currentDir, rootTitle, destPath and
 * isPreviewOver.
 */
package com.velvatra.compresspreview.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.FileGridLayoutManager
import app.sidenav.animation.SlideItemAnimator
import app.activity.ActivityCallbacks
import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.compresspreview.ui.CompressPreviewViewModel.PositionState
import com.velvatra.compresspreview.ui.CompressPreviewViewModel.UiState
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.velvatra.fileoperate.compress.CompressConfirmType
import com.velvatra.fileoperate.compress.CompressConfirmDialog
import com.google.android.material.appbar.AppBarLayout
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.selectdir.ViewIds
import belnoto.R
import dialog.AlertDialogBuilder
import app.callback.BackPressHandler
import app.callback.FileListCallback
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.fileops.path.FileBrowsePathHelper
import app.fileinfo.DestPathHolder
import app.filelist.BaseMediaFragment
import app.helper.VolumeEnvironment
import app.screen.fold.ConfigEvent
import java.io.File

/**
 * The fragment handles back presses, bottom navigation items and view clicks; onClick only acts on
 * the decompress button and logs any other view id.
 */
class CompressPreviewFragment :
    BaseMediaFragment<CompressPreviewViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener, View.OnClickListener {
    /**
     * Created with stable ids in onAttach, once arguments exist; initData attaches it to the list
     * only if it is already set.
     */
    private var adapter: CompressPreviewAdapter? = null
    /**
     * Built in initData; scrollToPosition, onItemClick and updateDividerVisibility skip their work
     * or fall back to defaults while it is null.
     */
    private var layoutManager: FileGridLayoutManager? = null
    /**
     * Used as the list's item animator; its slide direction is copied from the ViewModel's
     * isSlideRight before every setData call.
     */
    private val folderTransformAnimator by lazy {
        SlideItemAnimator()
    }
    private val fileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }
    /**
     * The same new DragDropSelectionViewModel goes to both the controller and its listener, so
     * they share selection state. Being lazy, it is first built when onFileOperateResult passes a
     * result that is not a directory pick.
     */
    private val fileOperateController by lazy {
        val dropDragViewModel = DragDropSelectionViewModel()
        NormalFileOperateController(lifecycle, 2051, dropDragViewModel, 9).apply {
            setOperationListener(FileOperatorListener(dropDragViewModel))
        }
    }
    private var pathBar: BrowserPathBar? = null
    private var overErrorScrollView: ScrollView? = null
    /**
     * At most one dialog is kept here: doCompress dismisses the previous one before replacing it,
     * onFileOperateResult updates its save path, and onDestroy dismisses and clears it.
     */
    private var compressDialog: CompressConfirmDialog? = null
    private var decompressButton: COUIButton? = null
    /**
     * Passed into doCompress, which only writes it to the debug log.
     */
    private var isUriTempPath: Boolean = false
    /**
     * Filled from P_INIT_LOAD in onAttach and consumed once in onActivityCreated.
     */
    private var pendingInitLoad = false
    private var divider: View? = null
    private var buttonParent: View? = null
    /**
     * Set only when the empty view is actually attached. onPause clears it, so onResume checks
     * again after each pause.
     */
    private var hasShownEmpty = false
    private var appBarLayout2: AppBarLayout? = null
    private var toolbar2: COUIToolbar? = null
    private var coordinatorLayout: ViewGroup? = null
    /**
     * Toolbar title text; it starts as rootTitle and is then replaced by the path bar's focused
     * segment.
     */
    private var currentPathName: String? = null
    /**
     * Archive path from the EXTRA_PATH argument or from setCurrentPath; doCompress and
     * loadPreviewData do nothing while it is null.
     */
    private var currentDir: String? = null
    /**
     * Root label of the path bar, taken from the argument or, when that is missing, from
     * DestPathHolder(currentDir).displayName.
     */
    private var rootTitle: String? = null
    private var errorMessage: String? = null
    private var overMessage: String? = null
    /**
     * True when the over message is non-empty. It shows the over/error panel, hides the path bar
     * and blocks the initial load.
     */
    private var isPreviewOver = false
    /**
     * When non-empty, the path helper is rooted here, the decompress button is hidden and
     * loadPreview receives false as its last argument.
     */
    private var destPath: String? = null

    /**
     * Reuses fragmentViewModel when it already exists, so repeated calls return one instance;
     * otherwise the ViewModel is scoped to this fragment.
     */
    override fun createViewModel(): CompressPreviewViewModel {
        return if (fragmentViewModel == null) {
            ViewModelProvider(this)[CompressPreviewViewModel::class.java]
        } else {
            fragmentViewModel as CompressPreviewViewModel
        }
    }

    fun refreshRecyclerView() {
        fragmentRecyclerView?.stopScroll()
    }

    /**
     * A checked cast that gives null until the ViewModel exists; callers use safe calls, so their
     * work is skipped in that case.
     */
    private val compressModel
        get() = fragmentViewModel as? CompressPreviewViewModel

    /**
     * Opens a DECOMPRESS confirm dialog for currentDir and returns false on both paths. The save
     * path is the value from StorageUtils.getParentPath, except for app-private or Android/data
     * archives, which go to the internal storage root plus "/MyFiles". Confirming starts the job
     * in the ViewModel with the original archive path.
     */
    fun doCompress(isUriTempPath: Boolean): Boolean {
        FileManagerLog.debugWithTag(
            TAG, "doCompress mCurrentPath " + currentDir + ", isUriTempPath="
                    + isUriTempPath
        )
        val filePath = currentDir ?: return false
        val storagePath = StorageUtils.getParentPath(filePath)
        val isPrivatePath =
            StorageUtils.isAppPrivatePath(requireContext(), filePath) || AndroidDataHelper.startsWithAndroidData(
                filePath
            )
        // Closes any earlier dialog before the field is overwritten, so no shown dialog is left
        // without a reference.
        compressDialog?.dismiss()
        compressDialog = CompressConfirmDialog(
            requireContext(),
            panel.R.style.COUIFitContentBottomSheetDialog,
            CompressConfirmType.DECOMPRESS
        )
        val savePath = if (isPrivatePath) {
            "${VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())}/MyFiles"
        } else {
            storagePath
        }
        compressDialog?.apply {
            setSavePath(savePath)
            setPathClickListener(::onPickerButtonClick)
        }
        // The last path segment without its final extension, from rootTitle when set. For example,
        // "/sdcard/Download/pack.tar.gz" gives "pack.tar", and a name with no dot is kept whole.
        val fileName = (rootTitle ?: filePath).substringAfterLast('/').substringBeforeLast('.')
        compressDialog?.apply {
            setFileName(fileName)
            // The dialog supplies the name and folder the user chose. baseActivity is assumed to
            // be set when this runs.
            setConfirmListener { saveName, savePath ->
                compressModel?.startCompress(baseActivity!!, filePath, savePath, saveName)
                compressDialog?.dismiss()
            }
        }
        FileManagerLog.debugWithTag(
            TAG,
            "savePath=${savePath}, fileName=${fileName}, isPrivatePath=${isPrivatePath}"
        )
        compressDialog?.show()
        return false
    }

    /**
     * Notifies the host activity only if it implements FileListCallback. A later
     * DIRECTORY_PICKER_RESULT passed to onFileOperateResult updates the open dialog's save path.
     */
    private fun onPickerButtonClick() {
        if (activity is FileListCallback) {
            (activity as FileListCallback).onItemCountChanged(10)
        }
    }

    /**
     * Runs only for an over-limit preview. It fills the archive icon, name and message, and
     * relabels the decompress button, so decompressButton must already be bound; initView looks it
     * up before calling this.
     */
    private fun initOverErrorView(view: View) {
        FileManagerLog.debugWithTag(TAG, "initOverErrorView $overMessage")
        if (isPreviewOver) {
            FileManagerLog.debugWithTag(TAG, "initOverErrorView isPreviewOver")
            overErrorScrollView = view.findViewById(R.id.scrollview_over_error)
            overErrorScrollView?.visibility = View.VISIBLE
            val type = view.findViewById<ImageView>(R.id.zip_type_iv)
            val name = view.findViewById<TextView>(R.id.zip_name_tv)
            val message = view.findViewById<TextView>(R.id.over_msg_tv)
            setOverErrorIcon(type, currentPathName)
            name?.text = currentPathName
            message?.text = overMessage
            decompressButton?.text =
                MyApplication.getAppContext().resources.getString(StringRes.menu_file_list_decompress)
        }
    }

    /**
     * Picks the path root in order: a non-empty destPath (button row hidden), an existing helper
     * root (kept as is), or rootTitle. It then wires segment taps to onPathItemClick and segment
     * changes to the toolbar title, which is animated in edit mode.
     */
    private fun initPathBar() {
        if (isPreviewOver) {
            pathBar?.visibility = View.INVISIBLE
        }

        pathBar?.let { pathBar ->
            val destNotFile = destPath?.isNotEmpty() ?: false
            if (destNotFile) {
                compressModel?.setPathHelper(FileBrowsePathHelper(destPath!!))
                decompressButton?.visibility = View.GONE
                buttonParent?.visibility = View.GONE
            } else if (compressModel?.pathHelper?.getRootPath()?.isNotEmpty() == true) {
                pathBar.resetPath(compressModel!!.pathHelper!!.getRootPath()!!)
            } else if (rootTitle != null) {
                compressModel?.setPathHelper(FileBrowsePathHelper(rootTitle!!))
                pathBar.resetPath(rootTitle!!)
            }
            pathBar.setPathHelper(compressModel?.pathHelper)
            pathBar
                .setPathSelectListener(object : BrowserPathBar.PathSelectListener {
                    override fun onPathSelected(index: Int, item: String?) {
                        compressModel?.onPathItemClick(index)
                    }
                })
                .setPathChangeListener(object : BrowserPathBar.PathChangeListener {
                    override fun onPathChanged(currentFocusText: String) {
                        currentPathName = currentFocusText
                        if (compressModel?.isEditMode == true) {
                            AnimationHelper.animateTitleChange(toolbar2, currentPathName)
                        } else {
                            toolbar2?.title = currentPathName
                        }
                    }
                })
                .resetState()
            if (destNotFile) {
                pathBar.setCurrentPath(destPath!!)
            }
        }
    }

    /**
     * Restores the back arrow and left-aligned title. Clearing the menu removes the edit item,
     * which updateSelectMenuItem inflates again.
     */
    private fun setupNormalToolbar(toolbar: COUIToolbar) {
        baseActivity?.apply {
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }

        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = currentPathName

        updateSelectMenuItem(toolbar)
        baseActivity?.let { ToolbarUtils.applyToolbarStyle(toolbar, it) }
    }

    /**
     * Does nothing unless the ViewModel reports selection mode.
     */
    fun exitSelectionIfNeeded() {
        if (compressModel?.isSelectionMode() ?: false) {
            compressModel?.setSelectionMode(IDLE_MODE)
        }
    }

    /**
     * Edit-mode toolbar: no up button, centred title and the edit menu in place of the preview
     * menu.
     */
    private fun setupEditToolbar(toolbar: COUIToolbar) {
        baseActivity?.apply {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(MenuResIds.menu_edit_mode)

        baseActivity?.let { ToolbarUtils.applyToolbarStyle(toolbar, it) }
    }

    /**
     * A span count of 1 gives a single-column list, and all four animation durations are 100 ms.
     * The path bar is set up after the list, and a non-empty error message opens a dialog that
     * cannot be cancelled and whose OK button ends the activity.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.apply {
            val gridLargeSpanCount = 1
            this@CompressPreviewFragment.layoutManager =
                FileGridLayoutManager(this@CompressPreviewFragment.context, gridLargeSpanCount)
            isNestedScrollingEnabled = true
            clipToPadding = false
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(
                MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.list_fading_edge_height))

            setLayoutManager(this@CompressPreviewFragment.layoutManager!!)
            setItemAnimator(folderTransformAnimator)
            itemAnimator?.apply {
                addDuration = 100
                removeDuration = 100
                moveDuration = 100
                changeDuration = 100
            }

            this@CompressPreviewFragment.adapter?.let {
                fragmentRecyclerView!!.adapter = it
            }

            // Posted so the app bar and button have been measured when the padding is computed.
            toolbar2?.post {
                updateRecyclerPadding(this)
            }
        }
        initPathBar()
        if (!errorMessage.isNullOrEmpty() && baseActivity != null) {
            AlertDialogBuilder(baseActivity!!)
                .setCancelable(false)
                .setTitle(errorMessage)
                .setPositiveButton(StringRes.positive_ok) { dialog, which ->
                    onFinishConfirm(dialog, which)
                }
                .show()
        }
    }

    private fun updateRecyclerPadding(recycler: FileManagerRecyclerView) {
        // Runs from a post, so the fragment may already be detached.
        if (!isAdded) return

        // Bottom padding is computed only while it is still zero: the button's measured height
        // plus content_margin_bottom, for example 120 + 48 = 168 px. Later calls keep that value,
        // while top padding is recomputed on every call.
        val paddingBottom = if (recycler.getPaddingBottom() == 0) {
            (decompressButton?.measuredHeight ?: 0) +
                    MyApplication.getAppContext().resources.getDimensionPixelOffset(
                        DimenRes.content_margin_bottom)
        } else {
            recycler.getPaddingBottom()
        }
        val topPadding = ViewUtils.getAppBarTotalHeight(appBarLayout2)
        recycler.setPadding(
            recycler.getPaddingLeft(),
            topPadding,
            recycler.getPaddingRight(),
            paddingBottom
        )
    }

    /**
     * Sets result 2 and finishes, unless the activity is gone or already finishing.
     */
    private fun onFinishConfirm(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        val activity = activity ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        activity.setResult(2)
        activity.finish()
    }

    /**
     * Guards the posted initial load against a fragment that was removed in between.
     */
    private fun loadPreviewIfAdded() {
        if (!isAdded) return
        loadPreviewData()
    }

    private fun setupEditToolbarAndCount(toolbar: COUIToolbar) {
        setupEditToolbar(toolbar)
        updateToolbarSelection(toolbar)
    }

    private fun setupNormalToolbarAnimated(toolbar: COUIToolbar) {
        setupNormalToolbar(toolbar)
    }

    /**
     * Outside select mode (including when no list model is set yet), it toggles the empty view,
     * refreshes the edit item, pushes data to the adapter and updates the divider. In select mode
     * it only refreshes the selection title and the adapter data. The adapter is updated only when
     * fileList is a MutableList.
     */
    private fun renderUiState(
        state: UiState,
        viewModel: CompressPreviewViewModel,
    ) {
        FileManagerLog.debugWithTag(
            TAG,
            "mUiState =" + state.fileList.size + "," + state.selected.size
        )
        val listModel = state.listStateHolder.getListModel().value
        if (listModel == null || listModel != LIST_SELECT_MODE) {
            if (state.fileList.isEmpty()) showEmptyView()
            else fileEmptyController.hideEmptyView()
            toolbar2?.let { updateSelectMenuItem(it) }
            adapter?.let { mAdapter ->
                (state.fileList as? MutableList<*>)?.let { list ->
                    folderTransformAnimator.setSlideRight(viewModel.isSlideRight)
                    mAdapter.setData(
                        list,
                        state.selected,
                        viewModel.isEditMode
                    )
                }
            }

            if (state.fileList.isEmpty()) {
                divider?.alpha = 0.0f
            } else {
                val recyclerView = fragmentRecyclerView ?: return
                // Waits for the next layout so visible positions reflect the new data; the
                // listener removes itself first, so it runs once per render, and the check is
                // delayed a further 10 ms.
                recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        handler.postDelayed({
                            updateDividerVisibility()
                        }, 10)
                    }
                })
            }
        } else {
            toolbar2?.let { updateToolbarSelection(it) }

            (state.fileList as? MutableList<*>)?.let {
                folderTransformAnimator.setSlideRight(viewModel.isSlideRight)
                adapter?.let { mAdapter ->
                    mAdapter.setData(
                        it,
                        state.selected,
                        viewModel.isEditMode
                    )
                }
            }
        }
    }

    /**
     * Until the list state reports initState true, it only tags the toolbar and returns. Normal
     * mode shows the button row, turns off choice mode, rebuilds the normal toolbar and hides the
     * navigation bar; select mode does the opposite and shows the selection count.
     */
    private fun applyListModeState(
        viewModel: CompressPreviewViewModel,
        listModel: Int,
    ) {
        if (viewModel.listStateHolder.initState != true) {
            toolbar2?.setTag(ViewIdResIds.toolbar_animation_id, true)
            return
        }
        FileManagerLog.debugWithTag(TAG, "mListModel=" + listModel)
        if (listModel != LIST_SELECT_MODE) {
            decompressButton?.visibility = View.VISIBLE
            buttonParent?.visibility = View.VISIBLE
            adapter?.apply {
                setChoiceModeWithNotify(false)
                initListChoiceModeAnimFlag(false)
            }
            toolbar2?.let { toolbar ->
                changeActionModeAnim(toolbar, {
                    setupNormalToolbarAnimated(toolbar)
                }, toolbar.getTag(ViewIdResIds.toolbar_animation_id) == true)
                toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
            dismissEditBar()
        } else {
            decompressButton?.visibility = View.GONE
            buttonParent?.visibility = View.GONE
            showEditBar()
            adapter?.apply {
                setChoiceModeWithNotify(true)
                initListChoiceModeAnimFlag(true)
            }
            toolbar2?.let { toolbar ->
                changeActionModeAnim(toolbar, {
                    setupEditToolbarAndCount(toolbar)
                })
                toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.decompress_preview_fragment_new
    }

    /**
     * With an activity and data present, a directory pick takes the first element as the new save
     * path; the return inside let leaves the whole method if that element is not a String. Other
     * codes pass only the String entries to the operate controller.
     */
    fun onFileOperateResult(resultCode: Int, resultData: List<*>?) {
        baseActivity?.let {
            if (resultData != null) {
                if(resultCode == DIRECTORY_PICKER_RESULT) {
                    val savePath: String = resultData.getOrNull(0) as? String ?: return
                    compressDialog?.setSavePath(savePath)
                } else {
                    fileOperateController.onSelectionChanged(it, resultCode, resultData.filterIsInstance<String>())
                }
            }
        }

        // Every code except a full refresh (5) or a directory pick (10) exits selection mode, even
        // when the activity or data is missing.
        if (resultCode != REFRESH_ALL_DATA_REQUEST && resultCode != DIRECTORY_PICKER_RESULT) {
            compressModel?.setSelectionMode(IDLE_MODE)
        }
    }

    /**
     * Order matters here: the button is bound before initOverErrorView relabels it, and the list
     * is found before initData configures it. The path bar is given a fixed 36dp height, and the
     * button gets a fixed width with zero side margins.
     */
    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(R.id.coordinator_layout)
        appBarLayout2 = view.findViewById(ViewIdResIds.appbar_layout)
        view.findViewById<BrowserPathBar>(ViewIds.path_bar).also { bar ->
            bar.layoutParams.height =
                bar.context.resources.getDimension(DimenRes.dimen_36dp).toInt()
            pathBar = bar
        }
        decompressButton = view.findViewById<COUIButton>(R.id.decompress_button)?.also {
            it.setOnClickListener(this)
            it.layoutParams.width = it.context.resources
                .getDimension(DimenRes.fragment_primary_button_witch).toInt()
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            layoutParams.marginStart = 0
            layoutParams.marginEnd = 0
            it.layoutParams = layoutParams
        }
        initOverErrorView(view)
        toolbar2 = view.findViewById(ViewIdResIds.toolbar)
        toolbar = toolbar2
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        initToolbar()
        divider = view.findViewById<View>(R.id.button_divider)
        buttonParent = view.findViewById<View>(R.id.button_parent)
    }

    /**
     * Adds status-bar height as top padding on the coordinator so content starts below the status
     * bar, then installs the toolbar as the support action bar.
     */
    private fun initToolbar() {
        toolbar2?.apply {
            title = currentPathName
            titleMarginStart = 0
            setIsTitleCenterStyle(false)
            inflateMenu(R.menu.compress_preview_menu)
        }
        coordinatorLayout?.apply {
            setPadding(paddingLeft, com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(baseActivity), paddingRight, paddingBottom)
        }
        baseActivity?.apply {
            setSupportActionBar(toolbar2)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    /**
     * Ignored until the list state is initialised. The bar path is rootTitle plus the state's
     * pathName with one trailing separator removed, for example "a.zip" and "docs/img/" give
     * "a.zip/docs/img"; an empty pathName leaves just rootTitle.
     */
    private fun applyPathState(
        viewModel: CompressPreviewViewModel,
        state: PositionState,
    ) {
        if (viewModel.listStateHolder.initState != true) return

        pathBar?.also { bar ->
            var path = rootTitle
            if (!TextUtils.isEmpty(state.pathName)) {
                path = rootTitle + File.separator + state.pathName
            }
            if (path != null) {
                if (path.endsWith(File.separator)) {
                    path = path.substring(0, path.lastIndexOf(File.separator))
                }
                // 在调用方法 setCurrentPath() 前检查相同的路径
                if (bar.getCurrentPath() != path) {
                    bar.setCurrentPath(path)
                }
            }
        }
        // The app bar is collapsed first, and the scroll is posted so it runs after the current
        // pass.
        appBarLayout2?.setExpanded(false)
        appBarLayout2?.postDelayed({
            scrollToPosition(state, viewModel)
        }, 0)
    }

    /**
     * Restores the saved position and offset, then zeroes them inside the current live value
     * without a new emission and clears scrollPending, so each saved position is applied once.
     */
    private fun scrollToPosition(
        positionModel: PositionState,
        viewModel: CompressPreviewViewModel,
    ) {
        layoutManager?.scrollToPositionWithOffset(
            positionModel.position, positionModel.offset
        )
        viewModel.positionLive.value?.position = 0
        viewModel.positionLive.value?.offset = 0
        viewModel.scrollPending = false
    }

    /**
     * Acts only when the host activity implements NavigationInterface; dismissEditBar below
     * follows the same rule.
     */
    private fun showEditBar() {
        baseActivity?.let {
            if (it is NavigationInterface) {
                it.showNavigation()
            }
        }
    }
    private fun dismissEditBar() {
        baseActivity?.let {
            if(it is NavigationInterface) {
                it.hideNavigation()
            }
        }
    }

    /**
     * Observers use the fragment itself as lifecycle owner and are registered only while the
     * fragment is added and the ViewModel exists.
     */
    private fun observeViewModel() {
        val viewModel = compressModel ?: return

        if (!isAdded) return
        viewModel.listStateHolder.getListModel().observe(this) { listModel ->
            applyListModeState(viewModel, listModel)
        }

        viewModel.uiStateLive.observe(this) { state ->
            renderUiState(state, viewModel)
        }

        viewModel.positionLive.observe(this) { state ->
            applyPathState(viewModel, state)
        }
    }

    /**
     * hasShownEmpty is set only when both the activity and the coordinator exist, but the empty
     * text id is set in every case.
     */
    private fun showEmptyView() {
        baseActivity?.let { activity ->
            coordinatorLayout?.let { layout ->
                fileEmptyController.showEmptyFileView(activity, layout)
                hasShownEmpty = true
            }
        }
        fileEmptyController.setEmptyTextViewId(StringRes.empty_file)
        FileManagerLog.debugWithTag(TAG, "showEmptyView")
    }

    /**
     * Skips the call when currentDir is null; the last argument is true when destPath is null or
     * empty.
     */
    fun loadPreviewData() {
        FileManagerLog.debugWithTag(TAG, "previewData ${currentDir}")
        compressModel?.loadPreview(baseActivity, currentDir ?: return,
            destPath?.isEmpty() ?: true
        )
    }

    /**
     * Select-all is reported when the ViewModel's row count equals the number of selected items.
     * The navigation bar is shown only when something is selected and no drag is in progress.
     */
    private fun updateToolbarSelection(toolbar: COUIToolbar) {
        val selectedCount = (compressModel?.uiStateLive?.value as? UiState)?.selected?.size ?: 0
        val selectAll = compressModel?.getRowCount() == (compressModel?.uiStateLive?.value as? UiState)?.selected?.size

        ToolbarUtils.updateSelectedTitle(
            toolbar, selectedCount, selectAll,
        )
        if (selectedCount > 0 && !DragUtils.isDragStarted()) {
            (baseActivity as? NavigationInterface)?.showNavigation()
        } else {
            (baseActivity as? NavigationInterface)?.hideNavigation()
        }
    }

    /**
     * The suffix is the text after the last dot and the match is case-sensitive, so "a.b.7z" gives
     * ".7z", while ".RAR" or a name with no dot falls back to the zip icon.
     */
    private fun setOverErrorIcon(type: ImageView?, fileName: String?) {
        fileName?.let {
            val suffix = ".${fileName.substringAfterLast(".")}"
            when (suffix) {
                ".rar" -> type?.setImageResource(DrawableResIds.ic_file_compress_rar)
                ".7z" -> type?.setImageResource(DrawableResIds.ic_file_compress_7z)
                ".jar" -> type?.setImageResource(DrawableResIds.ic_file_compress_jar)
                else -> type?.setImageResource(DrawableResIds.ic_file_compress_zip)
            }
        }
    }

    /**
     * Performs the initial load at most once, posted to the coordinator, and never for an
     * over-limit preview.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FileManagerLog.debugWithTag(TAG, "onActivityCreated $pendingInitLoad")

        if (pendingInitLoad && !isPreviewOver) {
            pendingInitLoad = false
            coordinatorLayout?.post {
                loadPreviewIfAdded()
            }
        }
    }

    /**
     * Without arguments it returns early, leaving the fields unset and the adapter uncreated. The
     * host activity is assumed to be a BaseVMActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (activity != null) {
            val baseActivity = activity as BaseVMActivity
            setBaseActivity(baseActivity)

            val b = arguments ?: return

            currentDir = b.getString(EXTRA_PATH)
            rootTitle = b.getString(PREVIEW_ROOT_TITLE)
            if (rootTitle == null && currentDir != null) {
                rootTitle = DestPathHolder(currentDir!!).displayName
            }
            errorMessage = b.getString(PREVIEW_ERROR_MSG)
            overMessage = b.getString(PREVIEW_OVER_MSG)
            isPreviewOver = !TextUtils.isEmpty(overMessage)
            destPath = b.getString(P_PREVIEW_DEST_PATH)
            pendingInitLoad = b.getBoolean(P_INIT_LOAD, false)
            adapter = CompressPreviewAdapter(baseActivity, this.lifecycle)
            adapter!!.setHasStableIds(true)
            currentPathName = rootTitle
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.decompress_button -> {
                doCompress(isUriTempPath)
                return
            }

            else -> {
                FileManagerLog.errorWithTag(TAG, (v?.id ?: null).toString())
            }
        }
    }

    /**
     * Removes the path selection listener and closes the dialog so neither outlives the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        pathBar?.setPathSelectListener(null)
        compressDialog?.dismiss()
        compressDialog = null
    }

    /**
     * Saves the tapped position together with the first visible row and its top offset relative to
     * the list padding, for example a top of 150 with 200 padding gives -50. If no view is found,
     * the offset is 0. It always reports the click as handled.
     */
    override fun onItemClick(
        item: ItemDetailsLookup.ItemDetails<Int>,
        event: MotionEvent,
    ): Boolean {
        val position = item.selectionKey as? Int
        if (position != null) {
            fragmentRecyclerView?.apply {
                val layoutManager = this@CompressPreviewFragment.layoutManager
                val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
                val firstVisibleView = layoutManager?.findViewByPosition(firstVisiblePosition)
                val currentTopOffset =
                    firstVisibleView?.top ?: paddingTop
                compressModel?.saveItemPosition(
                    baseActivity, position, firstVisiblePosition, (currentTopOffset - paddingTop)
                )
            }
        }
        return true
    }

    /**
     * Fast repeat taps and unknown items return false. Cancel exits selection only when the list
     * model is currently select mode.
     */
    fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
        if (menuItem == null || CommonUtils.isRepeatClick(101)) {
            return false
        }
        val itemId = menuItem.itemId

        when (itemId) {
            android.R.id.home -> baseActivity?.onBackPressed()

            R.id.actionbar_edit -> compressModel?.setSelectionMode(LIST_SELECT_MODE)

            R.id.action_select_all -> compressModel?.selectAll()

            ViewIdResIds.action_select_cancel -> {
                compressModel?.listStateHolder?.getListModel()?.value?.let {
                    if (it == LIST_SELECT_MODE) {
                        compressModel?.setSelectionMode(IDLE_MODE)
                    }
                }
            }

            else -> return false
        }
        return true
    }

    /**
     * Only the decompress item is handled, and it returns whatever doCompress returns.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        if (menuItem.itemId == ViewIdResIds.navigation_decompress) {
            return doCompress(isUriTempPath)
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        hasShownEmpty = false
    }

    /**
     * Shows the empty view when the last UI state has no files and none has been shown since the
     * last pause.
     */
    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:" + hasShownEmpty)
        if (hasShownEmpty) {
            return
        }
        compressModel?.apply {
            uiStateLive.value?.let { state ->
                if (state.fileList.isEmpty()) {
                    showEmptyView()
                }
            }
        }
    }

    /**
     * The RESET_TOOLBAR flag is used once, because it is written back as false into the arguments.
     */
    override fun onResumeLoadData() {
        val b = arguments ?: return
        if (b.getBoolean(RESET_TOOLBAR, false)) {
            baseActivity?.apply {
                setSupportActionBar(toolbar2)
                baseActivity?.supportActionBar?.apply {
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            b.putBoolean(RESET_TOOLBAR, false)
        }
    }

    /**
     * On a screen-size change, the empty views are shown again and the ViewModel re-emits its UI.
     */
    override fun onUIConfigChanged(configChangeList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.isScreenSizeChanged(configChangeList)) {
            baseActivity?.let {
                fileEmptyController.showEmptyViews()
                compressModel?.refreshUi()
            }
        }
    }

    /**
     * The ViewModel gets the first chance to handle back. Inside CompressPreviewActivity, false
     * lets the activity handle it; elsewhere a menu is shown through the injected callbacks and
     * the press is consumed.
     */
    override fun pressBack(): Boolean {
        if (compressModel?.handleBackPress() == true) {
            return true
        }
        if (baseActivity is CompressPreviewActivity) {
            return false
        }
        baseActivity?.let { activity ->
            val callbacks = Injector.injectFactory<ActivityCallbacks>()
            callbacks?.showMenu(32, activity)
        }
        return true
    }

    /**
     * The divider is shown while the list is not fully in view. With 20 items and row 9 the last
     * fully visible one, 9 < 19 shows it; with 3 items all visible (first 0, last 2) it is hidden.
     */
    private fun updateDividerVisibility() {
        val layoutManager = this.layoutManager ?: return
        val lastV =
            layoutManager.findLastCompletelyVisibleItemPosition()
        val firstV = layoutManager.findFirstCompletelyVisibleItemPosition()
        val itemCount = adapter?.itemCount ?: -1
        if (lastV < itemCount - 1) {
            divider?.alpha = 1.0f
        } else {
            if (firstV > 0) {
                divider?.alpha = 1.0f
            } else {
                divider?.alpha = 0.0f
            }
        }
    }

    /**
     * Switches the archive path, updates the root label on the path bar and the helper root, and
     * leaves loading to the caller.
     */
    fun setCurrentPath(currentPath: String) {
        currentDir = currentPath
        val destPathHolder = DestPathHolder(currentPath)
        rootTitle = destPathHolder.displayName
        rootTitle?.let { title ->
            pathBar?.resetPath(title)
            compressModel?.pathHelper?.updateRootPath(title)
        }
    }

    /**
     * Inflates the preview menu again if a clear removed the edit item. The item is visible only
     * when the current list has files and is always shown as an action.
     */
    private fun updateSelectMenuItem(toolbar: COUIToolbar) {
        if (toolbar.menu.findItem(R.id.actionbar_edit) == null) {
            toolbar.inflateMenu(R.menu.compress_preview_menu)
        }

        toolbar.menu.findItem(R.id.actionbar_edit)?.apply {
            val fileList = compressModel?.uiStateLive?.value?.fileList
            val isNotEmpty = fileList?.isNotEmpty() ?: false
            isVisible = isNotEmpty
            setIcon(DrawableResIds.color_tool_menu_ic_edit)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    /**
     * Posted so observers are attached after the list has been laid out.
     */
    override fun startObserve() {
        fragmentRecyclerView?.post {
            observeViewModel()
        }
    }

    companion object {
        private const val TAG = "CompressPreviewFragment"
        private const val EXTRA_PATH = "CurrentDir"
        private const val PREVIEW_ERROR_MSG = "P_PREVIEW_ERROR_MSG"
        private const val PREVIEW_OVER_MSG = "P_PREVIEW_OVER_MSG"
        private const val PREVIEW_ROOT_TITLE = "p_preview_root_title"
        private const val P_PREVIEW_DEST_PATH = "P_PREVIEW_DEST_PATH"
        const val P_INIT_LOAD = "P_INIT_LOAD"
        private const val RESET_TOOLBAR = "reset_toolbar"
        /**
         * Values of the list model: IDLE_MODE is normal browsing and LIST_SELECT_MODE is
         * multi-select; the next two are result codes checked in onFileOperateResult.
         */
        private const val IDLE_MODE = 1
        private const val LIST_SELECT_MODE = 2
        private const val REFRESH_ALL_DATA_REQUEST = 5
        private const val DIRECTORY_PICKER_RESULT = 10
    }

}
