/*
 * Lets the user pick grouped files to move to the external SD card, shows the selected size
 * against the card's free space, then runs the move and shows progress for each group.
 * KeyMoveViewModel holds the data: startObserve posts an observer on its uiState that fills
 * ExpandableAdapter and refreshes the size text through updateSizeInfo, and checkbox taps are sent
 * back to the view model. A tap on the move button checks free space, builds a MoveTask from the
 * current groups and replaces the list with a CheckedAdapter, whose rows the task's result
 * callback updates. moveAchieved sets what the button does: null before a move, false while one
 * runs, true after it ends. Coroutines run in a MainScope that onDestroy cancels.
 */
package keymove

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager as COUILinearLayoutManager
import com.coui.appcompat.rotateview.COUIRotateView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.FileManagerExpandableRecyclerView
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StatusBarUtils
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filemanager.keymove.ui.AKeyToMoveActivity
import com.oplus.selectdir.ViewIds
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import app.fileaction.BaseFileActionObserver
import app.filelist.BaseVMFragment
import app.helper.DisplayUtils
import app.helper.VolumeEnvironment
import app.keymove.model.FileItemInfo
import app.keymove.model.ListSecond
import couires.R.drawable as DrawableRes
import dialog.AlertDialogBuilder
import keymoveres.R
import adapter.CheckedAdapter
import adapter.ExpandableAdapter
import task.MoveTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Acts as a CoroutineScope backed by the MainScope field, so every launch here runs on the main
 * thread and stops when onDestroy calls cancel().
 */
class KeyMoveChoiceFragment : BaseVMFragment<KeyMoveViewModel>(),
    BackPressHandler,
    CoroutineScope,
    RecyclerViewHost {

    companion object {
        private const val TAG = "KeyMoveChoiceFragment"
    }

    private var coordinatorLayout: ViewGroup? = null
    private var mRecyclerView: FileManagerExpandableRecyclerView? = null
    private var layoutManager: COUILinearLayoutManager? = null
    private var moveButton: Button? = null
    private var moveTitleView: TextView? = null
    private var selectedSizeView: TextView? = null
    private var sdcardSpaceView: TextView? = null

    private var mViewModel: KeyMoveViewModel? = null

    override fun getRecyclerView(): FileManagerExpandableRecyclerView? = mRecyclerView

    override fun getViewModel(): KeyMoveViewModel? = mViewModel

    override fun getLayoutResId(): Int = R.layout.key_move_choice

    /**
     * Only the checkbox listeners in startObserve update this, so it blocks move-button taps that
     * come right after a checkbox tap. The starting value lets the first tap through once
     * elapsedRealtime is past 100 ms.
     */
    private var lastClickTime = -300L
    private var moveTask: MoveTask? = null
    /**
     * Set by markReloadOnResume and read once by onResumeLoadData, which then clears it, so one
     * call forces one reload.
     */
    private var reloadOnResume: Boolean = false
    /**
     * Three states: null means no move has started, false means a MoveTask is running, and true
     * means it has ended with success or interruption. onMoveClick branches on this value.
     */
    private var moveAchieved: Boolean? = null
    private var expandableAdapter: ExpandableAdapter? = null
    private var loadingController: LoadingController? = null
    private val scope = MainScope()
    private var checkedAdapter: CheckedAdapter? = null
    /**
     * The external SD path is looked up on first use and then reused for every free-space check.
     */
    private val tempPath: String by lazy {
        VolumeEnvironment.getExternalSdPath(MyApplication.mContext)
    }

    /**
     * The selected size is summed on the IO dispatcher, but the free-space lookup and the UI
     * changes run back on the main thread. When the selection does not fit, the move button is
     * disabled and the dialog is shown before false is returned.
     */
    suspend fun checkSpaceEnoughSuspend(): Boolean {
        val selectedSize = withContext(Dispatchers.IO) { mViewModel?.getSelectedSize() ?: 0L }
        if (selectedSize > CommonUtils.getAvailableSize(tempPath)) {
            moveButton?.isEnabled = false
            showStorageNotEnoughDialog()
            return false
        }
        return true
    }

    private fun onMoveClick(view: View) {
        LogUtils.d(TAG, "mMoveButton onClick() mIsMoveAchieve=$moveAchieved")
        val current = SystemClock.elapsedRealtime()
        // Example: a checkbox tap at 1000 ms followed by a move tap at 1350 ms gives 350, which is
        // ignored; a move tap at 1450 ms gives 450 and goes ahead.
        if (current - lastClickTime <= 400) {
            LogUtils.d(TAG, "mMoveButton click too fast")
            return
        }
        // While a move is running (false), the button cancels the task. After it ends (true), the
        // button goes back to the guide screen. With no move yet (null), it starts one.
        when (moveAchieved) {
            false -> moveTask?.cancel()
            true -> (mActivity as? AKeyToMoveActivity)?.showChoiceGuideFragment()
            else -> startKeyMove()
        }
    }

    /**
     * Returns with no effect when the view model has no uiState value yet. The space check runs
     * again inside the coroutine because the selection may have changed since updateSizeInfo last
     * ran.
     */
    fun startKeyMove() {
        val currentList = mViewModel?.uiState?.value?.groups ?: return
        launch {
            if (!checkSpaceEnoughSuspend()) {
                return@launch
            }
            // The map, keyed by group title, is what MoveTask receives. The list holds one
            // progress row per group, starting at zero moved out of the group's item count.
            val selectedListMap = hashMapOf<String, ArrayList<FileItemInfo>>()
            val selectedListSecond = arrayListOf<ItemMovingGroup>()
            withContext(Dispatchers.IO) {
                currentList.forEach {
                    selectedListMap[it.title] = it.items
                    selectedListSecond.add(
                        ItemMovingGroup(
                            it.title,
                            0,
                            selectedListMap[it.title]?.size ?: 0
                        )
                    )
                }
                // Drops the empty-title key from the map and the last row from the progress list,
                // so neither the task nor the CheckedAdapter sees them.
                selectedListMap.remove("")
                selectedListSecond.removeAt(selectedListSecond.lastIndex)
            }
            val act = mActivity
            if (act == null) {
                LogUtils.e(TAG, "keyMove: mActivity == null")
                return@launch
            }
            // The task is created here, but starting it is not done anywhere in this class; this
            // class only assigns the callback and changes the UI around it.
            moveTask = MoveTask(
                act, selectedListMap
            )
            // Every result from the task passes through interceptResult. The returned Boolean goes
            // back to BaseFileActionObserver: true for -1002 and for progress pairs, false for
            // -1000 and for any other code.
            moveTask?.setResultCallback(object :
                BaseFileActionObserver(act) {
                override fun interceptResult(
                    context: Context,
                    result: Pair<Any?, Any?>
                ): Boolean {
                    val (code, data) = result
                    when (code) {
                        -1002 -> {
                            // For code -1002 the button becomes a completion action and the title
                            // shows the interruption text. The data Long, or 0 when it is missing,
                            // is formatted into the description.
                            moveButton?.text =
                                MyApplication.mContext.getString(StringRes.action_complete)
                            moveAchieved = true
                            moveTitleView?.text =
                                MyApplication.mContext.getString(StringRes.string_transfer_interruption)
                            sdcardSpaceView?.visibility = View.GONE
                            checkedAdapter?.refreshAll()
                            val selectedSize = (data as? Long) ?: 0L
                            val description = MyApplication.mContext.getString(
                                StringRes.string_transfer_interruption_description,
                                CommonUtils.formatSize(selectedSize)
                            )
                            selectedSizeView?.text =
                                if (CommonUtils.isRtl()) "\u200e" + description + "\u200e" else description
                            selectedSizeView?.visibility = View.VISIBLE
                            StatisticsUtils.statisticsCommonEvent(
                                this@KeyMoveChoiceFragment.activity, "move_to_sdcard_fail"
                            )
                        }

                        1 -> {
                            // Progress arrives as a Pair of group title and moved count. The first
                            // row whose title matches gets the new count, and the whole list is
                            // set on the adapter again. Code 1 with data that is not a Pair falls
                            // through to the final return true.
                            if (data is Pair<*, *>) {
                                for (group in selectedListSecond) {
                                    if (group.mTitle == data.first) {
                                        group.achieveCount = data.second as Int
                                        break
                                    }
                                }
                                checkedAdapter?.setData(selectedListSecond)
                                return true
                            }
                        }

                        -1000 -> {
                            // For code -1000, data must be a Long. Anything else throws at the
                            // cast below.
                            moveButton?.text =
                                MyApplication.mContext.getString(StringRes.action_complete)
                            moveAchieved = true
                            moveTitleView?.text =
                                MyApplication.mContext.getString(StringRes.string_transfer_success)
                            sdcardSpaceView?.visibility = View.GONE
                            val size = CommonUtils.formatSize(data as Long)
                            val completed =
                                MyApplication.mContext.getString(StringRes.string_transfer_completed, size)
                            selectedSizeView?.text =
                                if (CommonUtils.isRtl()) "\u200e" + completed + "\u200e" else completed
                            selectedSizeView?.visibility = View.VISIBLE
                            checkedAdapter?.refreshAll()
                            return false
                        }

                        else -> return false
                    }
                    return true
                }
            })
            // These UI changes run right after the callback is set, putting the screen into its
            // running state: the button now cancels, and the list shows disabled progress rows in
            // place of the checkbox list.
            moveAchieved = false
            moveButton?.text = MyApplication.mContext.getString(StringRes.dialog_cancel)
            // The CheckedAdapter is created once and reused if the user starts another move.
            if (checkedAdapter == null) {
                checkedAdapter = CheckedAdapter()
            }
            mRecyclerView?.setAdapter(checkedAdapter)
            checkedAdapter?.setData(selectedListSecond)
            mRecyclerView?.setEnabled(false)
            moveTitleView?.text =
                mActivity?.getString(StringRes.string_being_transferred)
            selectedSizeView?.visibility = View.GONE
            sdcardSpaceView?.visibility = View.GONE
        }
    }

    /**
     * Call before the fragment resumes so that the next onResumeLoadData asks the view model for a
     * fresh load.
     */
    fun markReloadOnResume() {
        reloadOnResume = true
    }

    /**
     * Hands the new list to the view model and recalculates the size text straight away, without
     * waiting for the uiState observer.
     */
    fun updateList(listSecond: ListSecond) {
        mViewModel?.applyList(listSecond)
        updateSizeInfo()
    }

    /**
     * One progress row for CheckedAdapter. achieveCount is the only mutable field, and the task
     * callback raises it until it reaches totalCount.
     */
    data class ItemMovingGroup(
        val mTitle: String,
        var achieveCount: Int,
        val totalCount: Int
    )

    /**
     * Does nothing when the host activity is missing or not active, so no dialog is attached to a
     * closing activity.
     */
    fun showStorageNotEnoughDialog() {
        val activity = mActivity
        if (activity == null || !activity.isActive) {
            LogUtils.w(TAG, "showStorageNotEnoughDialog: mActivity should be not to use")
            return
        }
        val message = AlertDialogBuilder(activity).setTitle(StringRes.string_clear_sdcard_space)
            .setPositiveButton(StringRes.positive_ok, null)
            .show().findViewById<View>(android.R.id.message)
        /**
         * The dialog sets only a title, so the message view is centred only if the dialog exposes
         * one as a TextView.
         */
        if (message is TextView) {
            message.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Recomputes the header texts and the button state from the current selection. The uiState
     * observer, updateList and bindTextViews all call it.
     */
    fun updateSizeInfo() {
        launch {
            val selectedSize = withContext(Dispatchers.IO) { mViewModel?.getSelectedSize() ?: 0L }
            val availableSize = CommonUtils.getAvailableSize(tempPath)

            var message: String
            val title: String?
            var sdcardAvailableSpace: String?
            if (CommonUtils.isRtl()) {
                // In right-to-left layouts the size is wrapped in left-to-right marks so the
                // number and unit keep their order.
                message =
                    mActivity?.getString(StringRes.string_already_chosen) + " \u200e" +
                            "${CommonUtils.formatSize(selectedSize)}\u200e"
            } else {
                message =
                    mActivity?.getString(StringRes.string_already_chosen) + " ${CommonUtils.formatSize(
                        selectedSize )}"
            }

            // When the selection does not fit, the header shows the shortage text, the button is
            // disabled and the dialog appears. Otherwise the free size is shown and the button is
            // enabled only for a non-zero selection: 0 bytes selected keeps it disabled even with
            // plenty of space.
            if (selectedSize > availableSize) {
                title = mActivity?.getString(StringRes.string_sdcard_space_shortage)
                sdcardAvailableSpace = mActivity?.getString(StringRes.string_clear_sdcard_space)
                moveButton?.isEnabled = false
                showStorageNotEnoughDialog()
            } else {
                title = mActivity?.getString(StringRes.string_select_data_transferred)
                sdcardAvailableSpace = mActivity?.getString(StringRes.string_sdcard_available_space)
                if (CommonUtils.isRtl()) {
                    sdcardAvailableSpace += " \u200e" +
                            "${CommonUtils.formatFileSize(availableSize)}\u200e"
                }else{
                    sdcardAvailableSpace += " ${CommonUtils.formatFileSize(availableSize)}"
                }
                moveButton?.isEnabled = selectedSize > 0
            }
            moveTitleView?.text = title
            selectedSizeView?.text = message
            sdcardSpaceView?.text = sdcardAvailableSpace
        }
    }

    /**
     * The view model is scoped to this fragment, and the list is configured right after it is
     * obtained.
     */
    override fun initData(savedInstanceState: Bundle?) {
        mViewModel = ViewModelProvider(this).get(KeyMoveViewModel::class.java)
        setupRecyclerView(savedInstanceState)
    }

    /**
     * Needs mRecyclerView to be bound already by initView; if it is still null, nothing is
     * configured. The adapter set here is the one made in onAttach.
     */
    fun setupRecyclerView(savedInstanceState: Bundle?) {
        mRecyclerView?.let { list ->
            layoutManager = COUILinearLayoutManager(context)
            list.setNestedScrollingEnabled(true)
            list.setClipToPadding(false)
            list.setVerticalFadingEdgeEnabled(true)
            list.setFadingEdgeLength(
                MyApplication.mContext.resources.getDimensionPixelSize(
                    DimenRes.list_fading_edge_height
                )
            )
            list.setLayoutManager(layoutManager)
            expandableAdapter?.let {
                it.setHasStableIds(true)
                list.setAdapter(it)
            }
            // Returning false lets the list expand or collapse the group itself. The indicator
            // arrow picks its animation from its own isExpanded state at the time of the tap.
            list.setOnGroupClickListener { _, view, _, _ ->
                false.also {
                   view.findViewById<COUIRotateView>(R.id.group_indicator_image)?.run { if (isExpanded) startCollapseAnimation() else startExpandAnimation() }
                }
            }
            // The view model handles child-row taps. Returning false leaves the default handling
            // in place.
            list.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                mViewModel?.onChildClick(mActivity, groupPosition, childPosition)
                false
            }
            // The padding change waits for the toolbar's next message-loop pass and is skipped if
            // the fragment has been detached by then.
            toolbar?.post {
                if(isAdded){
                    list.setPadding(
                        list.paddingLeft,
                        0,
                        list.paddingRight,
                        MyApplication.mContext.resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
                    )
                }
            }
        }
    }

    /**
     * Binds the three header texts and fills them at once. The large-text sizing runs after the
     * text is scheduled, since updateSizeInfo only launches a coroutine.
     */
    fun bindTextViews(view: View) {
        moveTitleView = view.findViewById(R.id.move_title_id)
        selectedSizeView = view.findViewById(R.id.selected_size_id)
        sdcardSpaceView = view.findViewById(R.id.sdcard_space_id)
        updateSizeInfo()
        DisplayUtils.setLargeTextSize(MyApplication.mContext, moveTitleView)
        DisplayUtils.setLargeTextSize(MyApplication.mContext, selectedSizeView)
        DisplayUtils.setLargeTextSize(MyApplication.mContext, sdcardSpaceView)
    }

    fun bindMoveButton(view: View) {
        moveButton = view.findViewById(R.id.move_btn)
        moveButton?.setOnClickListener { v -> onMoveClick(v) }
    }

    /**
     * Cancels every coroutine started through this scope, including a pending size check or move
     * setup, before the base class tears down.
     */
    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    /**
     * Returns early if the fragment is not attached. The loader controller is taken from the host
     * activity when there is one, otherwise from this fragment.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            return
        }
        mViewModel?.let { vm ->
            val owner = mActivity ?: this
            vm.loadData(
                LoaderControllerViewModel.get(owner), reloadOnResume
            )
        }
        // Cleared after each load request, so a forced reload happens only once.
        reloadOnResume = false
    }

    /**
     * Order matters here: the button and text views must exist before bindTextViews calls
     * updateSizeInfo. The list view is bound last, ahead of initData's setupRecyclerView.
     */
    override fun initView(view: View) {
        initToolBar(view)
        bindMoveButton(view)
        bindTextViews(view)
        mRecyclerView = view.findViewById(R.id.recyclerview)
    }

    fun initToolBar(view: View) {
        coordinatorLayout = view.findViewById(R.id.coordinator_layout)

        coordinatorLayout?.let {
            // Top padding equal to the status bar height keeps the content below the status bar.
            it.setPadding(
                it.paddingLeft,
                com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(mActivity),
                it.paddingRight, it.paddingBottom
            )
        }

        // toolbar belongs to the base fragment; it becomes the activity's action bar with a back
        // arrow.
        toolbar = view.findViewById(ViewIdResIds.toolbar)
        mActivity?.let { act ->
            act.setSupportActionBar(toolbar)

            val supportActionBar = act.supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(DrawableRes.coui_back_arrow)
        }

        // When StatusBarUtils supplies a status bar view, it is placed first inside the app bar.
        val appBarLayout = view.findViewById<AppBarLayout>(ViewIds.appbar)
        appBarLayout?.let {
            StatusBarUtils.createStatusBarView(it.context)?.let { statusBarView ->
                appBarLayout.addView(
                    statusBarView, 0,
                    statusBarView.layoutParams
                )
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onResumeLoadData()
    }

    /**
     * mActivity is set only when the host is an AKeyToMoveActivity, otherwise it is null. The
     * expandable adapter is created here so that it exists before setupRecyclerView and
     * startObserve use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (activity != null) {
            mActivity = activity as? AKeyToMoveActivity
            expandableAdapter = ExpandableAdapter()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // When the host was rebuilt from a system configuration change and more than one fragment
        // is counted, this instance lowers the count, clears the flag once one remains, and
        // cancels its scope instead of running the base view setup.
        val activity = mActivity as? AKeyToMoveActivity
        if (activity != null
            && activity.fromSystemConfig
            && activity.fragmentCount > 1
        ) {
            activity.fragmentCount--
            if (activity.fragmentCount == 1) {
                activity.fromSystemConfig = false
            }
            onDestroy()
        } else {
            super.onViewCreated(view, savedInstanceState)
        }
    }

    /**
     * Back goes to the guide fragment and is reported as handled only when the host is
     * AKeyToMoveActivity.
     */
    override fun pressBack(): Boolean {
        if (mActivity is AKeyToMoveActivity) {
            val activity = mActivity as AKeyToMoveActivity
            activity.showChoiceGuideFragment()
            return true
        }
        return false
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Both checkbox listeners record the tap time used by onMoveClick's debounce before passing
     * the position to the view model.
     */
    override fun startObserve() {
        expandableAdapter?.setOnGroupCheckListener(object :
            ExpandableAdapter.OnGroupCheckListener {
            override fun onClick(
                v: View,
                groupPosition: Int
            ) {
                LogUtils.d(TAG, "GroupCheckBox onClick() groupPosition=$groupPosition")
                lastClickTime = SystemClock.elapsedRealtime()
                mViewModel?.onGroupCheck(groupPosition)
            }
        })

        expandableAdapter?.setOnChildCheckListener(object :
            ExpandableAdapter.OnChildCheckListener {
            override fun onClick(
                v: View,
                groupPosition: Int,
                itemPosition: Int
            ) {
                LogUtils.d(
                    TAG,
                    "ChildCheckBox onClick() groupPosition=$groupPosition,childPosition=$itemPosition"
                )
                lastClickTime = SystemClock.elapsedRealtime()
                mViewModel?.onChildCheck(groupPosition, itemPosition)
            }
        })
        mRecyclerView?.apply {
            // Observation waits until the list has been posted to, and is skipped if the fragment
            // has detached by then. Each uiState value refills the adapter and recomputes the size
            // header.
            post {
                if (isAdded) {
                    mViewModel?.let { vm ->
                        vm.uiState.observe(this@KeyMoveChoiceFragment) {
                            LogUtils.d(TAG, "mUiState =${it.groups.size}")
                            expandableAdapter?.setData(it.groups, it.items)
                            updateSizeInfo()
                        }
                        // The loading indicator is set up right after the observer is registered,
                        // inside the same posted block.
                        showLoading()
                    }
                }
            }
        }
    }

    private fun showLoading() {
        activity?.let {
            // A new LoadingController is created on every call and tied to this fragment's
            // lifecycle.
            loadingController = LoadingController(
                it, this
            ).apply {
                // Loading stays visible until the group list has content
                observeLiveData(mViewModel?.loadingState) {
                    mViewModel?.uiState?.value?.groups?.isNotEmpty() == true
                }
            }
        }

    }

}
