/*
 * Builds the bottom-sheet panel that lists files for a label. The user selects files and hands
 * them to an AddFileClickListener. initView inflates the layout into the panel's contentView, then
 * runs initContentView and initData, which find the views, build the adapter and wire the toolbar,
 * selection and button listeners, and finally shows a loading view. The host must assign lifeCycle
 * before initView, because the adapter and the empty-view controller are built from it. It also
 * supplies adapter data, title and listeners, and toggles the loading and no-file views. Panel
 * height is computed from window mode on creation and recomputed shortly after each configuration
 * change.
 */
package com.oplus.filemanager.filelabel.controller

import android.app.Activity
import android.content.res.Configuration
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager

import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.panel.COUIPanelFragment
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.ViewUtils
import filelabel.R
import support.R as SupportR

import app.filelist.FileItem2

import com.coui.appcompat.button.SingleButtonWrap
import color.ColorUtils

import kotlin.math.min
import kotlin.properties.Delegates

class AddFilePanelFragment : COUIPanelFragment() {
    var title: String? = null
    var adapter: AddFileListAdapter? = null
    private var recycleView: COUIRecyclerView? = null
    private var toolBar: COUIToolbar? = null
    private var buttonDivider: View? = null
    private var addFileBtn: COUIButton? = null
    private var verticalButtonWrap: SingleButtonWrap? = null
    private var rootView: ViewGroup? = null
    private var baseRootView: View? = null
    var addFileClickListener: AddFileClickListener? = null
    var contentLayout: RelativeLayout? = null
    private var addFileDialogInterface: FileLabelRefresher? = null
    /**
     * Must be assigned before initView runs or before fileEmptyController is first touched.
     * Reading it earlier throws IllegalStateException from Delegates.notNull.
     */
    var lifeCycle: Lifecycle by Delegates.notNull()

    /**
     * Elapsed-realtime timestamp of the last loading dismissal. It starts at 0, so the first
     * showLoadingView(true) passes the gap check.
     */
    private var disMissTime: Long = 0L

    /**
     * Created on first use by the show and hide calls, bound to lifeCycle.
     */
    private val fileEmptyController: FileEmptyController by lazy {
        FileEmptyController(lifeCycle)
    }

    /**
     * Replaced by a new instance on every showLoadingView(true). dismiss acts on the most recent
     * instance.
     */
    var loadingController: LoadingController? = null

    fun getLayoutResId(): Int {
        return R.layout.add_file_dialog
    }

    private fun initContentView(view: View) {
        FileManagerLog.debugWithTag(TAG, "initContentView")
        hideDragView()
        toolBar = view.findViewById(R.id.toolbar)
        toolBar?.apply {
            // Inside apply, title resolves to the toolbar's title. It stays null if the fragment
            // has no activity.
            title = activity?.resources?.let { resource ->
                resource.getString(CommonR.string.label_add_recent_file_title)
            }
        }
        addFileBtn = view.findViewById<COUIButton>(R.id.btn_add_file).apply {
            // Kept so onDestroy can release it.
            verticalButtonWrap = SingleButtonWrap(this, 0)
        }
        rootView = view.findViewById<ViewGroup>(R.id.dialog_layout)

        // Stays null when the fragment is not attached to an activity. In that case the list shows
        // nothing and the add button collects no items.
        adapter = activity?.let {
            AddFileListAdapter(it, lifeCycle)
        }
        recycleView = view.findViewById(R.id.add_file_recycle_view)

        // Stays disabled until the selection listener reports at least one selected position.
        addFileBtn?.isEnabled = false

        buttonDivider = view.findViewById<View>(R.id.button_divider)
        contentLayout = view.findViewById<RelativeLayout>(R.id.content_layout)

        setPanelMaxHeight()
    }

    /**
     * Two paths. In a floating zoom window on API 30+, the height is computed once and cached in
     * arguments under PANEL_MAX_HEIGHT, so a re-created fragment reuses it. Otherwise, only
     * multi-window mode changes the height, through the gesture or navigation-bar helpers. It
     * returns early with no change when the fragment is detached or rootView or its layout params
     * are missing.
     */
    private fun setPanelMaxHeight() {
        val activity = activity ?: return
        val rootView: ViewGroup = rootView ?: return
        val layoutParams = rootView.layoutParams ?: return
        if (UIConfigMonitor.isZoomWindowFloat() && VersionUtils.isSdkAtLeast30()) {
            // 0 means nothing was cached, either on the first run or when arguments is null. When
            // arguments is null, putInt is skipped and the height is recomputed on every call.
            val savedHeight = arguments?.getInt(PANEL_MAX_HEIGHT) ?: 0
            FileManagerLog.debugWithTag(TAG, "setPanelMaxHeight savedHeight = $savedHeight")
            if (savedHeight == 0) {
                layoutParams.height = handleZoomWindowHeight(activity, layoutParams.height)
                arguments?.putInt(PANEL_MAX_HEIGHT, layoutParams.height)
            } else {
                // The cached value is written into the existing params object in place; this
                // branch does not reassign layoutParams.
                layoutParams.height = savedHeight
            }
            FileManagerLog.debugWithTag(TAG, "setPanelMaxHeight height = ${layoutParams.height}")
        } else {
            // screenHeightDp converted to pixels, so it can be compared with panelH.
            val screenHeight = DensityUtils.dpToPx(
                activity,
                activity.resources.configuration.screenHeightDp,
            )
            val panelH = COUIPanelMultiWindowUtils.getPanelMaxHeight(
                activity,
                activity.resources.configuration,
            )
            FileManagerLog.debugWithTag(
                TAG,
                "setPanelMaxHeight screenHeight:" + screenHeight + " panelH:" + panelH +
                    " height:" + layoutParams.height,
            )
            val activity2 = this.activity
            // Outside multi-window mode the height is left untouched; the params are only
            // reassigned below.
            if (activity2 != null && activity2.isInMultiWindowMode) {
                if (StatusBarUtils.isGestureNavMode(activity2)) {
                    layoutParams.height = handleGestureNavModeHeight(
                        activity2,
                        layoutParams.height,
                    )
                } else {
                    // For example, with screenHeight 2000, panelH 1800 and 40dp = 120 px at 3x
                    // density, the result is 1800 - 120 = 1680. The navigation-bar handling then
                    // reduces it further.
                    layoutParams.height = min(screenHeight, panelH) -
                        (activity2.resources.getDimensionPixelOffset(CommonR.dimen.dimen_40dp))
                    layoutParams.height = handleNavModeHeight(
                        activity2,
                        layoutParams.height,
                    )
                }
            }
            this.rootView?.layoutParams = layoutParams
        }
    }

    /**
     * Subtracts the navigation bar height for a tablet in portrait or a foldable, and otherwise
     * only when the activity is not in the upper split window. A tablet in landscape keeps the height it was given.
     */
    private fun handleNavModeHeight(activity2: Activity, calculatedHeight: Int): Int {
        var result = calculatedHeight
        // For example, 1680 with a 126 px navigation bar on a foldable gives 1554.
        val navHeight: Int = ViewUtils.getNavigationBarHeight(activity2)
        if (ModelUtils.isTablet()) {
            if (UIConfigMonitor.getInstance().isPortrait(activity2)) {
                result -= navHeight
                FileManagerLog.debugWithTag(TAG, "handleNavMode pad portrait height:$result")
            }
        } else if (UIConfigMonitor.getInstance().isFoldable(activity2)) {
            result -= navHeight
            FileManagerLog.debugWithTag(TAG, "handleNavMode fold height:$result")
        } else if (!COUIPanelMultiWindowUtils.isDisplayInUpperWindow(activity2)) {
            result -= navHeight
            FileManagerLog.debugWithTag(TAG, "handleNavMode phone lower split screen height:$result")
        }
        return result
    }

    /**
     * Height is the visible window rect minus the free-form title bar and the status bar. For
     * example, bottom 2000, top 100, title bar 80 and status bar 90 give 2000 - 100 - 80 - 90 =
     * 1730. If no rect is available, oldHeight is returned unchanged.
     */
    private fun handleZoomWindowHeight(activity: Activity, oldHeight: Int): Int {
        var newHeight = oldHeight
        val statusBarHeight = COUIPanelMultiWindowUtils.getStatusBarHeight(activity)
        val tempConfiguration = activity.resources.configuration
        val freeFormWindowHeight = COUIPanelMultiWindowUtils.getFreeFormWindowTitleBarHeight(activity, tempConfiguration)
        val rect = COUIPanelMultiWindowUtils.getCurrentWindowVisibleRect(activity)
        if (rect != null) {
            if (rect.top == 0) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleZoomWindowHeight: rect " + rect + " top is invalid, reset",
                )
                // A top of 0 is treated as invalid and replaced with the panel minimum top margin
                // before the subtraction.
                rect.top = activity.resources.getDimensionPixelOffset(CommonR.dimen.panel_min_top_margin)
            }
            val bottom = rect.bottom
            val top = rect.top
            newHeight = bottom - top - freeFormWindowHeight - statusBarHeight
            FileManagerLog.debugWithTag(
                TAG,
                "handleZoomWindowHeight: height " + newHeight +
                    " = " + bottom + "-" + top + "-" + freeFormWindowHeight + "-" + statusBarHeight,
            )
        }
        return newHeight
    }

    fun hideNoFileView() {
        fileEmptyController.hideEmptyView()
        // Restores the divider that showNoFileView hides.
        buttonDivider?.alpha = 1.0f
    }

    /**
     * Runs from the delayed runnable after a configuration change. requestLayout makes the new
     * height take effect.
     */
    private fun updateHeightAndRequestLayout() {
        setPanelMaxHeight()
        rootView?.requestLayout()
    }

    /**
     * Depends on the views found by initContentView, so it must run after it, as initView does.
     */
    fun initData() {
        val layoutManager = LinearLayoutManager(activity)
        recycleView?.layoutManager = layoutManager
        toolBar?.apply {
            visibility = View.VISIBLE
            title = context.getString(CommonR.string.label_add_recent_file_title)
            setIsTitleCenterStyle(true)
            inflateMenu(R.menu.menu_file_select)
            // Calls refresh on the FileLabelRefresher set through setAddFileDialogInterface. If
            // none was set, the tap does nothing. Returning true consumes the click.
            menu.findItem(R.id.cancel).setOnMenuItemClickListener {
                addFileDialogInterface?.refresh()
                true
            }
        }

        recycleView?.adapter = adapter

        recycleView?.addItemDecoration(COUIRecyclerView.b_2(context))

        recycleView?.isForceDarkAllowed = false

        // With 3 selected positions the title becomes the plural string formatted with 3 and the
        // button is enabled. With 0, the default title returns and the button is disabled.
        adapter?.setAddFileDialog(object : AddFileListAdapter.OnSelectionChangedListener {
            override fun onSelectionChanged(selected: List<Int>) {
                val size = selected.size
                if (size > 0) {
                    toolBar?.title =
                        MyApplication.getAppContext().resources.getQuantityString(
                            CommonR.plurals.mark_selected_items_new,
                            size,
                            size,
                        )
                    addFileBtn?.isEnabled = true
                } else {
                    toolBar?.title =
                        activity?.getString(CommonR.string.label_add_recent_file_title)
                    addFileBtn?.isEnabled = false
                }
            }
        })

        // Builds the payload on each click. titleList holds the fragment's title, not the toolbar
        // text, so it has one entry or is empty when title is null. Only entries that are
        // FileItem2 are added, in the order the adapter returns the selected positions.
        addFileBtn?.setOnClickListener {
            val saveList = mutableListOf<FileItem2>()
            val titleList = mutableListOf<String>()
            title?.let { titleList.add(it) }
            adapter?.getSelectedPositions()?.forEach {
                (adapter?.getFiles()?.get(it) as? FileItem2)?.let { fileItem2 ->
                    saveList.add(fileItem2)
                }
            }
            addFileClickListener?.onAddFileClick(titleList, saveList)
        }
    }

    /**
     * The layout is inflated without a parent and then attached to the panel's contentView. The
     * loading view shown at the end stays up until showLoadingView(false).
     */
    override fun initView(view: View?) {
        activity?.let {
            val detailView = LayoutInflater.from(it).inflate(
                getLayoutResId(),
                null,
                false,
            )
            detailView?.apply {
                baseRootView = this
                (contentView as? ViewGroup)?.addView(this)
                initContentView(this)
                initData()
                showLoadingView(true)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FileManagerLog.debugWithTag(TAG, "onConfigurationChanged newConfig = $newConfig")
        // The height recompute is posted with a 50 ms delay instead of running inline. Without a
        // rootView nothing is posted.
        rootView?.postDelayed(runnable, DELAY_TIME)
        if (activity != null) {
            fileEmptyController.showEmptyViews()
        }
    }

    /**
     * The same Runnable instance must be used for postDelayed and removeCallbacks. The lazy
     * delegate guarantees one instance, so onDestroy can cancel a pending post.
     */
    val runnable by lazy {
        Runnable {
            updateHeightAndRequestLayout()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending height recompute so it cannot run after the fragment is destroyed.
        rootView?.removeCallbacks(runnable)
        verticalButtonWrap?.release()
    }

    override fun onShow(isShow: Boolean?) {
        super.onShow(isShow)
        val parent = parentFragment

        // The background color is set only when the parent fragment is a COUIBottomSheetDialogFragment
        // whose dialog is a COUIBottomSheetDialog; any other parent leaves it untouched.
        val parentDialog = (
            if (parent is COUIBottomSheetDialogFragment) {
                parent
            } else {
                null
            }
            )?.dialog

        val dialog = if (parentDialog is COUIBottomSheetDialog) {
            parentDialog
        } else {
            null
        }

        dialog?.setPanelBackgroundTintColor(
            ColorUtils.getAttrColor(requireContext(), SupportR.attr.couiColorBackgroundElevatedWithCard),
        )
    }

    /**
     * Returns the height unchanged when the activity is in the upper split window; otherwise 16dp is subtracted only
     * while the gesture bar is shown.
     */
    fun handleGestureNavModeHeight(activity: Activity, panelMaxHeight: Int): Int {
        var panelMaxHeight = panelMaxHeight
        if (COUIPanelMultiWindowUtils.isDisplayInUpperWindow(activity)) {
            return panelMaxHeight
        }
        if (StatusBarUtils.shouldShowGestureNavBar(activity)) {
            // For example, 1800 minus 16dp = 48 px at 3x density gives 1752.
            panelMaxHeight -= activity.resources.getDimensionPixelOffset(CommonR.dimen.dimen_16dp)
            FileManagerLog.debugWithTag(
                TAG,
                "handleGestureNavMode lower split screen with show gesture nvaBar height:$panelMaxHeight",
            )
        }
        return panelMaxHeight
    }

    /**
     * The stored refresher is invoked only by the toolbar's cancel item.
     */
    fun setAddFileDialogInterface(addFileDialog: FileLabelRefresher) {
        this.addFileDialogInterface = addFileDialog
    }

    fun showNoFileView() {
        FileManagerLog.debugWithTag(TAG, "showNoFileView")
        // The empty view is added only while attached and after rootView exists. The text id and
        // the divider alpha are still set either way.
        if (activity != null && rootView != null) {
            fileEmptyController.showEmptyFileView(
                requireActivity(),
                rootView!!,
            )
        }
        fileEmptyController.setEmptyTextViewId(CommonR.string.empty_file)
        buttonDivider?.alpha = 0.0f
    }

    /**
     * Throttles re-showing the loading view. If it was dismissed at 5000 ms, a show at 5600 ms is
     * skipped because 600 < 1000, while a show at 6200 ms displays it. A new controller is created
     * in both cases.
     */
    fun showLoadingView(show: Boolean) {
        if (show) {
            FileManagerLog.debugWithTag(TAG, "showLoadingView disMissTime $disMissTime")
            activity?.apply {
                loadingController = LoadingController(this, this@AddFilePanelFragment)
                if (SystemClock.elapsedRealtime() - disMissTime >= DISMISS_TIME_GAP) {
                    // Nothing is shown when contentLayout is null, meaning initContentView has not
                    // run yet.
                    contentLayout?.let { loadingController?.showIn(it) }
                }
            }
        } else {
            FileManagerLog.debugWithTag(TAG, "showLoadingView dismissLoading")
            loadingController?.dismiss()
            // Records the dismissal time that the next show compares against.
            disMissTime = SystemClock.elapsedRealtime()
        }
    }

    companion object {
        private const val TAG = "AddFilePanelFragment"
        private const val DISMISS_TIME_GAP: Long = 1000L
        private const val DELAY_TIME = 50L
        /**
         * Key for the cached zoom-window height in the fragment's arguments.
         */
        const val PANEL_MAX_HEIGHT = "panel_max_height"
    }
}
